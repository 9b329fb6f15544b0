/*
 * Holds the gesture-to-action bindings of the active scheme in memory and persists both the scheme
 * choice and per-slot overrides in SharedPreferences. loadScheme builds a scheme's slots in three
 * steps: it clears all 32 slots, fills them from that scheme's default list, then overwrites any
 * slot saved under "s<scheme>_g<slot>". setAction updates both the in-memory slot and the saved
 * key for the current scheme, so bindings survive scheme switches. switchScheme persists the new
 * choice and reloads the array. The static helpers supply labels, scheme names and the picker's
 * action list without touching any state.
 */
package com.cyderel.toolbox.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

/**
 * Gesture configuration manager.
 *
 * Each scheme has MAX_GESTURES gesture slots; saved user bindings
 * override the scheme defaults and are stored per scheme.
 *
 * Each slot stores an action string. Empty = no binding.
 */
public class GestureConfig {

    private static final String PREF_NAME = "teldelin_gesture_config";
    private static final String KEY_SCHEME = "scheme_id";
    /**
     * Slots run 0 to 31; each default list fills only the first 13, and the rest stay unbound
     * until the user sets them.
     */
    public static final int MAX_GESTURES = 32;
    /**
     * Valid scheme ids are 0-3, matching the four DEFAULT_SCHEMES rows and the four names from
     * getSchemeNames.
     */
    private static final int MAX_SCHEMES = 4;
    private static final int SCHEME_DEFAULT = 0;

    public static final String ACTION_CLICK = "click";
    public static final String ACTION_LONG_CLICK = "long_click";
    public static final String ACTION_PREVIOUS = "previous";
    public static final String ACTION_NEXT = "next";
    public static final String ACTION_PREV_GRANULARITY = "prev_granularity";
    public static final String ACTION_NEXT_GRANULARITY = "next_granularity";
    public static final String ACTION_SCROLL_FORWARD = "scroll_forward";
    public static final String ACTION_SCROLL_BACKWARD = "scroll_backward";
    public static final String ACTION_BACK = "back";
    public static final String ACTION_HOME = "home";
    public static final String ACTION_RECENTS = "recents";
    public static final String ACTION_NOTIFICATIONS = "notifications";
    public static final String ACTION_QUICK_SETTINGS = "quick_settings";
    public static final String ACTION_PLAY_PAUSE = "play_pause";
    public static final String ACTION_TIME_BATTERY = "time_battery";
    public static final String ACTION_NOTHING = "nothing";

    // Default gesture → action mapping for each scheme.
    // Slots beyond each list start unbound.
    private static final String[][] DEFAULT_SCHEMES = {
        // Scheme 0: Standard
        {
            ACTION_CLICK, ACTION_PREVIOUS, ACTION_NEXT,
            ACTION_PREVIOUS, ACTION_NEXT,
            ACTION_QUICK_SETTINGS, ACTION_HOME, ACTION_BACK,
            ACTION_RECENTS, ACTION_NOTIFICATIONS, ACTION_SCROLL_FORWARD,
            ACTION_SCROLL_BACKWARD, ACTION_TIME_BATTERY
        },
        // Scheme 1: Video focused
        {
            ACTION_PLAY_PAUSE, ACTION_PREVIOUS, ACTION_NEXT,
            ACTION_SCROLL_BACKWARD, ACTION_SCROLL_FORWARD,
            ACTION_PREV_GRANULARITY, ACTION_HOME, ACTION_BACK,
            ACTION_RECENTS, ACTION_NOTIFICATIONS, ACTION_NEXT_GRANULARITY,
            ACTION_QUICK_SETTINGS, ACTION_TIME_BATTERY
        },
        // Scheme 2: Read-only screen
        {
            ACTION_CLICK, ACTION_PREV_GRANULARITY,
            ACTION_NEXT_GRANULARITY, ACTION_PREVIOUS,
            ACTION_NEXT, ACTION_HOME, ACTION_RECENTS,
            ACTION_BACK, ACTION_NOTIFICATIONS, ACTION_QUICK_SETTINGS,
            ACTION_SCROLL_FORWARD, ACTION_SCROLL_BACKWARD,
            ACTION_NOTHING
        },
        // Scheme 3: Custom
        {
            ACTION_CLICK, ACTION_PREVIOUS, ACTION_NEXT,
            ACTION_PREVIOUS, ACTION_NEXT,
            ACTION_QUICK_SETTINGS, ACTION_HOME, ACTION_BACK,
            ACTION_RECENTS, ACTION_NOTIFICATIONS, ACTION_SCROLL_FORWARD,
            ACTION_SCROLL_BACKWARD, ACTION_TIME_BATTERY
        },
    };

    private static GestureConfig instance;
    private final SharedPreferences prefs;
    private int currentScheme;
    /**
     * A slot holding null or "" counts as unbound; getAction reports both as null.
     */
    private String[] currentGestures; // length: MAX_GESTURES

    private GestureConfig(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        currentScheme = prefs.getInt(KEY_SCHEME, SCHEME_DEFAULT);
        // A stored id of 4 or more falls back to scheme 0 for this session; the fallback is not
        // written back to prefs.
        if (currentScheme >= MAX_SCHEMES) currentScheme = SCHEME_DEFAULT;
        loadScheme(currentScheme);
    }

    /**
     * Synchronized so concurrent first calls create a single instance; only the first caller's
     * application context is used.
     */
    public static synchronized GestureConfig getInstance(Context context) {
        if (instance == null) {
            instance = new GestureConfig(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Get the action bound to a gesture index.
     * @param gestureIndex 0 to MAX_GESTURES - 1
     * @return action string, or null if unbound
     */
    public String getAction(int gestureIndex) {
        // An out-of-range index is reported as unbound rather than throwing.
        if (gestureIndex < 0 || gestureIndex >= currentGestures.length) return null;
        String action = currentGestures[gestureIndex];
        // A slot saved as "" returns null, the same as a slot that was never bound.
        return (action == null || action.isEmpty()) ? null : action;
    }

    /** Bind an action to a gesture index. */
    public void setAction(int gestureIndex, String action) {
        // Out-of-range indexes are silently ignored. Passing null removes the saved key, because
        // SharedPreferences treats a null putString as a remove, so the next load restores that
        // slot's default; for example, setAction(0, null) in scheme 0 brings back "click". Passing
        // "" keeps the slot unbound.
        if (gestureIndex >= 0 && gestureIndex < currentGestures.length) {
            currentGestures[gestureIndex] = action;
            saveAction(gestureIndex, action);
        }
    }

    /** Switch to a different gesture scheme (0-3). */
    public void switchScheme(int schemeId) {
        // Ids outside 0-3 are ignored and the current scheme stays as it was.
        if (schemeId >= 0 && schemeId < MAX_SCHEMES) {
            currentScheme = schemeId;
            // apply writes to disk asynchronously, but the in-memory prefs already reflect the
            // edit, so loadScheme reads consistent values.
            prefs.edit().putInt(KEY_SCHEME, schemeId).apply();
            loadScheme(schemeId);
        }
    }

    public int getCurrentScheme() {
        return currentScheme;
    }

    public static String[] getSchemeNames() {
        // Array position must match the scheme id, 0 to 3.
        return new String[]{"标准", "视频模式", "只读模式", "自定义"};
    }

    /**
     * Get the human-readable label for an action.
     */
    public static String getActionLabel(String action) {
        if (action == null) return "无";
        switch (action) {
            case ACTION_CLICK:         return "点击";
            case ACTION_LONG_CLICK:    return "长按";
            case ACTION_PREVIOUS:      return "上一个";
            case ACTION_NEXT:          return "下一个";
            case ACTION_PREV_GRANULARITY: return "上级粒度";
            case ACTION_NEXT_GRANULARITY:  return "下级粒度";
            case ACTION_SCROLL_FORWARD:    return "向前滚动";
            case ACTION_SCROLL_BACKWARD:   return "向后滚动";
            case ACTION_BACK:          return "返回";
            case ACTION_HOME:          return "桌面";
            case ACTION_RECENTS:       return "最近任务";
            case ACTION_NOTIFICATIONS: return "通知栏";
            case ACTION_QUICK_SETTINGS: return "快速设置";
            case ACTION_PLAY_PAUSE:    return "播放/暂停";
            case ACTION_TIME_BATTERY:  return "时间电量";
            case ACTION_NOTHING:       return "无操作";
            // Unknown strings, such as an unexpected saved value, are shown as the raw action
            // text.
            default: return action;
        }
    }

    /**
     * Get all available actions for the settings picker.
     */
    public static String[] getAllActions() {
        // Includes ACTION_LONG_CLICK, which no default scheme uses, so that binding only arrives
        // through setAction.
        return new String[]{
            ACTION_CLICK, ACTION_LONG_CLICK, ACTION_PREVIOUS, ACTION_NEXT,
            ACTION_PREV_GRANULARITY, ACTION_NEXT_GRANULARITY,
            ACTION_SCROLL_FORWARD, ACTION_SCROLL_BACKWARD,
            ACTION_BACK, ACTION_HOME, ACTION_RECENTS,
            ACTION_NOTIFICATIONS, ACTION_QUICK_SETTINGS,
            ACTION_PLAY_PAUSE, ACTION_TIME_BATTERY, ACTION_NOTHING
        };
    }

    private void loadScheme(int schemeId) {
        // Allocated once and reused across scheme switches, so every caller sees the same array.
        if (currentGestures == null) {
            currentGestures = new String[MAX_GESTURES];
        }
        // Clear bindings left over from the previous scheme
        Arrays.fill(currentGestures, null);
        // Load defaults
        String[] defaults = DEFAULT_SCHEMES[schemeId];
        // With 13 defaults, slots 13-31 stay null after this loop; the MAX_GESTURES bound only
        // matters if a default list grew past 32.
        for (int i = 0; i < defaults.length && i < MAX_GESTURES; i++) {
            currentGestures[i] = defaults[i];
        }
        // Override with saved values
        for (int i = 0; i < MAX_GESTURES; i++) {
            // Every one of the 32 slots is checked. A saved "" overrides the default, so if scheme
            // 1 slot 0 is saved as "", getAction(0) returns null instead of "play_pause".
            String saved = prefs.getString(keyFor(schemeId, i), null);
            if (saved != null) {
                currentGestures[i] = saved;
            }
        }
    }

    private void saveAction(int gestureIndex, String action) {
        // Written under currentScheme, so a binding made in scheme 2 never affects scheme 0.
        prefs.edit().putString(keyFor(currentScheme, gestureIndex), action).apply();
    }

    private static String keyFor(int schemeId, int gestureIndex) {
        // For example, scheme 1 slot 12 gives the key "s1_g12".
        return "s" + schemeId + "_g" + gestureIndex;
    }
}
