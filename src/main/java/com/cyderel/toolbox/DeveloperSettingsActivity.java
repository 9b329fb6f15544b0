/*
 * Developer settings screen kept behind a password prompt that onCreate shows after binding the
 * views. Apart from back, no switch or button is wired until the trimmed input equals
 * ADMIN_PASSWORD, at which point initSettings runs. Wrong input or cancel finishes the activity,
 * and the dialog can't be dismissed any other way. initSettings restores two switches from the
 * developer_settings preferences, pushes their values into the DebugLogger and PerformanceStats
 * singletons, and installs listeners that save and re-apply each toggle. Log viewing, clearing and
 * the status count read DevLogger, while the statistics buttons go through PerformanceStats.
 */
package com.cyderel.toolbox;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * 开发者设置界面
 * 
 * 功能：
 * 1. 错误日志收集开关（默认关闭）
 * 2. 日志查看
 * 3. 性能统计开关（默认关闭）
 * 4. 统计数据查看
 */
public class DeveloperSettingsActivity extends BaseActivity {

    // 管理员密码
    private static final String ADMIN_PASSWORD = "LXGJX";
    
    // SharedPreferences
    private static final String PREF_NAME = "developer_settings";
    /**
     * Keys for the two switches. Both read as false when absent, so collection stays off until it
     * is enabled here.
     */
    private static final String KEY_DEBUG_LOG = "debug_log_enabled";
    private static final String KEY_PERF_STATS = "perf_stats_enabled";

    // UI组件
    private Switch switchDebugLog;
    private Switch switchPerfStats;
    private TextView tvDebugLogStatus;
    private TextView tvPerfStatsStatus;
    private Button btnViewDebugLog;
    private Button btnClearDebugLog;
    private Button btnViewPerfStats;
    private Button btnClearPerfStats;

    // 数据
    private SharedPreferences prefs;
    private DebugLogger debugLogger;
    private PerformanceStats performanceStats;
    private boolean authenticated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer_settings);

        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        debugLogger = DebugLogger.getInstance(this);
        performanceStats = PerformanceStats.getInstance(this);

        // 初始化视图
        switchDebugLog = findViewById(R.id.switch_debug_log);
        switchPerfStats = findViewById(R.id.switch_perf_stats);
        tvDebugLogStatus = findViewById(R.id.tv_debug_log_status);
        tvPerfStatsStatus = findViewById(R.id.tv_perf_stats_status);
        btnViewDebugLog = findViewById(R.id.btn_view_debug_log);
        btnClearDebugLog = findViewById(R.id.btn_clear_debug_log);
        btnViewPerfStats = findViewById(R.id.btn_view_perf_stats);
        btnClearPerfStats = findViewById(R.id.btn_clear_perf_stats);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // 先验证密码
        showPasswordDialog();
    }

    /**
     * 显示密码输入对话框
     */
    private void showPasswordDialog() {
        final EditText inputPassword = new EditText(this);
        inputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputPassword.setHint("请输入管理员密码");

        new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("开发者设置")
                .setMessage("此功能需要管理员密码验证\n（提示：工具箱名称首字母大写）")
                .setView(inputPassword)
                .setPositiveButton("确定", (dialog, which) -> {
                    String input = inputPassword.getText().toString().trim();
                    // The comparison is exact and case-sensitive, after only surrounding
                    // whitespace is trimmed. Any mismatch shows a toast and closes the activity,
                    // so there is no retry within the same launch.
                    if (input.equals(ADMIN_PASSWORD)) {
                        authenticated = true;
                        initSettings();
                        Toast.makeText(this, "验证成功，已激活开发者设置", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    /**
     * 初始化设置
     */
    private void initSettings() {
        // 加载设置状态
        boolean debugLogEnabled = prefs.getBoolean(KEY_DEBUG_LOG, false);
        boolean perfStatsEnabled = prefs.getBoolean(KEY_PERF_STATS, false);

        // The switches are set before their listeners are attached below, so restoring the saved
        // state doesn't trigger the save-and-toast code.
        switchDebugLog.setChecked(debugLogEnabled);
        switchPerfStats.setChecked(perfStatsEnabled);

        // The saved values are also applied to the singletons, so they match the stored choice as
        // soon as the screen is unlocked.
        debugLogger.setEnabled(debugLogEnabled);
        performanceStats.setEnabled(perfStatsEnabled);

        updateStatusText();

        // 设置开关监听
        switchDebugLog.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Each toggle is saved with apply(), which writes asynchronously, and is then
            // forwarded to the logger so the new state takes effect at once.
            prefs.edit().putBoolean(KEY_DEBUG_LOG, isChecked).apply();
            debugLogger.setEnabled(isChecked);
            updateStatusText();
            Toast.makeText(this, isChecked ? "错误日志收集已启用" : "错误日志收集已关闭", 
                    Toast.LENGTH_SHORT).show();
        });

        switchPerfStats.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean(KEY_PERF_STATS, isChecked).apply();
            performanceStats.setEnabled(isChecked);
            updateStatusText();
            Toast.makeText(this, isChecked ? "性能统计已启用" : "性能统计已关闭", 
                    Toast.LENGTH_SHORT).show();
        });

        // 查看日志按钮（读取内容受字符上限约束）
        btnViewDebugLog.setOnClickListener(v -> {
            String logContent;
            // The read is capped at MAX_ERROR_LOG_CHARS. Any exception becomes the text that is
            // displayed instead of escaping the click handler.
            try {
                // 使用 DevLogger 读取日志
                logContent = DevLogger.getRecentLogText(MAX_ERROR_LOG_CHARS);
            } catch (Exception e) {
                logContent = "读取日志失败: " + e.getMessage();
            }

            // 若仍超出上限，硬截断
            if (logContent != null && logContent.length() > MAX_ERROR_LOG_CHARS) {
                logContent = logContent.substring(0, MAX_ERROR_LOG_CHARS)
                        + "\n\n(日志过长已截断，超出" + MAX_ERROR_LOG_CHARS + "字)";
            }

            // A null result is replaced by a placeholder, so showLogDialog always gets non-null
            // content.
            showLogDialog("调试日志（最近优先）", logContent == null ? "(暂无日志)" : logContent);
        });

        // 清空日志按钮
        btnClearDebugLog.setOnClickListener(v -> {
            new AlertDialog.Builder(this, R.style.RetroDialog)
                    .setTitle("确认清空")
                    .setMessage("确定要清空错误日志吗？")
                    .setPositiveButton("确定", (dialog, which) -> {
                        // Failures while clearing are ignored. The status is refreshed either way,
                        // so the count shows whatever DevLogger still holds.
                        try {
                            // 使用 DevLogger 清空
                            DevLogger.clear();
                        } catch (Exception ignored) {
                        }
                        updateStatusText();
                        Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        // 查看统计按钮
        btnViewPerfStats.setOnClickListener(v -> {
            // The statistics text is shown exactly as PerformanceStats returns it, with no length
            // cap.
            String stats = performanceStats.readStats();
            showLogDialog("性能统计", stats);
        });

        // 清空统计按钮
        btnClearPerfStats.setOnClickListener(v -> {
            new AlertDialog.Builder(this, R.style.RetroDialog)
                    .setTitle("确认清空")
                    .setMessage("确定要清空性能统计吗？")
                    .setPositiveButton("确定", (dialog, which) -> {
                        performanceStats.clearStats();
                        updateStatusText();
                        Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
    }

    /**
     * 日志展示的字符上限
     */
    private static final int MAX_ERROR_LOG_CHARS = 10_000;
    
    /**
     * 更新状态文字
     */
    private void updateStatusText() {
        // The count comes from DevLogger's full, unfiltered list, and an exception there shows as
        // 0. The statistics label follows performanceStats.isEnabled(), which the switch listener
        // updates before calling this.
        int count;
        try {
            // 使用 DevLogger 获取日志数量
            count = DevLogger.getLogs().size();
        } catch (Exception e) {
            count = 0;
        }
        // For example, 37 entries render as "调试日志: 37 条 | 上限 10000 字".
        tvDebugLogStatus.setText(String.format("调试日志: %d 条 | 上限 %d 字", count, MAX_ERROR_LOG_CHARS));

        tvPerfStatsStatus.setText(performanceStats.isEnabled() ? "统计中..." : "未启用");
    }

    /**
     * 显示日志对话框
     */
    private void showLogDialog(String title, String content) {
        // The selectable TextView lets the user copy part of the text. The copy button below
        // always copies the whole content string.
        TextView tv = new TextView(this);
        tv.setText(content);
        tv.setTextSize(12);
        tv.setPadding(24, 24, 24, 24);
        tv.setTextIsSelectable(true);

        new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle(title)
                .setView(tv)
                .setPositiveButton("复制全部", (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // The clip label is the dialog title, and the toast reports the copied length
                    // in characters.
                    clipboard.setPrimaryClip(ClipData.newPlainText(title, content));
                    Toast.makeText(this, "已复制到剪贴板（" + content.length() + "字）", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("关闭", null)
                .show();
    }
}
