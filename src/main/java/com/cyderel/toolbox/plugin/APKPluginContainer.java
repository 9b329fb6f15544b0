/*
 * Loads APK files at runtime and keeps, per plugin id, the parsed package details, a
 * DexClassLoader and an AssetManager in parallel maps owned by one shared instance. loadAPKPlugin
 * must run first. createPluginInstance then looks up the class loader by id and caches one object
 * per id and class name, while startPluginActivity uses the stored package name to build an
 * explicit Intent. unloadPlugin drops the id's map entries, closes its AssetManager and deletes
 * the dex output directory that loading created.
 */
package com.cyderel.toolbox.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * APK插件容器 - 负责加载和管理完整的APK插件
 * 
 * 支持：
 * - APK的加载和解析
 * - 独立ClassLoader隔离
 * - 插件代码和资源的访问
 * - 生命周期管理
 * - 插件间隔离
 */
public class APKPluginContainer {
    
    private static final String TAG = "APKPluginContainer";
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static APKPluginContainer instance;
    
    private Context appContext;
    /**
     * Every map is keyed by plugin id except pluginInstances, whose keys are pluginId + "_" +
     * className.
     */
    private Map<String, PluginAPKInfo> loadedPlugins;  // 已加载的APK插件
    private Map<String, Object> pluginInstances;       // 插件实例
    private Map<String, DexClassLoader> classLoaders;  // 插件ClassLoader
    private Map<String, AssetManager> assetManagers;   // 插件AssetManager
    
    /**
     * APK插件信息
     */
    public static class PluginAPKInfo {
        public String pluginId;
        public String packageName;
        public int versionCode;
        public String versionName;
        public File apkFile;
        
        @Override
        public String toString() {
            return "PluginAPKInfo{" +
                    "pluginId='" + pluginId + '\'' +
                    ", packageName='" + packageName + '\'' +
                    ", version=" + versionName +
                    '}';
        }
    }
    
    private APKPluginContainer(Context context) {
        // Keeping the application context means the container does not hold on to an Activity
        // passed in by the caller.
        this.appContext = context.getApplicationContext();
        this.loadedPlugins = new HashMap<>();
        this.pluginInstances = new HashMap<>();
        this.classLoaders = new HashMap<>();
        this.assetManagers = new HashMap<>();
    }
    
    /**
     * 获取APKPluginContainer实例
     */
    public static APKPluginContainer getInstance(Context context) {
        if (instance == null) {
            instance = new APKPluginContainer(context);
        }
        return instance;
    }
    
    /**
     * 加载APK插件
     * 
     * @param pluginId 插件ID
     * @param apkFile APK文件
     * @return 加载是否成功
     */
    public boolean loadAPKPlugin(String pluginId, File apkFile) {
        try {
            // 获取APK信息
            PackageInfo packageInfo = appContext.getPackageManager()
                    .getPackageArchiveInfo(apkFile.getAbsolutePath(),
                            PackageManager.GET_ACTIVITIES | 
                            PackageManager.GET_SERVICES);
            
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package, so
            // nothing is stored and false is returned.
            if (packageInfo == null) {
                Log.e(TAG, "无效的APK文件: " + apkFile.getAbsolutePath());
                return false;
            }
            
            // 创建插件ClassLoader
            File optimizedDir = new File(
                    appContext.getFilesDir(), 
                    "plugin_dex/" + pluginId);
            // Each plugin gets its own directory under files/plugin_dex, which unloadPlugin later
            // deletes; mkdirs also creates the parent plugin_dex directory when needed.
            if (!optimizedDir.exists()) {
                optimizedDir.mkdirs();
            }
            
            // 获取原生库目录，为空时退回到files目录
            String nativeLibDir = appContext.getApplicationInfo().nativeLibraryDir;
            String librarySearchPath = nativeLibDir != null ? 
                    nativeLibDir : appContext.getFilesDir().getAbsolutePath();
            
            // The host class loader is the parent, so under normal delegation a class present in
            // both the host and the APK is resolved from the host first.
            DexClassLoader classLoader = new DexClassLoader(
                    apkFile.getAbsolutePath(),
                    optimizedDir.getAbsolutePath(),
                    librarySearchPath,
                    appContext.getClassLoader());
            
            // 创建插件AssetManager
            AssetManager assetManager = AssetManager.class.getDeclaredConstructor().newInstance();
            // addAssetPath is not part of the public SDK, so it is called by reflection; any
            // failure here jumps to the catch and the plugin is not registered.
            AssetManager.class
                    .getMethod("addAssetPath", String.class)
                    .invoke(assetManager, apkFile.getAbsolutePath());
            
            // 创建插件信息
            PluginAPKInfo pluginInfo = new PluginAPKInfo();
            pluginInfo.pluginId = pluginId;
            pluginInfo.packageName = packageInfo.packageName;
            pluginInfo.versionCode = packageInfo.versionCode;
            pluginInfo.versionName = packageInfo.versionName;
            pluginInfo.apkFile = apkFile;
            
            // 保存
            loadedPlugins.put(pluginId, pluginInfo);
            // Loading an id that is already loaded replaces its info, class loader and asset
            // manager entries.
            classLoaders.put(pluginId, classLoader);
            assetManagers.put(pluginId, assetManager);
            
            Log.i(TAG, "APK插件加载成功: " + pluginId + " (" + pluginInfo.packageName + ")");
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "APK插件加载失败: " + pluginId, e);
            return false;
        }
    }
    
    /**
     * 创建插件实例
     */
    public Object createPluginInstance(String pluginId, String className) {
        // Instances are cached under pluginId + "_" + className, so plugin "demo" with class
        // "com.demo.Main" gives key "demo_com.demo.Main", and repeat calls return the same object.
        try {
            // 检查是否已创建
            if (pluginInstances.containsKey(pluginId + "_" + className)) {
                return pluginInstances.get(pluginId + "_" + className);
            }
            
            // 获取ClassLoader
            DexClassLoader classLoader = classLoaders.get(pluginId);
            // Null here means loadAPKPlugin never succeeded for this id or the plugin has been
            // unloaded.
            if (classLoader == null) {
                Log.e(TAG, "未找到插件类加载器: " + pluginId);
                return null;
            }
            
            // 加载类
            Class<?> clazz = classLoader.loadClass(className);
            
            // 创建实例
            Object pluginInstance = clazz.getDeclaredConstructor().newInstance();
            // The class needs an accessible no-argument constructor; if loading or construction
            // throws, null is returned and nothing is cached.
            pluginInstances.put(pluginId + "_" + className, pluginInstance);
            
            return pluginInstance;
            
        } catch (Exception e) {
            Log.e(TAG, "创建插件实例失败: " + pluginId + "/" + className, e);
            return null;
        }
    }
    
    /**
     * 启动插件Activity
     */
    public boolean startPluginActivity(String pluginId, String activityName, 
                                      Bundle extras) {
        try {
            PluginAPKInfo pluginInfo = loadedPlugins.get(pluginId);
            if (pluginInfo == null) {
                Log.e(TAG, "未找到插件信息: " + pluginId);
                return false;
            }
            
            Intent intent = new Intent();
            // The explicit component pairs the APK's own package name with the caller's activity
            // name, which must be fully qualified.
            intent.setComponent(new ComponentName(
                    pluginInfo.packageName, activityName));
            if (extras != null) {
                intent.putExtras(extras);
            } else {
                intent.putExtras(new Bundle());
            }
            // The plugin id is added after the caller's extras, so it overrides any plugin_id key
            // they carried.
            intent.putExtra("plugin_id", pluginId);
            // Starting an activity from the application context rather than from an Activity
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            appContext.startActivity(intent);
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "启动插件Activity失败: " + pluginId + "/" + activityName, e);
            return false;
        }
    }
    
    /**
     * 获取插件信息
     */
    public PluginAPKInfo getPluginInfo(String pluginId) {
        return loadedPlugins.get(pluginId);
    }
    
    /**
     * 获取所有加载的插件
     */
    public Map<String, PluginAPKInfo> getAllLoadedPlugins() {
        // Returns a copy of the map, so callers cannot add or remove entries here, though the
        // PluginAPKInfo objects themselves are shared.
        return new HashMap<>(loadedPlugins);
    }
    
    /**
     * 卸载插件
     */
    public boolean unloadPlugin(String pluginId) {
        // Returns true even when the id was never loaded, since each removal simply finds nothing.
        try {
            loadedPlugins.remove(pluginId);
            classLoaders.remove(pluginId);
            AssetManager am = assetManagers.remove(pluginId);
            if (am != null) {
                am.close();
            }
            
            // 清理实例
            pluginInstances.entrySet()
                    .removeIf(entry -> entry.getKey().startsWith(pluginId + "_"));
            
            // 清理dex缓存
            File dexDir = new File(appContext.getFilesDir(), "plugin_dex/" + pluginId);
            if (dexDir.exists()) {
                deleteDir(dexDir);
            }
            
            Log.i(TAG, "插件卸载成功: " + pluginId);
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "插件卸载失败: " + pluginId, e);
            return false;
        }
    }
    
    /**
     * 删除目录
     */
    private void deleteDir(File dir) {
        // Recurses depth-first so each directory is emptied before File.delete, which fails on a
        // non-empty directory. listFiles gives null on an I/O error, and that directory is then
        // left in place.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDir(file);
                }
            }
        }
        dir.delete();
    }
    
}
