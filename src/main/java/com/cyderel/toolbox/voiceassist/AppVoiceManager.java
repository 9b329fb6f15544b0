/*
 * Provides one process-wide object that plays short sound effects, triggers vibration patterns and
 * stores voice-assistant settings. The first call to get builds it, creating a SoundPool and
 * loading six asset clips under string keys. playSound and vibrate then check the sound and
 * vibrate switches in shared preferences before acting. Settings are read from or written to one
 * preferences file on every call rather than being cached in fields. Exceptions from loading,
 * playback and vibration are caught and not rethrown.
 */
package com.cyderel.toolbox.voiceassist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 应用内语音管理器：负责应用内音效播放、震动反馈、语音唤醒配置管理
 */
public class AppVoiceManager {
    private static final String TAG = "AppVoiceManager";
    /**
     * Created lazily by get and kept for the life of the process; it holds the application context
     * rather than the caller's context.
     */
    private static AppVoiceManager instance;
    private Context context;
    private SoundPool soundPool;
    /**
     * Maps the keys passed to loadSound, such as "wake", to the sample IDs that SoundPool
     * returned; a key whose asset failed to open is never added.
     */
    private final Map<String, Integer> soundIds = new HashMap<>();
    /**
     * Set from the load-complete callback, which turns it true as soon as any one sample reports
     * status 0; playSound refuses to play until then.
     */
    private boolean soundPoolReady = false;
    
    // 唤醒后回复词列表
    private final String[] wakeResponses = new String[]{
            "嗯，我在",
            "请说",
            "你好",
            "在呢，有什么事？",
            "来了，请讲"
    };
    
    private final Random random = new Random();
    
    // 震动类型
    public enum VibeType {
        SHORT,   // 短震动
        LONG,    // 长震动
        DOUBLE,  // 双震动
        SUCCESS // 成功震动
    }
    
    // SharedPreferences keys
    public static final String PREF_NAME = "voice_assistant_settings";
    public static final String KEY_WAKE_ENABLED = "wake_enabled";
    public static final String KEY_WAKE_WORD = "wake_word";
    public static final String KEY_SPEECH_ENGINE = "speech_engine";
    public static final String KEY_SOUND_ENABLED = "sound_enabled";
    public static final String KEY_VIBRATE_ENABLED = "vibrate_enabled";
    
    // 语音引擎预设
    public static final String ENGINE_LEXIANG = "teldelin";
    public static final String ENGINE_ONLINE = "online";        // 在线语音引擎
    public static final String ENGINE_SYSTEM = "system";        // 系统默认引擎
    
    private Vibrator vibrator;
    
    private AppVoiceManager(Context context) {
        this.context = context;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        initSoundPool();
    }
    
    /**
     * Synchronized so that concurrent first calls construct only one instance; the context passed
     * on later calls is ignored.
     */
    public static synchronized AppVoiceManager get(Context context) {
        if (instance == null) {
            instance = new AppVoiceManager(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * 初始化 SoundPool，加载 assets 音效
     */
    private void initSoundPool() {
        try {
            // API 21 and later use the builder with sonification attributes, while older devices
            // use the constructor bound to the music stream; both allow at most four clips to play
            // at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(4)
                        .setAudioAttributes(attrs)
                        .build();
            } else {
                soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            }
            soundPool.setOnLoadCompleteListener((sp, sampleId, status) -> {
                if (status == 0) {
                    soundPoolReady = true;
                }
            });
            
            // 加载各类型音效
            loadSound("start", "sound/voice_start.wav");
            loadSound("success", "sound/voice_success.wav");
            loadSound("fail", "sound/voice_fail.wav");
            loadSound("timeout", "sound/voice_timeout.wav");
            loadSound("wake", "sound/voice_wake.wav");
            loadSound("network_error", "sound/voice_network_error.wav");
        } catch (Exception e) {
            Log.e(TAG, "音效初始化失败: " + e.getMessage());
        }
    }
    
    /**
     * 从 assets 加载音频文件
     */
    private void loadSound(String key, String assetPath) {
        // Guards against initSoundPool having thrown before the pool was assigned.
        if (soundPool == null) return;
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(assetPath);
            int id = soundPool.load(afd, 1);
            soundIds.put(key, id);
            afd.close(); // SoundPool 已复制描述符，这里关闭以免泄漏
        } catch (Exception e) {
            // 文件不存在时静默失败
        }
    }
    
    /**
     * 播放音效
     */
    public void playSound(String type) {
        // Checks run in order: the user sound switch, then pool existence and readiness, then a
        // known non-zero sample ID. Any miss returns without playing.
        if (!isSoundEnabled()) return;
        if (soundPool == null || !soundPoolReady) return;
        Integer id = soundIds.get(type);
        if (id != null && id != 0) {
            try {
                // Plays at equal 0.8 volume on both channels, with priority 1, loop count 0 so the
                // clip plays once, and normal rate 1.0.
                soundPool.play(id, 0.8f, 0.8f, 1, 0, 1.0f);
            } catch (Exception e) {
                // 静默失败
            }
        }
    }
    
    /**
     * 播放唤醒响应音效
     */
    public void playWakeResponse() {
        int idx = random.nextInt(wakeResponses.length);
        String response = wakeResponses[idx];
        playSound("wake");
    }
    
    /**
     * 获取唤醒响应文本
     */
    public String getRandomWakeResponse() {
        return wakeResponses[random.nextInt(wakeResponses.length)];
    }
    
    /**
     * 震动反馈
     */
    public void vibrate(VibeType type) {
        if (!isVibrateEnabled()) return;
        if (vibrator == null || !vibrator.hasVibrator()) return;
        
        // Each pattern starts with a delay and then alternates on and off durations in
        // milliseconds. DOUBLE, for example, waits 0 ms, buzzes 80 ms, pauses 100 ms and buzzes 80
        // ms again, about 260 ms in total.
        long[] pattern;
        switch (type) {
            case SHORT:
                pattern = new long[]{0, 50};
                break;
            case LONG:
                pattern = new long[]{0, 200};
                break;
            case DOUBLE:
                pattern = new long[]{0, 80, 100, 80};
                break;
            case SUCCESS:
                pattern = new long[]{0, 50, 60, 50};
                break;
            default:
                pattern = new long[]{0, 50};
                break;
        }
        
        try {
            // A repeat index of -1 plays the pattern once; on API 26 and later the same pattern is
            // wrapped in a VibrationEffect waveform.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                // 老版本用 -1 表示不重复
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception e) {
            // 静默失败
        }
    }
    
    // ==================== 设置管理 ====================
    
    private SharedPreferences prefs() {
        // Fetched on each call, so values written by the setters through apply() are seen by later
        // getters in the same process.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * 获取唤醒功能开关状态
     */
    public boolean isWakeEnabled() {
        // The wake switch defaults to off when it has never been stored, while the sound and
        // vibration switches default to on.
        return prefs().getBoolean(KEY_WAKE_ENABLED, false);
    }
    
    /**
     * 设置唤醒功能开关
     */
    public void setWakeEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_WAKE_ENABLED, enabled).apply();
    }
    
    /**
     * 获取自定义唤醒词
     */
    public String getWakeWord() {
        // Falls back to the built-in wake word when no value has been stored under this key.
        return prefs().getString(KEY_WAKE_WORD, "小乐小乐");
    }
    
    /**
     * 获取语音引擎
     */
    public String getSpeechEngine() {
        // Defaults to ENGINE_LEXIANG; setSpeechEngine stores whatever string it receives without
        // comparing it against the three engine constants.
        return prefs().getString(KEY_SPEECH_ENGINE, ENGINE_LEXIANG);
    }
    
    /**
     * 设置语音引擎
     */
    public void setSpeechEngine(String engine) {
        prefs().edit().putString(KEY_SPEECH_ENGINE, engine).apply();
    }
    
    /**
     * 获取音效开关状态
     */
    public boolean isSoundEnabled() {
        return prefs().getBoolean(KEY_SOUND_ENABLED, true);
    }
    
    /**
     * 获取震动开关状态
     */
    public boolean isVibrateEnabled() {
        return prefs().getBoolean(KEY_VIBRATE_ENABLED, true);
    }
}
