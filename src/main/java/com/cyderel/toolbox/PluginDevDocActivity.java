/*
 * Shows a fixed Chinese-language guide to the app's plugin format on a scrollable screen. onCreate
 * builds the view tree in code, with no layout resource: a ScrollView wraps a single TextView
 * whose text comes from getDevDocument. The guide is one string built entirely from literals. No
 * state is shared, and nothing is read from files, preferences or the network, so changing the
 * documentation means editing that string. The guide covers the plugin.json fields, compatibility
 * ranges, actions, settings, installation and common questions.
 */
package com.cyderel.toolbox;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The activity has no fields, so each creation rebuilds identical content from scratch and nothing
 * carries over between instances.
 */
public class PluginDevDocActivity extends AppCompatActivity {

    /**
     * super.onCreate runs first, as AppCompatActivity requires, before any views are created or
     * the content view is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A ScrollView accepts only one direct child, so all scrollable content has to live inside
        // the single TextView added below.
        ScrollView scrollView = new ScrollView(this);
        TextView textView = new TextView(this);
        // setPadding takes raw pixels, not density-independent units, so 48 left and right and 32
        // top and bottom give a visibly smaller inset on high-density screens.
        textView.setPadding(48, 32, 48, 32);
        // The text is set as a plain string with no HTML or spans, so the divider characters,
        // bullets and JSON braces in the guide appear exactly as written.
        textView.setText(getDevDocument());
        // In ARGB form, 0xFFFFFFFF is fully opaque white; the colour is fixed here rather than
        // taken from the activity theme.
        textView.setTextColor(0xFFFFFFFF);
        // The single-argument setTextSize reads 14 as scaled pixels, so the guide follows the
        // user's system font-size setting.
        textView.setTextSize(14);
        scrollView.addView(textView);
        setContentView(scrollView);
        
        // 创建返回按钮（未加入布局）
        Button btnBack = new Button(this);
        btnBack.setText("返回");
        btnBack.setOnClickListener(v -> finish());
    }

    /**
     * Returns the guide in ten numbered sections. These cover the package layout, a plugin.json
     * template and what each field means, an API-level table with compatibility examples, the
     * action and setting object shapes, a full sample plugin, install and management steps, common
     * questions and version history. Every operand is a string literal joined with +, so the whole
     * expression is a compile-time constant and each call just returns the same interned string.
     */
    private String getDevDocument() {
        // The text only describes rules; nothing here parses or checks a plugin. For example, the
        // second compatibility sample pairs minAndroidVersion 23 with maxAndroidVersion 34, which
        // the guide's table maps to Android 6.0 through 14. Each line ends in a newline, and
        // sections are separated by a blank line, a divider line and another blank line. Keep that
        // "\n\n" spacing around dividers when adding sections so the layout stays uniform.
        // Embedded JSON quotes must stay escaped as \" so the literal still compiles.
        return "乐享工具箱插件开发文档 v1.0\n\n"
            + "═══════════════════════════════════════\n\n"
            + "一、插件格式定义\n\n"
            + "插件使用 .lxp 扩展名，本质是 ZIP 压缩包（或直接使用目录）。\n\n"
            + "插件目录结构：\n"
            + "  /plugin.json          插件元数据（必需）\n"
            + "  /data/               插件数据目录\n"
            + "  /assets/             资源文件目录\n\n"
            + "═══════════════════════════════════════\n\n"
            + "二、plugin.json 完整格式\n\n"
            + "{\n"
            + "  \"id\": \"com.example.myplugin\",\n"
            + "  \"name\": \"我的插件\",\n"
            + "  \"version\": \"1.0.0\",\n"
            + "  \"author\": \"作者名\",\n"
            + "  \"description\": \"插件描述说明\",\n"
            + "  \"category\": \"插件\",\n"
            + "  \"icon\": \"icon.png\",\n"
            + "  \"compatibility\": {\n"
            + "    \"minAndroidVersion\": 19,\n"
            + "    \"maxAndroidVersion\": 99,\n"
            + "    \"minAppVersion\": \"1.0.0\",\n"
            + "    \"maxAppVersion\": \"99.99.99\"\n"
            + "  },\n"
            + "  \"actions\": [],\n"
            + "  \"settings\": []\n"
            + "}\n\n"
            + "═══════════════════════════════════════\n\n"
            + "三、字段详细说明\n\n"
            + "【基本信息】\n"
            + "• id：插件唯一标识，使用域名反转格式（如 com.teldelin.live）\n"
            + "• name：插件显示名称\n"
            + "• version：插件版本号，格式为 x.y.z\n"
            + "• author：插件作者\n"
            + "• description：插件简介（选填），用户可查看此描述了解插件功能\n"
            + "• category：插件分类\n"
            + "  可选值：桌面、识别与避障、乐享影视、闹钟、倒计时、\n"
            + "          日程提醒、记账本、学习园地、系统设置、插件\n"
            + "• icon：插件图标文件名（可选）\n\n"
            + "【兼容性设置 - compatibility】\n"
            + "• minAndroidVersion：最低安卓版本（API级别），如 19=Android4.4, 23=Android6.0, 29=Android10\n"
            + "• maxAndroidVersion：最高安卓版本（API级别），一般设为 99 或不设置\n"
            + "• minAppVersion：最低乐享工具箱版本，格式为 x.y.z，如 \"1.0.0\"\n"
            + "• maxAppVersion：最高乐享工具箱版本，格式为 x.y.z，如 \"99.99.99\"\n\n"
            + "═══════════════════════════════════════\n\n"
            + "四、兼容性字段说明\n\n"
            + "【Android版本对应表】\n"
            + "API 18 = Android 4.3\n"
            + "API 19 = Android 4.4\n"
            + "API 21 = Android 5.0\n"
            + "API 23 = Android 6.0\n"
            + "API 26 = Android 8.0\n"
            + "API 28 = Android 9.0\n"
            + "API 29 = Android 10\n"
            + "API 30 = Android 11\n"
            + "API 33 = Android 13\n"
            + "API 34 = Android 14\n\n"
            + "【常见兼容性配置示例】\n\n"
            + "1. 兼容安卓4.3以上，工具箱1.0.0以上：\n"
            + "   \"compatibility\": {\n"
            + "     \"minAndroidVersion\": 18,\n"
            + "     \"minAppVersion\": \"1.0.0\"\n"
            + "   }\n\n"
            + "2. 兼容安卓6.0到安卓14，工具箱1.0.0到1.9.9：\n"
            + "   \"compatibility\": {\n"
            + "     \"minAndroidVersion\": 23,\n"
            + "     \"maxAndroidVersion\": 34,\n"
            + "     \"minAppVersion\": \"1.0.0\",\n"
            + "     \"maxAppVersion\": \"1.9.9\"\n"
            + "   }\n\n"
            + "3. 仅兼容安卓10以上：\n"
            + "   \"compatibility\": {\n"
            + "     \"minAndroidVersion\": 29,\n"
            + "     \"minAppVersion\": \"1.0.0\"\n"
            + "   }\n\n"
            + "═══════════════════════════════════════\n\n"
            + "五、Actions（动作）\n\n"
            + "{\n"
            + "  \"id\": \"action_id\",\n"
            + "  \"name\": \"动作名称\",\n"
            + "  \"description\": \"动作描述\",\n"
            + "  \"script\": \"脚本内容（可选）\",\n"
            + "  \"icon\": \"图标文件名\"\n"
            + "}\n\n"
            + "字段说明：\n"
            + "• id：动作唯一标识\n"
            + "• name：动作显示名称\n"
            + "• description：动作描述\n"
            + "• script：执行脚本（可选，用于简单自动化）\n"
            + "• icon：动作图标\n\n"
            + "═══════════════════════════════════════\n\n"
            + "六、Settings（设置项）\n\n"
            + "{\n"
            + "  \"id\": \"setting_id\",\n"
            + "  \"name\": \"设置名称\",\n"
            + "  \"type\": \"string|boolean|integer|select\",\n"
            + "  \"defaultValue\": \"默认值\",\n"
            + "  \"description\": \"设置描述\",\n"
            + "  \"options\": [\"选项1\", \"选项2\"]\n"
            + "}\n\n"
            + "类型说明：\n"
            + "• string：文本输入\n"
            + "• boolean：开关\n"
            + "• integer：数字输入\n"
            + "• select：下拉选择\n\n"
            + "═══════════════════════════════════════\n\n"
            + "七、完整示例插件\n\n"
            + "【简单定时器插件】\n\n"
            + "1. 创建目录结构：\n"
            + "   /simple_timer/\n"
            + "     plugin.json\n"
            + "     data/\n\n"
            + "2. plugin.json 内容：\n"
            + "{\n"
            + "  \"id\": \"com.teldelin.simple_timer\",\n"
            + "  \"name\": \"简单定时器\",\n"
            + "  \"version\": \"1.0.0\",\n"
            + "  \"author\": \"乐享工具箱\",\n"
            + "  \"description\": \"一个简单实用的定时器工具\",\n"
            + "  \"category\": \"闹钟\",\n"
            + "  \"compatibility\": {\n"
            + "    \"minAndroidVersion\": 18,\n"
            + "    \"maxAndroidVersion\": 99,\n"
            + "    \"minAppVersion\": \"1.0.0\",\n"
            + "    \"maxAppVersion\": \"99.99.99\"\n"
            + "  },\n"
            + "  \"actions\": [\n"
            + "    {\n"
            + "      \"id\": \"start_timer\",\n"
            + "      \"name\": \"启动定时器\",\n"
            + "      \"description\": \"开始一个简单的定时器\"\n"
            + "    }\n"
            + "  ],\n"
            + "  \"settings\": [\n"
            + "    {\n"
            + "      \"id\": \"timer_duration\",\n"
            + "      \"name\": \"定时器时长\",\n"
            + "      \"type\": \"integer\",\n"
            + "      \"defaultValue\": \"60\",\n"
            + "      \"description\": \"设置默认定时时长（秒）\"\n"
            + "    },\n"
            + "    {\n"
            + "      \"id\": \"enable_vibration\",\n"
            + "      \"name\": \"震动提醒\",\n"
            + "      \"type\": \"boolean\",\n"
            + "      \"defaultValue\": \"true\",\n"
            + "      \"description\": \"定时结束时是否震动\"\n"
            + "    }\n"
            + "  ]\n"
            + "}\n\n"
            + "═══════════════════════════════════════\n\n"
            + "八、插件安装与使用\n\n"
            + "1. 导入插件：\n"
            + "   • 将插件文件（.lxp或.zip）放到手机存储\n"
            + "   • 在乐享工具箱设置 → 插件设置\n"
            + "   • 点击「导入插件」\n"
            + "   • 使用系统文件选择器选择插件文件\n\n"
            + "2. 查看插件信息：\n"
            + "   • 在插件列表点击插件名称\n"
            + "   • 可查看插件详情、兼容性等信息\n\n"
            + "3. 管理插件：\n"
            + "   • 启用/禁用插件\n"
            + "   • 配置插件设置\n"
            + "   • 导出插件备份\n"
            + "   • 卸载插件\n\n"
            + "═══════════════════════════════════════\n\n"
            + "九、常见问题\n\n"
            + "Q：插件导入失败怎么办？\n"
            + "A：请检查：\n"
            + "   1. plugin.json 格式是否正确\n"
            + "   2. 必填字段是否完整（id、name、version、compatibility）\n"
            + "   3. Android版本和乐享工具箱版本是否符合插件要求\n\n"
            + "Q：如何指定插件分类？\n"
            + "A：在 category 字段设置，支持：桌面、识别与避障、乐享影视、闹钟、倒计时、日程提醒、记账本、学习园地、系统设置、插件\n\n"
            + "Q：插件数据存储在哪里？\n"
            + "A：存储在 /storage/emulated/0/Android/data/com.cyderel.toolbox.beta/files/lexiang_plugins/插件ID/\n\n"
            + "Q：如何让插件兼容多个版本？\n"
            + "A：合理设置 compatibility 字段的 min/max 版本范围\n\n"
            + "Q：插件支持哪些无障碍功能？\n"
            + "A：插件可使用所有Android无障碍API，确保与读屏软件兼容\n\n"
            + "═══════════════════════════════════════\n\n"
            + "十、版本历史\n\n"
            + "v1.0 (2026-05-19)\n"
            + "• 初始版本\n"
            + "• 支持基础插件结构\n"
            + "• 支持兼容性设置\n"
            + "• 支持Actions和Settings\n";
    }
}
