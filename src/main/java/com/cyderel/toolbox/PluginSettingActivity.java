/*
 * Opens a plugin's own settings screen and then closes, since every path reaches finish() and this
 * activity never sets a layout. It finds the plugin in PluginManager by the "plugin_id" extra. It
 * reads the defaultValue of the settings with ids "settingsActivity" and "packageName", and starts
 * that component in a new task.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyderel.toolbox.plugin.PluginManager;

/**
 * 插件设置页面
 *
 * 根据插件设置项中声明的设置 Activity 打开插件自己的设置界面。
 */
public class PluginSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pluginId = getIntent().getStringExtra("plugin_id");
        if (pluginId == null || pluginId.isEmpty()) {
            Toast.makeText(this, "插件ID为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 查找对应的插件
        PluginManager pm = PluginManager.getInstance(this);
        PluginManager.PluginInfo targetPlugin = null;
        for (PluginManager.PluginInfo p : pm.getAllPlugins()) {
            if (p.id.equals(pluginId)) {
                targetPlugin = p;
                break;
            }
        }

        // An unknown id, or a plugin with no settings, ends here.
        if (targetPlugin == null || targetPlugin.settings == null || targetPlugin.settings.isEmpty()) {
            Toast.makeText(this, "该插件没有设置项", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 尝试从插件的设置项中查找指向设置Activity的参数
        String className = null;
        String packageName = null;
        // The package is inferred from the class name's text before its last dot, e.g.
        // "a.b.Settings" gives "a.b". A "packageName" setting replaces the inferred value only
        // when it comes later in the list.
        for (PluginManager.PluginSetting s : targetPlugin.settings) {
            if ("settingsActivity".equals(s.id)) {
                className = s.defaultValue;
                // 如果有完整的类名，推断包名
                if (className != null && className.contains(".")) {
                    int lastDot = className.lastIndexOf(".");
                    packageName = className.substring(0, lastDot);
                }
            }
            if ("packageName".equals(s.id)) {
                packageName = s.defaultValue;
            }
        }

        // 如果找到了插件提供的设置Activity
        if (className != null && !className.isEmpty()) {
            try {
                Intent settingsIntent = new Intent();
                settingsIntent.setClassName(packageName, className);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A launch failure is reported in a toast; finish runs either way.
                startActivity(settingsIntent);
            } catch (Exception e) {
                Toast.makeText(this, "启动设置失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            finish();
        } else {
            Toast.makeText(this, "插件未提供设置界面", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
