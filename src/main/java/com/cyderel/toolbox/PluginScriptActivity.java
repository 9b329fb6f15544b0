/*
 * Builds a plugin page from a JSON layout description passed in the Intent and lets plugin scripts
 * change it afterwards. onCreate registers the activity in a static map keyed by plugin id, so
 * script code can reach it through getActive. It then has buildView turn the JSON tree,
 * recursively, into nested LinearLayouts holding TextView and Button children. Children that carry
 * an "id" are remembered in dynamicViews or dynamicButtons. The update methods find those views by
 * id and post their changes to a main-thread handler, so they may be called from any thread. A
 * missing or unparsable config shows a fallback message.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyderel.toolbox.plugin.PluginScriptEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 脚本插件页面 Activity
 *
 * 流程：
 * 1. 从 Intent 读取 JSON 格式的 view 定义
 * 2. 动态构建布局（ViewGroup）
 * 3. 用户操作按钮 → 调用 lua 中的回调函数
 */
public class PluginScriptActivity extends AppCompatActivity {

    /**
     * Intent extra keys; EXTRA_VIEW_CONFIG holds the JSON layout text read by buildView.
     */
    public static final String EXTRA_PLUGIN_ID = "plugin_id";
    public static final String EXTRA_VIEW_CONFIG = "view_config";

    private LinearLayout rootLayout;
    private String pluginId;

    // 插件 id -> 当前活跃的页面实例
    private static final Map<String, PluginScriptActivity> activeInstances = new HashMap<>();

    // 存储动态创建的 View 引用，以便 Lua 脚本更新
    private final Map<String, TextView> dynamicViews = new HashMap<>();
    /**
     * createButton registers buttons only here, never in dynamicViews, so updateViewText and
     * updateViewColor cannot reach a button; a repeated id replaces the earlier view.
     */
    private final Map<String, Button> dynamicButtons = new HashMap<>();

    /**
     * Bound to the main looper, so every posted update runs on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_script);

        Intent intent = getIntent();
        pluginId = intent.getStringExtra(EXTRA_PLUGIN_ID);
        String viewConfig = intent.getStringExtra(EXTRA_VIEW_CONFIG);

        // 注册到活跃实例
        synchronized (activeInstances) {
            // A newer page for the same plugin id replaces the older one in the map.
            activeInstances.put(pluginId, this);
        }

        rootLayout = findViewById(R.id.plugin_root);
        TextView btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        // 解析并构建界面
        if (viewConfig != null && !viewConfig.isEmpty()) {
            try {
                JSONObject root = new JSONObject(viewConfig);
                buildView(rootLayout, root);
            } catch (Exception e) {
                Toast.makeText(this, "视图解析失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                addFallbackView(rootLayout);
            }
        } else {
            addFallbackView(rootLayout);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (activeInstances) {
            // The entry is removed only if it still points at this instance, so an older page
            // closing does not unregister a newer one for the same id.
            if (activeInstances.get(pluginId) == this) activeInstances.remove(pluginId);
        }
    }

    /** 按插件 id 获取当前活跃的页面实例 */
    public static PluginScriptActivity getActive(String pluginId) {
        synchronized (activeInstances) {
            // Returns null when no page for this plugin id is open.
            return activeInstances.get(pluginId);
        }
    }

    // ====== View 更新方法 ======

    public void updateViewText(String viewId, String text) {
        // The lookup runs inside the posted task on the main thread, where the maps were filled;
        // an unknown id is silently ignored.
        uiHandler.post(() -> {
            TextView tv = dynamicViews.get(viewId);
            if (tv != null)
                tv.setText(text);
        });
    }

    public void updateViewColor(String viewId, String colorStr) {
        uiHandler.post(() -> {
            TextView tv = dynamicViews.get(viewId);
            if (tv != null) {
                try {
                    // An unparsable color string is ignored and the current color is kept.
                    tv.setTextColor(Color.parseColor(colorStr));
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void updateButtonText(String viewId, String text) {
        uiHandler.post(() -> {
            Button btn = dynamicButtons.get(viewId);
            if (btn != null)
                btn.setText(text);
        });
    }

    public void updateButtonColor(String viewId, String colorStr) {
        uiHandler.post(() -> {
            Button btn = dynamicButtons.get(viewId);
            if (btn != null) {
                try {
                    btn.setBackgroundColor(Color.parseColor(colorStr));
                } catch (Exception ignored) {
                }
            }
        });
    }

    // ====== 动态视图构建 ======

    private void buildView(LinearLayout container, JSONObject node) throws Exception {
        // Any value other than "vertical" makes the layout horizontal.
        String orientation = node.optString("orientation", "vertical");
        if ("vertical".equals(orientation)) {
            container.setOrientation(LinearLayout.VERTICAL);
        } else {
            container.setOrientation(LinearLayout.HORIZONTAL);
        }

        // 背景
        String bgColor = node.optString("backgroundColor", "");
        if (!bgColor.isEmpty()) {
            try {
                container.setBackgroundColor(Color.parseColor(bgColor));
            } catch (Exception ignored) {
            }
        }

        // padding
        int padding = node.optInt("padding", 0);
        if (padding > 0) {
            // Padding is given in dp and converted to pixels, e.g. 16 at density 2.0 gives 32 px
            // on every side.
            int px = (int) (padding * getResources().getDisplayMetrics().density);
            container.setPadding(px, px, px, px);
        }

        // gravity
        String gravity = node.optString("gravity", "");
        if (!gravity.isEmpty()) {
            // Unlike createTextView, this applies the parsed value even when the name is not
            // recognised and parseGravity returns 0.
            container.setGravity(parseGravity(gravity));
        }

        // 子元素
        if (node.has("children")) {
            JSONArray children = node.getJSONArray("children");
            float density = getResources().getDisplayMetrics().density;
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.getJSONObject(i);
                // A child without "type" becomes a TextView; an unknown type is skipped without
                // error.
                String type = child.optString("type", "TextView");

                View childView = null;
                if ("TextView".equals(type)) {
                    childView = createTextView(child);
                } else if ("Button".equals(type)) {
                    childView = createButton(child);
                } else if ("LinearLayout".equals(type)) {
                    LinearLayout nested = new LinearLayout(this);
                    // Nested layouts go through the same rules recursively, so the nesting depth
                    // follows the JSON.
                    buildView(nested, child);
                    childView = nested;
                }

                if (childView != null) {
                    // Layout params are set on each child after it is built, just before it is
                    // added to its parent.
                    applyCommonAttrs(childView, child, density);
                    container.addView(childView);
                }
            }
        }
    }

    private TextView createTextView(JSONObject attrs) throws Exception {
        TextView tv = new TextView(this);
        tv.setText(attrs.optString("text", ""));
        // The size is applied in sp; a missing textSize gives 16.
        tv.setTextSize(attrs.optInt("textSize", 16));
        // textColor goes through parseColor, which throws on a malformed "#" value; the exception
        // leaves buildView and sends onCreate to its toast and fallback view.
        tv.setTextColor(parseColor(attrs.optString("textColor", "#FFFFFF")));

        String gravity = attrs.optString("gravity", "");
        int g = parseGravity(gravity);
        // Gravity is set only when parseGravity recognises the name.
        if (g != 0)
            tv.setGravity(g);

        // 注册到可查找的 View 集合
        String viewId = attrs.optString("id", "");
        if (!viewId.isEmpty()) {
            tv.setTag(viewId);
            dynamicViews.put(viewId, tv);
        }

        return tv;
    }

    private Button createButton(JSONObject attrs) throws Exception {
        Button btn = new Button(this);
        btn.setText(attrs.optString("text", "按钮"));
        btn.setTextSize(attrs.optInt("textSize", 16));

        // Unlike TextView colors, bad button colors are ignored here, keeping the defaults #444444
        // background and white text.
        String bgColor = attrs.optString("backgroundColor", "#444444");
        try {
            btn.setBackgroundColor(Color.parseColor(bgColor));
        } catch (Exception ignored) {
        }

        String textColor = attrs.optString("textColor", "#FFFFFF");
        try {
            btn.setTextColor(Color.parseColor(textColor));
        } catch (Exception ignored) {
        }

        String onClick = attrs.optString("onClick", "");

        // onClick names a Lua or JavaScript function called for this page's plugin id; each engine
        // skips a plugin whose script it does not hold. An empty name makes the button do nothing.
        btn.setOnClickListener(v -> {
            if (!onClick.isEmpty()) {
                PluginScriptEngine.getInstance(this).callLuaFunction(pluginId, onClick);
                PluginScriptEngine.getInstance(this).callJSFunction(pluginId, onClick);
            }
        });

        String viewId = attrs.optString("id", "");
        if (!viewId.isEmpty()) {
            btn.setTag(viewId);
            dynamicButtons.put(viewId, btn);
        }

        return btn;
    }

    /**
     * "width" and "height" accept only "match" or "wrap"; any other value keeps WRAP_CONTENT.
     * Margins are given in dp and scaled by density, e.g. marginTop 8 at density 2.5 gives 20 px.
     * getInt throws on a non-numeric margin, which aborts the build.
     */
    private void applyCommonAttrs(View view, JSONObject attrs, float density) throws Exception {
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        float weight = 0;

        if (attrs.has("width")) {
            String w = attrs.getString("width");
            if ("match".equals(w))
                width = LinearLayout.LayoutParams.MATCH_PARENT;
            else if ("wrap".equals(w))
                width = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        if (attrs.has("height")) {
            String h = attrs.getString("height");
            if ("match".equals(h))
                height = LinearLayout.LayoutParams.MATCH_PARENT;
            else if ("wrap".equals(h))
                height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        if (attrs.has("weight")) {
            weight = (float) attrs.getDouble("weight");
        }

        int marginBottom = attrs.has("marginBottom") ? (int) (attrs.getInt("marginBottom") * density) : 0;
        int marginRight = attrs.has("marginRight") ? (int) (attrs.getInt("marginRight") * density) : 0;
        int marginTop = attrs.has("marginTop") ? (int) (attrs.getInt("marginTop") * density) : 0;
        int marginLeft = attrs.has("marginLeft") ? (int) (attrs.getInt("marginLeft") * density) : 0;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        // Weight is applied only when it is positive; the default 0 leaves the params' own weight
        // in place.
        if (weight > 0)
            params.weight = weight;
        params.bottomMargin = marginBottom;
        params.rightMargin = marginRight;
        params.topMargin = marginTop;
        params.leftMargin = marginLeft;
        view.setLayoutParams(params);
    }

    /**
     * Only "#" strings are parsed; a color name such as "red" becomes white.
     */
    private int parseColor(String colorStr) {
        if (colorStr.startsWith("#")) {
            return Color.parseColor(colorStr);
        }
        return Color.WHITE;
    }

    /**
     * "left" and "right" map to START and END, so they follow the layout direction; unknown names
     * return 0.
     */
    private int parseGravity(String gravity) {
        switch (gravity) {
            case "center":
                return Gravity.CENTER;
            case "center_vertical":
                return Gravity.CENTER_VERTICAL;
            case "center_horizontal":
                return Gravity.CENTER_HORIZONTAL;
            case "left":
                return Gravity.START;
            case "right":
                return Gravity.END;
            case "top":
                return Gravity.TOP;
            case "bottom":
                return Gravity.BOTTOM;
            default:
                return 0;
        }
    }

    /**
     * Shown when the config is missing or parsing fails, after any children that were already
     * added.
     */
    private void addFallbackView(LinearLayout root) {
        TextView tv = new TextView(this);
        tv.setText("插件页面加载中...");
        tv.setTextSize(18);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        root.addView(tv);
    }
}
