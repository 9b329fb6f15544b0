/*
 * Lists stored schedules and lets the user tick them complete, delete them, or open
 * ScheduleEditActivity to add or edit one. The list is reloaded from ScheduleDatabaseHelper in
 * every onResume, so changes made in the editor show on return. Each change in the list writes the
 * database first, then calls ScheduleReceiver.updateAlarm with the row id, then reloads, in that
 * order.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleActivity extends BaseActivity {

    private ListView lvSchedules;
    private TextView tvEmpty;
    private ScheduleDatabaseHelper db;
    /**
     * Shared with the adapter; loadSchedules refills it in place, so the adapter always reads this
     * same list.
     */
    private ArrayList<ScheduleDatabaseHelper.Schedule> scheduleList = new ArrayList<>();
    private ScheduleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        db = new ScheduleDatabaseHelper(this);
        lvSchedules = findViewById(R.id.lv_schedules);
        tvEmpty = findViewById(R.id.tv_empty);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_add).setOnClickListener(v ->
                startActivity(new Intent(this, ScheduleEditActivity.class)));

        adapter = new ScheduleAdapter();
        lvSchedules.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSchedules();
    }

    private void loadSchedules() {
        scheduleList.clear();
        // getAll orders rows by year, month, day, hour and minute, so the list follows that order;
        // the cursor is closed once its rows are copied.
        Cursor c = db.getAll();
        while (c.moveToNext()) {
            scheduleList.add(ScheduleDatabaseHelper.Schedule.fromCursor(c));
        }
        c.close();
        adapter.notifyDataSetChanged();
        // An empty list shows the placeholder text and hides the ListView; otherwise the reverse.
        tvEmpty.setVisibility(scheduleList.isEmpty() ? View.VISIBLE : View.GONE);
        lvSchedules.setVisibility(scheduleList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void deleteSchedule(long id) {
        db.delete(id);
        // The row is already deleted when updateAlarm runs.
        ScheduleReceiver.updateAlarm(this, id);
        loadSchedules();
    }

    private void toggleComplete(long id, boolean completed) {
        db.setCompleted(id, completed);
        ScheduleReceiver.updateAlarm(this, id);
        loadSchedules();
    }

    /**
     * One-time entries show a date in their stored year, repeating ones in the current year. For
     * lunar entries, the stored lunar month and day are converted to that year's solar date,
     * falling back to the stored numbers when the conversion returns null. Repeating entries show the stored month and day. Any repeatMode
     * other than 0 or 1 counts as yearly. Minutes are zero-padded and hours are not, e.g. 9:05.
     */
    private String formatNextTime(ScheduleDatabaseHelper.Schedule s) {
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR);

        int nextYear = s.repeatMode == 0 ? s.year : y, nextMonth, nextDay;
        if (s.isLunar) {
            // 将存储的农历月日转换为阳历
            Calendar cal = LunarCalendar.lunarToSolar(nextYear, s.month, s.day, false);
            if (cal != null) {
                nextYear = cal.get(Calendar.YEAR);
                nextMonth = cal.get(Calendar.MONTH) + 1;
                nextDay = cal.get(Calendar.DAY_OF_MONTH);
            } else {
                nextMonth = s.month;
                nextDay = s.day;
            }
        } else {
            nextMonth = s.month;
            nextDay = s.day;
        }

        String repeatStr;
        if (s.repeatMode == 0) {
            repeatStr = "一次性";
        } else if (s.repeatMode == 1) {
            repeatStr = "每月";
        } else {
            repeatStr = "每年";
        }

        String lunarStr = s.isLunar ? "(农历)" : "";
        // One-time entries end with the repeat label; repeating ones start with it and end with
        // the lunar marker.
        if (s.repeatMode == 0) {
            return nextYear + "年" + nextMonth + "月" + nextDay + "日 "
                    + s.hour + ":" + String.format("%02d", s.minute) + " " + repeatStr;
        }
        // E.g. a monthly lunar entry with month 3, day 7, hour 9, minute 5 gives "每月3月7日 9:05
        // (农历)".
        return repeatStr + s.month + "月" + s.day + "日 "
                + s.hour + ":" + String.format("%02d", s.minute) + " " + lunarStr;
    }

    /**
     * Item ids are the database row ids of the schedules.
     */
    private class ScheduleAdapter extends BaseAdapter {
        @Override public int getCount() { return scheduleList.size(); }
        @Override public Object getItem(int i) { return scheduleList.get(i); }
        @Override public long getItemId(int i) { return scheduleList.get(i).id; }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // A recycled row still shows the previous schedule, so every text, alpha and listener
            // below is set again on each call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_schedule, parent, false);
            }
            ScheduleDatabaseHelper.Schedule s = scheduleList.get(i);

            TextView tvName = convertView.findViewById(R.id.tv_name);
            TextView tvTime = convertView.findViewById(R.id.tv_time);
            TextView tvRepeat = convertView.findViewById(R.id.tv_repeat);
            CheckBox cbComplete = convertView.findViewById(R.id.cb_complete);
            Button btnDelete = convertView.findViewById(R.id.btn_delete);

            tvName.setText(s.name);
            tvName.setContentDescription("日程名称：" + s.name);
            tvName.setAlpha(s.completed ? 0.4f : 1f);

            tvTime.setText(formatNextTime(s));
            tvTime.setContentDescription("日程时间：" + formatNextTime(s));

            // This label differs from formatNextTime: mode 0 reads as a set date, and any mode
            // other than 0 or 1 as yearly.
            String repeatStr = s.repeatMode == 0 ? "指定日期"
                    : (s.repeatMode == 1 ? "每月" : "每年");
            // E.g. a lunar yearly entry with 24 advance hours shows "农历 · 每年 · 提前24小时".
            tvRepeat.setText((s.isLunar ? "农历 · " : "公历 · ") + repeatStr
                    + (s.advanceEnabled ? " · 提前" + s.advanceHours + "小时" : ""));
            tvRepeat.setContentDescription("重复模式：" + tvRepeat.getText());

            // 复用的视图仍带着上一条日程的监听器，先解除再设置勾选状态
            cbComplete.setOnCheckedChangeListener(null);
            cbComplete.setChecked(s.completed);
            // The lambda captures s, so the id comes from the schedule bound to this row now, not
            // from any earlier one.
            cbComplete.setOnCheckedChangeListener((b, c) -> toggleComplete(s.id, c));

            btnDelete.setOnClickListener(v -> deleteSchedule(s.id));

            convertView.setOnClickListener(v -> {
                Intent intent = new Intent(ScheduleActivity.this, ScheduleEditActivity.class);
                // The editor gets the row id under "schedule_id"; the add button opens the same
                // editor with no extra.
                intent.putExtra("schedule_id", s.id);
                startActivity(intent);
            });
            convertView.setContentDescription(s.name + "，" + formatNextTime(s) + "，点击编辑");

            return convertView;
        }
    }
}
