/*
 * Looks up one plugin by the id in the launching intent and shows its details. It displays the
 * plugin's metadata and an enable switch, compatibility cards, a settings form built from the
 * plugin's setting list, dialogs for actions and permissions, and an uninstall confirmation.
 * onCreate closes the page when no plugin matches. Otherwise it runs initUI before the two
 * loaders, because initUI assigns the containers they fill. Every setting control reads and writes
 * string values in the SharedPreferences that pluginManager.getPluginSettings(pluginId) returns.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cyderel.toolbox.plugin.PluginManager;

/**
 * 插件详情页面
 * 显示插件信息、管理设置、兼容性信息、卸载等
 */
public class PluginDetailActivity extends BaseActivity {

    /**
     * Intent extra key for the plugin id. If the extra is missing the id is null, and equals(null)
     * is false for every non-null plugin id, so the page shows a toast and closes.
     */
    public static final String EXTRA_PLUGIN_ID = "plugin_id";

    private PluginManager pluginManager;
    private String pluginId;
    /**
     * Set once in onCreate and never replaced. The enable switch updates its enabled field in
     * place.
     */
    private PluginManager.PluginInfo pluginInfo;
    /**
     * Both containers are assigned in initUI. loadPluginSettings uses settingsContainer without a
     * null check, so initUI must run first.
     */
    private LinearLayout settingsContainer;
    private LinearLayout compatibilityContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_detail);

        pluginManager = PluginManager.getInstance(this);
        pluginId = getIntent().getStringExtra(EXTRA_PLUGIN_ID);

        // A null result stops onCreate before any view is bound, so the later methods can assume
        // pluginInfo is non-null.
        pluginInfo = findPluginById(pluginId);
        if (pluginInfo == null) {
            Toast.makeText(this, "插件不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initUI();
        loadPluginSettings();
        loadCompatibilityInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 离开页面时让设置输入框失去焦点，正在编辑的文本随之保存
        if (settingsContainer != null) settingsContainer.clearFocus();
    }

    private void initUI() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        TextView tvName = findViewById(R.id.tv_plugin_name);
        TextView tvVersion = findViewById(R.id.tv_plugin_version);
        TextView tvAuthor = findViewById(R.id.tv_plugin_author);
        TextView tvDescription = findViewById(R.id.tv_plugin_description);
        TextView tvCategory = findViewById(R.id.tv_plugin_category);
        TextView tvType = findViewById(R.id.tv_plugin_type);

        // Official plugins get a prefix on the displayed name only. The stored name is unchanged.
        String displayName = pluginInfo.name;
        if (pluginInfo.isOfficial) {
            displayName = "[官方] " + displayName;
        }
        tvName.setText(displayName);
        tvVersion.setText("版本 " + pluginInfo.version);
        tvAuthor.setText("作者 " + pluginInfo.author);
        // A null description shows a placeholder. An empty string is shown as it is.
        tvDescription.setText(pluginInfo.description != null ? pluginInfo.description : "暂无描述");
        tvCategory.setText("分类 " + pluginInfo.category);
        tvType.setText("类型 " + getTypeLabel(pluginInfo.pluginType));

        settingsContainer = findViewById(R.id.plugin_settings_container);
        compatibilityContainer = findViewById(R.id.plugin_compatibility_container);

        // 启用/禁用开关
        Switch switchEnabled = findViewById(R.id.switch_enabled);
        // The initial state is set before the listener is attached, so filling in the switch does
        // not write the setting or show a toast.
        switchEnabled.setChecked(pluginInfo.enabled);
        switchEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The change is persisted through the manager first, then mirrored into the local
            // object so later reads on this page agree.
            pluginManager.setPluginEnabled(pluginId, isChecked);
            pluginInfo.enabled = isChecked;
            Toast.makeText(this, isChecked ? "已启用" : "已禁用", Toast.LENGTH_SHORT).show();
        });

        // 卸载按钮
        TextView btnUninstall = findViewById(R.id.btn_uninstall);
        btnUninstall.setOnClickListener(v -> showUninstallConfirm());

        // 查看活动按钮
        Button btnViewActivities = findViewById(R.id.btn_view_activities);
        // findViewById returns null when the layout has no view with this id, so these buttons are
        // optional.
        if (btnViewActivities != null) {
            btnViewActivities.setOnClickListener(v -> showActivitiesDialog());
        }

        // 查看权限按钮
        Button btnViewPermissions = findViewById(R.id.btn_view_permissions);
        if (btnViewPermissions != null) {
            btnViewPermissions.setOnClickListener(v -> showPermissionsDialog());
        }
    }

    /**
     * 加载兼容性信息
     */
    private void loadCompatibilityInfo() {
        // Without a container or compatibility data, the section is left as the layout defines it.
        if (compatibilityContainer == null || pluginInfo.compatibility == null) return;

        // Clears earlier items so a repeated call does not add duplicates.
        compatibilityContainer.removeAllViews();

        // 显示Android兼容性
        if (pluginInfo.compatibility.android != null) {
            // The Android card appears whenever the android block exists, even with a null note.
            // addCompatibilityItem then simply omits the note line.
            addCompatibilityItem("📱 Android兼容性", 
                "最低版本: API " + pluginInfo.compatibility.android.minVersion, 
                pluginInfo.compatibility.android.note);
        }

        // 显示Windows兼容性
        if (pluginInfo.compatibility.windows != null) {
            String note = pluginInfo.compatibility.windows.note;
            // The Windows, HarmonyOS and app-version cards appear only when their note is
            // non-empty.
            if (note != null && !note.isEmpty()) {
                addCompatibilityItem("🖥️ Windows兼容性", note, null);
            }
        }

        // 显示鸿蒙兼容性
        if (pluginInfo.compatibility.harmonyos != null) {
            String note = pluginInfo.compatibility.harmonyos.note;
            if (note != null && !note.isEmpty()) {
                addCompatibilityItem("📺 鸿蒙兼容性", note, null);
                // The version list is shown only under a non-empty HarmonyOS note. For example,
                // {"2.0", "3.0"} becomes "2.0, 3.0".
                if (pluginInfo.compatibility.harmonyos.compatibleVersions != null && 
                    pluginInfo.compatibility.harmonyos.compatibleVersions.length > 0) {
                    StringBuilder versions = new StringBuilder();
                    for (String v : pluginInfo.compatibility.harmonyos.compatibleVersions) {
                        // A separator goes before every element except the first, so there is no
                        // leading or trailing comma.
                        if (versions.length() > 0) versions.append(", ");
                        versions.append(v);
                    }
                    addCompatibilityItem("   兼容版本", versions.toString(), null);
                }
            }
        }

        // 显示容器版本要求
        if (pluginInfo.compatibility.appVersion != null) {
            String note = pluginInfo.compatibility.appVersion.note;
            if (note != null && !note.isEmpty()) {
                addCompatibilityItem("📦 容器版本要求", note, null);
            }
        }
    }

    /**
     * Appends one card with a title, a description and an optional note, followed by a divider.
     * The padding values are pixels, and setTextSize(float) takes scaled pixels.
     */
    private void addCompatibilityItem(String title, String desc, String note) {
        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        itemLayout.setPadding(32, 16, 16, 16);
        itemLayout.setBackgroundColor(0xFF1A1A1A);

        TextView titleTv = new TextView(this);
        titleTv.setText(title);
        titleTv.setTextColor(0xFF4CAF50);
        titleTv.setTextSize(14);
        itemLayout.addView(titleTv);

        TextView descTv = new TextView(this);
        descTv.setText(desc);
        descTv.setTextColor(0xFFFFFFFF);
        descTv.setTextSize(13);
        descTv.setPadding(0, 4, 0, 0);
        itemLayout.addView(descTv);

        if (note != null && !note.isEmpty()) {
            TextView noteTv = new TextView(this);
            noteTv.setText("📝 " + note);
            noteTv.setTextColor(0xFF888888);
            noteTv.setTextSize(12);
            noteTv.setPadding(0, 4, 0, 0);
            itemLayout.addView(noteTv);
        }

        compatibilityContainer.addView(itemLayout);

        // 分隔线
        View divider = new View(this);
        // The divider is 1 pixel high and full width, inset 16 pixels on each side.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dividerParams.setMargins(16, 0, 16, 0);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(0xFF333333);
        compatibilityContainer.addView(divider);
    }

    /**
     * 显示活动列表对话框
     */
    private void showActivitiesDialog() {
        // Lists each action name, with its description indented beneath when the description is
        // non-empty. A null or empty action list skips that block.
        StringBuilder activities = new StringBuilder();
        activities.append("📋 插件活动详情\n\n");

        // 显示插件提供的操作
        if (pluginInfo.actions != null && !pluginInfo.actions.isEmpty()) {
            activities.append("🔧 可用操作:\n");
            for (PluginManager.PluginAction action : pluginInfo.actions) {
                activities.append("• ").append(action.name).append("\n");
                if (action.description != null && !action.description.isEmpty()) {
                    activities.append("  ").append(action.description).append("\n");
                }
            }
            activities.append("\n");
        }

        // These hint lines are appended for every plugin, whatever its actions are.
        activities.append("💡 长按频道可删除频道\n");
        activities.append("📁 支持导入本地M3U文件或URL\n");
        activities.append("🔗 支持播放HTTP/HTTPS直播流\n");

        new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("活动详情")
                .setMessage(activities.toString())
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * 显示权限对话框
     */
    private void showPermissionsDialog() {
        StringBuilder permissions = new StringBuilder();
        permissions.append("🔐 插件权限说明\n\n");

        // A null permissions object gives the "no special permissions" text. A non-null object
        // with every flag false gives only the header.
        if (pluginInfo.permissions != null) {
            permissions.append("当前插件申请的权限:\n\n");
            
            if (pluginInfo.permissions.accessNetwork) {
                permissions.append("🌐 网络访问\n");
                permissions.append("   用于加载M3U直播源和播放流媒体\n\n");
            }
            
            if (pluginInfo.permissions.accessFiles) {
                permissions.append("📁 文件访问\n");
                permissions.append("   用于读取本地M3U文件和保存播放记录\n\n");
            }

            if (pluginInfo.permissions.accessTTS) {
                permissions.append("🔊 语音播报\n");
                permissions.append("   用于语音播报频道信息\n\n");
            }

            if (pluginInfo.permissions.accessScreen) {
                permissions.append("🖥️ 屏幕访问\n");
                permissions.append("   用于截图等功能\n\n");
            }

            if (pluginInfo.permissions.accessSystem) {
                permissions.append("⚙️ 系统设置\n");
                permissions.append("   用于修改系统设置\n\n");
            }
        } else {
            permissions.append("此插件未申请任何特殊权限\n");
        }

        // The closing tips are appended in both branches.
        permissions.append("\n⚠️ 提示:\n");
        permissions.append("• 直播源加载需要网络连接\n");
        permissions.append("• 频道列表保存在本地存储中\n");
        permissions.append("• 播放器使用系统MediaPlayer\n");

        new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("权限详情")
                .setMessage(permissions.toString())
                .setPositiveButton("知道了", null)
                .show();
    }

    private String getTypeLabel(String type) {
        // Null maps to a short label. "config" and any unrecognised type share the same label.
        if (type == null) return "配置";
        switch (type) {
            case "lua": return "Lua脚本";
            case "apk": return "APK插件";
            case "javascript": return "JavaScript";
            case "hybrid": return "混合插件";
            case "config": return "配置插件";
            default: return "配置插件";
        }
    }

    private PluginManager.PluginInfo findPluginById(String id) {
        // Linear scan that returns the first plugin whose id matches, or null. Each plugin's id
        // must be non-null, because equals is called on it.
        for (PluginManager.PluginInfo p : pluginManager.getAllPlugins()) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    private void loadPluginSettings() {
        // Rebuilds the form from scratch. With a null or empty setting list, it shows a single
        // placeholder text instead.
        settingsContainer.removeAllViews();

        if (pluginInfo.settings == null || pluginInfo.settings.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("此插件无设置项");
            tv.setTextColor(0xFF888888);
            tv.setTextSize(14);
            tv.setPadding(16, 32, 16, 16);
            settingsContainer.addView(tv);
            return;
        }

        for (PluginManager.PluginSetting setting : pluginInfo.settings) {
            addPluginSettingItem(setting);
        }
    }

    /**
     * Builds one card per setting, with the control chosen by setting.type. The type must be
     * non-null, because a switch on a null String throws NullPointerException. Any unrecognised
     * type falls to the text field.
     */
    private void addPluginSettingItem(PluginManager.PluginSetting setting) {
        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        itemLayout.setPadding(16, 16, 16, 16);
        itemLayout.setBackgroundColor(0xFF1A1A1A);

        TextView nameTv = new TextView(this);
        nameTv.setText(setting.name);
        nameTv.setTextColor(0xFFFFFFFF);
        nameTv.setTextSize(15);
        itemLayout.addView(nameTv);

        if (setting.description != null && !setting.description.isEmpty()) {
            TextView descTv = new TextView(this);
            descTv.setText(setting.description);
            descTv.setTextColor(0xFF888888);
            descTv.setTextSize(13);
            descTv.setPadding(0, 4, 0, 8);
            itemLayout.addView(descTv);
        }

        // Every control below stores its value as a string under setting.id, with
        // setting.defaultValue as the fallback when nothing is stored yet.
        SharedPreferences settings = pluginManager.getPluginSettings(pluginId);

        switch (setting.type) {
            case "boolean":
                Switch sw = new Switch(this);
                // parseBoolean yields true only for "true" in any case. A null or other default
                // gives false. Stored as a string, as the plugin script's app.getSetting reads it.
                sw.setChecked(Boolean.parseBoolean(settings.getString(setting.id, setting.defaultValue)));
                sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // The value is stored as "true" or "false", and each toggle writes
                    // immediately.
                    settings.edit().putString(setting.id, String.valueOf(isChecked)).apply();
                });
                itemLayout.addView(sw);
                break;

            case "select":
                // A select with null or empty options gets no control, so its card shows only the
                // name and description.
                if (setting.options != null && setting.options.length > 0) {
                    Spinner spinner = new Spinner(this);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_item, setting.options);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);

                    String currentValue = settings.getString(setting.id, setting.defaultValue);
                    // Pre-selects the entry equal to the stored value. If nothing matches, for
                    // example stored "C" with options {"A", "B"}, the spinner stays at its first
                    // entry.
                    for (int i = 0; i < setting.options.length; i++) {
                        if (setting.options[i].equals(currentValue)) {
                            spinner.setSelection(i);
                            break;
                        }
                    }

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Saves the option text, not its index. With options {"A", "B"},
                            // picking position 1 stores "B".
                            pluginManager.getPluginSettings(pluginId).edit()
                                    .putString(setting.id, setting.options[position])
                                    .apply();
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                    itemLayout.addView(spinner);
                }
                break;

            case "activity":
                // 对于Activity类型的设置，显示一个按钮来打开外部设置页面
                Button btnOpen = new Button(this);
                btnOpen.setText("打开设置");
                btnOpen.setTextColor(0xFFFFFFFF);
                btnOpen.setBackgroundColor(0xFF444444);
                btnOpen.setOnClickListener(v -> {
                    try {
                        // defaultValue为Activity类名，包名默认取其最后一个"."之前的部分
                        String activityClassName = setting.defaultValue;
                        // For "a.b.Settings" the package becomes "a.b". A name without a dot is
                        // used as the package too.
                        String packageName = activityClassName.contains(".") ? 
                            activityClassName.substring(0, activityClassName.lastIndexOf(".")) : activityClassName;
                        // 若存在packageName设置项，则以其默认值作为包名
                        for (PluginManager.PluginSetting s : pluginInfo.settings) {
                            // The first setting with id "packageName" supplies the package and
                            // overrides the one derived above.
                            if ("packageName".equals(s.id)) {
                                packageName = s.defaultValue;
                                break;
                            }
                        }
                        
                        // Traced example: defaultValue "Main" with no packageName setting gives
                        // package "Main" and class "Main.Main". With a packageName setting "x.y",
                        // it gives class "x.y.Main".
                        Intent intent = new Intent();
                        // 简单类名补全为该包下的完整类名
                        intent.setClassName(packageName, activityClassName.contains(".")
                                ? activityClassName : packageName + "." + activityClassName);
                        // NEW_TASK lets the target activity start in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this, "启动设置失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                itemLayout.addView(btnOpen);
                break;
            // A hidden setting's card still shows its name and description, just with no control.
            case "hidden":
                // 隐藏类型不添加输入控件
                break;
            default:
                // Every remaining type, including unknown ones, gets a free-text field.
                EditText editText = new EditText(this);
                editText.setText(settings.getString(setting.id, setting.defaultValue));
                // The default also serves as the hint, so it shows whenever the field is cleared.
                editText.setHint(setting.defaultValue);
                editText.setTextColor(0xFFFFFFFF);
                // The text is saved when the field loses focus (also when the page pauses), not on
                // each keystroke.
                editText.setOnFocusChangeListener((v, hasFocus) -> {
                    // Saving happens only when focus is lost. That is why onPause clears focus,
                    // which saves text still being edited when the page is left.
                    if (!hasFocus) {
                        pluginManager.getPluginSettings(pluginId).edit()
                                .putString(setting.id, editText.getText().toString())
                                .apply();
                    }
                });
                itemLayout.addView(editText);
                break;
        }

        // The card is added before its divider, so every item, including the last, is followed by
        // a divider line.
        settingsContainer.addView(itemLayout);

        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        divider.setBackgroundColor(0xFF333333);
        settingsContainer.addView(divider);
    }

    /**
     * Asks before uninstalling. Confirming calls the manager and then closes this page, whose
     * plugin no longer exists. Cancelling only dismisses the dialog.
     */
    private void showUninstallConfirm() {
        new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("卸载插件")
                .setMessage("确定要卸载 \"" + pluginInfo.name + "\" 吗？此操作不可恢复。")
                .setPositiveButton("卸载", (dialog, which) -> {
                    pluginManager.uninstallPlugin(pluginId);
                    Toast.makeText(this, "已卸载", Toast.LENGTH_SHORT).show();
                    finish();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
