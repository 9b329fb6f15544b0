/*
 * Builds a JSON backup of named SharedPreferences files and plugin state, and writes a chosen part
 * of such a backup back. A static table of backup items maps each key to a display name, a
 * category, an optional plugin package and its preference file names. The dialog helpers read that
 * table, and createBackup and restoreBackup look items up in it by key. For items tied to another
 * package, both directions read or write through a Context created for that package, and fall back
 * to this app's own Context when that fails. Values pass through putJsonValue and typedValue so
 * that float and long entries come back with their original types.
 */
package com.cyderel.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cyderel.toolbox.plugin.PluginManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据备份管理器
 * 负责导出和导入 SharedPreferences 数据及插件数据
 * 支持按类别和独立选项选择备份
 */
public class BackupManager {
    
    private static final String TAG = "BackupManager";
    
    // 插件应用包名
    private static final String PKG_CLOCK = "com.lexiang.clock";
    private static final String PKG_REMINDER = "com.lexiang.reminder";
    /**
     * PKG_CLOCK is shared by the alarm and countdown items. PKG_SCREENREADER is used only by the
     * screen reader settings item, which sits in the system settings category rather than in a
     * category of its own.
     */
    private static final String PKG_SCREENREADER = "com.lexiang.screenreader";
    
    // ==================== 桌面模块备份键 ====================
    public static final String KEY_DESKTOP_LAYOUT = "desktop_layout";
    /**
     * Each key string is written as a field name under "data" in a backup and matched again on
     * restore, so changing a value leaves that item's entry in existing backup files unread.
     */
    public static final String KEY_DESKTOP_BLIND_MODE = "desktop_blind_mode";
    public static final String KEY_DESKTOP_DRAWER_MODE = "desktop_drawer_mode";
    public static final String KEY_DESKTOP_TV_MODE = "desktop_tv_mode";
    
    // ==================== 识别与避障模块备份键 ====================
    public static final String KEY_RECOGNITION_SETTINGS = "recognition_settings_backup";
    public static final String KEY_RECOGNITION_NAVIGATION = "recognition_navigation";
    public static final String KEY_RECOGNITION_SEARCH = "recognition_search";
    public static final String KEY_RECOGNITION_FAVORITES = "recognition_favorites";
    
    // ==================== 乐享影视模块备份键 ====================
    public static final String KEY_MEDIA_HISTORY = "media_history";
    public static final String KEY_MEDIA_FAVORITES = "media_favorites";
    
    // ==================== 闹钟模块备份键（插件: com.lexiang.clock） ====================
    public static final String KEY_ALARM_LIST = "alarm_list_backup";
    public static final String KEY_ALARM_SETTINGS = "alarm_settings_backup";
    
    // ==================== 倒计时模块备份键（插件: com.lexiang.clock） ====================
    public static final String KEY_COUNTDOWN_LIST = "countdown_list_backup";
    public static final String KEY_COUNTDOWN_SETTINGS = "countdown_settings_backup";
    
    // ==================== 日程提醒模块备份键（插件: com.lexiang.reminder） ====================
    public static final String KEY_SCHEDULE_LIST = "schedule_list_backup";
    public static final String KEY_SCHEDULE_SETTINGS = "schedule_settings_backup";
    
    // ==================== 记账本模块备份键 ====================
    public static final String KEY_ACCOUNTING_BILLS = "accounting_bills_backup";
    public static final String KEY_ACCOUNTING_MONTHLY = "accounting_monthly_backup";
    public static final String KEY_ACCOUNTING_CATEGORIES = "accounting_categories_backup";
    public static final String KEY_ACCOUNTING_SETTINGS = "accounting_settings_backup";
    
    // ==================== 学习园地模块备份键 ====================
    public static final String KEY_LEARNING_FAVORITES = "learning_favorites_backup";
    public static final String KEY_LEARNING_MISTAKES = "learning_mistakes_backup";
    public static final String KEY_LEARNING_PROGRESS = "learning_progress_backup";
    public static final String KEY_LEARNING_SETTINGS = "learning_settings_backup";
    
    // ==================== 系统设置模块备份键 ====================
    public static final String KEY_SETTINGS_VOICE = "voice_settings_backup";
    public static final String KEY_SETTINGS_VOICE_ASSISTANT = "voice_assistant_settings_backup";
    public static final String KEY_SETTINGS_MODEL = "model_settings_backup";
    public static final String KEY_SETTINGS_LOCK_SCREEN = "lock_screen_settings_backup";
    public static final String KEY_SETTINGS_TIME_REPORT = "time_report_settings_backup";
    public static final String KEY_SETTINGS_SCREEN_READER = "screen_reader_settings_backup";
    public static final String KEY_SETTINGS_TRANSFER = "transfer_settings_backup";
    public static final String KEY_SETTINGS_READER = "reader_settings_backup";
    public static final String KEY_SETTINGS_SKIP = "skip_settings_backup";
    public static final String KEY_SETTINGS_SUBTITLE = "subtitle_settings_backup";
    
    // ==================== 插件管理模块备份键 ====================
    public static final String KEY_PLUGINS = "plugins_backup";
    
    // ==================== 备份项定义 ====================
    
    private static final List<BackupItem> BACKUP_ITEMS = new ArrayList<>();
    
    // 类别名称 -> 图标，按显示顺序排列
    private static final Map<String, String> CATEGORY_ORDER;
    
    /**
     * One row of the backup table. key is the JSON field name, name is the label shown and matched
     * by getItemKeyByName, category groups rows for getItemsByCategory, and every file in
     * prefNames is copied under the item.
     */
    private static class BackupItem {
        String key;
        String name;
        String category;
        String pluginPackageName; // null 表示主应用，否则表示插件包名
        String[] prefNames; // SharedPreferences 名称列表
        
        BackupItem(String key, String name, String category, String[] prefNames) {
            // Items built through this constructor read and write this app's own preference files.
            this(key, name, category, null, prefNames);
        }
        
        BackupItem(String key, String name, String category, String pluginPackageName, String[] prefNames) {
            this.key = key;
            this.name = name;
            this.category = category;
            this.pluginPackageName = pluginPackageName;
            this.prefNames = prefNames;
        }
    }
    
    static {
        // 桌面模块
        BACKUP_ITEMS.add(new BackupItem(KEY_DESKTOP_LAYOUT, "桌面布局", "桌面", 
            new String[]{"desktop_settings"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_DESKTOP_BLIND_MODE, "盲人模式设置", "桌面", 
            new String[]{"blind_mode_settings"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_DESKTOP_DRAWER_MODE, "抽屉模式设置", "桌面", 
            new String[]{"drawer_mode_settings"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_DESKTOP_TV_MODE, "TV模式设置", "桌面", 
            new String[]{"tv_mode_settings"}));
        
        // 识别与避障模块
        BACKUP_ITEMS.add(new BackupItem(KEY_RECOGNITION_SETTINGS, "识别设置", "识别与避障", 
            new String[]{"recognition_settings"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_RECOGNITION_NAVIGATION, "导航记录", "识别与避障", 
            new String[]{"navigation_records"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_RECOGNITION_SEARCH, "搜索历史", "识别与避障", 
            new String[]{"search_history"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_RECOGNITION_FAVORITES, "识别收藏", "识别与避障", 
            new String[]{"recognition_favorites"}));
        
        // 乐享影视模块
        BACKUP_ITEMS.add(new BackupItem(KEY_MEDIA_HISTORY, "影视历史", "乐享影视", 
            new String[]{"media_history"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_MEDIA_FAVORITES, "影视收藏", "乐享影视", 
            new String[]{"media_favorites"}));
        
        // 闹钟模块（插件: com.lexiang.clock）
        BACKUP_ITEMS.add(new BackupItem(KEY_ALARM_LIST, "闹钟列表", "闹钟", PKG_CLOCK,
            new String[]{"alarm_list"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_ALARM_SETTINGS, "闹钟设置", "闹钟", PKG_CLOCK,
            new String[]{"alarm_settings"}));
        
        // 倒计时模块（插件: com.lexiang.clock）
        BACKUP_ITEMS.add(new BackupItem(KEY_COUNTDOWN_LIST, "倒计时列表", "倒计时", PKG_CLOCK,
            new String[]{"countdown_list"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_COUNTDOWN_SETTINGS, "倒计时设置", "倒计时", PKG_CLOCK,
            new String[]{"countdown_settings"}));
        
        // 日程提醒模块（插件: com.lexiang.reminder）
        BACKUP_ITEMS.add(new BackupItem(KEY_SCHEDULE_LIST, "日程列表", "日程提醒", PKG_REMINDER,
            new String[]{"schedule_list"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_SCHEDULE_SETTINGS, "日程设置", "日程提醒", PKG_REMINDER,
            new String[]{"schedule_settings"}));
        
        // 记账本模块
        BACKUP_ITEMS.add(new BackupItem(KEY_ACCOUNTING_BILLS, "账单记录", "记账本", 
            new String[]{"accounting_bills"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_ACCOUNTING_MONTHLY, "月度总结", "记账本", 
            new String[]{"accounting_monthly"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_ACCOUNTING_CATEGORIES, "记账分类", "记账本", 
            new String[]{"accounting_categories"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_ACCOUNTING_SETTINGS, "记账设置", "记账本", 
            new String[]{"accounting_settings"}));
        
        // 学习园地模块
        BACKUP_ITEMS.add(new BackupItem(KEY_LEARNING_FAVORITES, "学习收藏", "学习园地", 
            new String[]{"learning_favorites"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_LEARNING_MISTAKES, "错题记录", "学习园地", 
            new String[]{"learning_mistakes"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_LEARNING_PROGRESS, "学习进度", "学习园地", 
            new String[]{"daily_practice_progress"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_LEARNING_SETTINGS, "学习设置", "学习园地", 
            new String[]{"learning_settings"}));
        
        // 系统设置模块
        BACKUP_ITEMS.add(new BackupItem(KEY_SETTINGS_VOICE, "语音设置", "系统设置", 
            new String[]{"voice_settings"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_SETTINGS_VOICE_ASSISTANT, "语音助手设置", "系统设置", 
            new String[]{"voice_assistant_settings"}));
        // The model, lock screen and file transfer items use preference files whose names differ
        // from their keys (retrobox_media, retrobox_lockscreen, retrobox_settings), as does
        // learning progress (daily_practice_progress).
        BACKUP_ITEMS.add(new BackupItem(KEY_SETTINGS_MODEL, "模型设置", "系统设置", 
            new String[]{"retrobox_media"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_SETTINGS_LOCK_SCREEN, "锁屏设置", "系统设置", 
            new String[]{"retrobox_lockscreen"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_SETTINGS_TIME_REPORT, "时报设置", "系统设置", 
            new String[]{"time_report_settings"}));
        // This is the only system settings item bound to another package. When that package is
        // absent, getTargetContext falls back, so this app's own file of the same name is used
        // instead.
        BACKUP_ITEMS.add(new BackupItem(KEY_SETTINGS_SCREEN_READER, "屏幕朗读设置", "系统设置", PKG_SCREENREADER,
            new String[]{"screen_reader_settings"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_SETTINGS_TRANSFER, "文件传输设置", "系统设置", 
            new String[]{"retrobox_settings"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_SETTINGS_READER, "阅读器设置", "系统设置", 
            new String[]{"reader_settings"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_SETTINGS_SKIP, "跳过片头设置", "系统设置", 
            new String[]{"skip_settings"}));
        BACKUP_ITEMS.add(new BackupItem(KEY_SETTINGS_SUBTITLE, "字幕设置", "系统设置", 
            new String[]{"subtitle_settings"}));
        
        // 插件管理模块
        BACKUP_ITEMS.add(new BackupItem(KEY_PLUGINS, "插件数据", "插件", new String[]{}));
        
        // 类别及图标
        CATEGORY_ORDER = new LinkedHashMap<>();
        // Insertion order here is the order getCategories returns. Every category used by an item
        // above has an entry.
        CATEGORY_ORDER.put("桌面", "📱");
        CATEGORY_ORDER.put("识别与避障", "🔍");
        CATEGORY_ORDER.put("乐享影视", "🎬");
        CATEGORY_ORDER.put("闹钟", "⏰");
        CATEGORY_ORDER.put("倒计时", "⏱️");
        CATEGORY_ORDER.put("日程提醒", "📅");
        CATEGORY_ORDER.put("记账本", "💰");
        CATEGORY_ORDER.put("学习园地", "📚");
        CATEGORY_ORDER.put("系统设置", "⚙️");
        CATEGORY_ORDER.put("插件", "🔌");
    }
    
    // ==================== 公开 API ====================
    
    /**
     * 获取所有备份项名称（用于对话框显示）
     */
    public static String[] getBackupItemNames() {
        // Names come out in the order the static block added the items.
        String[] names = new String[BACKUP_ITEMS.size()];
        for (int i = 0; i < BACKUP_ITEMS.size(); i++) {
            names[i] = BACKUP_ITEMS.get(i).name;
        }
        return names;
    }
    
    /**
     * 获取所有备份项键名
     */
    public static String[] getBackupItemKeys() {
        // Uses the same list order as getBackupItemNames, so index i in both arrays refers to the
        // same item, e.g. 0 is the desktop layout.
        String[] keys = new String[BACKUP_ITEMS.size()];
        for (int i = 0; i < BACKUP_ITEMS.size(); i++) {
            keys[i] = BACKUP_ITEMS.get(i).key;
        }
        return keys;
    }
    
    /**
     * 获取所有类别（按显示顺序）
     */
    public static String[] getCategories() {
        // Returns the ten category names in the LinkedHashMap's insertion order.
        return CATEGORY_ORDER.keySet().toArray(new String[0]);
    }
    
    /**
     * 获取类别的图标，未知类别返回默认图标
     */
    public static String getCategoryIcon(String category) {
        // A null or unknown category gets the box icon, because the map holds neither.
        return CATEGORY_ORDER.getOrDefault(category, "📦");
    }
    
    /**
     * 获取某个类别下的备份项名称
     */
    public static String[] getItemsByCategory(String category) {
        List<String> items = new ArrayList<>();
        for (BackupItem item : BACKUP_ITEMS) {
            // Matching is exact. An unknown category yields an empty array, not null.
            if (item.category.equals(category)) {
                items.add(item.name);
            }
        }
        return items.toArray(new String[0]);
    }
    
    /**
     * 获取某个备份项对应的键名
     */
    public static String getItemKeyByName(String name) {
        // Every name in the table is distinct, so the first match is the only one. A label not in
        // the table returns null.
        for (BackupItem item : BACKUP_ITEMS) {
            if (item.name.equals(name)) {
                return item.key;
            }
        }
        return null;
    }
    
    /**
     * 创建备份数据（JSON格式）
     * @param context 主应用 Context，用于解析插件包名并获取插件数据
     * @param selectedKeys 要备份的项目键名列表
     */
    public static String createBackup(Context context, String[] selectedKeys) throws JSONException {
        // The header fields are written, but restoreBackup reads only "data".
        JSONObject backup = new JSONObject();
        backup.put("version", "1.3");
        // Milliseconds since the epoch at the moment of export.
        backup.put("timestamp", System.currentTimeMillis());
        backup.put("packageName", context.getPackageName());
        
        JSONObject data = new JSONObject();
        
        // Unknown keys are skipped without a log. A key listed twice is exported again and
        // overwrites its own entry.
        for (String key : selectedKeys) {
            BackupItem item = findItemByKey(key);
            if (item == null) continue;
            
            // 特殊处理：插件数据和插件设置
            if (KEY_PLUGINS.equals(key)) {
                // The plugin item has an empty prefNames array, so exportPlugins builds its entry
                // instead of the file loop below.
                data.put(key, exportPlugins(context));
                continue;
            }
            
            JSONObject itemData = new JSONObject();
            // 根据备份项指定的包名选择正确的 Context
            Context targetContext = getTargetContext(context, item.pluginPackageName);
            
            // Each file becomes one nested object keyed by its file name, e.g. the alarm list item
            // gives {"alarm_list": {...}, "__pluginPackage": "com.lexiang.clock"}.
            for (String prefName : item.prefNames) {
                itemData.put(prefName, exportPreferences(targetContext, prefName));
            }
            // 记录所属插件包名，恢复时使用
            if (item.pluginPackageName != null) {
                // The marker sits beside the file objects. On restore it is only compared with the
                // table, and a mismatch is logged.
                itemData.put("__pluginPackage", item.pluginPackageName);
            }
            data.put(key, itemData);
        }
        
        backup.put("data", data);
        // Indented four spaces per nesting level.
        return backup.toString(4);
    }
    
    /**
     * 从备份数据恢复
     * @param context 主应用 Context
     * @param json 备份JSON字符串
     * @param selectedKeys 要恢复的项目键名列表
     */
    public static void restoreBackup(Context context, String json, String[] selectedKeys) 
            throws JSONException {
        // Throws JSONException when json is not a JSON object. Nothing has been written at that
        // point.
        JSONObject backup = new JSONObject(json);
        
        JSONObject data = backup.optJSONObject("data");
        // A backup without a "data" object restores nothing and raises no error.
        if (data == null) {
            return;
        }
        
        // Only keys that are both selected and in the table are restored. A selected key missing
        // from the backup is skipped, and that item's current preferences stay as they are.
        for (String key : selectedKeys) {
            BackupItem item = findItemByKey(key);
            if (item == null) continue;
            
            // 特殊处理：插件数据和插件设置
            if (KEY_PLUGINS.equals(key)) {
                // A missing plugin entry gives null, which importPlugins ignores.
                importPlugins(context, data.optJSONObject(key));
                continue;
            }
            
            JSONObject itemData = data.optJSONObject(key);
            if (itemData == null) continue;
            
            // 插件包名以备份项定义为准，备份数据中记录的包名仅供参考
            String recordedPkg = itemData.optString("__pluginPackage", null);
            String pluginPkg = item.pluginPackageName;
            // The table's package decides where the data goes. A differing recorded package only
            // produces a warning.
            if (recordedPkg != null && !recordedPkg.isEmpty() && !recordedPkg.equals(pluginPkg)) {
                Log.w(TAG, "备份记录的插件包名与备份项不符: " + recordedPkg + "，使用 " + pluginPkg);
            }
            Context targetContext = getTargetContext(context, pluginPkg);
            
            for (String prefName : item.prefNames) {
                // A file absent from the backup gives null, which importPreferences ignores, so
                // that file keeps its current contents. A file that is present replaces the old
                // contents whole.
                JSONObject prefData = itemData.optJSONObject(prefName);
                importPreferences(targetContext, prefData, prefName);
            }
        }
    }
    
    // ==================== 内部方法 ====================
    
    private static BackupItem findItemByKey(String key) {
        // Linear search over the table. It returns null for an unknown key, which both
        // createBackup and restoreBackup treat as "skip".
        for (BackupItem item : BACKUP_ITEMS) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * 根据插件包名获取正确的 Context
     * @param context 主应用 Context
     * @param pluginPackageName 插件包名，null 表示主应用
     * @return 目标 Context
     */
    private static Context getTargetContext(Context context, String pluginPackageName) {
        // Null or empty means the item belongs to this app.
        if (pluginPackageName == null || pluginPackageName.isEmpty()) {
            return context;
        }
        
        // 如果是当前应用本身，直接使用
        if (pluginPackageName.equals(context.getPackageName())) {
            return context;
        }
        
        // 检查插件是否已安装
        try {
            // Probing first separates a missing package from a failure in createPackageContext.
            // Both end in the same fallback, so the data is then read from or written to this
            // app's own file of the same name.
            context.getPackageManager().getPackageInfo(pluginPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "插件未安装: " + pluginPackageName + "，使用主应用 Context 作为回退");
            return context;
        }
        
        // 从插件应用获取 Context
        try {
            // CONTEXT_IGNORE_SECURITY is combined with CONTEXT_INCLUDE_CODE so that loading the
            // other package's code is not refused on security grounds.
            Context pluginContext = context.createPackageContext(pluginPackageName, 
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            Log.d(TAG, "成功获取插件 Context: " + pluginPackageName);
            return pluginContext;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "无法创建插件 Context: " + pluginPackageName + "，使用主应用 Context 作为回退");
            return context;
        }
    }
    
    /**
     * 导出插件管理数据
     */
    private static JSONObject exportPlugins(Context context) throws JSONException {
        JSONObject data = new JSONObject();
        // Produces {"plugins": [{id, name, version, enabled, settings}, ...]}, with one entry per
        // plugin returned by getAllPlugins. An empty list gives an empty array.
        PluginManager pm = PluginManager.getInstance(context);
        
        JSONArray pluginsArray = new JSONArray();
        List<PluginManager.PluginInfo> plugins = pm.getAllPlugins();
        for (PluginManager.PluginInfo info : plugins) {
            JSONObject pluginJson = new JSONObject();
            pluginJson.put("id", info.id);
            pluginJson.put("name", info.name);
            pluginJson.put("version", info.version);
            pluginJson.put("enabled", info.enabled);
            
            // 插件设置
            SharedPreferences settings = pm.getPluginSettings(info.id);
            // Settings go through putJsonValue, so string sets among them are dropped.
            Map<String, ?> allSettings = settings.getAll();
            JSONObject settingsJson = new JSONObject();
            for (Map.Entry<String, ?> entry : allSettings.entrySet()) {
                putJsonValue(settingsJson, entry.getKey(), entry.getValue());
            }
            pluginJson.put("settings", settingsJson);
            
            pluginsArray.put(pluginJson);
        }
        data.put("plugins", pluginsArray);
        return data;
    }
    
    /**
     * 导入插件管理数据
     */
    private static void importPlugins(Context context, JSONObject data) {
        if (data == null) return;
        
        PluginManager pm = PluginManager.getInstance(context);
        JSONArray pluginsArray = data.optJSONArray("plugins");
        if (pluginsArray == null) return;
        
        // Each entry is handled on its own: a JSONException on one is logged and the loop moves on
        // to the next.
        for (int i = 0; i < pluginsArray.length(); i++) {
            try {
                JSONObject pluginJson = pluginsArray.getJSONObject(i);
                // Only the id, enabled flag and settings are read back; the exported name and
                // version are not. A missing id becomes an empty string, and the settings and
                // state are then applied under that id.
                String pluginId = pluginJson.optString("id");
                // A missing enabled flag reads as false, so such a plugin ends up disabled.
                boolean enabled = pluginJson.optBoolean("enabled");
                
                // 恢复插件设置
                SharedPreferences settings = pm.getPluginSettings(pluginId);
                // Unlike importPreferences, this editor is not cleared first, so plugin settings
                // absent from the backup keep their current values.
                SharedPreferences.Editor editor = settings.edit();
                JSONObject settingsJson = pluginJson.optJSONObject("settings");
                if (settingsJson != null) {
                    // The "__types" object is among these keys. typedValue returns it as a
                    // JSONObject, which putEditorValue ignores, so it never reaches the
                    // preferences.
                    Iterator<String> keys = settingsJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        putEditorValue(editor, key, typedValue(settingsJson, key));
                    }
                }
                editor.apply();
                
                // 恢复插件状态
                pm.setPluginEnabled(pluginId, enabled);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to import plugin", e);
            }
        }
    }
    
    /**
     * 导出指定 SharedPreferences 的所有数据为 JSON
     * @param context 应用 Context（应根据备份项的 pluginPackageName 选择正确的 Context）
     * @param prefName 偏好设置名称
     */
    private static JSONObject exportPreferences(Context context, String prefName) throws JSONException {
        JSONObject data = new JSONObject();
        // Any exception, including one from putJsonValue, is logged, and whatever was collected so
        // far is returned, possibly an empty object, so one unreadable file does not abort the
        // whole backup.
        try {
            SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            Map<String, ?> allEntries = prefs.getAll();
            
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                putJsonValue(data, entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to export " + prefName + " from " + context.getPackageName(), e);
        }
        return data;
    }
    
    /**
     * 将 JSON 数据恢复到指定 SharedPreferences
     * @param context 应用 Context（应根据备份项的 pluginPackageName 选择正确的 Context）
     * @param data JSON 数据
     * @param prefName 偏好设置名称
     */
    private static void importPreferences(Context context, JSONObject data, String prefName) {
        // Null leaves the file untouched, unlike an empty object, which clears it.
        if (data == null) return;
        
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        // 先清空当前数据
        editor.clear();
        
        // The earlier clear() is staged in the same editor and applied before the puts, so the
        // file ends up holding exactly the backup's keys. If a JSONException stops the loop, apply
        // is never reached and nothing changes.
        try {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                putEditorValue(editor, key, typedValue(data, key));
            }
            // apply() commits in memory at once and writes to disk in the background, so there is
            // no success result to check.
            editor.apply();
            Log.d(TAG, "导入到 " + context.getPackageName() + "/" + prefName);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to import " + prefName, e);
        }
    }
    
    /**
     * Only String, Integer, Boolean, Float and Long are exported. String sets, null and any other
     * type are dropped without a log entry. A whole-number float (1.0) and a long in int range (5)
     * read back from JSON as Integer, so their types are noted under "__types".
     */
    private static void putJsonValue(JSONObject json, String key, Object value) throws JSONException {
        if (value instanceof String) {
            json.put(key, (String) value);
        } else if (value instanceof Integer) {
            json.put(key, (Integer) value);
        } else if (value instanceof Boolean) {
            json.put(key, (Boolean) value);
        } else if (value instanceof Float) {
            json.put(key, (Float) value);
            // For example, a float 1.5 under "speed" gives "speed": 1.5 plus "__types": {"speed":
            // "float"}.
            types(json).put(key, "float");
        } else if (value instanceof Long) {
            json.put(key, (Long) value);
            types(json).put(key, "long");
        }
    }

    /**
     * Creates the "__types" object on first use and reuses it afterwards, so all notes for one
     * JSON object share a single entry.
     */
    private static JSONObject types(JSONObject json) throws JSONException {
        JSONObject types = json.optJSONObject("__types");
        if (types == null) json.put("__types", types = new JSONObject());
        return types;
    }

    /** The value as it was exported: a float or long noted under "__types" is read back as that type. */
    private static Object typedValue(JSONObject json, String key) throws JSONException {
        JSONObject types = json.optJSONObject("__types");
        // Without a note, the value comes back as the parser gives it, e.g. Integer, Boolean,
        // String, or Double for a decimal. A long 5 noted as "long" returns 5L rather than Integer
        // 5.
        String type = types == null ? "" : types.optString(key);
        if (type.equals("float")) return (float) json.getDouble(key);
        if (type.equals("long")) return json.getLong(key);
        return json.get(key);
    }
    
    private static void putEditorValue(SharedPreferences.Editor editor, String key, Object value) {
        // Values of any other type, such as a nested JSONObject, are skipped without a log.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            // 解析后的 JSON 小数为 Double，按 float 写回
            editor.putFloat(key, ((Double) value).floatValue());
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
    }
}
