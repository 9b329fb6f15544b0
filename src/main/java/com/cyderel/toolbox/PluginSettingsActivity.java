package com.cyderel.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);

        Button btnBack = new Button(this);
        btnBack.setText("返回");
        btnBack.setOnClickListener(v -> finish());
        layout.addView(btnBack);

        TextView tvTitle = new TextView(this);
        tvTitle.setText("插件设置");
        tvTitle.setTextColor(0xFFFFFFFF);
        tvTitle.setTextSize(20);
        tvTitle.setPadding(16, 16, 16, 8);
        layout.addView(tvTitle);

        Button btnImport = new Button(this);
        btnImport.setText("导入插件");
        btnImport.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_IMPORT);
        });
        layout.addView(btnImport);

        pluginList = new LinearLayout(this);
        pluginList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pluginList);
        layout.addView(scrollView);

        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadPlugins();
    }

    private void loadPlugins() {
        pluginList.removeAllViews();
        List<PluginManager.PluginInfo> plugins = pluginManager.getAllPlugins();
        if (plugins.isEmpty()) {
            TextView tvEmpty = new TextView(this);
            tvEmpty.setText("暂无插件");
            tvEmpty.setTextColor(0xFF888888);
            tvEmpty.setPadding(16, 16, 16, 16);
            pluginList.addView(tvEmpty);
        }
        for (PluginManager.PluginInfo plugin : plugins) {
            TextView item = new TextView(this);
            item.setText(plugin.name + "  版本 " + plugin.version + "\n" + (plugin.enabled ? "已启用" : "已禁用"));
            item.setTextColor(plugin.enabled ? 0xFFFFFFFF : 0xFF888888);
            item.setTextSize(16);
            item.setPadding(16, 24, 16, 24);
            item.setOnClickListener(v -> {
                Intent intent = new Intent(this, PluginDetailActivity.class);
                intent.putExtra("plugin_id", plugin.id);
                startActivity(intent);
            });
            pluginList.addView(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMPORT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            PluginManager.PluginInfo info = pluginManager.installPlugin(in);
            Toast.makeText(this, "已导入插件：" + info.name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "导入失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
