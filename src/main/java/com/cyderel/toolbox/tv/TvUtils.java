/*
 * Decides whether the app is running on a television-style device. It checks two package-manager
 * features and then the current UI mode type, in that order, and returns false for a null context.
 */
package com.cyderel.toolbox.tv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public class TvUtils {
    public static boolean isTv(Context context) {
        if (context == null) {
            return false;
        }
        
        PackageManager pm = context.getPackageManager();
        
        // 检查是否有电视特性
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
            return true;
        }
        
        // 检查是否有 Leanback 特性
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return true;
        }
        
        // 检查 UI 模式是否为 TV
        Configuration config = context.getResources().getConfiguration();
        // uiMode packs the device type together with night-mode bits, so masking keeps only the
        // type field before the comparison.
        int uiMode = config.uiMode & Configuration.UI_MODE_TYPE_MASK;
        if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        
        return false;
    }
}
