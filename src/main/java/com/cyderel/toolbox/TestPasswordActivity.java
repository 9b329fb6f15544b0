/*
 * Gates entry to MainActivity behind a fixed test passphrase. A boolean flag in private
 * SharedPreferences remembers a successful match, so later launches skip this screen entirely. The
 * other button copies a contact number to the clipboard and explains how to obtain the full
 * version.
 */
package com.cyderel.toolbox;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * 测试口令验证页面
 *
 * - 输入正确的测试口令后记住验证状态并跳转主页面
 * - 提供获取正式版入口
 */
public class TestPasswordActivity extends AppCompatActivity {

    /**
     * The preferences file and key that hold the verified flag, which is read in onCreate and
     * written on the first correct entry.
     */
    private static final String PREF_NAME = "test_password";
    private static final String KEY_VERIFIED = "verified";
    private static final String TEST_PASSWORD = "备份与恢复";

    private EditText etPassword;
    private Button btnGetOfficial;
    private Button btnCancel;
    private Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检查是否已验证
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Checked before setContentView, so verified users never see the layout, and the return
        // keeps the listeners from being bound to views that were never found.
        if (prefs.getBoolean(KEY_VERIFIED, false)) {
            // 已验证，直接跳转主页面
            startMainActivity();
            return;
        }

        setContentView(R.layout.activity_test_password);

        etPassword = findViewById(R.id.et_password);
        btnGetOfficial = findViewById(R.id.btn_get_official);
        btnCancel = findViewById(R.id.btn_cancel);
        btnConfirm = findViewById(R.id.btn_confirm);

        // 获取正式版按钮点击
        btnGetOfficial.setOnClickListener(v -> {
            // 复制手机号到剪贴板
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("phone", "13000000000");
            // The toast depends on the clipboard service being available, but the dialog is shown
            // either way.
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "已复制手机号：13000000000", Toast.LENGTH_SHORT).show();
            }

            // A null listener on the positive button just dismisses the dialog.
            new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("获取正式版")
                .setMessage("请通过QQ或微信联系开发者获取正式版\n\n手机号：13000000000（已复制）")
                .setPositiveButton("知道了", null)
                .show();
        });

        // 取消按钮
        btnCancel.setOnClickListener(v -> finish());

        // 确定按钮
        btnConfirm.setOnClickListener(v -> {
            // Surrounding whitespace is ignored, but the rest must match the constant exactly.
            String password = etPassword.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "请输入测试口令", Toast.LENGTH_SHORT).show();
                return;
            }

            if (TEST_PASSWORD.equals(password)) {
                // 口令正确，标记已验证，跳转主页面
                prefs.edit().putBoolean(KEY_VERIFIED, true).apply();
                Toast.makeText(this, "验证成功", Toast.LENGTH_SHORT).show();
                startMainActivity();
            } else {
                Toast.makeText(this, "测试口令错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * finish() removes this screen, so pressing back in the main page does not return to the
     * passphrase prompt.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
