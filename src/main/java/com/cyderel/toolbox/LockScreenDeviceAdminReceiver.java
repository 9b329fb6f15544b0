/*
 * Device-admin receiver for the lock-screen feature; it only supplies the warning shown when
 * deactivation is requested, and its enable and disable callbacks do nothing.
 */
package com.cyderel.toolbox;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class LockScreenDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return "确认停用设备管理器？停用后锁屏功能将无法使用，且应用可能被卸载。";
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        // 设备管理器已启用
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        // 设备管理器已禁用
    }

}
