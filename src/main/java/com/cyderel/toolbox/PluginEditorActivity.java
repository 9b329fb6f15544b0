/*
 * Shows a plugin editor screen whose views are all built in code, with no layout file. The
 * template menu fills the editor with sample plugin text and sets the name label to plugin.json.
 * Saving writes the editor text to a file named after that label, in an app-specific external
 * folder, and records the saved path. Testing runs the save first and then checks that recorded
 * path. So the name label and currentFilePath are the state that loading, saving and testing
 * share.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyderel.toolbox.plugin.PluginManager;

import java.io.File;
import java.io.FileWriter;

/**
 * 插件编辑器 - 插件编辑和测试
 */
public class PluginEditorActivity extends BaseActivity {
    
    private PluginManager pluginManager;
    /**
     * The single editing area; savePlugin writes its full text, and loadTemplate replaces that
     * text entirely.
     */
    private EditText etCode;
    private Button btnSave, btnTest, btnTemplate;
    /**
     * Shows the name and also supplies it: savePlugin reads this label's text as the file name to
     * write.
     */
    private TextView tvFileName;
    /**
     * Stays null until a save succeeds and is never cleared afterwards, so testPlugin uses it only
     * as a "saved at least once" flag.
     */
    private String currentFilePath;
    
    /**
     * The whole view tree is created here in order (title, name label, toolbar, editor) and
     * installed once through setContentView at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        pluginManager = PluginManager.getInstance(this);
        
        // 创建UI
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Colors are ARGB ints, so 0xFF000000 is fully opaque black; the gray and near-black
        // values below follow the same format.
        layout.setBackgroundColor(0xFF000000);
        
        // 标题
        TextView tvTitle = new TextView(this);
        tvTitle.setText("📝 插件编辑器");
        tvTitle.setTextColor(0xFFFFFFFF);
        tvTitle.setTextSize(20);
        // setPadding takes raw pixels, not dp, so the spacing shrinks on denser screens.
        tvTitle.setPadding(16, 16, 16, 8);
        layout.addView(tvTitle);
        
        // 文件名显示
        tvFileName = new TextView(this);
        tvFileName.setText("新建插件");
        tvFileName.setTextColor(0xFF888888);
        tvFileName.setTextSize(14);
        tvFileName.setPadding(16, 0, 16, 8);
        layout.addView(tvFileName);
        
        // 工具栏
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        // The three buttons share this horizontal row in the order they are added: template, save,
        // test.
        toolbar.setPadding(16, 8, 16, 8);
        
        btnTemplate = new Button(this);
        btnTemplate.setText("📋 模板");
        btnTemplate.setOnClickListener(v -> showTemplateMenu());
        toolbar.addView(btnTemplate);
        
        btnSave = new Button(this);
        btnSave.setText("💾 保存");
        btnSave.setOnClickListener(v -> savePlugin());
        toolbar.addView(btnSave);
        
        btnTest = new Button(this);
        btnTest.setText("▶️ 测试");
        btnTest.setOnClickListener(v -> testPlugin());
        toolbar.addView(btnTest);
        
        layout.addView(toolbar);
        
        // 编辑区
        ScrollView scrollView = new ScrollView(this);
        etCode = new EditText(this);
        // The hint appears only while the editor is empty, so it disappears once a template is
        // loaded.
        etCode.setHint("在这里编写插件代码...\n\n提示：先选择模板，然后编辑plugin.json和脚本文件");
        etCode.setTextColor(0xFFFFFFFF);
        etCode.setTextSize(14);
        etCode.setMinLines(20);
        // Without TOP gravity, an EditText centers its text vertically within its 20 minimum
        // lines.
        etCode.setGravity(Gravity.TOP);
        etCode.setBackgroundColor(0xFF111111);
        etCode.setPadding(16, 16, 16, 16);
        // A ScrollView takes one child, so the editor is the only view it can hold.
        scrollView.addView(etCode);
        layout.addView(scrollView);
        
        setContentView(layout);
    }
    
    private void showTemplateMenu() {
        // These labels are both the dialog items and the keys that loadTemplate switches on, so
        // any edit here must be matched in those case strings.
        String[] templates = {"Lua脚本插件", "JavaScript插件", "配置插件", "混合插件"};
        
        new AlertDialog.Builder(this, R.style.RetroDialog)
            .setTitle("选择模板")
            .setItems(templates, (dialog, which) -> {
                // which is the index of the tapped item; for example, tapping the second row gives
                // 1 and passes "JavaScript插件".
                loadTemplate(templates[which]);
            })
            .show();
    }
    
    private void loadTemplate(String type) {
        // Starts empty, so a label with no matching case clears the editor instead of failing.
        String template = "";
        
        switch (type) {
            case "Lua脚本插件":
                template = getLuaTemplate();
                break;
            case "JavaScript插件":
                template = getJsTemplate();
                break;
            case "配置插件":
                template = getConfigTemplate();
                break;
            case "混合插件":
                template = getHybridTemplate();
                break;
        }
        
        etCode.setText(template);
        // Setting the label to plugin.json means the next save writes to that file instead of
        // using the placeholder-name fallback.
        tvFileName.setText("plugin.json");
        Toast.makeText(this, "已加载模板：" + type, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * The returned text is a JSON manifest followed by the main.lua source in one string.
     * savePlugin writes all of it, including the Lua part, to the single file named in the label.
     */
    private String getLuaTemplate() {
        return "{\n" +
            "  \"id\": \"com.example.myluaplugin\",\n" +
            "  \"name\": \"我的Lua插件\",\n" +
            "  \"version\": \"1.0.0\",\n" +
            "  \"author\": \"开发者\",\n" +
            "  \"description\": \"这是一个Lua脚本插件示例\",\n" +
            "  \"category\": \"扩展工具\",\n" +
            "  \"type\": \"lua\",\n" +
            "  \"platforms\": [\"android\", \"windows\", \"harmonyos\"],\n" +
            "  \"compatibility\": {\n" +
            "    \"minAndroidVersion\": 29,\n" +
            "    \"minAppVersion\": \"1.0.1\"\n" +
            "  },\n" +
            "  \"permissions\": {\n" +
            "    \"accessTTS\": true,\n" +
            "    \"accessNetwork\": false\n" +
            "  },\n" +
            "  \"entryPoint\": {\n" +
            "    \"mainScript\": \"main.lua\",\n" +
            "    \"onLoad\": \"onLoad\",\n" +
            "    \"onEnable\": \"onEnable\"\n" +
            "  },\n" +
            "  \"scripts\": [\n" +
            "    {\n" +
            "      \"id\": \"main\",\n" +
            "      \"name\": \"主脚本\",\n" +
            "      \"type\": \"lua\",\n" +
            "      \"file\": \"main.lua\",\n" +
            "      \"isMain\": true\n" +
            "    }\n" +
            "  ],\n" +
            "  \"homeEntries\": [\n" +
            "    {\n" +
            "      \"id\": \"main\",\n" +
            "      \"name\": \"启动插件\",\n" +
            "      \"description\": \"打开我的插件\",\n" +
            "      \"category\": \"扩展工具\",\n" +
            "      \"actionId\": \"hello\"\n" +
            "    }\n" +
            "  ],\n" +
            "  \"actions\": [\n" +
            "    {\n" +
            "      \"id\": \"hello\",\n" +
            "      \"name\": \"问候\",\n" +
            "      \"description\": \"说你好\",\n" +
            "      \"script\": \"sayHello()\",\n" +
            "      \"voiceCommands\": [\"你好\", \"问候\"]\n" +
            "    }\n" +
            "  ],\n" +
            "  \"settings\": [\n" +
            "    {\n" +
            "      \"id\": \"greeting\",\n" +
            "      \"name\": \"问候语\",\n" +
            "      \"type\": \"string\",\n" +
            "      \"defaultValue\": \"你好，世界！\",\n" +
            "      \"description\": \"自定义问候语\"\n" +
            "    }\n" +
            "  ]\n" +
            "}\n\n" +
            "-- main.lua 内容（单独保存）\n" +
            "local plugin = {}\n\n" +
            "function plugin.onLoad()\n" +
            "    app.speak(\"插件已加载\")\n" +
            "end\n\n" +
            "function plugin.onEnable()\n" +
            "    app.speak(\"插件已启用\")\n" +
            "end\n\n" +
            "function plugin.sayHello()\n" +
            "    local greeting = app.getSetting(\"greeting\")\n" +
            "    app.speak(greeting)\n" +
            "    app.showToast(greeting)\n" +
            "end\n\n" +
            "return plugin";
    }
    
    /**
     * The home entry's actionId "hello" matches the action id, and the action's script calls
     * sayHello(); the script part below defines plugin.sayHello.
     */
    private String getJsTemplate() {
        // Has the same structure as the Lua template, but type, mainScript and the trailing script
        // section switch to JavaScript with module.exports.
        return "{\n" +
            "  \"id\": \"com.example.myjsplugin\",\n" +
            "  \"name\": \"我的JavaScript插件\",\n" +
            "  \"version\": \"1.0.0\",\n" +
            "  \"author\": \"开发者\",\n" +
            "  \"description\": \"这是一个JS脚本插件示例\",\n" +
            "  \"category\": \"扩展工具\",\n" +
            "  \"type\": \"javascript\",\n" +
            "  \"platforms\": [\"android\", \"windows\", \"harmonyos\"],\n" +
            "  \"compatibility\": {\n" +
            "    \"minAndroidVersion\": 29,\n" +
            "    \"minAppVersion\": \"1.0.1\"\n" +
            "  },\n" +
            "  \"permissions\": {\n" +
            "    \"accessTTS\": true\n" +
            "  },\n" +
            "  \"entryPoint\": {\n" +
            "    \"mainScript\": \"main.js\"\n" +
            "  },\n" +
            "  \"homeEntries\": [\n" +
            "    {\n" +
            "      \"id\": \"main\",\n" +
            "      \"name\": \"启动插件\",\n" +
            "      \"actionId\": \"hello\"\n" +
            "    }\n" +
            "  ],\n" +
            "  \"actions\": [\n" +
            "    {\n" +
            "      \"id\": \"hello\",\n" +
            "      \"name\": \"问候\",\n" +
            "      \"script\": \"sayHello()\",\n" +
            "      \"voiceCommands\": [\"你好\"]\n" +
            "    }\n" +
            "  ]\n" +
            "}\n\n" +
            "// main.js 内容\n" +
            "const plugin = {};\n\n" +
            "plugin.sayHello = function() {\n" +
            "    app.speak(\"你好，JavaScript插件已启动！\");\n" +
            "    app.showToast(\"Hello from JS!\");\n" +
            "};\n\n" +
            "module.exports = plugin;";
    }
    
    /**
     * Has no entryPoint or scripts. The home entry opens an activity by class name instead of
     * running an action. The boolean default is stored as the string "true", and the select
     * default "a" is one of its listed options.
     */
    private String getConfigTemplate() {
        return "{\n" +
            "  \"id\": \"com.example.configplugin\",\n" +
            "  \"name\": \"配置插件\",\n" +
            "  \"version\": \"1.0.0\",\n" +
            "  \"author\": \"开发者\",\n" +
            "  \"description\": \"简单的配置插件示例\",\n" +
            "  \"category\": \"扩展工具\",\n" +
            "  \"type\": \"config\",\n" +
            "  \"platforms\": [\"android\", \"windows\", \"harmonyos\"],\n" +
            "  \"compatibility\": {\n" +
            "    \"minAndroidVersion\": 29,\n" +
            "    \"minAppVersion\": \"1.0.1\"\n" +
            "  },\n" +
            "  \"homeEntries\": [\n" +
            "    {\n" +
            "      \"id\": \"main\",\n" +
            "      \"name\": \"打开设置\",\n" +
            "      \"activityClass\": \"com.cyderel.toolbox.SettingsActivity\"\n" +
            "    }\n" +
            "  ],\n" +
            "  \"settings\": [\n" +
            "    {\n" +
            "      \"id\": \"option1\",\n" +
            "      \"name\": \"选项1\",\n" +
            "      \"type\": \"boolean\",\n" +
            "      \"defaultValue\": \"true\",\n" +
            "      \"description\": \"一个布尔选项\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"id\": \"option2\",\n" +
            "      \"name\": \"选项2\",\n" +
            "      \"type\": \"select\",\n" +
            "      \"defaultValue\": \"a\",\n" +
            "      \"options\": [\"a\", \"b\", \"c\"]\n" +
            "    }\n" +
            "  ]\n" +
            "}";
    }
    
    /**
     * The entryPoint names both a script and an activity. The two home entries show both routes:
     * one refers to an actionId, the other to an activityClass.
     */
    private String getHybridTemplate() {
        return "{\n" +
            "  \"id\": \"com.example.hybridplugin\",\n" +
            "  \"name\": \"混合插件\",\n" +
            "  \"version\": \"1.0.0\",\n" +
            "  \"author\": \"开发者\",\n" +
            "  \"description\": \"混合插件示例\",\n" +
            "  \"category\": \"扩展工具\",\n" +
            "  \"type\": \"hybrid\",\n" +
            "  \"platforms\": [\"android\", \"windows\"],\n" +
            "  \"compatibility\": {\n" +
            "    \"minAndroidVersion\": 29,\n" +
            "    \"minAppVersion\": \"1.0.1\"\n" +
            "  },\n" +
            "  \"permissions\": {\n" +
            "    \"accessTTS\": true,\n" +
            "    \"accessFiles\": true,\n" +
            "    \"accessNetwork\": true\n" +
            "  },\n" +
            "  \"entryPoint\": {\n" +
            "    \"mainScript\": \"main.lua\",\n" +
            "    \"mainActivity\": \"com.example.MyActivity\"\n" +
            "  },\n" +
            "  \"homeEntries\": [\n" +
            "    {\n" +
            "      \"id\": \"lua_action\",\n" +
            "      \"name\": \"Lua动作\",\n" +
            "      \"actionId\": \"lua_action\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"id\": \"open_activity\",\n" +
            "      \"name\": \"打开界面\",\n" +
            "      \"activityClass\": \"com.example.MyActivity\"\n" +
            "    }\n" +
            "  ]\n" +
            "}";
    }
    
    private void savePlugin() {
        try {
            String code = etCode.getText().toString();
            // trim() means text made only of spaces or newlines counts as empty and is not saved.
            if (code.trim().isEmpty()) {
                Toast.makeText(this, "请输入插件内容", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 保存到插件目录
            File dir = new File(getExternalFilesDir(null), "plugin_editor");
            if (!dir.exists()) {
                // mkdirs also creates any missing parent folders.
                dir.mkdirs();
            }
            
            String fileName = tvFileName.getText().toString();
            // This is the label text set in onCreate before any template is chosen, so a new
            // plugin still gets a real file name.
            if (fileName.equals("新建插件")) {
                fileName = "plugin.json";
            }
            
            File file = new File(dir, fileName);
            // FileWriter replaces any existing file of that name. try-with-resources closes it
            // even if write throws.
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(code);
            }
            
            // This is set only after the write finishes without an exception, so testPlugin's
            // non-null check means some save got this far.
            currentFilePath = file.getAbsolutePath();
            Toast.makeText(this, "保存成功：" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            
        } catch (Exception e) {
            // getMessage() can be null, and string concatenation then shows the word "null" after
            // the prefix.
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void testPlugin() {
        // Saving runs first so the hint reflects the current text. A save rejected for empty input
        // returns before touching currentFilePath.
        savePlugin();
        
        // Because the path is never reset, the hint also shows after an earlier success even if
        // this save was rejected or failed.
        if (currentFilePath != null) {
            Toast.makeText(this, "提示：正式测试功能需要先打包成.lxp文件", Toast.LENGTH_LONG).show();
        }
    }
}
