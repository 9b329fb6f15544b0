/*
 * Runs text-to-speech through the static SynthProxy calls and plays the output through one shared
 * AudioTrackSynthesisCallback. The constructor starts a dedicated handler thread, and initAsync
 * builds the native state on a separate thread. speak posts one synthesis at a time to the handler
 * thread and keeps a single pending slot that a later call overwrites. A generation counter and
 * the current-callback field let a newer speak, or a stop, cut off older work and its events.
 * Settings are loaded from SharedPreferences before each synthesis and saved by every setter.
 */
package com.teldelin.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.belsalor.tts.SynthProxy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * LexiangTTS 引擎 — 直接使用 SynthProxy JNI，无 Service 绑定。
 * <p>
 * 合成在独立后台线程执行，逐块回调音频播放。
 * 支持取消、切换人声、调节音速/音调/音量。
 * </p>
 */
public class LexiangTtsEngine {

    private static final String TAG = "LexiangTtsEngine";
    private static final String PREF_NAME = "reader_settings";
    private static File logFile;
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private static void logf(String msg) {}

    /** XiangTTS 已知人声列表 — id, 显示名 */
    public static final String[][] KNOWN_VOICES = {
            {"xiaoyan", "小燕"},
            {"xiaofeng", "小枫"},
            {"xuduo", "许多"},
            {"xujiu", "许久"},
            {"xiaoping", "小平"},
            {"tanglaoya", "唐老鸭"},
            {"xubaobao", "许宝宝"},
    };

    /**
     * Delivered on the main thread once initAsync finishes.
     */
    public interface InitCallback {
        void onReady();
        void onError(String msg);
    }

    /**
     * Events from a running synthesis are posted to the main thread and delivered only while this
     * callback is still current, so one replaced by a later speak or cleared by stop hears nothing
     * further.
     */
    public interface Callback {
        void onStart();
        void onDone();
        void onError(String msg);
    }

    // ===== 状态 =====
    private final Context context;
    /**
     * When set, read and written instead of the private preferences file.
     */
    private SharedPreferences externalPrefs;
    private final Handler mainHandler;
    private final HandlerThread synthThread;
    /**
     * Runs speak tasks in order on one thread, so two syntheses started by speak never overlap.
     */
    private final Handler synthHandler;

    /**
     * volatile because the init, synth and main threads all read these flags.
     */
    private volatile boolean initialized = false;
    /**
     * Set by stop; the next task rebuilds the native state first, and speak's initialization check
     * lets it through.
     */
    private volatile boolean needReinit = false;
    private volatile boolean speaking = false;

    private String voiceName = "xiaoyan";
    private int speed = 50;
    private int pitch = 50;
    private int volume = 80;
    /**
     * Multiplier on speed, loaded from an int preference, so it only holds whole values; e.g.
     * speed 60 × 2 = 120, capped at 100.
     */
    private float speedMul = 1.0f;

    // 推送队列 + 取消令牌
    private final Object speakGate = new Object();
    /**
     * Bumped by each speak that starts work; a task whose captured value no longer matches leaves
     * at its next check, which is how a newer speak cancels an older queued or starting task.
     */
    private volatile int speakGen = 0;
    /**
     * Single slot for text pushed while busy; a later push overwrites it, and the running task's
     * finally block drains it.
     */
    private volatile String pendingText = null;
    private volatile LexiangTtsEngine.Callback pendingCallback = null;
    /**
     * The only callback allowed to receive events; set by speak, and cleared once a result is
     * delivered or by stop and cancelAll.
     */
    private volatile LexiangTtsEngine.Callback currentCallback = null;

    /**
     * Reused for every synthesis; each task stops and resets it before passing it to JniSpeak.
     */
    private final AudioTrackSynthesisCallback synthCb = new AudioTrackSynthesisCallback();

    public LexiangTtsEngine(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.synthThread = new HandlerThread("LexiangTtsSynth");
        // Started before getLooper, which returns null for a thread that is not yet alive.
        this.synthThread.start();
        this.synthHandler = new Handler(synthThread.getLooper());
        initLogFile();
    }

    public void setExternalPrefs(SharedPreferences prefs) {
        this.externalPrefs = prefs;
    }

    /** 确定日志文件位置并创建目录 */
    private void initLogFile() {
        // logFile is static, so only the first engine computes it.
        if (logFile != null) return;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "乐享工具箱/调试日志");
            if (!dir.exists()) dir.mkdirs();
            logFile = new File(dir, "语音识别.txt");
        } catch (Exception e) { /* 日志初始化失败不影响主流程 */ }
    }

    // ===== 初始化 =====

    public void initAsync(InitCallback cb) {
        if (initialized) {
            // Posted rather than called, so the callback comes on the main thread on both paths.
            if (cb != null) mainHandler.post(cb::onReady);
            return;
        }
        // Init runs on its own thread; initSync is synchronized and rechecks initialized, so
        // overlapping calls build the native state once.
        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = initSync();
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        if (ok && cb != null) cb.onReady();
                        else if (!ok && cb != null) cb.onError("初始化失败");
                    }
                });
            }
        }, "LexiangTtsInit").start();
    }

    /**
     * Loads saved settings, builds the proxy for the zh assets, then applies voice, speed, pitch
     * and volume; any Throwable returns false and leaves initialized unset.
     */
    private synchronized boolean initSync() {
        if (initialized) return true;
        try {
            loadParams();
            new SynthProxy(context, context.getAssets(), "zh");

            int idx = -1;
            for (int i = 0; i < KNOWN_VOICES.length; i++) {
                if (KNOWN_VOICES[i][0].equals(voiceName)) { idx = i; break; }
            }
            // An unknown name falls back to native id 3, the same id as the first listed voice.
            if (idx >= 0) SynthProxy.change(NATIVE_VOICE_IDS[idx]);
            else SynthProxy.change(3);

            // Speed is scaled and capped before conversion, e.g. 50 × 1 → 50 → 0 and 80 × 2 → 160
            // → 100 → 32767.
            int netSpeed = Math.min(100, (int) (speed * speedMul));
            SynthProxy.setSpeed(pctToNative(netSpeed));
            SynthProxy.setPitch(pctToNative(pitch));
            // Volume is passed as the raw percentage, unlike speed and pitch.
            SynthProxy.setVolume(volume);

            initialized = true;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // ===== 朗读 =====

    /**
     * 朗读文本。
     *
     * - 空闲 → 立即开始朗读
     * - 繁忙 → 缓存待播（单槽），当前朗读结束后自动拾取
     * - 后续推送覆盖待播内容
     */
    public boolean speak(final String text, final Callback cb) {
        synchronized (speakGate) {
            if (speaking) {
                pendingText = text;
                pendingCallback = cb;
                // Returns true even though this text may be overwritten before it plays, and an
                // overwritten callback gets no event.
                return true;
            }
            if (!initialized && !needReinit) {
                // This failure is reported synchronously on the caller's thread, unlike the posted
                // events.
                if (cb != null) cb.onError("未初始化");
                return false;
            }

            // 清除旧回调
            currentCallback = null;
            // Drops queued tasks that have not started; a task already running is cut off by the
            // generation check instead.
            synthHandler.removeCallbacksAndMessages(null);
            // Reloaded on the caller's thread so the task applies settings saved since the last
            // speak.
            loadParams();

            currentCallback = cb;
            // E.g. the third speak to start work captures 3; every later check compares against
            // it.
            final int myGen = ++speakGen;

            synthHandler.post(new Runnable() {
            @Override public void run() {
                // Leaves at once when a later speak bumped the generation before this task ran.
                if (speakGen != myGen) return;
                // 以任务开始执行时的当前回调为准
                final Callback capturedCb = currentCallback;

                try {
                    // 合成前恢复原生状态
                    if (needReinit) {
                        // Cleared before the rebuild, so if the rebuild throws the next speak does
                        // not retry it; the catch reports the error.
                        needReinit = false;
                        if (speakGen != myGen) return;
                        try {
                            // Frees the old native instance before a new one is built; failures
                            // here are ignored.
                            SynthProxy.JniDestory();
                        } catch (Throwable ignored) { /* JniDestory 异常不影响重新合成 */ }
                        loadParams();
                        new SynthProxy(context, context.getAssets(), "zh");
                        initialized = true;
                    }

                    // Checked again after the possibly slow rebuild.
                    if (speakGen != myGen) return;

                    // 恢复用户音色和参数
                    int idx = -1;
                    // Settings are applied on every task, so a rebuilt native state and values
                    // reloaded by speak both take effect before synthesis.
                    for (int i = 0; i < KNOWN_VOICES.length; i++) {
                        if (KNOWN_VOICES[i][0].equals(voiceName)) { idx = i; break; }
                    }

                    int netSpeed = Math.min(100, (int) (speed * speedMul));
                    SynthProxy.setSpeed(pctToNative(netSpeed));
                    SynthProxy.setPitch(pctToNative(pitch));
                    SynthProxy.setVolume(volume);

                    SynthProxy.change(idx >= 0 ? NATIVE_VOICE_IDS[idx] : 3);

                    // 重置合成回调
                    synthCb.stopAudio();
                    // After stopAudio and reset, synthCb has no track and zeroed totals, ready for
                    // JniSpeak to call start on it.
                    synthCb.reset();

                    if (speakGen != myGen) {
                        synthCb.stopAudio();
                        return;
                    }

                    // Set only here, so a speak made while this task is still queued starts new
                    // work directly, removing this task and bumping the generation, instead of
                    // filling the pending slot.
                    speaking = true;
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            // onStart fires only if this callback is still current when the post
                            // runs.
                            if (currentCallback == capturedCb && capturedCb != null) capturedCb.onStart();
                        }
                    });

                    // 合成前停止旧状态
                    try {
                        SynthProxy.JniStop();
                    } catch (Throwable ignored) { /* JniStop 异常不影响继续合成 */ }

                    // Blocks this thread until synthesis ends while synthCb plays each chunk as it
                    // arrives; a nonzero return becomes onError.
                    final int ret = SynthProxy.JniSpeak(text, synthCb);

                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            // currentCallback is cleared before delivery, so each callback gets at
                            // most one done or error event.
                            if (capturedCb == null || currentCallback != capturedCb) return;
                            currentCallback = null;
                            if (ret != 0) {
                                capturedCb.onError("合成失败: " + ret);
                            } else {
                                capturedCb.onDone();
                            }
                        }
                    });

                } catch (Throwable e) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            if (capturedCb == null || currentCallback != capturedCb) return;
                            currentCallback = null;
                            capturedCb.onError(e.getMessage());
                        }
                    });

                } finally {
                    // The returns inside the try also reach this block, so pending text is picked
                    // up even by a superseded task. The next speak is posted to the main thread so
                    // it passes through speakGate again. The slot is drained under speakGate, so a
                    // speak that saw speaking still true has written it by then.
                    synchronized (speakGate) {
                        // Cleared even by a task that left before setting it.
                        speaking = false;
                        final String nextText = pendingText;
                        final Callback nextCb = pendingCallback;
                        pendingText = null;
                        pendingCallback = null;
                        // With nothing pending the engine goes idle until the next speak.
                        if (nextText != null) {
                            mainHandler.post(new Runnable() {
                                @Override public void run() { speak(nextText, nextCb); }
                            });
                        }
                    }
                }
            }
        });
        // true means the task was queued, not that synthesis succeeded.
        return true;
        }
    }

    // ===== 停止 =====

    public void stop() {
        // Clears the pending slot and busy flag without taking speakGate, halts native synthesis
        // and playback, and marks the native state for a rebuild at the next task. A task already
        // running still reaches its finally block.
        pendingText = null;
        pendingCallback = null;
        speaking = false;
        needReinit = true;
        try {
            SynthProxy.JniStop();
        } catch (Throwable ignored) { /* 忽略 JniStop 异常 */ }
        synthCb.stopAudio();
        // With the callback cleared, results still posted by the halted task are dropped.
        currentCallback = null;
    }

    public void cancelAll() {
        stop();
        currentCallback = null;
        // Also drops queued tasks, which stop alone would leave to run.
        synthHandler.removeCallbacksAndMessages(null);
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public void release() {
        cancelAll();
        speaking = false;
        initialized = false;
        // quitSafely ends the thread after the messages already due; later posts to synthHandler
        // are not run.
        if (synthThread != null) synthThread.quitSafely();
    }

    // ===== 参数 setter/getter =====

    public String getVoiceName() { return voiceName; }

    /**
     * Takes effect natively at once only when initialized; the name is saved either way, and a
     * name missing from KNOWN_VOICES is still stored and falls back to id 3.
     */
    public void setVoiceName(String name) {
        voiceName = name;
        if (initialized) {
            int idx = -1;
            for (int i = 0; i < KNOWN_VOICES.length; i++) {
                if (KNOWN_VOICES[i][0].equals(name)) { idx = i; break; }
            }
            SynthProxy.change(idx >= 0 ? NATIVE_VOICE_IDS[idx] : 3);
        }
        saveParams();
    }

    public int getSpeed() { return speed; }

    public void setSpeed(int s) {
        // Clamped to 0-100, e.g. 130 → 100 and -5 → 0; this native call leaves out speedMul, which
        // the next speak applies again.
        speed = Math.max(0, Math.min(100, s));
        if (initialized) SynthProxy.setSpeed(pctToNative(speed));
        saveParams();
    }

    public int getPitch() { return pitch; }

    public void setPitch(int p) {
        pitch = Math.max(0, Math.min(100, p));
        if (initialized) SynthProxy.setPitch(pctToNative(pitch));
        saveParams();
    }

    public int getVolume() { return volume; }

    public void setVolume(int v) {
        volume = Math.max(0, Math.min(100, v));
        if (initialized) SynthProxy.setVolume(volume);
        saveParams();
    }

    public boolean isInitialized() { return initialized; }

    // ===== 内部 =====

    /** 音色 native ID 列表，与 KNOWN_VOICES 一一对应 */
    public static final int[] NATIVE_VOICE_IDS = {3, 4, 51, 52, 53, 54, 55};

    /** 百分比(0-100) → native range(-32768~32767) */
    private static int pctToNative(int percent) {
        // Linear map: 0 → -32768, 50 → round(-0.5) = 0, 100 → 32767; the clamps matter only for
        // inputs outside 0-100.
        long val = Math.round((percent / 100.0) * 65535.0 - 32768.0);
        if (val > 32767) val = 32767;
        if (val < -32768) val = -32768;
        return (int) val;
    }

    /**
     * Overwrites every in-memory setting; missing keys fall back to the same defaults as the field
     * initializers.
     */
    private void loadParams() {
        SharedPreferences sp = externalPrefs != null ? externalPrefs
                : context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        voiceName = sp.getString("teldelin_voice_name", "xiaoyan");
        speed = sp.getInt("teldelin_speed", 50);
        pitch = sp.getInt("teldelin_pitch", 50);
        volume = sp.getInt("teldelin_volume", 80);
        // The int is widened to float, so the multiplier is always whole.
        speedMul = sp.getInt("teldelin_speed_mul", 1);
    }

    private void saveParams() {
        // Saved where loadParams reads, so the next speak keeps the change.
        SharedPreferences sp = externalPrefs != null ? externalPrefs
                : context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so an immediate loadParams sees the new values; (int) speedMul keeps whole multipliers
        // unchanged.
        sp.edit()
                .putString("teldelin_voice_name", voiceName)
                .putInt("teldelin_speed", speed)
                .putInt("teldelin_pitch", pitch)
                .putInt("teldelin_volume", volume)
                .putInt("teldelin_speed_mul", (int) speedMul)
                .apply();
    }
}
