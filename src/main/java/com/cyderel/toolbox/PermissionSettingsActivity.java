/*
 * Lists each permission the app declares, with its grant state in green or orange, and requests
 * one permission when an ungranted row is tapped. The list is rebuilt in onResume and after each
 * request result, so returning from system settings or from a permission dialog refreshes it.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 权限检查：应用申请的每项权限是否已授予，点击未授予的一项申请它
 */
public class PermissionSettingsActivity extends BaseActivity {

    private LinearLayout rows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = page("权限检查");
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        // rows sits above the settings link, so rebuilding it keeps the link at the bottom of the
        // page.
        list.addView(rows);
        // 特殊权限（安装应用、精确闹钟等）只能在系统的应用设置里开启
        addText(list, "打开应用设置", 18).setOnClickListener(v -> startActivity(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))));
    }

    @Override
    protected void onResume() {
        super.onResume();
        showPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        showPermissions();
    }

    private void showPermissions() {
        rows.removeAllViews();
        String[] requested;
        try {
            // With GET_PERMISSIONS, requestedPermissions is filled in; if nothing is declared it
            // is null and the list stays empty.
            requested = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (requested == null) return;
        for (String p : requested) {
            boolean granted = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
            TextView row = addText(rows,
                    p.substring(p.lastIndexOf('.') + 1) + "\n" + (granted ? "已授予" : "未授予，点击申请"), 16);
            row.setTextColor(granted ? 0xFF4CAF50 : 0xFFFF6600);
            // The request code 1 is not checked in the result callback; any result refreshes the
            // list.
            if (!granted) row.setOnClickListener(v -> ActivityCompat.requestPermissions(this, new String[]{p}, 1));
        }
    }
}
