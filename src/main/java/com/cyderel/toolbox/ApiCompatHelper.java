/*
 * Forwards four calls unchanged to the same-named platform method on the object passed in, and
 * returns the result where there is one. No method here checks the running API level, so callers
 * decide when each may be called.
 */
package com.cyderel.toolbox;

import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;

import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DefaultTimeBar;

import java.util.List;

/**
 * API 兼容性辅助类
 */
public final class ApiCompatHelper {

    /**
     * 动态注册广播接收器（带标志）
     */
    public static Intent registerReceiver(AccountActivity activity, BroadcastReceiver receiver,
                           IntentFilter filter, int flags) {
        // Returns the sticky Intent that matches the filter, or null when there is none.
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * 作业完成通知
     */
    public static void jobFinished(PlatformScheduler.PlatformSchedulerService service,
                         JobParameters jobParameters, boolean needsReschedule) {
        service.jobFinished(jobParameters, needsReschedule);
    }

    /**
     * 设置系统手势排除区域
     */
    public static void setSystemGestureExclusionRects(DefaultTimeBar timeBar, List<Rect> exclusionRects) {
        // An empty list removes any exclusion rectangles set before.
        timeBar.setSystemGestureExclusionRects(exclusionRects);
    }

    /**
     * 设置锁屏可见
     */
    public static void setShowWhenLocked(LockScreenActivity activity, boolean showWhenLocked) {
        activity.setShowWhenLocked(showWhenLocked);
    }
}
