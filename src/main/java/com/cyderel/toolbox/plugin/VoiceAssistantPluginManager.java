/*
 * Turns the voice phrases declared by enabled plugins' actions into handlers keyed by
 * "pluginId/actionId", then sends spoken text to the first handler whose phrase appears in it. The
 * singleton loads handlers once, when it is constructed, from PluginManager. Plugin changes are
 * not seen until refresh() clears the map and reloads it. processVoiceCommand matches by
 * case-insensitive substring and runs the matched plugin action through
 * PluginManager.executePluginAction.
 */
package com.cyderel.toolbox.plugin;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 语音助手插件集成
 * 管理插件的语音命令
 */
public class VoiceAssistantPluginManager {
    
    private static final String TAG = "VAPluginManager";
    
    /**
     * Created on the first getInstance call; any Context passed on later calls is ignored.
     */
    private static VoiceAssistantPluginManager instance;
    private Context context;
    private PluginManager pluginManager;
    /**
     * Keyed by pluginId + "/" + action.id; registering the same key again replaces the earlier
     * handler.
     */
    private Map<String, VoiceCommandHandler> commandHandlers;
    
    /**
     * 语音命令处理器接口
     */
    public interface VoiceCommandHandler {
        /**
         * 处理语音命令
         * @param command 命令文本
         * @param extractedValue 附加参数值
         * @return 是否处理成功
         */
        boolean handleCommand(String command, String extractedValue);
        
        /**
         * 获取命令名称
         */
        String getCommandName();
        
        /**
         * 获取命令关键词
         */
        String[] getKeywords();
    }
    
    private VoiceAssistantPluginManager(Context context) {
        this.context = context.getApplicationContext();
        // Handlers are built inside the constructor, so PluginManager must already be able to list
        // plugins when getInstance is first called.
        this.pluginManager = PluginManager.getInstance(context);
        this.commandHandlers = new HashMap<>();
        loadPluginCommands();
    }
    
    public static VoiceAssistantPluginManager getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceAssistantPluginManager(context);
        }
        return instance;
    }
    
    /**
     * 加载所有插件的语音命令
     */
    private void loadPluginCommands() {
        List<PluginManager.PluginInfo> plugins = pluginManager.getAllPlugins();
        
        for (PluginManager.PluginInfo plugin : plugins) {
            // Disabled plugins, and actions whose voiceCommands is null or empty, get no handler.
            if (plugin.enabled && plugin.actions != null) {
                for (PluginManager.PluginAction action : plugin.actions) {
                    if (action.voiceCommands != null && !action.voiceCommands.isEmpty()) {
                        registerVoiceCommand(plugin.id, action);
                    }
                }
            }
        }
    }
    
    /**
     * 注册语音命令
     */
    private void registerVoiceCommand(String pluginId, PluginManager.PluginAction action) {
        VoiceCommandHandler handler = new VoiceCommandHandler() {
            @Override
            public boolean handleCommand(String command, String extractedValue) {
                // 执行插件动作
                pluginManager.executePluginAction(pluginId, action.id);
                // Returns true once the action has been dispatched; the command text and
                // extractedValue are not used.
                return true;
            }
            
            @Override
            public String getCommandName() {
                return action.name;
            }
            
            @Override
            public String[] getKeywords() {
                // Reads action.voiceCommands on every call rather than a copy taken at
                // registration.
                return action.voiceCommands.toArray(new String[0]);
            }
        };
        
        commandHandlers.put(pluginId + "/" + action.id, handler);
        Log.d(TAG, "Registered voice command: " + action.name);
    }
    
    /**
     * 处理语音命令
     * @param command 语音命令文本
     * @return 是否匹配到插件命令
     */
    public boolean processVoiceCommand(String command) {
        // Both sides are lowercased, so "Open Timer" matches the keyword "timer"; a null command
        // throws NullPointerException here.
        String lowerCommand = command.toLowerCase();
        
        // 遍历所有命令处理器
        for (Map.Entry<String, VoiceCommandHandler> entry : commandHandlers.entrySet()) {
            VoiceCommandHandler handler = entry.getValue();
            String[] keywords = handler.getKeywords();
            
            // 检查是否包含关键词
            for (String keyword : keywords) {
                if (lowerCommand.contains(keyword.toLowerCase())) {
                    Log.d(TAG, "Matched command: " + handler.getCommandName());
                    // extractedValue is always the empty string from this path.
                    return handler.handleCommand(command, "");
                }
            }
        }
        
        // False means no keyword of any registered handler appeared in the command.
        return false;
    }
    
    /**
     * 获取所有可用的语音命令列表
     */
    public List<String> getAvailableCommands() {
        List<String> commands = new ArrayList<>();
        for (VoiceCommandHandler handler : commandHandlers.values()) {
            // Names are not deduplicated, so two actions with the same name appear twice.
            commands.add(handler.getCommandName());
        }
        return commands;
    }
    
    /**
     * 获取所有命令的关键词
     */
    public Map<String, String[]> getAllCommandKeywords() {
        Map<String, String[]> keywordsMap = new HashMap<>();
        for (VoiceCommandHandler handler : commandHandlers.values()) {
            // Keyed by command name, so actions sharing a name overwrite each other here; the last
            // one in iteration order wins.
            keywordsMap.put(handler.getCommandName(), handler.getKeywords());
        }
        return keywordsMap;
    }
    
    /**
     * 刷新命令列表（当插件有变化时调用）
     */
    public void refresh() {
        // Clearing first makes handlers of removed or now-disabled plugins disappear instead of
        // lingering.
        commandHandlers.clear();
        loadPluginCommands();
    }
}
