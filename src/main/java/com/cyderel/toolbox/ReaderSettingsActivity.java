/*
 * Edits one document's reading settings: browse mode, voice engine, speech rate and pitch, and a
 * stop timer. onCreate binds the views, installs listeners, then fills the controls from the
 * document's DocSetting row and the "reader_settings" preferences. Last, it asks ReaderTtsManager
 * for the system TTS engines, which arrive through a callback and fill the engine spinner. The
 * checked engine radio decides the slider ranges: 0–100 percent for the Lexiang voice, or 0–30
 * steps of 0.1x for system TTS. It also decides how slider positions are read and saved. Saving
 * writes per-document values through ReaderDbHelper and the engine-wide choices to shared
 * preferences, then closes the screen.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelin.voice.LexiangTtsEngine;

import java.util.ArrayList;
import java.util.List;

public class ReaderSettingsActivity extends BaseActivity {

    /**
     * Intent extra keys; a missing doc id reads as 0, which loads default values and makes saving
     * refuse.
     */
    public static final String EXTRA_DOC_ID = "doc_id";
    public static final String EXTRA_TITLE = "title";

    private ImageButton btnBack;
    private TextView tvDocTitle;
    private RadioGroup rgBrowseMode;
    private RadioButton rbWhole, rbSegment;
    private RadioGroup rgVoiceEngine;
    private RadioButton rbSystemTts, rbLexiang;
    private LinearLayout teldelinSection;
    private LinearLayout systemTtsSection;
    private Spinner spinnerLexiangVoice;
    private Spinner spinnerEngine;
    private SeekBar seekRate, seekPitch, seekTimer;
    private TextView tvRateValue, tvPitchValue, tvTimerValue;
    private Button btnSave;

    /**
     * Not null once loadSetting has run: it falls back to a default object when docId is not
     * positive or the database gives no row.
     */
    private ReaderDbHelper.DocSetting setting;
    private ReaderTtsManager ttsManager;
    private long docId = 0;

    /**
     * Filled when the screen opens, whichever engine is checked, so a switch to system TTS can
     * pick and save an engine.
     */
    private List<ReaderTtsManager.TtsEngineInfo> engines = new ArrayList<>();
    private List<String> engineNames = new ArrayList<>();
    /**
     * Set to the spinner position whose package matches the saved engine; stays 0 when nothing
     * matches.
     */
    private int selectedEngineIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_settings);

        // Order matters: setupVoiceEngine must come before loadSetting, because checking a radio
        // in loadSetting fires the group listener that sets the slider maxima before progress is
        // applied. setupSliders must also come first, so setProgress updates the labels.
        bindViews();
        setupBrowseMode();
        setupVoiceEngine();
        setupSliders();
        loadSetting();
        setupSave();

        // ttsManager and the engine list are made whichever engine is checked at startup, so a
        // later switch to system TTS finds its engines.
        ttsManager = new ReaderTtsManager(this);
        loadEngines();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btn_settings_back);
        tvDocTitle = findViewById(R.id.tv_settings_doc_title);
        rgBrowseMode = findViewById(R.id.rg_browse_mode);
        rbWhole = findViewById(R.id.rb_whole);
        rbSegment = findViewById(R.id.rb_segment);
        rgVoiceEngine = findViewById(R.id.rg_voice_engine);
        rbSystemTts = findViewById(R.id.rb_system_tts);
        rbLexiang = findViewById(R.id.rb_teldelin);
        teldelinSection = findViewById(R.id.teldelin_voice_section);
        systemTtsSection = findViewById(R.id.system_tts_section);
        spinnerLexiangVoice = findViewById(R.id.spinner_teldelin_voice);
        spinnerEngine = findViewById(R.id.spinner_tts_engine);
        seekRate = findViewById(R.id.seek_rate);
        seekPitch = findViewById(R.id.seek_pitch);
        seekTimer = findViewById(R.id.seek_timer);
        tvRateValue = findViewById(R.id.tv_rate_value);
        tvPitchValue = findViewById(R.id.tv_pitch_value);
        tvTimerValue = findViewById(R.id.tv_timer_value);
        btnSave = findViewById(R.id.btn_save_settings);

        btnBack.setOnClickListener(v -> finish());

        Intent intent = getIntent();
        // With no extra this stays 0, so loadSetting uses defaults and saveAndFinish rejects the
        // save.
        docId = intent.getLongExtra(EXTRA_DOC_ID, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            tvDocTitle.setText(title);
        }
    }

    private void setupBrowseMode() {
        // Each listener unchecks the other button, so at most one browse mode is checked; saving
        // reads only rbWhole.
        rbWhole.setOnCheckedChangeListener((b, checked) -> {
            if (checked) rbSegment.setChecked(false);
        });
        rbSegment.setOnCheckedChangeListener((b, checked) -> {
            if (checked) rbWhole.setChecked(false);
        });
    }

    private void setupVoiceEngine() {
        // 填充音色下拉
        String[] voiceNames = new String[LexiangTtsEngine.KNOWN_VOICES.length];
        for (int i = 0; i < LexiangTtsEngine.KNOWN_VOICES.length; i++) {
            voiceNames[i] = LexiangTtsEngine.KNOWN_VOICES[i][1];
        }
        ArrayAdapter<String> voiceAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, voiceNames);
        voiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLexiangVoice.setAdapter(voiceAdapter);

        // Also fires when loadSetting checks a radio, so the sections and ranges match the stored
        // engine from the start.
        rgVoiceEngine.setOnCheckedChangeListener((group, checkedId) -> {
            boolean isTeldelin = (checkedId == R.id.rb_teldelin);
            teldelinSection.setVisibility(isTeldelin ? View.VISIBLE : View.GONE);
            systemTtsSection.setVisibility(isTeldelin ? View.GONE : View.VISIBLE);

            // 切换引擎后调整SeekBar范围和数值
            if (isTeldelin) {
                // The Lexiang sliders are raw percentages, 0–100. System sliders use 0–30, read as
                // 0.5x plus progress/10, so 0.5x to 3.5x.
                seekRate.setMax(100);
                seekPitch.setMax(100);
            } else {
                seekRate.setMax(30);
                seekPitch.setMax(30);
            }
            // 重新加载当前值显示
            loadSliderValues();
        });
    }

    /**
     * Refills both sliders for the checked engine. Lexiang values come from the shared preferences
     * with 50 as the default. System values are converted back from the stored multipliers in
     * setting.
     */
    private void loadSliderValues() {
        if (rbLexiang.isChecked()) {
            SharedPreferences prefs = getSharedPreferences("reader_settings", MODE_PRIVATE);
            int speed = prefs.getInt("teldelin_speed", 50);
            int pitch = prefs.getInt("teldelin_pitch", 50);
            seekRate.setProgress(speed);
            seekPitch.setProgress(pitch);
            tvRateValue.setText(speed + "%");
            tvPitchValue.setText(pitch + "%");
        } else {
            // 从DocSetting加载系统TTS设置
            seekRate.setProgress(setting != null ? Math.round((setting.ttsSpeed - 0.5f) * 10) : 10);
            seekPitch.setProgress(setting != null ? Math.round((setting.ttsPitch - 0.5f) * 10) : 10);
            tvRateValue.setText(String.format("%.1fx", setting != null ? setting.ttsSpeed : 1.0f));
            tvPitchValue.setText(String.format("%.1fx", setting != null ? setting.ttsPitch : 1.0f));
        }
    }

    private void loadEngines() {
        ttsManager.setCallback(new ReaderTtsManager.TtsCallback() {
            @Override
            public void onEngineReady(List<ReaderTtsManager.TtsEngineInfo> engineList) {
                // The list replaces the fields' contents and is bound to spinner views, so the
                // work is posted to the UI thread.
                runOnUiThread(() -> {
                    engines.clear();
                    engines.addAll(engineList);
                    engineNames.clear();
                    for (ReaderTtsManager.TtsEngineInfo info : engines) {
                        engineNames.add(info.name);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(ReaderSettingsActivity.this,
                            android.R.layout.simple_spinner_item, engineNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerEngine.setAdapter(adapter);

                    // Restores the saved engine by package name; if no installed engine matches,
                    // the spinner keeps its first item.
                    if (setting != null && setting.ttsEngine != null) {
                        for (int i = 0; i < engines.size(); i++) {
                            if (engines.get(i).packageName.equals(setting.ttsEngine)) {
                                spinnerEngine.setSelection(i);
                                selectedEngineIndex = i;
                                break;
                            }
                        }
                    }
                });
            }

            @Override public void onStart(String utteranceId) {}
            @Override public void onProgress(String utteranceId, int percent) {}
            @Override public void onDone(String utteranceId) {}
            @Override public void onError(String utteranceId) {}
            @Override public void onTimerEnd() {}
        });
        // Starts the query whose result reaches onEngineReady above; until then, engines is empty.
        ttsManager.loadEngines();
    }

    private void setupSliders() {
        seekRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (rbLexiang.isChecked()) {
                    tvRateValue.setText(progress + "%");
                } else {
                    // Same mapping used when saving: progress 15 gives 0.5 + 1.5 = 2.0x.
                    float rate = 0.5f + progress / 10.0f;
                    tvRateValue.setText(String.format("%.1fx", rate));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        seekPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (rbLexiang.isChecked()) {
                    tvPitchValue.setText(progress + "%");
                } else {
                    float pitch = 0.5f + progress / 10.0f;
                    tvPitchValue.setText(String.format("%.1fx", pitch));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Timer range is 0–60 minutes, and 0 means no timer.
        seekTimer.setMax(60);
        seekTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) {
                    tvTimerValue.setText("不定时");
                } else {
                    tvTimerValue.setText(progress + "分钟后停止");
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    private void loadSetting() {
        // Only a positive id is looked up in the database; otherwise the defaults below are used.
        if (docId > 0) {
            ReaderDbHelper db = ReaderDbHelper.getInstance(this);
            setting = db.getDocSetting(docId);
        }
        // Defaults: the whole-page mode string, 1.0x rate and pitch, no timer.
        if (setting == null) {
            setting = new ReaderDbHelper.DocSetting();
            setting.browseMode = "整张";
            setting.ttsSpeed = 1.0f;
            setting.ttsPitch = 1.0f;
            setting.timerMinutes = 0;
        }

        // 加载引擎偏好
        SharedPreferences prefs = getSharedPreferences("reader_settings", MODE_PRIVATE);
        // The engine choice is read from app-wide preferences, not from the document row, so it
        // applies to every document.
        boolean useTeldelin = prefs.getBoolean("use_teldelin_voice", false);
        if (useTeldelin) {
            rbLexiang.setChecked(true);
        } else {
            rbSystemTts.setChecked(true);
        }

        // 加载音色选择
        String savedVoice = prefs.getString("teldelin_voice_name", "xiaoyan");
        for (int i = 0; i < LexiangTtsEngine.KNOWN_VOICES.length; i++) {
            if (LexiangTtsEngine.KNOWN_VOICES[i][0].equals(savedVoice)) {
                spinnerLexiangVoice.setSelection(i);
                break;
            }
        }

        // 加载浏览模式
        if ("分段".equals(setting.browseMode)) {
            rbSegment.setChecked(true);
        } else {
            rbWhole.setChecked(true);
        }

        // 加载定时
        seekTimer.setProgress(setting.timerMinutes);
        if (setting.timerMinutes == 0) {
            tvTimerValue.setText("不定时");
        } else {
            tvTimerValue.setText(setting.timerMinutes + "分钟后停止");
        }

        // 加载滑块值
        loadSliderValues();
    }

    private void setupSave() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
    }

    private void saveAndFinish() {
        // With no valid document nothing is written and the screen stays open.
        if (docId <= 0) {
            Toast.makeText(this, "文档ID无效", Toast.LENGTH_SHORT).show();
            return;
        }

        ReaderDbHelper db = ReaderDbHelper.getInstance(this);
        SharedPreferences prefs = getSharedPreferences("reader_settings", MODE_PRIVATE);

        // 保存引擎偏好
        boolean useTeldelin = rbLexiang.isChecked();

        // 保存浏览模式
        String browseMode = rbWhole.isChecked() ? "整张" : "分段";
        db.updateBrowseMode(docId, browseMode);
        // Each apply() commits its edit to the preferences asynchronously.
        prefs.edit().putBoolean("use_teldelin_voice", useTeldelin).apply();
        if (useTeldelin) {
            // Checking the Lexiang voice writes false under the failure key.
            prefs.edit().putBoolean("teldelin_voice_failed", false).apply();
        }

        if (useTeldelin) {
            // 保存音色选择
            int voicePos = spinnerLexiangVoice.getSelectedItemPosition();
            // The bounds check guards against an invalid spinner position before indexing
            // KNOWN_VOICES.
            if (voicePos >= 0 && voicePos < LexiangTtsEngine.KNOWN_VOICES.length) {
                prefs.edit().putString("teldelin_voice_name", LexiangTtsEngine.KNOWN_VOICES[voicePos][0]).apply();
            }
            // 保存语速和音调
            prefs.edit()
                .putInt("teldelin_speed", seekRate.getProgress())
                .putInt("teldelin_pitch", seekPitch.getProgress())
                .apply();
            // The document row also gets a multiplier with a null engine: percent p becomes 0.5 +
            // p/100, so 50 is stored as 1.0.
            db.updateTtsSetting(docId, null,
                0.5f + seekRate.getProgress() / 100.0f,
                0.5f + seekPitch.getProgress() / 100.0f);
        } else {
            // 保存系统TTS引擎/语速/音调
            float speechRate = 0.5f + seekRate.getProgress() / 10.0f;
            float pitch = 0.5f + seekPitch.getProgress() / 10.0f;
            int enginePos = spinnerEngine.getSelectedItemPosition();
            String enginePkg = null;
            // If onEngineReady has not yet filled engines, no package is found and null is saved
            // as the engine.
            if (enginePos >= 0 && enginePos < engines.size()) {
                enginePkg = engines.get(enginePos).packageName;
            }
            db.updateTtsSetting(docId, enginePkg, speechRate, pitch);
        }

        // 保存定时
        int timerMinutes = seekTimer.getProgress();
        long endTime = 0;
        if (timerMinutes > 0) {
            // Absolute end time in epoch milliseconds: 15 minutes adds 15 × 60 × 1000 = 900000 ms
            // to now.
            endTime = System.currentTimeMillis() + timerMinutes * 60 * 1000L;
        }
        db.updateTimerSetting(docId, timerMinutes, endTime);

        // 如果有定时，设置定时器
        if (timerMinutes > 0 && ttsManager != null) {
            ttsManager.setTimer(timerMinutes);
        } else if (ttsManager != null) {
            ttsManager.cancelTimer();
        }

        Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is created in onCreate, so it is released here when the screen closes.
        if (ttsManager != null) {
            ttsManager.release();
        }
    }
}
