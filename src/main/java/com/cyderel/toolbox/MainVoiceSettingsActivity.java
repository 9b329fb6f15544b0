/*
 * Lets the user pick a voice and adjust speed, pitch, volume and a speed multiplier for the speech
 * engine, then hear a sample. The values are kept in a private preferences file. onCreate builds
 * the spinner and sliders first, and only then loads stored values into them. Changes are written
 * back when a slider is released, when the activity pauses, and before each preview. The preview
 * button toggles between starting a spoken sample and stopping one already playing.
 */
package com.cyderel.toolbox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldelin.voice.LexiangTtsEngine;

/**
 * 乐享语音参数设置页面
 * <p>
 * 配置乐享 TTS 引擎的语音参数:
 * - 发音人选择 (Spinner)
 * - 语速/音调/音量/语速倍率 (SeekBar)
 * - 试听按钮
 */
public class MainVoiceSettingsActivity extends BaseActivity {

    /**
     * Shared preferences file holding every "teldelin_" key read and written below.
     */
    private static final String PREF = "reader_settings";

    private Spinner spinnerVoice;
    private SeekBar seekSpeed;
    private SeekBar seekPitch;
    private SeekBar seekVolume;
    private SeekBar seekSpeedMul;
    private TextView tvSpeedVal;
    private TextView tvPitchVal;
    private TextView tvVolumeVal;
    private TextView tvSpeedMulVal;
    private Button btnPreview;

    /**
     * Created lazily on the first preview press and reused on later presses.
     */
    private LexiangTtsEngine voiceEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_voice_settings);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        bindViews();
        btnPreview = findViewById(R.id.btn_preview);
        btnPreview.setOnClickListener(v -> previewVoice());

        // Runs before loadSettings so the adapter exists when setSelection is called. setupSliders
        // also runs first, so the max values and the listener are in place before any setProgress.
        setupVoiceSpinner();
        setupSliders();
        loadSettings();
    }

    private void bindViews() {
        spinnerVoice = findViewById(R.id.spinner_voice);
        seekSpeed = findViewById(R.id.seek_speed);
        seekPitch = findViewById(R.id.seek_pitch);
        seekVolume = findViewById(R.id.seek_volume);
        seekSpeedMul = findViewById(R.id.seek_speed_mul);
        tvSpeedVal = findViewById(R.id.tv_speed_val);
        tvPitchVal = findViewById(R.id.tv_pitch_val);
        tvVolumeVal = findViewById(R.id.tv_volume_val);
        tvSpeedMulVal = findViewById(R.id.tv_speed_mul_val);
    }

    private void setupVoiceSpinner() {
        // Column 1 of each KNOWN_VOICES row fills the visible list. Column 0 is the value stored
        // in preferences, so list positions map one-to-one to rows.
        String[] voiceNames = new String[LexiangTtsEngine.KNOWN_VOICES.length];
        for (int i = 0; i < LexiangTtsEngine.KNOWN_VOICES.length; i++) {
            voiceNames[i] = LexiangTtsEngine.KNOWN_VOICES[i][1];
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, voiceNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerVoice.setAdapter(adapter);
    }

    private void setupSliders() {
        seekSpeed.setMax(100);
        seekPitch.setMax(100);
        seekVolume.setMax(100);
        seekSpeedMul.setMax(9); // 0-9 表示 1x-10x

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (bar == seekSpeed) tvSpeedVal.setText(progress + "%");
                else if (bar == seekPitch) tvPitchVal.setText(progress + "%");
                else if (bar == seekVolume) tvVolumeVal.setText(progress + "%");
                else if (bar == seekSpeedMul) tvSpeedMulVal.setText((progress + 1) + "x");
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            // Saves only when a drag ends, not on every progress tick. The spinner has no
            // listener, so a voice change is saved only through this, onPause or preview.
            @Override public void onStopTrackingTouch(SeekBar bar) { saveSettings(); }
        };
        seekSpeed.setOnSeekBarChangeListener(listener);
        seekPitch.setOnSeekBarChangeListener(listener);
        seekVolume.setOnSeekBarChangeListener(listener);
        seekSpeedMul.setOnSeekBarChangeListener(listener);
    }

    private void loadSettings() {
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);

        // If the stored name matches no row, the loop finds nothing and the spinner keeps its
        // current selection.
        String voiceName = sp.getString("teldelin_voice_name", "xiaoyan");
        for (int i = 0; i < LexiangTtsEngine.KNOWN_VOICES.length; i++) {
            if (LexiangTtsEngine.KNOWN_VOICES[i][0].equals(voiceName)) {
                spinnerVoice.setSelection(i);
                break;
            }
        }

        // The percentage sliders run 0-100. Their stored values are not clamped here and go
        // straight to setProgress.
        int speed = sp.getInt("teldelin_speed", 50);
        seekSpeed.setProgress(speed); tvSpeedVal.setText(speed + "%");

        int pitch = sp.getInt("teldelin_pitch", 50);
        seekPitch.setProgress(pitch); tvPitchVal.setText(pitch + "%");

        int volume = sp.getInt("teldelin_volume", 80);
        seekVolume.setProgress(volume); tvVolumeVal.setText(volume + "%");

        int speedMul = sp.getInt("teldelin_speed_mul", 1);
        // Clamps the stored multiplier to 1-10 before mapping it to 0-9. A stored 15 becomes 10,
        // so the slider is set to 9 and the label reads "10x".
        speedMul = Math.max(1, Math.min(10, speedMul));
        seekSpeedMul.setProgress(speedMul - 1);
        tvSpeedMulVal.setText(speedMul + "x");
    }

    private void saveSettings() {
        SharedPreferences.Editor ed = getSharedPreferences(PREF, MODE_PRIVATE).edit();

        int voiceIdx = spinnerVoice.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected. In that case the voice key
        // is left as it was instead of throwing.
        if (voiceIdx >= 0 && voiceIdx < LexiangTtsEngine.KNOWN_VOICES.length) {
            ed.putString("teldelin_voice_name", LexiangTtsEngine.KNOWN_VOICES[voiceIdx][0]);
        }
        ed.putInt("teldelin_speed", seekSpeed.getProgress());
        ed.putInt("teldelin_pitch", seekPitch.getProgress());
        ed.putInt("teldelin_volume", seekVolume.getProgress());
        // Stores the multiplier as 1-10, the inverse of the offset applied in loadSettings.
        ed.putInt("teldelin_speed_mul", seekSpeedMul.getProgress() + 1);
        // apply writes in the background without blocking the UI thread.
        ed.apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Catches a spinner change or slider state that was not yet saved when the user leaves the
        // screen.
        saveSettings();
    }

    private void previewVoice() {
        saveSettings();

        if (voiceEngine == null) {
            voiceEngine = new LexiangTtsEngine(this);
        }

        // A second press while speech is playing stops it, resets the label and skips
        // re-initialising.
        if (voiceEngine.isSpeaking()) {
            voiceEngine.stop();
            btnPreview.setText("收听示例");
            return;
        }

        // initAsync is called on every press that starts playback. Each callback goes through
        // runOnUiThread before it touches the button.
        voiceEngine.initAsync(new LexiangTtsEngine.InitCallback() {
            @Override public void onReady() {
                voiceEngine.speak("您好，这是乐享语音的发音示例。语速适中，声音清晰自然。",
                    new LexiangTtsEngine.Callback() {
                        @Override public void onStart() { runOnUiThread(() -> btnPreview.setText("播放中...")); }
                        @Override public void onDone() { runOnUiThread(() -> btnPreview.setText("收听示例")); }
                        @Override public void onError(String e) { runOnUiThread(() -> btnPreview.setText("收听示例")); }
                    });
            }
            // An init failure leaves the button showing an error label until a later callback or
            // press changes it.
            @Override public void onError(String e) {
                runOnUiThread(() -> btnPreview.setText("引擎错误"));
            }
        });
    }
}
