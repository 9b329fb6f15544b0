/*
 * Handles the time-report alarm broadcast: it ignores any other action, briefly holds a wake lock,
 * and stops early when the saved report type is 0. It then checks the current time against the
 * user's enabled periods. If one matches, it vibrates, plays a custom ringtone or the default
 * sound, and requests speech, each according to the time_report_settings preferences. The
 * out-of-period path and the report path both end with ReportSettingsHelper.onReportFinished. The
 * report-type-0 path and the other-action path do not.
 */
package com.cyderel.toolbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;

import core.Logger;
import core.ReportSettingsHelper;
import core.SpeakTask;
import core.TimeReportPeriod;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeReportAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 获取广播来源和信息
        if (intent == null) return;
        String action = intent.getAction();
        Logger.info("广播接收: " + action);
        // Only this action is handled; any other broadcast is logged and then dropped.
        if (ReportSettingsHelper.ACTION_TIME_REPORT.equals(action)) {

            // 唤醒锁
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // The wake lock is requested before any settings are read, so the device stays
                // awake while the report runs.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "RetroBox:TimeReport");
                // The timed acquire releases itself after 5000 ms, so no return path below needs
                // to release it.
                wl.acquire(5000); // 持有5秒
            }

            // 报时类型为 0 时直接返回
            ReportSettingsHelper helper = ReportSettingsHelper.getInstance();
            int reportType = ReportSettingsHelper.getReportType(context);
            // Returning here also skips onReportFinished, unlike the out-of-period path further
            // down.
            if (reportType == 0) return;
            // 检查当前时间
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            // 检查是否在用户定义的时间范围内
            ArrayList<TimeReportPeriod> periods = ReportSettingsHelper.getPeriods(context);
            boolean shouldReport = false;

            for (TimeReportPeriod period : periods) {
                if (!period.enabled) continue;

                // Times are compared as minutes since midnight, e.g. 07:30 becomes 450; seconds
                // are dropped, so any moment within a boundary minute counts.
                int currentMinutes = hour * 60 + minute;
                int startMinutes = period.startHour * 60 + period.startMinute;
                int endMinutes = period.endHour * 60 + period.endMinute;

                // Both bounds are inclusive, so 08:00-20:00 still reports at 20:00 (1200). When
                // start equals end, the period matches only that single minute.
                if (startMinutes <= endMinutes) {
                    // 同一天的时间段（如 08:00-20:00）
                    if (currentMinutes >= startMinutes && currentMinutes <= endMinutes) {
                        shouldReport = true;
                        break;
                    }
                } else {
                    // 跨天时间段（如 22:00-07:00）
                    if (currentMinutes >= startMinutes || currentMinutes <= endMinutes) {
                        shouldReport = true;
                        break;
                    }
                }
            }
            // One enabled period is enough, and the loop stops at the first hit. An empty list or
            // an all-disabled list leaves shouldReport false and takes this skip path.
            if (!shouldReport) {
                Logger.info("当前不在报时时间段内，跳过");
                ReportSettingsHelper.onReportFinished(context);
                return;
            } else {
                // 报时行为（可根据用户设置选择不同方式）
                Logger.info("执行报时! 类型=" + reportType + ", 震动=" + context.getSharedPreferences("time_report_settings", Context.MODE_PRIVATE).getBoolean("vibrate", true) + ", 语音=" + context.getSharedPreferences("time_report_settings", Context.MODE_PRIVATE).getBoolean("voice", true) + ", 前缀=" + context.getSharedPreferences("time_report_settings", Context.MODE_PRIVATE).getBoolean("prefix", true));

                // 1. 震动提示（短暂震动）
                if (context.getSharedPreferences("time_report_settings", Context.MODE_PRIVATE).getBoolean("vibrate", true)) {
                    // A vibration failure is only logged, and the sound and speech steps still
                    // run.
                    try {
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null && vibrator.hasVibrator()) {
                            vibrator.vibrate(300);
                            Logger.info("震动触发");
                        }
                    } catch (Exception e) {
                        Logger.error("TimeReport", "震动失败", e);
                    }
                }

                // 2. 播放自定义铃声或默认提示音
                int soundType = context.getSharedPreferences("time_report_settings", Context.MODE_PRIVATE).getInt("sound_type", 0);

                // Type 0 plays the stored URI and falls back to the default sound when the URI is
                // empty, fails to load, or throws. Type 1 plays the default sound directly, and
                // any other value plays nothing.
                if (soundType == 0) {
                    // 自定义铃声
                    try {
                        String ringtoneUriStr = context.getSharedPreferences("time_report_settings", Context.MODE_PRIVATE).getString("sound_uri", "");
                        if (ringtoneUriStr != null && !ringtoneUriStr.isEmpty()) {
                            Uri ringtoneUri = Uri.parse(ringtoneUriStr);
                            Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
                            if (ringtone != null) {
                                ringtone.play();
                                Logger.info("铃声播放: " + ringtoneUri);
                            } else {
                                Logger.warn("TimeReport", "无法加载铃声: " + ringtoneUri);
                                ReportSettingsHelper.playDefaultSound(context);
                            }
                        } else {
                            ReportSettingsHelper.playDefaultSound(context);
                        }
                    } catch (Exception e) {
                        Logger.error("TimeReport", "铃声播放失败", e);
                        ReportSettingsHelper.playDefaultSound(context);
                    }
                } else if (soundType == 1) {
                    // 默认提示音
                    ReportSettingsHelper.playDefaultSound(context);
                }

                // 3. 语音报时（如果用户启用了语音设置）
                if (context.getSharedPreferences("time_report_settings", Context.MODE_PRIVATE).getBoolean("voice", true)) {
                    // Speech is requested after the vibration and sound calls have been issued,
                    // using a task built from the same helper and context.
                    helper.speak(context, new SpeakTask(helper, context));
                }

                // 4. 报时完成后的处理
                ReportSettingsHelper.onReportFinished(context);
            }
        }
    }
}
