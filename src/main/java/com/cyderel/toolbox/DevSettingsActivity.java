/*
 * Shows the DevLogger entries as one text block, optionally narrowed to a single log type chosen
 * in a spinner, and offers refresh, clear, copy, export and share actions. onCreate binds the
 * views and button handlers, installs the spinner, then renders once. After that, each filter
 * change, clear or refresh goes back through refreshLogs, which rebuilds the whole text from
 * DevLogger every time. currentFilter is the only state shared between the spinner callback and
 * refreshLogs. Export and share both write a file through DevLogger, and share then hands it to
 * other apps as a FileProvider content URI.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * 开发者设置界面
 * 
 * 显示运行时调试日志
 * - 支持按类型筛选日志
 * - 支持清空日志
 * - 支持导出日志到文件
 */
public class DevSettingsActivity extends AppCompatActivity {
    
    private Spinner spinnerFilter;
    private TextView tvLogContent;
    private ScrollView scrollView;
    private Button btnRefresh;
    private Button btnClear;
    private Button btnCopy;
    private Button btnExport;
    private Button btnShare;
    private Button btnBack;
    
    /**
     * The selected type filter. Null means no filtering, so refreshLogs asks DevLogger for every
     * entry. Only the spinner callback changes it.
     */
    private DevLogger.LogType currentFilter = null; // null = 全部
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_settings);
        
        initViews();
        setupFilterSpinner();
        refreshLogs();
    }
    
    private void initViews() {
        spinnerFilter = findViewById(R.id.spinner_filter);
        tvLogContent = findViewById(R.id.tv_log_content);
        scrollView = findViewById(R.id.scroll_view);
        btnRefresh = findViewById(R.id.btn_refresh);
        btnClear = findViewById(R.id.btn_clear);
        btnCopy = findViewById(R.id.btn_copy);
        btnExport = findViewById(R.id.btn_export);
        btnShare = findViewById(R.id.btn_share);
        btnBack = findViewById(R.id.btn_back);
        
        btnRefresh.setOnClickListener(v -> refreshLogs());
        btnClear.setOnClickListener(v -> showClearConfirm());
        btnCopy.setOnClickListener(v -> copyToClipboard());
        btnExport.setOnClickListener(v -> exportLogs());
        btnShare.setOnClickListener(v -> shareLogs());
        btnBack.setOnClickListener(v -> finish());
    }
    
    /**
     * Labels are tied to log types by position alone, so the order of filterItems must stay in
     * step with the switch in onItemSelected. For example, index 4 (语音) maps to TTS; inserting a
     * label earlier in the array would shift every mapping after it.
     */
    private void setupFilterSpinner() {
        // 筛选选项
        String[] filterItems = {
            "全部",
            "信息",
            "焦点", 
            "手势",
            "语音",
            "错误",
            "性能"
        };
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, filterItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFilter.setAdapter(adapter);
        
        spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, 
                                      int position, long id) {
                // Each selection replaces currentFilter and re-renders at once. A position outside
                // 0–6 leaves the filter as it was but still refreshes.
                switch (position) {
                    case 0: currentFilter = null; break;
                    case 1: currentFilter = DevLogger.LogType.INFO; break;
                    case 2: currentFilter = DevLogger.LogType.FOCUS; break;
                    case 3: currentFilter = DevLogger.LogType.GESTURE; break;
                    case 4: currentFilter = DevLogger.LogType.TTS; break;
                    case 5: currentFilter = DevLogger.LogType.ERROR; break;
                    case 6: currentFilter = DevLogger.LogType.PERFORMANCE; break;
                }
                refreshLogs();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    
    /**
     * Builds the text in one pass: a header with the entry count, then one line per entry as
     * "[time] [type label] tag: message". An empty list shows only the header with a count of 0.
     */
    private void refreshLogs() {
        List<DevLogger.LogEntry> logs;
        if (currentFilter == null) {
            logs = DevLogger.getLogs();
        } else {
            logs = DevLogger.getLogsByType(currentFilter);
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("=== 日志记录 (").append(logs.size()).append("条) ===\n\n");
        
        for (DevLogger.LogEntry entry : logs) {
            sb.append("[").append(entry.getFormattedTime()).append("] ");
            sb.append("[").append(entry.type.label).append("] ");
            sb.append(entry.tag).append(": ").append(entry.message).append("\n");
        }
        
        tvLogContent.setText(sb.toString());
        // Posted so the scroll runs after the new text has been laid out. Scrolling right away
        // would use the old content height and could stop short of the newest entries at the
        // bottom.
        scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
    }
    
    private void showClearConfirm() {
        new AlertDialog.Builder(this)
                .setTitle("清空日志")
                .setMessage("确定要清空所有日志记录吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // Clearing happens only after the user confirms. refreshLogs follows so the
                    // view shows the emptied list instead of the old text.
                    DevLogger.clear();
                    refreshLogs();
                    Toast.makeText(this, "日志已清空", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }
    
    private void copyToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // Copies exactly what is on screen, so the active filter and the count header are
            // included.
            clipboard.setText(tvLogContent.getText());
            Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void exportLogs() {
        // Falls back to the package name when the version can't be read. Any exception from the
        // lookup is swallowed, so the export still goes ahead.
        String version = getPackageName();
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        
        // DevLogger returns null on failure, and the else branch reports that instead of a path.
        File file = DevLogger.exportToFile(this, version);
        if (file != null) {
            Toast.makeText(this, "日志已导出到:\n" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "导出失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void shareLogs() {
        // 先导出到文件
        File file = DevLogger.exportToFile(this);
        // A null file ends sharing before any intent is built. The export here uses the overload
        // without a version string, unlike exportLogs.
        if (file == null) {
            Toast.makeText(this, "导出失败，无法分享", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // file:// 不能交给其他应用（targetSdk 24+ 抛出 FileUriExposedException），经 FileProvider 授权读取
        Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        
        // The file is sent as EXTRA_STREAM with a temporary read grant, so the receiving app can
        // open the content URI without its own storage access.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "乐享工具箱调试日志");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "请查看附件中的调试日志");
        
        try {
            // The chooser lets the user pick the receiving app. If launching fails, a toast shows
            // the message instead of the exception escaping the click handler.
            startActivity(Intent.createChooser(shareIntent, "分享日志"));
        } catch (Exception e) {
            Toast.makeText(this, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
