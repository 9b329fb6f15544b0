/*
 * Settings screen for a lock screen. It keeps an on/off flag and a numeric password in a private
 * SharedPreferences file, and starts or stops LockScreenService to match the flag. Turning the
 * lock on is gated on three conditions checked in order: a stored password of at least six
 * characters, the overlay permission on Android M and later, and an active device admin for
 * LockScreenDeviceAdminReceiver. Each unmet condition shows a dialog and stops there. refreshUI
 * redraws the three status rows after every change, on resume, and when a settings screen returns.
 * Setting a password runs as a chain of dialogs: enter, confirm, then save.
 */
package com.cyderel.toolbox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public class LockScreenSettingsActivity extends BaseActivity {

    /**
     * The file name and both keys are also used by the static readers at the bottom, so renaming
     * any of them changes what those readers return.
     */
    private static final String PREF_NAME = "retrobox_lockscreen";
    private static final String KEY_ENABLED = "lockscreen_enabled";
    private static final String KEY_PASSWORD = "lockscreen_password";
    /**
     * These request codes only let onActivityResult recognise which settings screen returned, and
     * both lead to the same refresh.
     */
    private static final int REQUEST_DEVICE_ADMIN = 1001;
    private static final int REQUEST_OVERLAY = 1002;

    private SharedPreferences prefs;
    private DevicePolicyManager dpm;
    private ComponentName adminComponent;

    private View btnBack;
    private View rowEnable, rowPassword, rowOverlay;
    private TextView tvEnable, tvPassword, tvOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen_settings);

        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The same component is both checked with isAdminActive and passed to the activation
        // screen, so the check and the request always refer to one receiver.
        adminComponent = new ComponentName(this, LockScreenDeviceAdminReceiver.class);

        btnBack = findViewById(R.id.btn_back);
        rowEnable = findViewById(R.id.row_enable);
        tvEnable = findViewById(R.id.tv_enable_status);
        rowPassword = findViewById(R.id.row_password);
        tvPassword = findViewById(R.id.tv_password_status);
        rowOverlay = findViewById(R.id.row_overlay);
        tvOverlay = findViewById(R.id.tv_overlay_status);

        btnBack.setOnClickListener(v -> finish());
        rowEnable.setOnClickListener(v -> toggleEnable());
        rowPassword.setOnClickListener(v -> showPasswordDialog());
        rowOverlay.setOnClickListener(v -> requestOverlayPermission());

        refreshUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume picks up permissions granted or revoked in system settings while
        // this screen was hidden.
        refreshUI();
    }

    private void refreshUI() {
        boolean enabled = prefs.getBoolean(KEY_ENABLED, false);
        tvEnable.setText(enabled ? "开" : "关");
        tvEnable.setTextColor(enabled ? 0xFF00FF00 : 0xFF888888);

        String pwd = prefs.getString(KEY_PASSWORD, "");
        // A password counts as set only from six characters up, the same threshold used by
        // toggleEnable and showPasswordDialog, so a shorter stored value shows as unset.
        boolean pwdSet = pwd.length() >= 6;
        tvPassword.setText(pwdSet ? "已设置 (" + pwd.length() + "位)" : "未设置");
        tvPassword.setTextColor(pwdSet ? 0xFF00FF00 : 0xFF888888);

        boolean hasOverlay = hasOverlayPermission();
        // Below M hasOverlayPermission returns true, so on those versions the row shows as
        // granted.
        tvOverlay.setText(hasOverlay ? "已授权" : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "未授权" : "无需授权"));
        tvOverlay.setTextColor(hasOverlay ? 0xFF00FF00 : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 0xFF888888 : 0xFF00FF00));
    }

    private boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.canDrawOverlays(this);
        }
        return true;
    }

    /**
     * Each early return leaves the flag off. After granting a permission the user must tap the row
     * again, because onActivityResult only refreshes and does not retry enabling.
     */
    private void toggleEnable() {
        boolean enabled = prefs.getBoolean(KEY_ENABLED, false);
        if (enabled) {
            prefs.edit().putBoolean(KEY_ENABLED, false).apply();
            // Turning off asks for no password and stops the service right after the flag is
            // cleared.
            stopService(new Intent(this, LockScreenService.class));
            refreshUI();
            Toast.makeText(this, "锁屏已关闭", Toast.LENGTH_SHORT).show();
        } else {
            String pwd = prefs.getString(KEY_PASSWORD, "");
            if (pwd.length() < 6) {
                new AlertDialog.Builder(this, R.style.RetroDialog)
                        .setTitle("提示")
                        .setMessage("请先设置锁屏密码")
                        .setPositiveButton("去设置", (d, w) -> showPasswordDialog())
                        .setNegativeButton("取消", null)
                        .show();
                return;
            }
            // Overlay is checked before device admin, so on a device missing both, the admin
            // dialog appears only on a later tap, once overlay is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(this)) {
                new AlertDialog.Builder(this, R.style.RetroDialog)
                        .setTitle("需要悬浮窗权限")
                        .setMessage("TV版锁屏需要悬浮窗权限才能显示锁屏界面")
                        .setPositiveButton("去授权", (d, w) -> {
                            // The package: URI opens the overlay permission page for this app
                            // rather than the list of all apps.
                            Intent overlayIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(overlayIntent, REQUEST_OVERLAY);
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return;
            }
            if (!dpm.isAdminActive(adminComponent)) {
                new AlertDialog.Builder(this, R.style.RetroDialog)
                        .setTitle("需要设备管理器权限")
                        .setMessage("开启锁屏需要激活设备管理器权限，防止应用被误卸载。\n\n激活后如需卸载应用，请先在设置中关闭锁屏。")
                        .setPositiveButton("去激活", (d, w) -> {
                            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                    "乐享工具箱锁屏功能需要设备管理器权限，防止应用被误卸载");
                            startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return;
            }
            // Reached only when all three conditions hold.
            prefs.edit().putBoolean(KEY_ENABLED, true).apply();
            startService(new Intent(this, LockScreenService.class));
            refreshUI();
            Toast.makeText(this, "锁屏已开启", Toast.LENGTH_SHORT).show();
        }
    }

    private void showPasswordDialog() {
        String currentPwd = prefs.getString(KEY_PASSWORD, "");
        boolean pwdSet = currentPwd.length() >= 6;

        // With a password set, the user picks change or clear, and otherwise goes straight to
        // setting one.
        if (pwdSet) {
            String[] items = {"修改密码", "清除密码"};
            new AlertDialog.Builder(this, R.style.RetroDialog)
                    .setTitle("锁屏密码")
                    .setItems(items, (d, which) -> {
                        // which is the index into items: 0 is change, any other index is clear.
                        if (which == 0) {
                            showSetPasswordDialog();
                        } else {
                            showClearPasswordDialog();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            showSetPasswordDialog();
        }
    }

    private void showClearPasswordDialog() {
        EditText etPassword = new EditText(this);
        etPassword.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        etPassword.setHint("请输入当前密码确认清除");
        etPassword.setTextColor(0xFFFFFFFF);
        etPassword.setHintTextColor(0xFF888888);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        layout.addView(etPassword);

        new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("清除锁屏密码")
                .setView(layout)
                .setPositiveButton("确定", (d, w) -> {
                    // Input is trimmed before it is compared with the stored value, so leading or
                    // trailing spaces do not cause a mismatch.
                    String inputPwd = etPassword.getText().toString().trim();
                    String currentPwd = prefs.getString(KEY_PASSWORD, "");
                    if (!inputPwd.equals(currentPwd)) {
                        Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // After removal getString falls back to the empty default, which no longer
                    // passes the six-character rule, so an enabled lock is also turned off and its
                    // service stopped.
                    prefs.edit().remove(KEY_PASSWORD).apply();
                    if (prefs.getBoolean(KEY_ENABLED, false)) {
                        prefs.edit().putBoolean(KEY_ENABLED, false).apply();
                        stopService(new Intent(this, LockScreenService.class));
                    }
                    Toast.makeText(this, "密码已清除", Toast.LENGTH_SHORT).show();
                    refreshUI();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showSetPasswordDialog() {
        EditText etPassword = new EditText(this);
        etPassword.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        etPassword.setHint("请输入6-16位数字密码");
        etPassword.setTextColor(0xFFFFFFFF);
        etPassword.setHintTextColor(0xFF888888);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        layout.addView(etPassword);

        new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("设置锁屏密码")
                .setView(layout)
                .setPositiveButton("确定", (d, w) -> {
                    // Only the trimmed length, 6 to 16, is checked here; the input type just
                    // selects a numeric keyboard.
                    String pwd = etPassword.getText().toString().trim();
                    if (pwd.length() < 6 || pwd.length() > 16) {
                        Toast.makeText(this, "密码需要6-16位数字", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The first entry is carried in the next dialog's closure, and nothing is
                    // stored until it is confirmed.
                    showConfirmPasswordDialog(pwd);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showConfirmPasswordDialog(String firstPwd) {
        EditText etConfirm = new EditText(this);
        etConfirm.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        etConfirm.setHint("请再次输入密码确认");
        etConfirm.setTextColor(0xFFFFFFFF);
        etConfirm.setHintTextColor(0xFF888888);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        layout.addView(etConfirm);

        new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("确认密码")
                .setView(layout)
                .setPositiveButton("确定", (d, w) -> {
                    String confirm = etConfirm.getText().toString().trim();
                    // On a mismatch nothing is saved and the chain ends, so the user must start
                    // again from the set dialog.
                    if (!confirm.equals(firstPwd)) {
                        Toast.makeText(this, "两次密码不一致，请重新设置", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // This overwrites any earlier password and leaves the enabled flag as it is.
                    prefs.edit().putString(KEY_PASSWORD, confirm).apply();
                    Toast.makeText(this, "密码设置成功", Toast.LENGTH_SHORT).show();
                    refreshUI();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void requestOverlayPermission() {
        // Before M, and when the permission is already held, only a toast is shown. Otherwise the
        // app's overlay page opens and its result comes back through onActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(this, "当前系统版本无需申请悬浮窗权限", Toast.LENGTH_SHORT).show();
            return;
        }
        if (android.provider.Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "悬浮窗权限已授权", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_OVERLAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DEVICE_ADMIN || requestCode == REQUEST_OVERLAY) {
            refreshUI();
        }
    }

    /**
     * These static readers use the same file and keys, so the state can be read without an
     * instance of this activity. They return false or the empty string when nothing is stored.
     */
    public static boolean isLockScreenEnabled(Context context) {
        return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    public static String getLockScreenPassword(Context context) {
        return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString(KEY_PASSWORD, "");
    }
}
