/*
 * Static helpers that compare the running SDK level against fixed minimum API levels. The check
 * methods also show a toast and return false when the device falls below the minimum.
 */
package com.cyderel.toolbox;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

/**
 * 设备兼容性检查工具。
 * 功能特性检查统一走这里。
 */
public class DeviceCompat {

    /**
     * checkVideo, checkMediaPlayer and checkAiFeature all test against MIN_API_VIDEO, which is 21.
     */
    public static final int MIN_API_VIDEO = 21;          // 视频/媒体播放
    public static final int MIN_API_PERMISSIONS = 23;    // 运行时权限模型
    public static final int MIN_API_CHANNELS = 26;       // 通知渠道

    public static int api() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean supportsVideo() {
        return api() >= MIN_API_VIDEO;
    }

    public static boolean needsRuntimePermissions() {
        return api() >= MIN_API_PERMISSIONS;
    }

    public static boolean supportsNotificationChannels() {
        return api() >= MIN_API_CHANNELS;
    }

    public static boolean checkVideo(Context ctx) {
        if (!supportsVideo()) {
            Toast.makeText(ctx, "此功能需要 Android 5.0 及以上系统", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public static boolean checkMediaPlayer(Context ctx) {
        return checkVideo(ctx);
    }

    /**
     * AI 功能统一校验：需要 Android 5.0+。
     */
    public static boolean checkAiFeature(Context ctx) {
        if (api() < MIN_API_VIDEO) {
            Toast.makeText(ctx, "AI功能需要 Android 5.0 及以上系统", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * For example, a device on API 30 yields "<manufacturer> <model> (API 30)".
     */
    public static String getDeviceSummary() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (API " + api() + ")";
    }
}
