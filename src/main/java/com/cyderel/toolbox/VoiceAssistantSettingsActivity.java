package com.cyderel.toolbox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.cyderel.toolbox.voiceassist.AppVoiceManager;

/**
 * 语音助手设置：语音唤醒、唤醒词、语音引擎、提示音和震动，保存在 AppVoiceManager 的设置里
 */
public class VoiceAssistantSettingsActivity extends BaseActivity {

    private static final String[] ENGINES = {AppVoiceManager.ENGINE_LEXIANG, AppVoiceManager.ENGINE_ONLINE, AppVoiceManager.ENGINE_SYSTEM};
    private static final String[] ENGINE_NAMES = {"乐享语音", "在线语音", "系统语音"};

    private AppVoiceManager voice;
    private SharedPreferences prefs;
    private EditText wakeWord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        voice = AppVoiceManager.get(this);
        prefs = getSharedPreferences(AppVoiceManager.PREF_NAME, MODE_PRIVATE);
        LinearLayout list = page("语音助手设置");

        addSwitch(list, "语音唤醒", voice.isWakeEnabled()).setOnCheckedChangeListener((b, on) -> voice.setWakeEnabled(on));
        wakeWord = new EditText(this);
        wakeWord.setHint("唤醒词");
        wakeWord.setText(voice.getWakeWord());
        list.addView(wakeWord);

        addText(list, "语音引擎", 18);
        RadioGroup engines = new RadioGroup(this);
        for (int i = 0; i < ENGINES.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setId(i + 1);
            rb.setText(ENGINE_NAMES[i]);
            engines.addView(rb);
            if (ENGINES[i].equals(voice.getSpeechEngine())) engines.check(i + 1);
        }
        engines.setOnCheckedChangeListener((g, id) -> voice.setSpeechEngine(ENGINES[id - 1]));
        list.addView(engines);

        // 打开时放一次提示音 / 震动一下
        addSwitch(list, "提示音", voice.isSoundEnabled()).setOnCheckedChangeListener((b, on) -> {
            prefs.edit().putBoolean(AppVoiceManager.KEY_SOUND_ENABLED, on).apply();
            if (on) voice.playSound("success");
        });
        addSwitch(list, "震动反馈", voice.isVibrateEnabled()).setOnCheckedChangeListener((b, on) -> {
            prefs.edit().putBoolean(AppVoiceManager.KEY_VIBRATE_ENABLED, on).apply();
            if (on) voice.vibrate(AppVoiceManager.VibeType.SHORT);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        String word = wakeWord.getText().toString().trim();
        if (!word.isEmpty()) prefs.edit().putString(AppVoiceManager.KEY_WAKE_WORD, word).apply();
    }

    private Switch addSwitch(LinearLayout list, String text, boolean checked) {
        Switch s = new Switch(this);
        s.setText(text);
        s.setTextColor(0xFFFFFFFF);
        s.setTextSize(18);
        s.setPadding(0, 24, 0, 24);
        s.setChecked(checked);
        list.addView(s);
        return s;
    }
}
