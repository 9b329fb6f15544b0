/*
 * Lists the installed plugins from PluginManager with their version and enabled state, and opens
 * PluginDetailActivity on a tap. It also imports a plugin picked through the system file picker by
 * streaming the file into installPlugin. The list is rebuilt in onResume, which also runs after an
 * import result, so the list reflects changes made on the detail screen and new imports.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyderel.toolbox.plugin.PluginManager;

import java.io.InputStream;
import java.util.List;

/**
 * 插件设置：已安装的插件（点击进入插件详情）和「导入插件」（系统文件选择器选择 .lxp/.zip）
 */
public class PluginSettingsActivity extends BaseActivity {

    private static final int REQUEST_IMPORT = 1;

    private PluginManager pluginManager;
    private LinearLayout pluginList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pluginManager = PluginManager.getInstance(this);

        LinearLayout layout = page("插件设置");
        addText(layout, "导入插件", 18).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any file type can be picked, and whatever is picked is passed to installPlugin.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_IMPORT);
        });

        pluginList = new LinearLayout(this);
        pluginList.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pluginList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadPlugins();
    }

    private void loadPlugins() {
        // Cleared first, so each resume rebuilds the list instead of appending to it.
        pluginList.removeAllViews();
        List<PluginManager.PluginInfo> plugins = pluginManager.getAllPlugins();
        if (plugins.isEmpty()) {
            // The placeholder appears only when the list is empty; the loop below then adds
            // nothing.
            addText(pluginList, "暂无插件", 16).setTextColor(0xFF888888);
        }
        for (PluginManager.PluginInfo plugin : plugins) {
            TextView item = addText(pluginList, plugin.name + "  版本 " + plugin.version + "\n" + (plugin.enabled ? "已启用" : "已禁用"), 16);
            // Disabled plugins are shown in gray.
            item.setTextColor(plugin.enabled ? 0xFFFFFFFF : 0xFF888888);
            item.setOnClickListener(v -> {
                Intent intent = new Intent(this, PluginDetailActivity.class);
                // Passes only the plugin id to the detail screen.
                intent.putExtra(PluginDetailActivity.EXTRA_PLUGIN_ID, plugin.id);
                startActivity(intent);
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMPORT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // try-with-resources closes the stream after installPlugin returns or throws.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            PluginManager.PluginInfo info = pluginManager.installPlugin(in);
            Toast.makeText(this, "已导入插件：" + info.name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any exception, whether from opening the stream or from the install, shows its
            // message in a toast.
            Toast.makeText(this, "导入失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
