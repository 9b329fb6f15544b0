/*
 * Lets the user create a new report period, or edit or delete an existing one; which mode applies
 * depends on whether the launching intent carries a period id. Start and end times live in four
 * fields that the time pickers update and the two text views display. Saving and deleting each
 * read the full stored list, change it, write it back with savePeriods, and close the screen.
 * Button clicks, picker results and the delete confirmation reach the private handlers through
 * static forwarding methods that take the activity as an explicit argument.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import core.EditButtonClickListener;
import core.PeriodDeleteListener;
import core.ReportSettingsHelper;
import core.TimeReportPeriod;
import core.TimeSetListener;

import base.BaseActivity;

import java.util.ArrayList;

public class TimeReportPeriodEditActivity extends BaseActivity {

    private ReportSettingsHelper helper;
    private TextView tvTitle;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private Button btnDelete;

    /**
     * These defaults (08:00-20:00) are used for a new period, and they stay in place for an edit
     * whose id is not found.
     */
    private int startHour = 8;
    private int startMinute = 0;
    private int endHour = 20;
    private int endMinute = 0;
    /**
     * Stays null in add mode, or when the given id matches no stored period; both save and delete
     * branch on it.
     */
    private TimeReportPeriod editingPeriod = null;

    /**
     * Intent extra holding a period id as a long; a missing extra or -1 means add mode.
     */
    public static final String EXTRA_PERIOD_ID = "period_id";

    /**
     * Each static forwarder takes the activity explicitly and calls one of its private handlers,
     * so listener objects outside this class can trigger them.
     */
    public static void onCancelClick(TimeReportPeriodEditActivity activity, View view) {
        activity.cancel(view);
    }

    public static void onSaveClick(TimeReportPeriodEditActivity activity, View view) {
        activity.saveAndClose(view);
    }

    public static void onStartTimeClick(TimeReportPeriodEditActivity activity, View view) {
        activity.showStartPicker(view);
    }

    public static void onEndTimeClick(TimeReportPeriodEditActivity activity, View view) {
        activity.showEndPicker(view);
    }

    public static void onDeleteClick(TimeReportPeriodEditActivity activity, View view) {
        activity.requestDelete(view);
    }

    public static void onStartTimeSet(TimeReportPeriodEditActivity activity, TimePicker timePicker, int hour, int minute) {
        activity.applyStartTime(timePicker, hour, minute);
    }

    public static void onEndTimeSet(TimeReportPeriodEditActivity activity, TimePicker timePicker, int hour, int minute) {
        activity.applyEndTime(timePicker, hour, minute);
    }

    public static void onDeleteConfirmed(TimeReportPeriodEditActivity activity, DialogInterface dialog, int which) {
        activity.deleteConfirmed(dialog, which);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_report_period_edit);

        helper = ReportSettingsHelper.getInstance();
        tvTitle = findViewById(R.id.tvTitle);
        tvStartTime = findViewById(R.id.tvStartTime);
        tvEndTime = findViewById(R.id.tvEndTime);
        btnDelete = findViewById(R.id.btnDeletePeriod);

        // 绑定事件
        findViewById(R.id.btnBack).setOnClickListener(new EditButtonClickListener(this, 0));
        findViewById(R.id.btnSave).setOnClickListener(new EditButtonClickListener(this, 1));
        findViewById(R.id.btnStartTime).setOnClickListener(new EditButtonClickListener(this, 2));
        findViewById(R.id.btnEndTime).setOnClickListener(new EditButtonClickListener(this, 3));
        btnDelete.setOnClickListener(new EditButtonClickListener(this, 4));

        // 检查是编辑还是新增
        Intent intent = getIntent();
        long periodId = intent.getLongExtra(EXTRA_PERIOD_ID, -1);

        // In edit mode the delete button shows even if loadPeriod finds nothing. In that case
        // confirmDelete returns without a dialog and save appends a new period.
        if (periodId != -1) {
            tvTitle.setText("编辑时间段");
            btnDelete.setVisibility(View.VISIBLE);
            loadPeriod(periodId);
            updateStartDisplay();
            updateEndDisplay();
        } else {
            tvTitle.setText("新增时间段");
            btnDelete.setVisibility(View.GONE);
        }

        // Runs on both paths, so the labels show either the loaded times or the defaults.
        updateStartDisplay();
        updateEndDisplay();
    }

    private void loadPeriod(long periodId) {
        // Matching is by id; the period found becomes editingPeriod, and its four time values seed
        // the fields and pickers.
        ArrayList<TimeReportPeriod> periods = helper.getPeriods(this);
        for (TimeReportPeriod p : periods) {
            if (p.id == periodId) {
                editingPeriod = p;
                startHour = p.startHour;
                startMinute = p.startMinute;
                endHour = p.endHour;
                endMinute = p.endMinute;
                break;
            }
        }
    }

    private void updateStartDisplay() {
        // Produces zero-padded 24-hour text, e.g. hour 8 and minute 5 give 08:05.
        String start = String.format("%02d:%02d", startHour, startMinute);
        tvStartTime.setText(start);
    }

    private void updateEndDisplay() {
        String end = String.format("%02d:%02d", endHour, endMinute);
        tvEndTime.setText(end);
    }

    private void showStartPicker(View view) {
        // The final true selects 24-hour mode, and the picker opens at the current start time; the
        // listener's second argument is the only thing that differs from showEndPicker.
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                this,
                TimePickerDialog.THEME_DEVICE_DEFAULT_DARK,
                new TimeSetListener(this, 0),
                startHour, startMinute, true
        );
        timePickerDialog.show();
    }

    private void showEndPicker(View view) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                this,
                TimePickerDialog.THEME_DEVICE_DEFAULT_DARK,
                new TimeSetListener(this, 1),
                endHour, endMinute, true
        );
        timePickerDialog.show();
    }

    private void save() {
        // An edit rebuilds the period from the four fields but copies the old id and enabled flag,
        // so the entry keeps its identity and its on/off state. If the id has vanished from
        // storage, the list is saved unchanged.
        if (editingPeriod != null) {
            ArrayList<TimeReportPeriod> periods = helper.getPeriods(this);
            // 找到正在编辑的时间段并替换，保留其 id 和启用状态
            for (int i = 0; i < periods.size(); i++) {
                if (periods.get(i).id == editingPeriod.id) {
                    TimeReportPeriod updated = new TimeReportPeriod(startHour, startMinute, endHour, endMinute);
                    updated.id = editingPeriod.id;
                    updated.enabled = editingPeriod.enabled;
                    periods.set(i, updated);
                    break;
                }
            }
            helper.savePeriods(this, periods);
        } else {
            // A new period gets whatever id and enabled state the TimeReportPeriod constructor
            // assigns.
            TimeReportPeriod newPeriod = new TimeReportPeriod(startHour, startMinute, endHour, endMinute);
            ArrayList<TimeReportPeriod> periods = helper.getPeriods(this);
            periods.add(newPeriod);
            helper.savePeriods(this, periods);
        }
        // The screen closes only after the list is written, so the list screen shows the new data
        // when it reloads on resume.
        finish();
    }

    private void confirmDelete() {
        // Add mode has nothing to delete, so no dialog is shown.
        if (editingPeriod == null) return;

        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("删除时间段")
                .setMessage("确定删除 " + editingPeriod.getRangeText() + "？")
                .setPositiveButton("删除", new PeriodDeleteListener(this))
                .setNegativeButton("取消", null)
                .show();
    }

    private void cancel(View view) {
        finish();
    }

    private void saveAndClose(View view) {
        save();
    }

    private void applyStartTime(TimePicker timePicker, int hour, int minute) {
        startHour = hour;
        startMinute = minute;
        updateStartDisplay();
    }

    private void requestDelete(View view) {
        confirmDelete();
    }

    private void applyEndTime(TimePicker timePicker, int hour, int minute) {
        endHour = hour;
        endMinute = minute;
        updateEndDisplay();
    }

    /**
     * Relies on editingPeriod being non-null, which confirmDelete checks before showing the
     * dialog.
     */
    private void deleteConfirmed(DialogInterface dialog, int which) {
        ArrayList<TimeReportPeriod> periods = helper.getPeriods(this);
        // Removes only the first entry with a matching id. The list is still saved and the screen
        // closed even if nothing matched.
        for (int i = 0; i < periods.size(); i++) {
            if (periods.get(i).id == editingPeriod.id) {
                periods.remove(i);
                break;
            }
        }
        helper.savePeriods(this, periods);
        finish();
    }
}
