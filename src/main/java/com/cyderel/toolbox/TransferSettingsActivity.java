/*
 * Settings screen for two transfer options kept in the "retrobox_settings" preference file:
 * whether history is saved (default true) and the transfer folder (default DEFAULT_TRANSFER_PATH).
 * onCreate loads both values into the views, and the checkbox writes each change straight away;
 * the path is changed only through a dialog. The static helpers read the same keys with the same
 * defaults. This lets code without an instance of this screen, such as
 * TransferHistoryManager.addRecord, see the values the user chose.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class TransferSettingsActivity extends AppCompatActivity {

    public static final String DEFAULT_TRANSFER_PATH = "/storage/emulated/0/RetroBox/";

    private static final String PREF_NAME = "retrobox_settings";
    private static final String KEY_SAVE_HISTORY = "save_history";
    private static final String KEY_TRANSFER_PATH = "transfer_path";

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_settings);
        prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // 保存传输记录开关
        CheckBox cbSaveHistory = findViewById(R.id.cb_save_history);
        // The default true must match the one in isSaveHistoryEnabled, or the checkbox could show
        // a state the history code does not use.
        boolean saveHistory = prefs.getBoolean(KEY_SAVE_HISTORY, true);
        cbSaveHistory.setChecked(saveHistory);
        // Each toggle is saved at once with apply(), so there is no separate save step.
        cbSaveHistory.setOnCheckedChangeListener((btn, checked) ->
                prefs.edit().putBoolean(KEY_SAVE_HISTORY, checked).apply());

        // 互传路径
        TextView tvPath = findViewById(R.id.tv_transfer_path);
        String savedPath = prefs.getString(KEY_TRANSFER_PATH, DEFAULT_TRANSFER_PATH);
        tvPath.setText(savedPath);

        // 设置互传路径按钮
        findViewById(R.id.btn_transfer_path).setOnClickListener(v -> showPathDialog(tvPath));
    }

    private void showPathDialog(TextView tvPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RetroDialog);
        builder.setTitle("设置互传路径");

        EditText editText = new EditText(this);
        // The dialog starts with the path currently shown, and the next line puts the cursor at
        // its end.
        editText.setText(tvPath.getText().toString());
        editText.setSelection(editText.getText().length());
        builder.setView(editText);

        builder.setPositiveButton("确定", (dialog, which) -> {
            String path = editText.getText().toString().trim();
            // Blank or whitespace-only input is ignored: nothing is stored and the label is
            // unchanged.
            if (!path.isEmpty()) {
                // Adds a trailing slash so callers can append file names directly. For example,
                // "/sdcard/Box" becomes "/sdcard/Box/".
                if (!path.endsWith("/")) path += "/";
                prefs.edit().putString(KEY_TRANSFER_PATH, path).apply();
                tvPath.setText(path);
                // 自动创建文件夹
                try {
                    // The path is saved even if the folder cannot be created, because the false
                    // result of mkdirs and any exception are both ignored.
                    File dir = new File(path);
                    if (!dir.exists()) dir.mkdirs();
                } catch (Exception ignored) {}
            }
        });
        // A null listener means the cancel button only closes the dialog.
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    public static boolean isSaveHistoryEnabled(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return p.getBoolean(KEY_SAVE_HISTORY, true);
    }

    public static String getTransferPath(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return p.getString(KEY_TRANSFER_PATH, DEFAULT_TRANSFER_PATH);
    }
}
