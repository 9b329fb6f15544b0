/*
 * Drives Android TextToSpeech for a reader, with the engine chosen by the caller or by fallback.
 * An engine is built, and onInit picks a Chinese-first locale; if init or locale setup fails,
 * tryNextEngine opens a short-lived probe instance to list installed engines and switches to one
 * not yet tried. Playback either speaks one whole text or steps through filtered segments, one
 * utterance at a time with QUEUE_FLUSH. A Handler-based sleep timer stops playback after a set
 * number of minutes. Callers must wait for isReady, because the play methods return silently until
 * a locale has been accepted.
 */
package com.cyderel.toolbox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class ReaderTtsManager implements TextToSpeech.OnInitListener {

    private static final String TAG = "ReaderTtsManager";

    public interface TtsCallback {
        void onEngineReady(List<TtsEngineInfo> engines);
        void onStart(String utteranceId);
        void onProgress(String utteranceId, int percent);
        void onDone(String utteranceId);
        void onError(String utteranceId);
        void onTimerEnd();
    }

    /**
     * Entry in the engine list built by loadEngines; an empty packageName marks the system
     * default, and toString returns name, so string conversion shows the label.
     */
    public static class TtsEngineInfo {
        public String name;
        public String packageName;
        public boolean isDefault;

        @Override
        public String toString() { return name; }
    }

    private Context context;
    private TextToSpeech tts;
    private TtsCallback callback;

    /**
     * Becomes true only in onInit after some locale is accepted; every shutdown path resets it.
     */
    private boolean ttsReady = false;
    private String lastInitError;
    private float speechRate = 1.0f;
    private float pitch = 1.0f;
    private Locale locale = Locale.CHINA;

    private boolean isPlaying = false;
    private boolean isPaused = false;
    /**
     * Segments currently queued for reading; currentSegmentIndex points into this array, not into
     * the caller's input, because playSegmentedFrom filters it.
     */
    private String[] segments;
    private int currentSegmentIndex = 0;

    private Handler timerHandler;
    private Runnable timerRunnable;
    /**
     * Wall-clock end time of the sleep timer in milliseconds; 0 means no timer is set.
     */
    private long timerEndTime = 0;

    private List<TtsEngineInfo> availableEngines = new ArrayList<>();
    private String currentEngine;
    /**
     * Engine keys already attempted by the fallback chain, with "(default)" standing for a null
     * currentEngine; insertion order is kept.
     */
    private final LinkedHashSet<String> triedEngines = new LinkedHashSet<>();

    public ReaderTtsManager(Context context) {
        this.context = context;
        // The no-argument Handler binds to the Looper of the constructing thread, so the timer
        // Runnable later runs on that thread.
        this.timerHandler = new Handler();
        initTTS();
    }

    private void initTTS() {
        try {
            tts = new TextToSpeech(context, this);
        } catch (Exception e) {
            Log.e(TAG, "TTS构造失败: " + e.getMessage());
            ttsReady = false;
        }
    }

    public void setCallback(TtsCallback callback) {
        this.callback = callback;
    }

    /**
     * The list is rebuilt from scratch on each call and always starts with the default entry, so
     * callers get at least one item even if the package scan throws.
     */
    public void loadEngines() {
        availableEngines.clear();

        TtsEngineInfo defaultInfo = new TtsEngineInfo();
        defaultInfo.packageName = "";
        // An empty package matches none of the keywords in getEngineLabel, so the default entry is
        // labelled "系统默认".
        defaultInfo.name = getEngineLabel("");
        defaultInfo.isDefault = true;
        availableEngines.add(defaultInfo);

        try {
            PackageManager pm = context.getPackageManager();
            Intent ttsIntent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            List<ResolveInfo> engines = pm.queryIntentServices(ttsIntent, 0);

            for (ResolveInfo ri : engines) {
                String pkg = ri.serviceInfo.packageName;
                if (pkg.equals("")) continue;

                TtsEngineInfo info = new TtsEngineInfo();
                info.packageName = pkg;
                info.name = ri.loadLabel(pm).toString();
                info.isDefault = false;
                availableEngines.add(info);
            }
        } catch (Exception e) {
            Log.e(TAG, "扫描TTS引擎失败", e);
        }

        // The callback is fired after the scan whether it succeeded or not.
        if (callback != null) callback.onEngineReady(availableEngines);
    }

    /**
     * Maps a package name to a display label by substring match, checked in order; for example
     * "com.google.android.tts" gives "Google TTS", and anything unmatched or null falls to "系统默认".
     */
    private String getEngineLabel(String pkg) {
        if (pkg == null) return "系统默认";
        if (pkg.contains("google")) return "Google TTS";
        if (pkg.contains("samsung")) return "三星TTS";
        if (pkg.contains("huawei") || pkg.contains("hicloud")) return "华为TTS";
        if (pkg.contains("xiaomi") || pkg.contains("miui")) return "小米TTS";
        if (pkg.contains("alibaba") || pkg.contains("aliyun")) return "阿里云TTS";
        if (pkg.contains("baidu")) return "百度TTS";
        if (pkg.contains("tencent")) return "腾讯TTS";
        if (pkg.contains("iflytek") || pkg.contains("科大讯飞")) return "讯飞TTS";
        return "系统默认";
    }

    /**
     * Returns the internal list itself, so a later loadEngines clears and refills what the caller
     * holds.
     */
    public List<TtsEngineInfo> getEngines() {
        return availableEngines;
    }

    public String getCurrentEngine() {
        return currentEngine;
    }

    /**
     * The old instance is stopped and shut down before the new one is built; ttsReady stays false
     * until the new instance's onInit succeeds. Clearing triedEngines restarts the fallback chain
     * from this engine, and a null cb keeps the existing callback.
     */
    public void switchEngine(String engineName, TtsCallback cb) {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        ttsReady = false;
        triedEngines.clear();

        if (cb != null) {
            this.callback = cb;
        }
        currentEngine = engineName;

        try {
            // A null or empty name builds the system default engine.
            if (engineName != null && !engineName.isEmpty()) {
                tts = new TextToSpeech(context, this, engineName);
            } else {
                tts = new TextToSpeech(context, this);
            }
        } catch (Exception e) {
            Log.e(TAG, "switchEngine TTS构造失败: " + e.getMessage());
            tts = null;
            ttsReady = false;
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Log.d(TAG, "onInit SUCCESS, engine=" + (currentEngine != null ? currentEngine : "default"));

            // Fall back through progressively broader locales
            int result = tts.setLanguage(locale);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.w(TAG, "zh_CN unavailable, trying zh");
                result = tts.setLanguage(Locale.CHINESE);
            }
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.w(TAG, "zh unavailable, trying SIMPLIFIED_CHINESE");
                result = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
            }
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.w(TAG, "SIMPLIFIED_CHINESE unavailable, trying default locale");
                result = tts.setLanguage(Locale.getDefault());
            }
            // When even the device default locale is rejected, this engine is dropped and the
            // fallback chain moves on.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "All locales failed for engine: " + (currentEngine != null ? currentEngine : "default"));
                tts.shutdown();
                tts = null;
                ttsReady = false;
                lastInitError = "TTS不支持中文朗读";
                tryNextEngine();
                return;
            }

            // Rate and pitch are applied again because each new instance starts with engine
            // defaults.
            ttsReady = true;
            tts.setSpeechRate(speechRate);
            tts.setPitch(pitch);

            try {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        isPlaying = true;
                        isPaused = false;
                        if (callback != null) callback.onStart(utteranceId);
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        isPlaying = false;
                        if (callback != null) callback.onDone(utteranceId);
                    }

                    @Override
                    public void onError(String utteranceId) {
                        isPlaying = false;
                        if (callback != null) callback.onError(utteranceId);
                    }

                    @Override
                    public void onRangeStart(String utteranceId, int start, int end, int frame) {
                        if (callback != null) {
                            int total = segments != null && currentSegmentIndex < segments.length
                                    ? segments[currentSegmentIndex].length() : 100;
                            int percent = total > 0 ? (start * 100 / total) : 0;
                            callback.onProgress(utteranceId, percent);
                        }
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "设置UtteranceProgressListener失败: " + e.getMessage());
            }

            Log.i(TAG, "TTS初始化成功，引擎：" + (currentEngine == null ? "默认" : currentEngine));
        } else {
            // Any non-SUCCESS status also enters the fallback chain.
            ttsReady = false;
            lastInitError = "TTS引擎初始化失败";
            Log.e(TAG, "TTS初始化失败, status=" + status);
            tryNextEngine();
        }
    }

    /**
     * Marks the current engine as tried and probes for an untried one; the guard stops the chain
     * when onInit reports the same engine twice.
     */
    private void tryNextEngine() {
        if (triedEngines.contains(currentEngine == null ? "(default)" : currentEngine)) {
            return;
        }

        triedEngines.add(currentEngine == null ? "(default)" : currentEngine);

        // Use a temporary instance only to list installed engines, then switch to the first untried one
        TextToSpeech[] probeHolder = new TextToSpeech[1];
        try {
            probeHolder[0] = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int initStatus) {
                    TextToSpeech probe = probeHolder[0];
                    if (initStatus == TextToSpeech.SUCCESS && probe != null) {
                        try {
                            List<TextToSpeech.EngineInfo> engines = probe.getEngines();
                            for (TextToSpeech.EngineInfo ei : engines) {
                                // Only engines not yet in triedEngines are tried. The first match
                                // wins and the probe is shut down. switchEngine clears the set, so
                                // the engines tried before are put back; the new engine adds itself
                                // if it fails too.
                                if (ei.name != null && !triedEngines.contains(ei.name)) {
                                    List<String> tried = new ArrayList<>(triedEngines);
                                    triedEngines.add(ei.name);
                                    Log.i(TAG, "Trying engine: " + ei.label + " (" + ei.name + ")");
                                    switchEngine(ei.name, null);
                                    triedEngines.addAll(tried);
                                    probe.shutdown();
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Engine probe error: " + e.getMessage());
                        }
                        probe.shutdown();
                    } else if (probe != null) {
                        probe.shutdown();
                    }
                    // Reached when the probe failed to init, threw, or every listed engine is
                    // already in triedEngines.
                    Log.e(TAG, "All TTS engines exhausted, cannot speak");
                    lastInitError = "无可用TTS引擎";
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Engine probe creation failed: " + e.getMessage());
            lastInitError = "TTS探测失败: " + e.getMessage();
        }
    }

    /**
     * Clamped to 0.5–2.0, so 3.0 becomes 2.0 and 0.2 becomes 0.5; the value is kept even with no
     * engine and applied at the next onInit.
     */
    public void setSpeechRate(float rate) {
        this.speechRate = Math.max(0.5f, Math.min(2.0f, rate));
        if (tts != null) tts.setSpeechRate(speechRate);
    }

    public void setPitch(float p) {
        this.pitch = Math.max(0.5f, Math.min(2.0f, p));
        if (tts != null) tts.setPitch(pitch);
    }

    public float getSpeechRate() { return speechRate; }
    public float getPitch() { return pitch; }
    public boolean isReady() { return ttsReady; }
    public String getLastError() { return lastInitError; }
    public boolean isPlaying() { return isPlaying; }
    public boolean isPaused() { return isPaused; }
    public int getCurrentSegment() { return currentSegmentIndex; }
    public int getTotalSegments() { return segments != null ? segments.length : 0; }

    /**
     * stop() runs first, so any queued speech is dropped and any sleep timer is cancelled; set the
     * timer after starting playback.
     */
    public void playWhole(String text) {
        if (!ttsReady || text == null || text.isEmpty()) return;
        stop();
        segments = new String[]{text};
        currentSegmentIndex = 0;
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "whole_0");
        // API 21 and later take the utterance id directly; older versions take it through the
        // params map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "whole_0");
        } else {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        }
        isPlaying = true;
    }

    public void playSegmented(String[] contentSegments) {
        playSegmentedFrom(contentSegments, 0);
    }

    /**
     * Segments are trimmed and only those longer than two characters are kept, so "ab" or "  x "
     * is dropped. startFrom is clamped into the filtered range: 10 with four kept segments becomes
     * 3, and a negative value becomes 0.
     */
    public void playSegmentedFrom(String[] contentSegments, int startFrom) {
        if (!ttsReady || contentSegments == null || contentSegments.length == 0) return;
        stop();

        List<String> filtered = new ArrayList<String>();
        for (String seg : contentSegments) {
            if (seg != null && seg.trim().length() > 2) {
                filtered.add(seg.trim());
            }
        }
        if (filtered.isEmpty()) return;

        segments = filtered.toArray(new String[0]);
        currentSegmentIndex = Math.max(0, Math.min(startFrom, segments.length - 1));
        speakCurrentSegment();
    }

    /**
     * Speaks only the current segment, with id "seg_" plus its index. onStart is fired here at
     * once, and the engine's progress listener may report it again.
     */
    private void speakCurrentSegment() {
        // Past the end, onDone is sent with the id "all" instead of a segment id.
        if (segments == null || currentSegmentIndex >= segments.length) {
            isPlaying = false;
            if (callback != null) callback.onDone("all");
            return;
        }

        String seg = segments[currentSegmentIndex];
        String utteranceId = "seg_" + currentSegmentIndex;
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(seg, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        } else {
            tts.speak(seg, TextToSpeech.QUEUE_FLUSH, params);
        }

        isPlaying = true;
        isPaused = false;
        if (callback != null) callback.onStart(utteranceId);
    }

    /**
     * Does nothing at the last segment, so it never reaches the "all" completion path.
     */
    public void nextSegment() {
        if (segments == null) return;
        if (currentSegmentIndex < segments.length - 1) {
            currentSegmentIndex++;
            speakCurrentSegment();
        }
    }

    public void prevSegment() {
        if (segments == null) return;
        if (currentSegmentIndex > 0) {
            currentSegmentIndex--;
            speakCurrentSegment();
        }
    }

    /**
     * tts.stop() discards the utterance, so resume restarts the current segment from its
     * beginning; the sleep timer keeps running.
     */
    public void pause() {
        if (tts != null) {
            tts.stop();
            isPaused = true;
            isPlaying = false;
        }
    }

    /**
     * Works only after pause; a plain stop clears isPaused, so resume then does nothing.
     */
    public void resume() {
        if (!isPaused || segments == null || currentSegmentIndex >= segments.length) return;
        isPaused = false;
        speakCurrentSegment();
    }

    public void stop() {
        if (tts != null) tts.stop();
        isPlaying = false;
        isPaused = false;
        cancelTimer();
    }

    /**
     * After release, only switchEngine builds a new engine, and the play methods return until its
     * onInit succeeds.
     */
    public void release() {
        stop();
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        ttsReady = false;
    }

    /**
     * The delay is built in long arithmetic, so 30 minutes gives 30*60*1000 = 1,800,000 ms; zero
     * or negative minutes only clears the timer.
     */
    public void setTimer(int minutes) {
        cancelTimer();
        if (minutes <= 0) return;
        long delayMs = minutes * 60 * 1000L;
        timerEndTime = System.currentTimeMillis() + delayMs;
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // stop() also calls cancelTimer, which removes this Runnable and resets
                // timerEndTime to 0.
                stop();
                if (callback != null) callback.onTimerEnd();
            }
        };
        timerHandler.postDelayed(timerRunnable, delayMs);
        Log.i(TAG, "定时朗读已设置：" + minutes + "分钟后停止");
    }

    public void cancelTimer() {
        if (timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
        timerEndTime = 0;
    }

    /**
     * Integer division truncates, so 90,500 ms left gives 90 seconds; a time already past returns
     * 0.
     */
    public int getTimerRemainingSeconds() {
        if (timerEndTime == 0) return 0;
        return Math.max(0, (int) ((timerEndTime - System.currentTimeMillis()) / 1000));
    }

    /**
     * Lines are trimmed, joined with single spaces, and split at blank lines, so "a\nb\n\nc" gives
     * ["a b", "c"]; null or blank text gives an empty array.
     */
    public static String[] splitParagraphs(String text) {
        if (text == null) return new String[0];
        String[] lines = text.split("\n");
        List<String> paragraphs = new ArrayList<String>();
        StringBuilder currentPara = new StringBuilder();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                if (currentPara.length() > 0) {
                    paragraphs.add(currentPara.toString().trim());
                    currentPara.setLength(0);
                }
            } else {
                if (currentPara.length() > 0) currentPara.append(" ");
                currentPara.append(trimmed);
            }
        }
        if (currentPara.length() > 0) paragraphs.add(currentPara.toString().trim());
        return paragraphs.toArray(new String[0]);
    }

    /**
     * Rate and pitch are applied as stored, without the 0.5–2.0 clamp of the setters. A non-empty
     * engine name rebuilds the engine, and a timer value of 0 or less cancels any running timer.
     */
    public void loadSetting(ReaderDbHelper.DocSetting setting) {
        if (setting == null) return;
        this.speechRate = setting.ttsSpeed;
        this.pitch = setting.ttsPitch;
        if (tts != null) {
            tts.setSpeechRate(speechRate);
            tts.setPitch(pitch);
        }
        if (setting.ttsEngine != null && !setting.ttsEngine.isEmpty()) {
            switchEngine(setting.ttsEngine, callback);
        }
        if (setting.timerMinutes > 0) {
            setTimer(setting.timerMinutes);
        } else {
            cancelTimer();
        }
    }
}
