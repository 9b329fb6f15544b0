/*
 * Settings screen for spoken time reports. It binds checkboxes and labels to a private preferences
 * file and to values read through ReportSettingsHelper, and writes each change back as soon as it
 * is made. loadSettings runs in onCreate and again in every onResume, so the screen picks up edits
 * made in the period list screen. A TextToSpeech engine is created in onCreate, and
 * speakCurrentTime waits for its init callback through two flags before building a Chinese time
 * phrase with the static converters. The sound picker stores the chosen sound as sound_type,
 * builtin_sound and sound_uri, and the sound row shows the matching label.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import util.ReportSettingsHelper;
import util.RingtonePickerHelper;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 报时设置页
 */
public class TimeReportSettingsActivity extends AppCompatActivity {

    private ReportSettingsHelper helper;
    private SharedPreferences prefs;
    private TextToSpeech tts;
    /**
     * True only when the engine initialised successfully.
     */
    private boolean ttsReady = false;
    /**
     * True once the init callback has run, whether or not it succeeded; with ttsReady it lets
     * speakCurrentTime tell "still starting" from "failed".
     */
    private boolean ttsInit = false;
    /**
     * Bound to the main looper, so the speech retries run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView tvReportType, tvPeriodSummary, tvSoundName;
    private CheckBox cbAutoReport, cbReportSeconds, cbVibrate, cbVoice, cbPrefix, cbSound;

    private static final String PREF_NAME = "time_report_settings";
    private static final String KEY_AUTO_REPORT = "auto_report_on_entry";
    private static final String KEY_REPORT_SECONDS = "report_with_seconds";

    /**
     * Parallel to BUILTIN_NAMES: the file at index i is shown as the name at the same index, so
     * both arrays must keep the same length and order.
     */
    private static final String[] BUILTIN_SOUNDS = {
        "notification_004.ogg", "notification_007.ogg", "oppo_ftm.wav", "Iz.mp3"
    };
    private static final String[] BUILTIN_NAMES = {
        "清脆通知音", "悠扬提示音", "OPPO经典音", "倒计时结束音"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_report_settings);

        helper = ReportSettingsHelper.getInstance();
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        tvReportType = findViewById(R.id.tv_report_type);
        tvPeriodSummary = findViewById(R.id.tv_period_summary);
        tvSoundName = findViewById(R.id.tv_sound_name);
        cbAutoReport = findViewById(R.id.cb_auto_report);
        cbReportSeconds = findViewById(R.id.cb_report_seconds);
        cbVibrate = findViewById(R.id.cb_vibrate);
        cbVoice = findViewById(R.id.cb_voice);
        cbPrefix = findViewById(R.id.cb_prefix);
        cbSound = findViewById(R.id.cb_sound);

        // The callback can arrive after onCreate returns. It tries Chinese first and falls back to
        // the device locale when data is missing or unsupported, and it marks init as finished
        // even on failure.
        tts = new TextToSpeech(getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                int res = tts.setLanguage(java.util.Locale.CHINESE);
                if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(java.util.Locale.getDefault());
                }
                ttsReady = true;
            }
            ttsInit = true;
        });

        // Runs before the listeners are attached, so these first setChecked calls neither write
        // preferences nor trigger speech.
        loadSettings();

        cbAutoReport.setOnCheckedChangeListener((b, c) -> {
            prefs.edit().putBoolean(KEY_AUTO_REPORT, c).apply();
            // Turning auto report on speaks the time at once as a test, using the "auto_test"
            // utterance id.
            if (c) {
                speakCurrentTime(true);
            }
        });
        cbReportSeconds.setOnCheckedChangeListener((b, c) ->
            prefs.edit().putBoolean(KEY_REPORT_SECONDS, c).apply());

        findViewById(R.id.btn_speak_now).setOnClickListener(v -> speakCurrentTime(false));
        findViewById(R.id.btn_report_type).setOnClickListener(v -> showReportTypeDialog());
        findViewById(R.id.btn_period_list).setOnClickListener(v -> {
            startActivity(new Intent(TimeReportSettingsActivity.this, TimeReportPeriodListActivity.class));
        });

        // These write keys straight into this screen's preferences file, while loadSettings reads
        // the same settings back through the helper.
        cbVibrate.setOnCheckedChangeListener((b, c) -> prefs.edit().putBoolean("vibrate", c).apply());
        cbVoice.setOnCheckedChangeListener((b, c) -> prefs.edit().putBoolean("voice", c).apply());
        cbPrefix.setOnCheckedChangeListener((b, c) -> prefs.edit().putBoolean("prefix", c).apply());
        cbSound.setOnCheckedChangeListener((b, c) -> {
            // Unchecked is 2 (sound off). Checked is 0 when a system sound URI is saved, so turning
            // sound back on keeps it, else 1 (the built-in or default sound).
            prefs.edit().putInt("sound_type", c ? (helper.getSoundUri(this).isEmpty() ? 1 : 0) : 2).apply();
            loadSoundDisplay();
        });

        findViewById(R.id.btn_sound_picker).setOnClickListener(v -> showSoundPicker());
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first start this is a second load right after onCreate. Later it refreshes values
        // changed on other screens, such as the period counts.
        loadSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and releases the engine; any pending retry in speakCurrentTime checks isDestroyed
        // before it touches the engine.
        if (tts != null) { tts.stop(); tts.shutdown(); }
    }

    private void loadSettings() {
        cbAutoReport.setChecked(prefs.getBoolean(KEY_AUTO_REPORT, false));
        cbReportSeconds.setChecked(prefs.getBoolean(KEY_REPORT_SECONDS, false));
        int type = helper.getReportType(this);
        tvReportType.setText(getReportTypeName(type));
        java.util.ArrayList<TimePeriod> pl = helper.getPeriodList(this);
        // Counts only the enabled periods, e.g. 3 periods with 2 enabled gives "共3个时间段，2个生效".
        long enabled = pl.stream().filter(TimePeriod::isEnabled).count();
        tvPeriodSummary.setText("共" + pl.size() + "个时间段，" + enabled + "个生效");
        cbVibrate.setChecked(helper.isVibrateEnabled(this));
        cbVoice.setChecked(helper.isVoiceEnabled(this));
        cbPrefix.setChecked(helper.isPrefixEnabled(this));
        // Sound type 2 means off, so types 0 and 1 both show as checked.
        cbSound.setChecked(helper.getSoundType(this) != 2);
        loadSoundDisplay();
    }

    /**
     * The label is chosen in this order: a built-in name when the stored file matches one of
     * BUILTIN_SOUNDS, then the title of the saved system ringtone, then the default label. A
     * stored file name not in the list falls through to the URI.
     */
    private void loadSoundDisplay() {
        String builtin = prefs.getString("builtin_sound", "");
        if (builtin != null && !builtin.isEmpty()) {
            for (int i = 0; i < BUILTIN_SOUNDS.length; i++) {
                if (BUILTIN_SOUNDS[i].equals(builtin)) {
                    tvSoundName.setText(BUILTIN_NAMES[i]);
                    return;
                }
            }
        }
        String uri = helper.getSoundUri(this);
        if (uri != null && !uri.isEmpty()) {
            String name = getRingtoneTitle(this, uri);
            tvSoundName.setText(name != null ? name : "系统通知音");
        } else {
            tvSoundName.setText("系统通知音");
        }
    }

    /**
     * Returns null for an empty URI, a ringtone that cannot be resolved, or any exception, so the
     * caller falls back to the default label.
     */
    private String getRingtoneTitle(Context ctx, String uri) {
        try {
            if (uri == null || uri.isEmpty()) return null;
            Ringtone r = RingtoneManager.getRingtone(ctx, Uri.parse(uri));
            return r != null ? r.getTitle(ctx) : null;
        } catch (Exception e) { return null; }
    }

    private void showSoundPicker() {
        String builtin = prefs.getString("builtin_sound", "");
        // The saved system sound is pre-checked when no built-in one is chosen.
        final String current = builtin.isEmpty() ? helper.getSoundUri(this) : builtin;
        RingtonePickerHelper.show(this, "选择报时音效", RingtoneManager.TYPE_NOTIFICATION,
                current, tvSoundName, (soundValue, soundName) -> {
            // Values prefixed "asset:" mark built-in sounds; substring(6) drops the six-character
            // prefix, e.g. "asset:oppo_ftm.wav" gives "oppo_ftm.wav". Each branch clears the other
            // source, so only one of builtin_sound and sound_uri is ever set.
            if (soundValue != null && soundValue.startsWith("asset:")) {
                String assetFile = soundValue.substring(6);
                prefs.edit()
                        .putInt("sound_type", 1)
                        .putString("builtin_sound", assetFile)
                        .putString("sound_uri", "")
                        .apply();
                // If the box was unchecked, this fires its listener, which recomputes sound_type
                // from the helper's saved URI and refreshes the label.
                cbSound.setChecked(true);
            } else {
                prefs.edit()
                        .putInt("sound_type", 0)
                        .putString("builtin_sound", "")
                        .putString("sound_uri", soundValue != null ? soundValue : "")
                        .apply();
                cbSound.setChecked(true);
            }
        });
    }

    private void showReportTypeDialog() {
        // The array index is the stored report_type value 0 to 5, matching getReportTypeName.
        String[] types = {"关闭", "正点报时", "半点报时", "刻钟报时", "10分钟报时", "5分钟报时"};
        int cur = helper.getReportType(this);
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("选择报时类型")
                .setSingleChoiceItems(types, cur, (d, w) -> {
                    // The value is saved before the helper is called. Choice 0 (off) goes to
                    // resetReportType, and any other choice to applyReportType.
                    prefs.edit().putInt("report_type", w).apply();
                    if (w == 0) helper.resetReportType(this);
                    else helper.applyReportType(this);
                    tvReportType.setText(types[w]);
                    d.dismiss();
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Expects 0 to 59. Minutes under 10 get a leading 零, e.g. 5 gives 零五分. Traced: 10 gives 十分
     * through the m < 20 branch, 15 gives 十五分, 20 gives 二十分, and 37 gives 三十七分.
     */
    public static String minuteToChinese(int m) {
        if (m == 0) return "零分";
        if (m < 10) return "零" + numToChinese(m) + "分";
        if (m < 20) return numToChinese(m) + "分";
        if (m == 10) return "十分";
        if (m < 30) return "二十" + (m == 20 ? "" : numToChinese(m - 20)) + "分";
        if (m == 30) return "三十分";
        if (m < 40) return "三十" + numToChinese(m - 30) + "分";
        if (m == 40) return "四十分";
        if (m < 50) return "四十" + numToChinese(m - 40) + "分";
        if (m == 50) return "五十分";
        return "五十" + numToChinese(m - 50) + "分";
    }

    /**
     * Same shape as minutes, e.g. 7 gives 零七秒 and 42 gives 四十二秒.
     */
    public static String secondToChinese(int s) {
        if (s == 0) return "零秒";
        if (s < 10) return "零" + numToChinese(s) + "秒";
        return numToChinese(s) + "秒";
    }

    private static String numToChinese(int n) {
        String[] d = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        // Single digits map to Chinese numerals, 10 to 59 to tens, e.g. 15 gives 十五, 45 四十五.
        if (n >= 0 && n <= 9) return d[n];
        return (n >= 20 ? d[n / 10] : "") + "十" + (n % 10 == 0 ? "" : d[n % 10]);
    }

    /**
     * Expects 0 to 23 from HOUR_OF_DAY, e.g. 0 gives 零点, 9 gives 九点, 14 gives 十四点 and 23 gives
     * 二十三点.
     */
    public static String hourToChinese(int h) {
        if (h == 0) return "零点";
        if (h == 10) return "十点";
        if (h < 10) return numToChinese(h) + "点";
        if (h < 20) return "十" + (h == 10 ? "" : numToChinese(h - 10)) + "点";
        if (h == 20) return "二十点";
        if (h >= 30) return "二十三点";
        return "二十" + numToChinese(h - 20) + "点";
    }

    private void playBuiltinSound(String fileName) {
        try {
            android.content.res.AssetFileDescriptor afd = getAssets().openFd("sounds/" + fileName);
            android.media.MediaPlayer mp = new android.media.MediaPlayer();
            mp.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.prepare();
            mp.setOnCompletionListener(x -> x.release());
            mp.start();
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void playSystemSound(String uri) {
        try {
            Ringtone r = RingtoneManager.getRingtone(this, Uri.parse(uri));
            if (r != null) { r.play(); handler.postDelayed(() -> stopRingtone(r), 3000); }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private static void stopRingtone(Ringtone r) {
        if (r.isPlaying()) r.stop();
    }

    /**
     * Any value outside 1 to 5, including 0, is shown as 关闭.
     */
    private String getReportTypeName(int t) {
        switch (t) {
            case 1: return "正点报时";
            case 2: return "半点报时";
            case 3: return "刻钟报时";
            case 4: return "10分钟报时";
            case 5: return "5分钟报时";
            default: return "关闭";
        }
    }

    /**
     * Speaks the current time aloud. If the speech engine has not answered yet, it re-posts itself
     * every 200 ms on the main handler until it does or the screen is destroyed, so callers may
     * invoke it right after creating the engine.
     */
    private void speakCurrentTime(boolean autoTest) {
        // onDestroy has shut the engine down.
        if (isDestroyed()) return;
        if (!ttsReady) {
            // Polling stops once the engine has answered without success.
            if (!ttsInit) handler.postDelayed(() -> speakCurrentTime(autoTest), 200);
            return;
        }
        // Uses the 24-hour clock. For example, 14:05:07 with seconds on gives 现在是十四点零五分零七秒, and
        // without seconds 现在是十四点零五分.
        Calendar cal = Calendar.getInstance();
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        String text;
        if (prefs.getBoolean(KEY_REPORT_SECONDS, false)) {
            text = "现在是" + hourToChinese(h) + minuteToChinese(m) + secondToChinese(s);
        } else {
            text = "现在是" + hourToChinese(h) + minuteToChinese(m);
        }
        // API 21 and later take the utterance id as an argument; older versions get it through the
        // params map. QUEUE_FLUSH drops any speech in progress, so repeated taps do not pile up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, autoTest ? "auto_test" : "auto_report");
        } else {
            HashMap<String, String> p = new HashMap<>();
            p.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, autoTest ? "auto_test" : "auto_report");
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, p);
        }
    }
}
