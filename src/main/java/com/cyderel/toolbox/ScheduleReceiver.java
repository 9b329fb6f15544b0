package com.cyderel.toolbox;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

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
     * The notification id and PendingIntent request code are NOTIFY_ID_BASE + (int) scheduleId,
     * one per schedule. A missing id (-1) gives 59999.
     */
    private static final int NOTIFY_ID_BASE = 60000;

    /**
     * DISMISS_SCHEDULE only removes the reminder. Otherwise this wakes the screen, posts a
     * full-screen notification, starts the ringing page directly, and retries 100 ms later.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        long scheduleId = intent.getLongExtra(EXTRA_SCHEDULE_ID, -1);
        String scheduleName = intent.getStringExtra(EXTRA_SCHEDULE_NAME);
        if (scheduleName == null) scheduleName = "日程提醒";

        if ("DISMISS_SCHEDULE".equals(intent.getAction())) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFY_ID_BASE + (int) scheduleId);
            return;
        }

        // Runs on every alarm. Re-creating an existing channel id does not reset the importance
        // the user has chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        // Removes any earlier reminder for the same schedule before the new one is posted.
        if (nm != null) nm.cancel(NOTIFY_ID_BASE + (int) scheduleId);

        // 先点亮屏幕
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (pm != null) {
            try {
                @SuppressWarnings("deprecation")
                int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
                wakeLock = pm.newWakeLock(flags, "RetroBox:schedule");
                // The 60 s timeout bounds the lock if the delayed release never runs. If acquiring
                // fails, the reminder continues without waking the screen.
                wakeLock.acquire(60000);
            } catch (Exception e) { }
        }

        // 直接拉起全屏Activity
        Intent openActivity = new Intent(context, ScheduleRingingActivity.class);
        openActivity.putExtra(EXTRA_SCHEDULE_ID, scheduleId);
        openActivity.putExtra(EXTRA_SCHEDULE_NAME, scheduleName);
        openActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // 就算上面失败了，也发个fullScreenIntent的notification（双保险）
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a mutability flag is required. FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing PendingIntent with the same request code.
        if (Build.VERSION.SDK_INT >= 31) piFlags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent fullScreenPi = PendingIntent.getActivity(context,
                NOTIFY_ID_BASE + (int) scheduleId, openActivity, piFlags);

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
            // A direct start from a receiver can be refused. The full-screen notification posted
            // above then shows the page instead.
            context.startActivity(openActivity);
        } catch (Exception e) {
            // 启动失败时等fullScreenIntent兜底
            Log.w("ScheduleReceiver", "startActivity失败：" + e.getMessage());
        }

        // 100ms后再尝试一次
        final String name = scheduleName;
        final long id = scheduleId;
        final PowerManager.WakeLock wl = wakeLock;
        // The callback runs after onReceive has returned, using the captured context, id and name.
        // It also releases the wake lock.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                Intent retry = new Intent(context, ScheduleRingingActivity.class);
                retry.putExtra(EXTRA_SCHEDULE_ID, id);
                retry.putExtra(EXTRA_SCHEDULE_NAME, name);
                // With CLEAR_TOP and SINGLE_TOP, a ringing page already on top receives this
                // intent instead of being duplicated.
                retry.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(retry);
            } catch (Exception e) {
                Log.w("ScheduleReceiver", "延迟startActivity也失败：" + e.getMessage());
            }
            // 释放wakelock
            if (wl != null && wl.isHeld()) wl.release();
        }, 100);
    }
}
