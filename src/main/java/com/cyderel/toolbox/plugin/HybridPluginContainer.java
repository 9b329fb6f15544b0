/*
 * Reads a plugin's JSON metadata into a HybridPlugin record and keeps the records in a map keyed
 * by plugin id. Each record holds Lua, JavaScript and config script text plus an APK activity
 * class name. Script text comes from a file in the plugin directory or from inline content, and
 * executePlugin later passes the chosen text to the shared PluginScriptEngine. APK work is
 * delegated to the shared APKPluginContainer, which this class never loads itself, so the APK must
 * already be loaded there under the same id before startAPKActivity can succeed. Unloading removes
 * the record and, for plugins with an APK entry, also unloads the APK.
 */
package com.cyderel.toolbox.plugin;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 混合插件容器 - 支持脚本插件和APK插件
 * 
 * 功能：
 * - 统一管理Lua/JS脚本插件和完整APK插件
 * - 生命周期管理
 */
public class HybridPluginContainer {
    
    private static final String TAG = "HybridPluginContainer";
    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static HybridPluginContainer instance;
    
    private Context appContext;
    private PluginScriptEngine scriptEngine;
    private APKPluginContainer apkContainer;
    private Map<String, HybridPlugin> loadedPlugins;
    
    /**
     * 混合插件信息
     */
    public static class HybridPlugin {
        /**
         * Each script field stays null when its metadata key is absent or the script could not be
         * read; apkClass is an empty string when the apk object has no class key.
         */
        public String pluginId;
        public File pluginDir;
        public JSONObject meta;
        public String luaScript;
        public String jsScript;
        public String apkClass;
        public String configScript;
        
        @Override
        public String toString() {
            return "HybridPlugin{" +
                    "pluginId='" + pluginId + '\'' +
                    ", hasLua=" + (luaScript != null) +
                    ", hasJS=" + (jsScript != null) +
                    ", hasAPK=" + (apkClass != null) +
                    '}';
        }
    }
    
    private HybridPluginContainer(Context context) {
        this.appContext = context.getApplicationContext();
        this.scriptEngine = PluginScriptEngine.getInstance(context);
        this.apkContainer = APKPluginContainer.getInstance(context);
        this.loadedPlugins = new HashMap<>();
    }
    
    /**
     * 获取HybridPluginContainer实例
     */
    public static HybridPluginContainer getInstance(Context context) {
        if (instance == null) {
            instance = new HybridPluginContainer(context);
        }
        return instance;
    }
    
    /**
     * 加载混合插件（Lua、JS、APK的任意组合）
     * 
     * @param pluginId 插件ID
     * @param pluginDir 插件目录
     * @param meta 插件元数据
     * @return 加载是否成功
     */
    public boolean loadHybridPlugin(String pluginId, File pluginDir, JSONObject meta) {
        try {
            HybridPlugin hybridPlugin = new HybridPlugin();
            hybridPlugin.pluginId = pluginId;
            hybridPlugin.pluginDir = pluginDir;
            hybridPlugin.meta = meta;

            // 加载Lua脚本
            if (meta.has("lua")) {
                // getJSONObject throws when the value is not a JSON object, which aborts the whole
                // load, so no record is stored and false is returned.
                JSONObject luaMeta = meta.getJSONObject("lua");
                hybridPlugin.luaScript = loadScriptFromMeta(luaMeta, pluginDir);
            }

            // 加载JS脚本
            if (meta.has("javascript")) {
                JSONObject jsMeta = meta.getJSONObject("javascript");
                hybridPlugin.jsScript = loadScriptFromMeta(jsMeta, pluginDir);
            }

            // 加载APK
            if (meta.has("apk")) {
                JSONObject apkMeta = meta.getJSONObject("apk");
                // optString yields an empty string rather than null when class is missing, so
                // apkClass is non-null whenever an apk key exists.
                hybridPlugin.apkClass = apkMeta.optString("class");
            }

            // 加载配置脚本
            if (meta.has("config")) {
                JSONObject configMeta = meta.getJSONObject("config");
                hybridPlugin.configScript = loadScriptFromMeta(configMeta, pluginDir);
            }

            // 保存插件
            loadedPlugins.put(pluginId, hybridPlugin);
            Log.i(TAG, "混合插件加载成功: " + pluginId);

            return true;

        } catch (Exception e) {
            Log.e(TAG, "混合插件加载失败: " + pluginId, e);
            return false;
        }
    }
    
    /**
     * 根据元数据加载脚本
     */
    private String loadScriptFromMeta(JSONObject meta, File pluginDir) {
        try {
            // The file name defaults to main and is resolved inside pluginDir; an existing file
            // always wins over inline content.
            String file = meta.optString("file", "main");
            File scriptFile = new File(pluginDir, file);
            
            if (scriptFile.exists()) {
                // If the file exists but cannot be read, readFileContent returns null, and that
                // null is returned without falling back to the inline content.
                return readFileContent(scriptFile);
            }
            
            // 如果指定的文件不存在，使用内联的脚本内容
            String content = meta.optString("content", null);
            // With null as the fallback, a missing content key yields null, so the method returns
            // null when neither source is present.
            if (content != null) {
                return content;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "加载脚本失败", e);
        }
        
        return null;
    }
    
    /**
     * 读取文件内容
     */
    private String readFileContent(File file) {
        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader reader = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
            StringBuilder content = new StringBuilder();
            // Reads 4096-char chunks decoded as UTF-8 until read returns -1; on any I/O error the
            // partial text is dropped and null is returned.
            char[] buffer = new char[4096];
            int length;
            while ((length = reader.read(buffer)) != -1) {
                content.append(buffer, 0, length);
            }
            return content.toString();
        } catch (Exception e) {
            Log.e(TAG, "读取文件失败: " + file.getAbsolutePath(), e);
        }
        return null;
    }
    
    /**
     * 执行插件
     */
    public void executePlugin(String pluginId, String scriptType) {
        HybridPlugin plugin = loadedPlugins.get(pluginId);
        if (plugin == null) {
            Log.e(TAG, "插件未找到: " + pluginId);
            return;
        }

        // scriptType must be non-null; matching is case-insensitive, so "LUA" and "Js" both match.
        // When the chosen script is null, nothing runs.
        switch (scriptType.toLowerCase()) {
            case "lua":
                if (plugin.luaScript != null) {
                    scriptEngine.executeLuaScript(pluginId, plugin.pluginDir, plugin.luaScript);
                }
                break;
            case "javascript":
            case "js":
                if (plugin.jsScript != null) {
                    scriptEngine.executeJSScript(pluginId, plugin.pluginDir, plugin.jsScript);
                }
                break;
            case "config":
                if (plugin.configScript != null) {
                    // The config script is run through the Lua engine, not a separate one.
                    scriptEngine.executeLuaScript(pluginId, plugin.pluginDir, plugin.configScript);
                }
                break;
            default:
                // 默认优先执行Lua脚本，没有时执行JS脚本
                if (plugin.luaScript != null) {
                    scriptEngine.executeLuaScript(pluginId, plugin.pluginDir, plugin.luaScript);
                } else if (plugin.jsScript != null) {
                    scriptEngine.executeJSScript(pluginId, plugin.pluginDir, plugin.jsScript);
                }
                break;
        }
    }
    
    /**
     * 启动APK插件Activity
     */
    public boolean startAPKActivity(String pluginId, String activityClass, Bundle extras) {
        HybridPlugin plugin = loadedPlugins.get(pluginId);
        if (plugin == null || plugin.apkClass == null) {
            Log.e(TAG, "APK插件未找到或无Activity: " + pluginId);
            return false;
        }
        
        // 调用方指定的 Activity 优先，未指定时用元数据中的类；已是完整类名时直接使用，否则按包名拼接
        String activityName = activityClass != null && !activityClass.isEmpty() ? activityClass : plugin.apkClass;
        // Names containing a dot are taken as fully qualified; otherwise the meta package is
        // prefixed. Package "com.demo" with "MainActivity" gives "com.demo.MainActivity", and with
        // no package key the result is ".MainActivity".
        String fullClassName = activityName.contains(".") ? 
                activityName : 
                plugin.meta.optString("package", "") + "." + activityName;
        
        // Returns false if APKPluginContainer has no entry under this id.
        return apkContainer.startPluginActivity(pluginId, fullClassName, extras);
    }
    
    /**
     * 执行Lua函数
     */
    public void callLuaFunction(String pluginId, String functionName) {
        // Passes straight through to the script engine without checking that the id was loaded in
        // this container.
        scriptEngine.callLuaFunction(pluginId, functionName);
    }
    
    /**
     * 执行JS函数
     */
    public void callJSFunction(String pluginId, String functionName) {
        scriptEngine.callJSFunction(pluginId, functionName);
    }
    
    /**
     * 获取插件信息
     */
    public HybridPlugin getPlugin(String pluginId) {
        return loadedPlugins.get(pluginId);
    }
    
    /**
     * 获取所有已加载插件
     */
    public Map<String, HybridPlugin> getAllPlugins() {
        return new HashMap<>(loadedPlugins);
    }
    
    /**
     * 卸载混合插件
     */
    public boolean unloadPlugin(String pluginId) {
        HybridPlugin plugin = loadedPlugins.remove(pluginId);
        if (plugin != null) {
            // Only plugins with an apk entry are unloaded from APKPluginContainer; the script
            // engine is not called here.
            if (plugin.apkClass != null) {
                apkContainer.unloadPlugin(pluginId);
            }
            Log.i(TAG, "混合插件卸载成功: " + pluginId);
            return true;
        }
        // False means the id was not loaded in this container.
        return false;
    }
}
