/*
 * Fires schedule reminders and keeps their alarms armed. updateAlarm reads a row, asks nextTime
 * for the next reminder, and sets or cancels an exact RTC_WAKEUP alarm whose broadcast comes back
 * to onReceive; dateTime turns a stored day into epoch milliseconds for one year and month,
 * converting lunar dates. onReceive wakes the screen, posts an ongoing full-screen alarm
 * notification, starts ScheduleRingingActivity directly and again 100 ms later, and then calls
 * updateAlarm to arm the next time. Notification ids and PendingIntent request codes are
 * NOTIFY_ID_BASE plus the schedule id.
 */
package com.cyderel.toolbox;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

/**
 * 日程提醒 BroadcastReceiver
 * 用 fullScreenIntent 确保锁屏时也能弹出响铃页面
 * + 100ms后再次尝试startActivity兜底
 */
public class ScheduleReceiver extends BroadcastReceiver {

    public static final String EXTRA_SCHEDULE_ID = "schedule_id";
    public static final String EXTRA_SCHEDULE_NAME = "schedule_name";
    private static final String CHANNEL_ID = "schedule_reminder_channel";
    /**
     * This offset is added to the schedule id for notification ids and PendingIntent request
     * codes; for example, id 5 uses 60005.
     */
    private static final int NOTIFY_ID_BASE = 60000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id reads as -1, and a missing name falls back to a generic title.
        long scheduleId = intent.getLongExtra(EXTRA_SCHEDULE_ID, -1);
        String scheduleName = intent.getStringExtra(EXTRA_SCHEDULE_NAME);
        if (scheduleName == null) scheduleName = "日程提醒";

        // The dismiss action only removes this schedule's notification and returns without
        // re-arming the alarm.
        if ("DISMISS_SCHEDULE".equals(intent.getAction())) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFY_ID_BASE + (int) scheduleId);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset settings the user has changed,
            // so this runs on every broadcast.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "日程提醒", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("日程提醒通知");
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.setBypassDnd(true);
            channel.enableVibration(true);
            channel.enableLights(true);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification still shown for this schedule before the new one is posted
        // under the same id.
        if (nm != null) nm.cancel(NOTIFY_ID_BASE + (int) scheduleId);

        // 先点亮屏幕
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (pm != null) {
            try {
                @SuppressWarnings("deprecation")
                int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
                wakeLock = pm.newWakeLock(flags, "RetroBox:schedule");
                wakeLock.acquire(60000);
            } catch (Exception e) { }
        }

        // 直接拉起全屏Activity
        Intent openActivity = new Intent(context, ScheduleRingingActivity.class);
        openActivity.putExtra(EXTRA_SCHEDULE_ID, scheduleId);
        openActivity.putExtra(EXTRA_SCHEDULE_NAME, scheduleName);
        // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP removes
        // activities above an existing ringing screen.
        openActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // 就算上面失败了，也发个fullScreenIntent的notification（双保险）
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is added from API 31, where a PendingIntent must declare its mutability.
        if (Build.VERSION.SDK_INT >= 31) piFlags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent fullScreenPi = PendingIntent.getActivity(context,
                NOTIFY_ID_BASE + (int) scheduleId, openActivity, piFlags);

        // The notification is ongoing and not auto-cancelled, so it stays until it is cancelled by
        // id, as the dismiss branch does.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("日程提醒")
                .setContentText(scheduleName)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(fullScreenPi, true)
                .setAutoCancel(false)
                .setOngoing(true);

        if (nm != null) nm.notify(NOTIFY_ID_BASE + (int) scheduleId, builder.build());

        // 直接startActivity弹出响铃页面
        try {
            context.startActivity(openActivity);
        } catch (Exception e) {
            // 启动失败时等fullScreenIntent兜底
            Log.w("ScheduleReceiver", "startActivity失败：" + e.getMessage());
        }

        // 100ms后再尝试一次
        final String name = scheduleName;
        final PowerManager.WakeLock wl = wakeLock;
        // The retry adds SINGLE_TOP, so a ringing screen already on top receives the intent
        // through onNewIntent instead of a new instance starting. The wake lock is released here,
        // after both start attempts.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                Intent retry = new Intent(context, ScheduleRingingActivity.class);
                retry.putExtra(EXTRA_SCHEDULE_ID, scheduleId);
                retry.putExtra(EXTRA_SCHEDULE_NAME, name);
                retry.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(retry);
            } catch (Exception e) {
                Log.w("ScheduleReceiver", "延迟startActivity也失败：" + e.getMessage());
            }
            // 释放wakelock
            if (wl != null && wl.isHeld()) wl.release();
        }, 100);

        // A monthly or yearly schedule is armed again for its next time.
        updateAlarm(context, scheduleId);
    }

    /**
     * Arms the reminder of the stored schedule at its next time, or cancels it when the schedule
     * is gone, done, turned off or has no time left.
     */
    public static void updateAlarm(Context context, long id) {
        // The cursor is closed before the alarm work, and a missing row leaves s null.
        Cursor c = new ScheduleDatabaseHelper(context).getById(id);
        ScheduleDatabaseHelper.Schedule s = c.moveToFirst() ? ScheduleDatabaseHelper.Schedule.fromCursor(c) : null;
        c.close();
        // A time of -1 means cancel. This happens when there is no row, the schedule is completed
        // or disabled, or no reminder is left after now.
        long at = s == null || s.completed || !s.enabled ? -1 : nextTime(s, System.currentTimeMillis());
        Intent intent = new Intent(context, ScheduleReceiver.class).putExtra(EXTRA_SCHEDULE_ID, id)
                .putExtra(EXTRA_SCHEDULE_NAME, s == null ? null : s.name);
        // The request code and target match those used when the alarm was set, so cancel and
        // FLAG_UPDATE_CURRENT act on the existing alarm, and the extras carry the current name.
        PendingIntent pi = PendingIntent.getBroadcast(context, NOTIFY_ID_BASE + (int) id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 23, setExactAndAllowWhileIdle lets the alarm fire during Doze.
        if (at < 0) am.cancel(pi);
        else if (Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
    }

    /**
     * The first reminder after now, or -1: the stored date of a one-time schedule, else its day in
     * the coming months (monthly) or years (yearly), skipping months without that day. Lunar dates
     * go through LunarCalendar. Earlier by the advance hours when that option is on.
     */
    static long nextTime(ScheduleDatabaseHelper.Schedule s, long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        int year = cal.get(Calendar.YEAR);
        // Advance in milliseconds; for example, 24 hours is 86,400,000.
        long advance = s.advanceEnabled ? s.advanceHours * 3_600_000L : 0;
        for (int i = 0; i < 120; i++) {
            // A one-time schedule tries only its stored year and month. A monthly schedule walks
            // 120 months from January of last year; for example, i = 15 gives April of this year.
            // A yearly schedule walks years starting from last year. Starting a year back lets a
            // lunar date of the previous lunar year, which can fall early in this solar year, be
            // found.
            int y = s.repeatMode == 0 ? s.year : s.repeatMode == 1 ? year - 1 + i / 12 : year - 1 + i;
            long t = dateTime(s, y, s.repeatMode == 1 ? i % 12 + 1 : s.month);
            // The first candidate whose reminder time, t minus advance, is still after now wins. A
            // day missing from a month gives -1 and is skipped; for example, a monthly day 31
            // skips April and takes May 31.
            if (t >= 0 && t - advance > now) return t - advance;
            if (s.repeatMode == 0) break;
        }
        return -1;
    }

    private static long dateTime(ScheduleDatabaseHelper.Schedule s, int y, int m) {
        int d = s.day;
        if (s.isLunar) {
            // Lunar dates are converted with the leap-month argument set to false, and a null
            // result means there is no such date.
            Calendar solar = LunarCalendar.lunarToSolar(y, m, d, false);
            if (solar == null) return -1;
            y = solar.get(Calendar.YEAR);
            m = solar.get(Calendar.MONTH) + 1;
            d = solar.get(Calendar.DAY_OF_MONTH);
        } else if (d > LunarCalendar.getSolarMonthDays(y, m)) {
            return -1;
        }
        Calendar c = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds that getInstance carries from now, so the
        // time falls on the exact minute; Calendar months count from 0, hence m - 1.
        c.clear();
        c.set(y, m - 1, d, s.hour, s.minute);
        return c.getTimeInMillis();
    }
}
