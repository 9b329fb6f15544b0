/*
 * Screen that creates or edits one reminder schedule. onCreate reads the schedule_id extra, where
 * -1 means a new schedule, then binds views, fills the spinners, wires listeners and, when
 * editing, loads the stored row into the views. The selected* fields hold the chosen date and
 * time; spinner listeners write them, and updateDaySpinner rebuilds the day list from the year,
 * month and lunar box, shrinking the day when it no longer fits. Saving and deleting both write
 * through ScheduleDatabaseHelper and then call ScheduleReceiver.updateAlarm, so the pending alarm
 * follows the stored row.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 日程编辑页 - 支持农历/阳历切换，自动纠正非法日期
 */
public class ScheduleEditActivity extends BaseActivity {

    private static final int REQ_RINGTONE = 100;

    /**
     * Row read by loadSchedule; it stays null for a new schedule and until loadSchedule runs.
     */
    private ScheduleDatabaseHelper.Schedule currentSchedule;

    private EditText etName;
    private RadioGroup rgRepeat;
    private LinearLayout llYear;
    private LinearLayout llAdvanceHours;
    private Spinner spYear, spMonth, spDay, spHour, spMinute;
    private TextView tvRingtone;
    private CheckBox cbLunar, cbVoice, cbSound, cbVibrate, cbAdvance;
    private EditText etAdvanceHours;
    private View btnDelete;

    /**
     * Row id taken from the intent, where -1 means a new schedule; saveSchedule replaces it with
     * the id returned by insert.
     */
    private long editId = -1;
    private boolean isEditing = false;

    /**
     * Chosen date and time, with month and day counted from 1 and hour 0 to 23. saveSchedule
     * stores these fields, not the spinner positions. The date defaults are replaced in onCreate
     * by tomorrow for a new schedule, or in loadSchedule by the stored values.
     */
    private int selectedYear = 2025;
    private int selectedMonth = 1;
    private int selectedDay = 1;
    private int selectedHour = 0;
    private int selectedMinute = 0;

    /**
     * An empty value means no chosen tone, and the label then shows the default text.
     */
    private String ringtoneUri = "";

    /**
     * The spinner listeners ignore selections while this is false; setupSpinners sets it once
     * every listener is attached.
     */
    private boolean spinnerInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_edit);

        editId = getIntent().getLongExtra("schedule_id", -1);
        isEditing = (editId != -1);

        bindViews();

        if (!isEditing) {
            // A new schedule starts on tomorrow's date at 00:00. Calendar months count from 0,
            // hence the +1; for example, on 31 December the add rolls over to 1 January of the
            // next year.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, 1);
            selectedYear = cal.get(Calendar.YEAR);
            selectedMonth = cal.get(Calendar.MONTH) + 1;
            selectedDay = cal.get(Calendar.DAY_OF_MONTH);
        }

        // Spinners are built before the listeners are wired, and loadSchedule runs last so that it
        // can overwrite the selections and the lunar box with the stored values.
        setupSpinners();
        setupListeners();

        if (isEditing) {
            loadSchedule();
        }
    }

    private void bindViews() {
        etName = findViewById(R.id.et_name);
        rgRepeat = findViewById(R.id.rg_repeat);
        llYear = findViewById(R.id.ll_year);
        llAdvanceHours = findViewById(R.id.ll_advance_hours);
        spYear = findViewById(R.id.spinner_year);
        spMonth = findViewById(R.id.spinner_month);
        spDay = findViewById(R.id.spinner_day);
        spHour = findViewById(R.id.spinner_hour);
        spMinute = findViewById(R.id.spinner_minute);
        tvRingtone = findViewById(R.id.tv_ringtone);
        cbLunar = findViewById(R.id.cb_lunar);
        cbVoice = findViewById(R.id.cb_voice);
        cbSound = findViewById(R.id.cb_sound);
        cbVibrate = findViewById(R.id.cb_vibrate);
        cbAdvance = findViewById(R.id.cb_advance);
        etAdvanceHours = findViewById(R.id.et_advance_hours);
        btnDelete = findViewById(R.id.btn_delete);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_save).setOnClickListener(v -> saveSchedule());
        findViewById(R.id.btn_ringtone).setOnClickListener(v -> pickRingtone());

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(isEditing ? "编辑日程" : "新建日程");

        // Deleting is offered only for an existing row.
        btnDelete.setVisibility(isEditing ? View.VISIBLE : View.GONE);
    }

    private void setupSpinners() {
        List<String> years = new ArrayList<>();
        // Positions map to years by an offset: position p is year 2025 + p. The year listener and
        // every setSelection on spYear rely on this mapping.
        for (int y = 2025; y <= 2035; y++) {
            years.add(y + "年");
        }

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, years);
        spYear.setAdapter(yearAdapter);

        List<String> months = new ArrayList<>();
        for (int m = 1; m <= 12; m++) {
            months.add(m + "月");
        }
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, months);
        spMonth.setAdapter(monthAdapter);

        List<String> hours = new ArrayList<>();
        for (int h = 0; h <= 23; h++) {
            hours.add(String.format("%02d时", h));
        }
        ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, hours);
        spHour.setAdapter(hourAdapter);

        List<String> minutes = new ArrayList<>();
        for (int mi = 0; mi <= 59; mi++) {
            minutes.add(String.format("%02d分", mi));
        }
        ArrayAdapter<String> minAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, minutes);
        spMinute.setAdapter(minAdapter);

        // The day list is built here because its length depends on selectedYear and selectedMonth,
        // which must already be set.
        updateDaySpinner();

        AdapterView.OnItemSelectedListener yearListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (!spinnerInitialized) return;
                // A change of year or month can change the month length, so the day list is
                // rebuilt. For example, February has 29 days in 2028 but 28 in 2027.
                selectedYear = 2025 + pos;
                updateDaySpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        AdapterView.OnItemSelectedListener monthListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (!spinnerInitialized) return;
                selectedMonth = pos + 1;
                updateDaySpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        AdapterView.OnItemSelectedListener dayListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (!spinnerInitialized) return;
                // The day position is the day minus 1, while the hour and minute positions are the
                // values themselves.
                selectedDay = pos + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        AdapterView.OnItemSelectedListener hourListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (!spinnerInitialized) return;
                selectedHour = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        AdapterView.OnItemSelectedListener minListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (!spinnerInitialized) return;
                selectedMinute = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        spYear.setOnItemSelectedListener(yearListener);
        spMonth.setOnItemSelectedListener(monthListener);
        spDay.setOnItemSelectedListener(dayListener);
        spHour.setOnItemSelectedListener(hourListener);
        spMinute.setOnItemSelectedListener(minListener);

        spinnerInitialized = true;

        // Math.max clamps a year before 2025, or a month or day of 0, to the first entry. Passing
        // false asks for no animation.
        spYear.setSelection(Math.max(0, selectedYear - 2025), false);
        spMonth.setSelection(Math.max(0, selectedMonth - 1), false);
        spDay.setSelection(Math.max(0, selectedDay - 1), false);
        spHour.setSelection(selectedHour, false);
        spMinute.setSelection(selectedMinute, false);
    }

    private void updateDaySpinner() {
        // Returns without change if the views have not been bound yet.
        if (cbLunar == null) return;
        int maxDays;
        if (cbLunar.isChecked()) {
            // Lunar months have at most 30 days, so in lunar mode the list always offers 30.
            maxDays = 30;
        } else {
            int year = selectedYear;
            int month = selectedMonth;
            // A year of 0 falls back to January 2025, and a month of 0 falls back to January, so
            // the month-length lookup always gets a real month.
            if (year == 0) {
                year = 2025;
                month = 1;
            }
            maxDays = LunarCalendar.getSolarMonthDays(year, month == 0 ? 1 : month);
        }
        // At least one entry keeps the list, and the selection index computed below, valid.
        maxDays = Math.max(maxDays, 1);

        List<String> days = new ArrayList<>();
        for (int d = 1; d <= maxDays; d++) {
            days.add(d + "日");
        }
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, days);
        // Setting a new adapter drops the old selection, so the day is selected again below.
        spDay.setAdapter(dayAdapter);

        // The field itself is shrunk so that a save stores a day that exists. For example, day 31
        // moved to February 2025, which has 28 days, becomes 28 at position 27.
        if (selectedDay > maxDays) {
            selectedDay = maxDays;
        }
        int validDay = Math.min(selectedDay - 1, Math.max(0, maxDays - 1));
        spDay.setSelection(validDay, false);
    }

    private void setupListeners() {
        rgRepeat.setOnCheckedChangeListener((group, checkedId) -> {
            // The year row is shown only for a one-time schedule; nextTime ignores the stored year
            // for monthly and yearly repeats.
            llYear.setVisibility(checkedId == R.id.rb_once ? View.VISIBLE : View.GONE);
        });

        // 农历切换 - 先清理监听器再设置状态
        cbLunar.setOnCheckedChangeListener(null);
        // In onCreate this runs before loadSchedule, so currentSchedule is still null here and the
        // box starts unchecked; loadSchedule sets the stored value later. Detaching the listener
        // first keeps this setChecked from rebuilding the day list.
        if (isEditing && currentSchedule != null) {
            cbLunar.setChecked(currentSchedule.isLunar);
        } else {
            cbLunar.setChecked(false);
        }
        // Switching between lunar and solar changes the day limit; for example, solar February
        // 2025 allows 28 days while lunar mode allows 30.
        cbLunar.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateDaySpinner();
        });

        // 提前提醒
        cbAdvance.setOnCheckedChangeListener((buttonView, isChecked) -> {
            llAdvanceHours.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        btnDelete.setOnClickListener(v -> {
            new AlertDialog.Builder(this, R.style.RetroDialog)
                    .setTitle("删除日程")
                    .setMessage("确定删除这个日程吗？")
                    .setPositiveButton("删除", (dialog, which) -> {
                        // The row is deleted before updateAlarm runs, so updateAlarm finds no row
                        // and cancels the pending reminder for this id.
                        ScheduleDatabaseHelper helper = new ScheduleDatabaseHelper(this);
                        helper.delete(editId);
                        ScheduleReceiver.updateAlarm(this, editId);
                        finish();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
    }

    private void loadSchedule() {
        ScheduleDatabaseHelper helper = new ScheduleDatabaseHelper(this);
        Cursor cursor = helper.getById(editId);
        // When no row matches, the views keep their new-schedule defaults.
        if (cursor.moveToFirst()) {
            currentSchedule = ScheduleDatabaseHelper.Schedule.fromCursor(cursor);

            etName.setText(currentSchedule.name);

            // Repeat codes are 0 for once, 1 for monthly and 2 for yearly, the same codes
            // saveSchedule writes. Checking a button here also runs the repeat group's listener.
            if (currentSchedule.repeatMode == 2) {
                ((RadioButton) findViewById(R.id.rb_yearly)).setChecked(true);
            } else if (currentSchedule.repeatMode == 1) {
                ((RadioButton) findViewById(R.id.rb_monthly)).setChecked(true);
            } else {
                ((RadioButton) findViewById(R.id.rb_once)).setChecked(true);
            }

            selectedYear = currentSchedule.year;
            selectedMonth = currentSchedule.month;
            selectedDay = currentSchedule.day;
            selectedHour = currentSchedule.hour;
            selectedMinute = currentSchedule.minute;

            // Year and month are selected before updateDaySpinner below, so the day list is built
            // for the stored month.
            spYear.setSelection(Math.max(0, selectedYear - 2025), false);
            spMonth.setSelection(Math.max(0, selectedMonth - 1), false);

            // 设置农历复选框 - 先清除listener避免updateDaySpinner被调用
            cbLunar.setOnCheckedChangeListener(null);
            cbLunar.setChecked(currentSchedule.isLunar);
            cbLunar.setOnCheckedChangeListener((buttonView, isChecked) -> {
                updateDaySpinner();
            });

            // Must run after the stored year, month and lunar box are set, so the day count
            // matches them. It must also run before the day selection, because it replaces the
            // day adapter.
            updateDaySpinner();
            spDay.setSelection(Math.max(0, selectedDay - 1), false);
            spHour.setSelection(selectedHour, false);
            spMinute.setSelection(selectedMinute, false);

            cbVoice.setChecked(currentSchedule.voiceEnabled);
            cbSound.setChecked(currentSchedule.soundEnabled);
            cbVibrate.setChecked(currentSchedule.vibrateEnabled);
            ringtoneUri = currentSchedule.ringtoneUri;
            // An empty URI shows the default label.
            tvRingtone.setText(ringtoneUri.isEmpty() ? "默认" : "已选铃声");

            // 提前提醒
            cbAdvance.setChecked(currentSchedule.advanceEnabled);
            if (currentSchedule.advanceEnabled) {
                llAdvanceHours.setVisibility(View.VISIBLE);
                // Stored hours are shown clamped to 1..72, the same range saveSchedule enforces;
                // for example, 100 shows as 72 and 0 shows as 1. When the option is off, the field
                // keeps its layout text.
                int hours = currentSchedule.advanceHours;
                // 最大只能72小时
                if (hours > 72) hours = 72;
                if (hours < 1) hours = 1;
                etAdvanceHours.setText(String.valueOf(hours));
            }

            // Visibility is set directly as well, because the radio listener runs only when the
            // checked button actually changes.
            llYear.setVisibility(
                    currentSchedule.repeatMode == 0
                            ? View.VISIBLE : View.GONE);
        }
        cursor.close();
    }

    private void pickRingtone() {
        // The callback only records the chosen URI. tvRingtone and the current URI are handed to
        // RingtoneHelper.
        RingtoneHelper.showPicker(this, "选择日程提醒铃声", ringtoneUri, tvRingtone,
                (uri, title) -> ringtoneUri = uri);
    }

    private void saveSchedule() {
        String name = etName.getText().toString().trim();
        // An empty or blank name blocks saving and keeps the screen open with an error on the
        // field.
        if (name.isEmpty()) {
            etName.setError("请输入日程名称");
            etName.requestFocus();
            return;
        }

        // 0=单次，1=每月，2=每年
        int repeatMode = 0;
        // Any state other than yearly or monthly is saved as once.
        if (((RadioButton) findViewById(R.id.rb_yearly)).isChecked()) {
            repeatMode = 2;
        } else if (((RadioButton) findViewById(R.id.rb_monthly)).isChecked()) {
            repeatMode = 1;
        }

        // 提前提醒小时数（1~72，默认24）
        int advanceHours = 24;
        try {
            // The text is read even when the option is off, so the stored hours always stay in
            // range. Non-numeric text keeps 24 through the catch; for example, "100" becomes 72
            // and "0" becomes 1.
            advanceHours = Integer.parseInt(etAdvanceHours.getText().toString().trim());
            if (advanceHours < 1) advanceHours = 1;
            if (advanceHours > 72) advanceHours = 72;
        } catch (Exception ignored) {}

        // The keys are column names of the schedule table, and boolean flags are stored as 1 or 0.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("repeat_mode", repeatMode);
        // The date and time come from the selected* fields, which updateDaySpinner has already
        // adjusted.
        values.put("year", selectedYear);
        values.put("month", selectedMonth);
        values.put("day", selectedDay);
        values.put("hour", selectedHour);
        values.put("minute", selectedMinute);
        values.put("is_lunar", cbLunar.isChecked() ? 1 : 0);
        values.put("voice_enabled", cbVoice.isChecked() ? 1 : 0);
        values.put("sound_enabled", cbSound.isChecked() ? 1 : 0);
        values.put("vibrate_enabled", cbVibrate.isChecked() ? 1 : 0);
        values.put("ringtone_uri", ringtoneUri);
        values.put("advance_enabled", cbAdvance.isChecked() ? 1 : 0);
        values.put("advance_hours", advanceHours);

        ScheduleDatabaseHelper helper = new ScheduleDatabaseHelper(this);

        if (isEditing) {
            helper.update(values, editId);
        } else {
            // insert returns the new row id, which is kept so that the alarm below is set for that
            // row.
            editId = helper.insert(values);
        }
        // This runs after the write, so updateAlarm reads the saved row.
        ScheduleReceiver.updateAlarm(this, editId);

        finish();
    }
}
