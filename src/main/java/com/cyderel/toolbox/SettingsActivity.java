/*
 * Settings hub screen. onCreate wires each fixed row to open its own sub-screen, shows the app
 * version, and shows the desktop-settings row only when a plugin with id "com.lexiang.desktop" is
 * registered. It also fills the account label and a plugin list that is built in code. onResume
 * rebuilds the account label and the plugin list, so changes made on sub-screens show when the
 * user returns. The update section either opens a group-card URI or runs UpdateChecker.check and
 * turns its callback into notice and update dialogs. launchPluginSetting builds an explicit
 * component for APK plugins from the plugin's entryPoint and settings list; any other plugin type
 * goes to PluginDetailActivity.
 */
package com.cyderel.toolbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cyderel.toolbox.plugin.PluginManager;

import java.util.List;

/**
 * 统一设置中心页面
 * 集中管理应用内的所有设置项入口
 */
public class SettingsActivity extends BaseActivity {

    /**
     * SharedPreferences file that getTransferPath reads; nothing in this class writes
     * KEY_TRANSFER_PATH.
     */
    private static final String PREF_NAME = "retrobox_settings";
    private static final String KEY_TRANSFER_PATH = "transfer_path";
    public static final String DEFAULT_TRANSFER_PATH = "/storage/emulated/0/RetroBox/";

    /**
     * Assigned in onCreate before any use; findPluginById and loadPluginSettings both read plugins
     * through it.
     */
    private PluginManager pluginManager;
    private LinearLayout pluginSettingsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        pluginManager = PluginManager.getInstance(this);
        // Container that loadPluginSettings empties and refills; it must exist in
        // activity_settings or the first removeAllViews call fails.
        pluginSettingsContainer = findViewById(R.id.plugin_settings_container);

        // 返回
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // 文件互传
        findViewById(R.id.btn_transfer_settings).setOnClickListener(v ->
                startActivity(new Intent(this, TransferSettingsActivity.class)));

        // 遥控器设置
        findViewById(R.id.btn_remote_control_settings).setOnClickListener(v ->
                startActivity(new Intent(this, RemoteSettingsActivity.class)));

        // 桌面设置（仅安装乐享桌面后显示）
        View btnDesktop = findViewById(R.id.btn_desktop_settings);
        // Checked only here in onCreate, so the row's visibility is not updated on resume if the
        // plugin is added or removed while this screen stays alive.
        PluginManager.PluginInfo lexiangPlugin = findPluginById("com.lexiang.desktop");
        if (lexiangPlugin != null) {
            btnDesktop.setVisibility(View.VISIBLE);
            // The lambda keeps the PluginInfo found at creation time, so a click uses that
            // snapshot and not a fresh lookup.
            btnDesktop.setOnClickListener(v -> launchPluginSetting(lexiangPlugin));
        } else {
            btnDesktop.setVisibility(View.GONE);
        }

        // 语音控制
        findViewById(R.id.btn_voice_settings).setOnClickListener(v ->
                startActivity(new Intent(this, VoiceSettingsActivity.class)));

        // 语音助手设置（AI 语音对话）
        findViewById(R.id.btn_voice_assistant_settings).setOnClickListener(v ->
                startActivity(new Intent(this, VoiceAssistantSettingsActivity.class)));

        // AI 模型设置（供应商管理）
        findViewById(R.id.btn_model_settings).setOnClickListener(v ->
                startActivity(new Intent(this, ModelSettingsActivity.class)));

        // 关于
        findViewById(R.id.btn_about).setOnClickListener(v ->
                startActivity(new Intent(this, AboutActivity.class)));

        // 开发者选项
        findViewById(R.id.btn_developer_settings).setOnClickListener(v ->
                startActivity(new Intent(this, DeveloperSettingsActivity.class)));

        // 备份与恢复
        findViewById(R.id.btn_backup_settings).setOnClickListener(v ->
                startActivity(new Intent(this, BackupSettingsActivity.class)));

        // 插件系统
        findViewById(R.id.btn_plugin_settings).setOnClickListener(v ->
                startActivity(new Intent(this, PluginSettingsActivity.class)));

        // 会员账户
        findViewById(R.id.btn_member_account).setOnClickListener(v ->
                startActivity(new Intent(this, AccountActivity.class)));

        // 权限检查
        findViewById(R.id.btn_permission_settings).setOnClickListener(v ->
                startActivity(new Intent(this, PermissionSettingsActivity.class)));

        // 锁屏模式
        findViewById(R.id.btn_lock_screen_settings).setOnClickListener(v ->
                startActivity(new Intent(this, LockScreenSettingsActivity.class)));

        // 检查更新：整行点击加QQ群，btn_check_update_now 走 UpdateChecker 检查链路
        findViewById(R.id.btn_check_update).setOnClickListener(v -> joinQQGroup());
        // Separate from the whole-row click above: this button runs the network check, while the
        // row only opens the group page.
        findViewById(R.id.btn_check_update_now).setOnClickListener(v -> checkUpdateNow());
        // 把提示文字改为"加QQ群获取最新版本"——单独包一层 try 防失败
        try {
            ((TextView) findViewById(R.id.btn_check_update)).setText("添加QQ群");
            // The hint view may be absent from the layout, so it is null-checked; the surrounding
            // catch also absorbs a cast failure if btn_check_update is not a TextView.
            TextView hint = findViewById(R.id.tv_check_update_hint);
            if (hint != null) hint.setText("群号123456789，获取最新版本");
        } catch (Exception ignored) {}

        // 显示版本号
        TextView tvVersion = findViewById(R.id.tv_version);
        try {
            // Reads this package's own versionName; if the lookup throws, the label is left empty
            // rather than showing a partial string.
            String versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText("v" + versionName);
        } catch (Exception e) {
            tvVersion.setText("");
        }

        // 更新账户状态
        updateAccountStatus();

        // 加载插件设置
        loadPluginSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes both sections on every return to the screen, for example after logging in on
        // AccountActivity or toggling a plugin on PluginDetailActivity.
        updateAccountStatus();
        loadPluginSettings();
    }

    /**
     * 加载已安装插件的设置列表
     */
    private void loadPluginSettings() {
        // Required because this runs in onCreate and again in each onResume, which follows
        // onCreate on first start; without clearing, the entries would be added again on every
        // pass.
        pluginSettingsContainer.removeAllViews();

        List<PluginManager.PluginInfo> plugins = pluginManager.getAllPlugins();

        // With no plugins, a single gray placeholder is added instead of entries, and no divider
        // is added.
        if (plugins.isEmpty()) {
            TextView tvEmpty = new TextView(this);
            tvEmpty.setText("暂无插件");
            tvEmpty.setTextColor(Color.GRAY);
            tvEmpty.setTextSize(14);
            tvEmpty.setPadding(16, 16, 16, 16);
            pluginSettingsContainer.addView(tvEmpty);
            return;
        }

        // 直接显示插件列表，点击进入插件详情
        for (PluginManager.PluginInfo plugin : plugins) {
            addPluginListEntry(plugin);
        }
    }

    /**
     * 添加插件列表条目（点击直接进入插件管理页面）
     */
    private void addPluginListEntry(PluginManager.PluginInfo plugin) {
        // One vertical block per plugin: a name line, an optional description, and a status line.
        // setPadding values are raw pixels, not dp.
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(16, 16, 16, 16);
        item.setBackgroundResource(R.drawable.list_item_selector);

        // 获取插件类型图标
        String typeIcon = getPluginTypeLabel(plugin.pluginType);

        // 插件名称
        TextView tvName = new TextView(this);
        tvName.setText(typeIcon + " " + plugin.name);
        tvName.setTextColor(Color.WHITE);
        tvName.setTextSize(16);
        tvName.setPadding(0, 0, 0, 4);
        item.addView(tvName);

        // 描述
        if (plugin.description != null && !plugin.description.isEmpty()) {
            TextView tvDesc = new TextView(this);
            tvDesc.setText(plugin.description);
            tvDesc.setTextColor(Color.GRAY);
            tvDesc.setTextSize(13);
            item.addView(tvDesc);
        }

        // 状态
        TextView tvStatus = new TextView(this);
        tvStatus.setText("状态: " + (plugin.enabled ? "已启用" : "已禁用") + "  |  版本 " + plugin.version);
        // ARGB colors: opaque green when enabled, opaque orange when disabled.
        tvStatus.setTextColor(plugin.enabled ? 0xFF00FF00 : 0xFFFF6600);
        tvStatus.setTextSize(12);
        tvStatus.setPadding(0, 4, 0, 0);
        item.addView(tvStatus);

        // 点击进入插件管理页面
        final String pluginId = plugin.id;
        // pluginId is copied before the lambda, so the click passes only the id as the "plugin_id"
        // extra and PluginDetailActivity looks the plugin up again.
        item.setOnClickListener(v -> {
            Intent intent = new Intent(this, PluginDetailActivity.class);
            intent.putExtra("plugin_id", pluginId);
            startActivity(intent);
        });

        pluginSettingsContainer.addView(item);

        // 分隔线
        View divider = new View(this);
        // A 1-pixel-high, full-width strip is added after every entry, including the last.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(0xFF444444);
        pluginSettingsContainer.addView(divider);
    }

    /**
     * 获取插件类型标签
     */
    private String getPluginTypeLabel(String pluginType) {
        // A null type, "config" and any unrecognized type all map to the same gear label, so only
        // lua, javascript, apk and hybrid get distinct prefixes.
        if (pluginType == null) return "⚙️";

        switch (pluginType) {
            case "lua":
                return "🌙";
            case "javascript":
                return "💛";
            case "apk":
                return "📱";
            case "hybrid":
                return "⚡";
            case "config":
                return "⚙️";
            default:
                return "⚙️";
        }
    }

    /**
     * 更新账户状态显示
     */
    private void updateAccountStatus() {
        TextView tvAccountStatus = findViewById(R.id.tv_account_status);

        if (AccountActivity.isLoggedIn(this)) {
            String phone = AccountActivity.getPhone(this);
            // Masks only 11-character numbers: "12345678901" becomes "123" + "****" + "8901" =
            // "123****8901". Any other length, or null, shows the placeholder text instead, still
            // in green.
            if (phone != null && phone.length() == 11) {
                String maskedPhone = phone.substring(0, 3) + "****" + phone.substring(7);
                tvAccountStatus.setText(maskedPhone);
            } else {
                tvAccountStatus.setText("未命名");
            }
            tvAccountStatus.setTextColor(0xFF00FF00);
        } else {
            tvAccountStatus.setText("未登录");
            tvAccountStatus.setTextColor(Color.GRAY);
        }
    }

    /**
     * 显示开发中提示
     */
    private void showDevelopingDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("该功能正在开发中，敬请期待！")
                .setPositiveButton("确定", null)
                .show();
    }

    // ==================== 检查更新 ====================

    /**
     * 呼起手机 QQ 加群，失败时弹窗提示群号并可复制。
     */
    private void joinQQGroup() {
        try {
            // 优先使用 mqqapi 的 card/show_pslcard 协议呼起手机 QQ 群卡片页
            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                    "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=123456789&card_type=group&source=qrcode"));
            // NEW_TASK opens the external app in its own task instead of stacking it on this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // Reached when startActivity throws, for example when no installed app handles the
            // mqqapi scheme; the dialog then offers the group number as text and copies it to the
            // clipboard.
            new AlertDialog.Builder(this, R.style.RetroDialog)
                    .setTitle("添加QQ群")
                    .setMessage("官方QQ群号：123456789\n\n请在QQ中搜索加入\n群内可获取最新版本")
                    .setPositiveButton("复制群号", (d, w) -> {
                        android.content.ClipboardManager clip = (android.content.ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clip != null) {
                            clip.setPrimaryClip(android.content.ClipData.newPlainText("QQ群号", "123456789"));
                            Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    private void checkUpdateNow() {
        Toast.makeText(this, "正在检查更新...", Toast.LENGTH_SHORT).show();
        // In the result, the notice dialog and the update outcome are independent. If both
        // hasNotice and hasUpdate are true, two dialogs are shown one after the other; otherwise
        // the "up to date" toast follows the notice.
        UpdateChecker.check(this, new UpdateChecker.Callback() {
            @Override public void onResult(UpdateChecker.CheckResult result) {
                if (result.hasNotice) showNoticeDialog(result);
                if (result.hasUpdate) {
                    showUpdateDialog(result);
                } else {
                    Toast.makeText(SettingsActivity.this, "当前已是最新版本",
                            Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(String err) {
                Toast.makeText(SettingsActivity.this, err,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the installed version again so the dialog can show current and latest versions side by
     * side; the lookup falls back to "未知" on failure.
     */
    private void showUpdateDialog(UpdateChecker.CheckResult r) {
        String curVer;
        try {
            curVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) { curVer = "未知"; }
        String body = "发现新版本：v" + r.latestVersion
                + "\n当前版本：v" + curVer
                + "\n\n更新日志：\n" + (r.changes.isEmpty() ? "暂无说明" : r.changes);
        // Not cancelable, so back and outside taps do not close it; one of the three buttons must
        // be used. The negative slot starts the in-app download and the positive slot only
        // dismisses.
        new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("发现新版本")
                .setMessage(body)
                .setCancelable(false)
                .setNegativeButton("立即更新", (d, w) -> {
                    if (r.downloadUrl != null && !r.downloadUrl.isEmpty()) {
                        UpdateChecker.downloadApk(this, r.downloadUrl);
                    } else {
                        Toast.makeText(this, "下载地址缺失，请稍后再试",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNeutralButton("浏览器打开", (d, w) -> {
                    // With no download URL this button just closes the dialog without any message,
                    // unlike the download button, which shows a toast.
                    if (r.downloadUrl != null && !r.downloadUrl.isEmpty()) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(r.downloadUrl)));
                        } catch (Exception e) {
                            Toast.makeText(this, "打不开，请复制链接到浏览器",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setPositiveButton("暂不更新", null)
                .show();
    }

    private void showNoticeDialog(UpdateChecker.CheckResult r) {
        // The message falls back to placeholder text when noticeContent is empty; the title is
        // used as given.
        new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle(r.noticeTitle)
                .setMessage(r.noticeContent.isEmpty() ? "暂无内容" : r.noticeContent)
                .setPositiveButton("知道了", null)
                .show();
    }

    // ==================== 静态方法 ====================

    public static String getTransferPath(Context context) {
        // Returns DEFAULT_TRANSFER_PATH whenever the key has never been stored.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_TRANSFER_PATH, DEFAULT_TRANSFER_PATH);
    }

    // ==================== 插件设置支持 ====================

    /**
     * 根据 ID 查找插件
     */
    private PluginManager.PluginInfo findPluginById(String pluginId) {
        // Linear scan that returns the first plugin whose id matches, or null when none does;
        // pluginId must be non-null because equals is called on it.
        for (PluginManager.PluginInfo plugin : pluginManager.getAllPlugins()) {
            if (pluginId.equals(plugin.id)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * 直接启动插件的设置界面（APK 插件）
     */
    private void launchPluginSetting(PluginManager.PluginInfo plugin) {
        // Any exception in building or starting the intent, including a missing target activity,
        // lands in the catch below as a toast and a log entry.
        try {
            if ("apk".equals(plugin.pluginType)) {
                // 优先使用已解析的 settingsActivity 和 packageName
                String settingsActivity = null;
                // Fallback package, used when no usable dotted class name or packageName setting
                // is found.
                String packageName = "com.lexiang.desktop";

                // 1. 从 entryPoint 中获取设置Activity类名
                if (plugin.entryPoint != null) {
                    // First source: the entryPoint's mainActivity is treated as the settings
                    // screen's class name.
                    settingsActivity = plugin.entryPoint.mainActivity;
                    // 从完整类名中提取包名部分
                    // 只有当类名是完整类名（如 com.cyderel.toolbox.SettingsActivity）时才提取
                    // 简单类名（如 SettingsActivity）不需要提取包名
                    if (settingsActivity != null && !settingsActivity.isEmpty()) {
                        if (settingsActivity.contains(".")) {
                            int lastDot = settingsActivity.lastIndexOf(".");
                            // lastDot > 0 ignores a name that starts with a dot.
                            // "com.a.b.SettingsActivity" yields the package "com.a.b"; a class in
                            // the plugin's own package or a subpackage of it keeps the app package.
                            if (lastDot > 0) {
                                packageName = settingsActivity.startsWith(plugin.apkPackageName + ".")
                                        ? plugin.apkPackageName : settingsActivity.substring(0, lastDot);
                            }
                        }
                        // 如果是简单类名，packageName 保持默认值 "com.lexiang.desktop"
                    }
                }

                // 2. 从 settings 列表中获取最新的 settingsActivity 和 packageName
                if (plugin.settings != null && plugin.settings.size() > 0) {
                    // Second source, which overrides the first. Settings are read in list order
                    // and the loop stops at the first "settingsActivity" entry, so a "packageName"
                    // entry before it applies, one after it is never read, and a dotted
                    // settingsActivity value replaces any packageName set earlier.
                    for (PluginManager.PluginSetting setting : plugin.settings) {
                        if ("settingsActivity".equals(setting.id)) {
                            settingsActivity = setting.defaultValue;
                            if (settingsActivity != null && !settingsActivity.isEmpty()) {
                                if (settingsActivity.contains(".")) {
                                    int lastDot = settingsActivity.lastIndexOf(".");
                                    if (lastDot > 0) {
                                        packageName = settingsActivity.startsWith(plugin.apkPackageName + ".")
                                                ? plugin.apkPackageName : settingsActivity.substring(0, lastDot);
                                    }
                                }
                            }
                            break;
                        } else if ("packageName".equals(setting.id)) {
                            packageName = setting.defaultValue;
                        }
                    }
                }

                // Neither source supplied a class name, so nothing is launched.
                if (settingsActivity == null || settingsActivity.isEmpty()) {
                    Toast.makeText(this, "插件未提供设置界面", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Example: with packageName "com.lexiang.desktop" and settingsActivity
                // "SettingsActivity", the component becomes
                // "com.lexiang.desktop.SettingsActivity"; a value that already contains a dot is
                // used unchanged.
                Intent intent = new Intent();
                // Explicit component that may be in another package, opened in its own task. If
                // the component cannot be started, the exception ends in the catch and the failure
                // toast.
                // 简单类名补全为该包下的完整类名
                intent.setClassName(packageName, settingsActivity.contains(".")
                        ? settingsActivity : packageName + "." + settingsActivity);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // 非 APK 插件使用 PluginDetailActivity
                Intent intent = new Intent(this, PluginDetailActivity.class);
                intent.putExtra("plugin_id", plugin.id);
                startActivity(intent);
            }
        } catch (Exception e) {
            Toast.makeText(this, "启动设置失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            android.util.Log.e("SettingsActivity", "Failed to launch plugin setting", e);
        }
    }
}
