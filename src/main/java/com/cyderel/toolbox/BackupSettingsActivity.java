/*
 * Lets the user choose which backup items to save or restore, and moves them either to a local
 * JSON file under external storage or to a cloud service. Four buttons set isCloudBackup and open
 * one checkbox dialog. Its positive button sends the work to one of four perform methods according
 * to that flag. Local restore goes through the system document picker: onActivityResult copies the
 * picked file into the cache directory, stores it in selectedBackupFile and then reopens the
 * dialog. checkedItems is rebuilt by each dialog and read when the operation runs, so the dialog
 * must be shown before any perform method.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 备份与恢复页面
 */
public class BackupSettingsActivity extends AppCompatActivity {
    private static final String TAG = "BackupSettings";
    /**
     * Links the picker launch to its result in onActivityResult; results with any other request
     * code are ignored there.
     */
    private static final int REQUEST_CODE_OPEN_FILE = 2001;
    
    private static final String BASE_DIR = "乐享工具箱";
    /**
     * getBackupDirectory builds the same two-level path from BASE_DIR and the same subfolder name,
     * so a change to one should be made in both.
     */
    private static final String BACKUP_DIR = BASE_DIR + "/数据备份";
    
    /**
     * One flag per entry of BackupManager.getBackupItemNames(), in the same order as
     * getBackupItemKeys(); showBackupDialog replaces it each time it runs.
     */
    private boolean[] checkedItems;
    /**
     * Cache-directory copy of the file picked for local restore; only importBackupFromUri sets it,
     * and it is not cleared afterwards.
     */
    private File selectedBackupFile;
    /**
     * Each button sets this before opening the dialog, and the dialog's positive button reads it
     * to choose between the local and cloud methods.
     */
    private boolean isCloudBackup = false; // 标记当前是本地还是云端操作
    /**
     * Created on first use and reused by every cloud operation.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initBackupPage();
    }
    
    private void initBackupPage() {
        setContentView(R.layout.activity_backup_settings);
        
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        
        // Local backup needs no account check.
        findViewById(R.id.btn_local_backup).setOnClickListener(v -> {
            isCloudBackup = false;
            showBackupDialog(true, false);
        });
        // No item dialog is shown here; importBackupFromUri opens it only after a valid file has
        // been copied.
        findViewById(R.id.btn_local_restore).setOnClickListener(v -> {
            isCloudBackup = false;
            // 打开系统文件选择器以支持多目录选择
            openBackupFilePicker();
        });
        findViewById(R.id.btn_cloud_backup).setOnClickListener(v -> {
            // Login is checked before membership. Either failure sends the user to AccountActivity
            // and leaves isCloudBackup unchanged, so no cloud call is made.
            if (!AccountActivity.isLoggedIn(this)) {
                new AlertDialog.Builder(this, R.style.RetroDialog)
                    .setTitle("提示")
                    .setMessage("云端备份需要先登录会员账号")
                    .setPositiveButton("去登录", (dialog, which) -> {
                        startActivity(new Intent(this, AccountActivity.class));
                    })
                    .setNegativeButton("取消", null)
                    .show();
            } else if (!AccountActivity.isMember(this)) {
                new AlertDialog.Builder(this, R.style.RetroDialog)
                    .setTitle("提示")
                    .setMessage("云端备份功能仅限会员用户使用")
                    .setPositiveButton("去开通", (dialog, which) -> {
                        startActivity(new Intent(this, AccountActivity.class));
                    })
                    .setNegativeButton("取消", null)
                    .show();
            } else {
                isCloudBackup = true;
                showBackupDialog(true, false);
            }
        });
        // Cloud restore opens the item dialog with no file row, because the data is fetched only
        // after the user confirms.
        findViewById(R.id.btn_cloud_restore).setOnClickListener(v -> {
            if (!AccountActivity.isLoggedIn(this)) {
                new AlertDialog.Builder(this, R.style.RetroDialog)
                    .setTitle("提示")
                    .setMessage("云端恢复需要先登录会员账号")
                    .setPositiveButton("去登录", (dialog, which) -> {
                        startActivity(new Intent(this, AccountActivity.class));
                    })
                    .setNegativeButton("取消", null)
                    .show();
            } else if (!AccountActivity.isMember(this)) {
                new AlertDialog.Builder(this, R.style.RetroDialog)
                    .setTitle("提示")
                    .setMessage("云端恢复功能仅限会员用户使用")
                    .setPositiveButton("去开通", (dialog, which) -> {
                        startActivity(new Intent(this, AccountActivity.class));
                    })
                    .setNegativeButton("取消", null)
                    .show();
            } else {
                isCloudBackup = true;
                showBackupDialog(false, false);
            }
        });
        
    }
    
    /**
     * 打开系统文件选择器以支持选择多个目录下的文件
     */
    private void openBackupFilePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*"); // 支持所有文件类型
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/json",
                "application/octet-stream",
                "*/*"
            });
            
            startActivityForResult(intent, REQUEST_CODE_OPEN_FILE);
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when the picker cannot be started, for example when no activity handles
            // ACTION_OPEN_DOCUMENT; the user is then offered the app's details settings.
            showFilePickerError();
        }
    }
    
    private void showFilePickerError() {
        new AlertDialog.Builder(this, R.style.RetroDialog)
            .setTitle("无法打开文件选择器")
            .setMessage("系统文件选择器无法打开。请检查以下权限：\n\n" +
                       "1. 存储权限\n" +
                       "2. 文件管理权限\n\n" +
                       "是否前往设置授予权限？")
            .setPositiveButton("前往设置", (dialog, which) -> {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, "无法打开设置", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled pick (resultCode not RESULT_OK), or a result with no data or URI, does
        // nothing.
        if (requestCode == REQUEST_CODE_OPEN_FILE && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    importBackupFromUri(uri);
                }
            }
        }
    }
    
    /**
     * 从 URI 读取备份文件并复制到缓存目录
     */
    private void importBackupFromUri(Uri uri) {
        try {
            // 获取文件名
            String fileName = getFileNameFromUri(uri);
            if (fileName != null) {
                // Keeps only the last path segment of the display name, so "a/b.json" becomes
                // "b.json" before it is joined to the cache directory.
                fileName = new File(fileName).getName();
            }
            if (fileName == null || fileName.isEmpty()) {
                // Used when neither the provider nor the URI path gives a name.
                fileName = "backup.json";
            }
            
            // 检查文件扩展名
            if (!fileName.endsWith(".json")) {
                // The check is case-sensitive, so "BACKUP.JSON" is refused here and nothing is
                // copied.
                new AlertDialog.Builder(this, R.style.RetroDialog)
                    .setTitle("文件格式错误")
                    .setMessage("只支持 .json 格式的备份文件。\n\n你选择的是：" + fileName)
                    .setPositiveButton("确定", null)
                    .show();
                return;
            }
            
            // 复制到缓存目录
            File cacheDir = getCacheDir();
            File cacheFile = new File(cacheDir, fileName);
            // Compares canonical paths so that the copy can only land directly inside the cache
            // directory. A name such as ".." resolves elsewhere, and the IOException ends in the
            // catch below as a toast.
            if (!cacheFile.getCanonicalFile().getParentFile().equals(cacheDir.getCanonicalFile())) {
                throw new java.io.IOException("Invalid file name: " + fileName);
            }
            // Both streams close through try-with-resources. FileOutputStream truncates, so an
            // earlier cache copy with the same name is replaced.
            try (InputStream inputStream = getContentResolver().openInputStream(uri);
                 FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            
            // 设置为选择的备份文件
            selectedBackupFile = cacheFile;
            
            // 创建恢复对话框
            showBackupDialog(false, true);
            
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "读取文件失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * For content URIs the provider's DISPLAY_NAME column is used. Otherwise, or if that column is
     * missing, the text after the last '/' of the URI path is used, e.g. "/x/y/backup_1.json"
     * gives "backup_1.json". Returns null when the URI has no path.
     */
    private String getFileNameFromUri(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }
    
    /**
     * isBackup picks the title and the positive button text, and showSelectedFile adds a row with
     * the picked file's name. Every item starts checked, so confirming without changes includes
     * all keys.
     */
    private void showBackupDialog(boolean isBackup, boolean showSelectedFile) {
        String[] items = BackupManager.getBackupItemNames();
        // A new array on every call, so choices from an earlier dialog never carry over.
        checkedItems = new boolean[items.length];
        
        // Default: Select all
        for (int i = 0; i < checkedItems.length; i++) {
            checkedItems[i] = true;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RetroDialog);
        builder.setTitle(isBackup ? "选择要备份的项目" : "选择要恢复的项目");
        
        // Create custom view with checkboxes
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 20);
        
        // 如果有选中的文件，显示文件名
        if (showSelectedFile && selectedBackupFile != null) {
            TextView fileInfo = new TextView(this);
            fileInfo.setText("已选择文件：" + selectedBackupFile.getName());
            fileInfo.setTextColor(0xFF00FF00); // 绿色
            fileInfo.setTextSize(14);
            fileInfo.setPadding(0, 0, 0, 16);
            layout.addView(fileInfo);
        }
        
        // Select All checkbox
        CheckBox selectAllCheckBox = new CheckBox(this);
        selectAllCheckBox.setText("全选/取消全选");
        selectAllCheckBox.setTextColor(0xFFFFFFFF);
        selectAllCheckBox.setChecked(true);
        // Walks the layout's children, and the instanceof test skips the file-name TextView.
        // Setting each item box also fires that box's own listener, which writes the same value
        // into checkedItems again.
        selectAllCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            for (int i = 0; i < checkedItems.length; i++) {
                checkedItems[i] = isChecked;
            }
            // Update all item checkboxes
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof CheckBox && child != selectAllCheckBox) {
                    ((CheckBox) child).setChecked(isChecked);
                }
            }
        });
        layout.addView(selectAllCheckBox);
        
        for (int i = 0; i < items.length; i++) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(items[i]);
            checkBox.setTextColor(0xFFFFFFFF);
            checkBox.setChecked(checkedItems[i]);
            // Fixes the loop index for the lambda, so box i always updates checkedItems[i].
            final int index = i;
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                checkedItems[index] = isChecked;
            });
            layout.addView(checkBox);
        }
        
        builder.setView(layout);
        // The route is chosen at click time. For example, the cloud restore button passes isBackup
        // false and sets isCloudBackup true, which leads to performCloudRestore. Cancel runs
        // nothing.
        builder.setPositiveButton(isBackup ? "备份" : "恢复", (dialog, which) -> {
            if (isBackup) {
                if (isCloudBackup) {
                    performCloudBackup();
                } else {
                    performLocalBackup();
                }
            } else {
                if (isCloudBackup) {
                    performCloudRestore();
                } else {
                    performLocalRestore();
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }
    
    private void performLocalBackup() {
        try {
            File backupDir = getBackupDirectory();
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            }
            
            // The pattern gives second precision. Two backups in the same second get the same
            // name, and FileWriter overwrites the first.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
            String fileName = "backup_" + timestamp + ".json";
            File backupFile = new File(backupDir, fileName);
            
            // 创建备份
            String backupData = BackupManager.createBackup(this, getSelectedItemKeys());
            
            // 保存到文件
            try (FileWriter writer = new FileWriter(backupFile)) {
                writer.write(backupData);
            }
            
            // Shows the absolute path so the user can find the file outside the app.
            new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("备份成功")
                .setMessage("备份文件已保存到:\n" + backupFile.getAbsolutePath())
                .setPositiveButton("确定", null)
                .show();
            
            Log.d(TAG, "Local backup created: " + backupFile.getAbsolutePath());
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to create backup", e);
            Toast.makeText(this, "备份失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    private void performLocalRestore() {
        // selectedBackupFile is set only after a successful import, so this guard applies when no
        // file has been copied yet.
        if (selectedBackupFile == null) {
            Toast.makeText(this, "请先选择备份文件", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            // 读取备份文件
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(selectedBackupFile))) {
                String line;
                // readLine drops line breaks, and the lines are joined with no separator. JSON
                // string values cannot hold raw newlines, so only whitespace between tokens is
                // lost.
                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }
            }
            
            String backupJson = content.toString();
            
            // 恢复备份
            BackupManager.restoreBackup(this, backupJson, getSelectedItemKeys());
            
            new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("恢复成功")
                .setMessage("设置已从备份恢复")
                .setPositiveButton("确定", (d, w) -> {
                    // The activity closes only after the user confirms the success dialog.
                    finish();
                })
                .show();
            
            Log.d(TAG, "Local backup restored: " + selectedBackupFile.getAbsolutePath());
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to restore backup", e);
            Toast.makeText(this, "恢复失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    private void performCloudBackup() {
        try {
            // Shown before createBackup so that it covers both building and uploading. The catch
            // below dismisses it if either step throws synchronously.
            showProgressDialog("正在上传备份...");
            
            // 创建备份
            String backupData = BackupManager.createBackup(this, getSelectedItemKeys());
            
            // 上传到云端
            CloudBackupManager.uploadBackup(this, backupData, (success, message) -> {
                // The result is handled through runOnUiThread because it shows dialogs and toasts.
                runOnUiThread(() -> {
                    dismissProgressDialog();
                    if (success) {
                        new AlertDialog.Builder(this, R.style.RetroDialog)
                            .setTitle("上传成功")
                            .setMessage("备份已上传到云端")
                            .setPositiveButton("确定", null)
                            .show();
                    } else {
                        Toast.makeText(this, "上传失败: " + message, Toast.LENGTH_LONG).show();
                    }
                });
            });
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to upload backup", e);
            dismissProgressDialog();
            Toast.makeText(this, "上传失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    private void performCloudRestore() {
        // There is no outer try here; restore errors are caught inside the callback, and the
        // progress dialog is dismissed on every branch.
        showProgressDialog("正在下载备份...");
        
        CloudBackupManager.downloadBackup(this, (success, backupJson, message) -> {
            runOnUiThread(() -> {
                // Needs both a success flag and non-null JSON. Otherwise the callback's message is
                // shown as a download failure.
                if (success && backupJson != null) {
                    try {
                        // 恢复备份
                        BackupManager.restoreBackup(this, backupJson, getSelectedItemKeys());
                        
                        new AlertDialog.Builder(this, R.style.RetroDialog)
                            .setTitle("恢复成功")
                            .setMessage("设置已从云端恢复")
                            .setPositiveButton("确定", (d, w) -> {
                                finish();
                            })
                            .show();
                    } catch (Exception e) {
                        Toast.makeText(this, "恢复失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "下载失败: " + message, Toast.LENGTH_LONG).show();
                }
                dismissProgressDialog();
            });
        });
    }
    
    private void showProgressDialog(String message) {
        // Non-cancelable, so Back cannot hide it while an operation runs. Later calls reuse the
        // same instance and only replace the message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }
    
    private void dismissProgressDialog() {
        // Does nothing if the dialog was never created or is already hidden, so every error path
        // can call it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    
    /**
     * Maps checked flags to keys by position. For example, with three items flagged true, false,
     * true, the result holds keys 0 and 2. With nothing checked it returns an empty array.
     */
    private String[] getSelectedItemKeys() {
        String[] allKeys = BackupManager.getBackupItemKeys();
        java.util.List<String> selectedKeys = new ArrayList<>();
        
        // checkedItems is null until showBackupDialog has run, so this must only be called from
        // the dialog's actions.
        for (int i = 0; i < checkedItems.length; i++) {
            if (checkedItems[i]) {
                selectedKeys.add(allKeys[i]);
            }
        }
        
        return selectedKeys.toArray(new String[0]);
    }
    
    /**
     * 获取备份目录
     */
    private File getBackupDirectory() {
        // The folder sits under the external storage root, and each level is created if missing.
        // mkdirs results are not checked, so a failure appears when FileWriter opens the file,
        // inside performLocalBackup's catch.
        File baseDir = new File(Environment.getExternalStorageDirectory(), BASE_DIR);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        
        File backupDir = new File(baseDir, "数据备份");
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
        
        return backupDir;
    }
    
    private void showDevelopingDialog() {
        // Uses the default dialog theme, while the other dialogs in this class pass
        // R.style.RetroDialog.
        new AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("该功能正在开发中，敬请期待！")
            .setPositiveButton("确定", null)
            .show();
    }
}
