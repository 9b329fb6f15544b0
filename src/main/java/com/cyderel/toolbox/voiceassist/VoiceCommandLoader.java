/*
 * Builds a fixed table of voice commands and loads it into a VoiceRegistry. loadAll clears the
 * registry, then calls add once per feature with an id, a display name, a description, trigger
 * keywords, example phrases, an activity class name and a group label. add wraps those values in a
 * VoiceCommand and registers it. The kw and ex helpers only turn varargs into lists, so each entry
 * fits on a few lines.
 */
package com.cyderel.toolbox.voiceassist;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * 预定义语音命令数据表 + 一键加载
 * <p>
 * 把具体功能的"语音指令格式"集中在这里定义，
 * 加新功能只需在 loadAll() 中追加 add() 条目。
 */
public class VoiceCommandLoader {

    /**
     * Returns the number of add calls made, 26 with the table as written, because each add returns
     * 1. The count does not depend on how the registry stores or merges the entries it receives.
     */
    public static int loadAll(Context ctx, VoiceRegistry reg) {
        // The clear comes before every register call, so nothing it removes can affect the entries
        // added below.
        reg.clear();
        // n sums the 1 returned by each add, so it grows by one per entry in listing order.
        int n = 0;
        // Every entry passes its arguments in the same order: id, name, description, keywords,
        // examples, activity class name, then group. Five group labels appear in the table: 工具箱,
        // 影视, 时间与记录, 学习与辅助 and 设置.
        n += add(reg, "desktop",           "乐享桌面",    "进入乐享桌面，管理应用和快捷方式",
                kw("桌面","乐享桌面","打开桌面","进入桌面"), ex("打开桌面","进入乐享桌面"),
                "com.cyderel.toolbox.DesktopLauncherActivity", "工具箱");

        n += add(reg, "file_transfer",     "文件快传",    "通过WiFi在手机和电脑之间传输文件",
                kw("文件快传","传文件","发文件","接收文件","文件传输"), ex("打开文件快传","我要传文件"),
                "com.cyderel.toolbox.FileTransferActivity", "工具箱");

        n += add(reg, "app_shortcut",      "应用活动",    "查看和启动所有应用的活动页面",
                kw("应用活动","快捷方式","启动活动","隐藏功能"), ex("打开应用活动","查看活动列表"),
                "com.cyderel.toolbox.AppShortcutActivity", "工具箱");

        // Unlike the other entries, this one passes null as the activity class name. Code that
        // reads the activity of a registered VoiceCommand can therefore get null for the obstacle
        // command.
        n += add(reg, "obstacle",          "识别与避障",  "通过摄像头识别前方障碍物",
                kw("识别","避障","障碍物","路况"), ex("帮我看看前面有什么","识别障碍物"),
                null, "工具箱");

        n += add(reg, "lexiang_video",     "乐享影视",    "观看各类电影、电视剧、动漫",
                kw("乐享影视","看电影","看电视剧","视频","影视"), ex("打开乐享影视","我想看电影"),
                "com.cyderel.toolbox.LexiangVideoHomeActivity", "影视");

        n += add(reg, "iqiyi",             "爱奇艺影视",  "观看爱奇艺平台的影视内容",
                kw("爱奇艺","爱奇艺视频","爱奇艺影视"), ex("打开爱奇艺","看爱奇艺视频"),
                "com.cyderel.toolbox.IqiyiActivity", "影视");

        n += add(reg, "bilibili",          "哔哩哔哩",    "观看B站的视频内容",
                kw("bilibili","哔哩哔哩","b站","哔哩"), ex("打开哔哩哔哩","看B站视频"),
                "com.cyderel.toolbox.BilibiliActivity", "影视");

        n += add(reg, "stopwatch",         "秒表",        "计时和记录时间",
                kw("秒表","计时器","计时","跑步计时"), ex("打开秒表","开始计时"),
                "com.cyderel.toolbox.StopwatchActivity", "时间与记录");

        n += add(reg, "schedule",          "日程提醒",    "管理日程安排和提醒",
                kw("日程","提醒","日程表","备忘录","待办事项","日程提醒"), ex("打开日程","提醒我明天上午九点开会"),
                "com.cyderel.toolbox.ScheduleActivity", "时间与记录");

        n += add(reg, "reader",            "乐享读屏",    "无障碍读屏服务，帮助视障用户操作手机",
                kw("乐享读屏","读屏","无障碍","语音辅助"), ex("打开乐享读屏","启用无障碍服务"),
                "com.cyderel.toolbox.ScreenReaderSettingsActivity", "学习与辅助");

        n += add(reg, "account_book",       "记账本",      "管理日常收支记录",
                kw("记账","记账本","收支","账单","流水账","理财"), ex("打开记账本","记一笔支出"),
                "com.cyderel.toolbox.AccountBookActivity", "学习与辅助");

        n += add(reg, "learning_garden",   "学习园地",    "浏览和学习各种课程知识",
                kw("学习","学习园地","课程","教材","知识","课堂"), ex("打开学习园地","我要学习按摩知识"),
                "com.cyderel.toolbox.LearningGardenActivity", "学习与辅助");

        n += add(reg, "settings",          "设置",        "打开工具箱设置页面",
                kw("设置","配置","系统设置"), ex("打开设置","进入设置页面"),
                "com.cyderel.toolbox.SettingsActivity", "设置");

        n += add(reg, "transfer_settings", "文件传输设置","设置文件传输的相关选项",
                kw("传输设置","文件传输","快传设置"), ex("打开文件传输设置","设置传输路径"),
                "com.cyderel.toolbox.TransferSettingsActivity", "设置");

        n += add(reg, "desktop_settings",  "桌面设置",    "配置乐享桌面的显示和行为",
                kw("桌面设置","桌面配置","启动器设置"), ex("打开桌面设置","配置桌面"),
                "com.cyderel.toolbox.DesktopSettingsActivity", "设置");

        n += add(reg, "media_settings",    "媒体设置",    "设置播放器、投屏等媒体相关功能",
                kw("媒体设置","播放器","投屏设置"), ex("打开媒体设置","配置播放器"),
                "com.cyderel.toolbox.MediaSettingsActivity", "设置");

        n += add(reg, "voice_settings",    "语音设置",    "设置语音播报、TTS等语音相关功能",
                kw("语音设置","播报设置","TTS设置"), ex("打开语音设置","设置语音播报"),
                "com.cyderel.toolbox.VoiceSettingsActivity", "设置");

        n += add(reg, "recognition_settings","识别与避障设置","配置图像识别和避障功能",
                kw("识别设置","避障设置","图像识别"), ex("打开识别设置","配置避障功能"),
                "com.cyderel.toolbox.RecognitionSettingsActivity", "设置");

        n += add(reg, "voice_assistant_settings","语音助手设置","配置语音唤醒、引擎等选项",
                kw("语音助手设置","唤醒词","语音引擎"), ex("打开语音助手设置","设置唤醒词"),
                "com.cyderel.toolbox.VoiceAssistantSettingsActivity", "设置");

        n += add(reg, "stopwatch_settings", "秒表设置",   "配置秒表的显示和记录方式",
                kw("秒表设置","计时器设置"), ex("打开秒表设置","配置秒表"),
                "com.cyderel.toolbox.StopwatchSettingsActivity", "设置");

        n += add(reg, "model_settings",    "模型设置",    "配置AI模型、TTS模型等",
                kw("模型设置","AI模型","TTS模型"), ex("打开模型设置","切换AI模型"),
                "com.cyderel.toolbox.ModelSettingsActivity", "设置");

        n += add(reg, "permission_settings","权限设置",    "查看和管理应用权限",
                kw("权限设置","应用权限","权限管理"), ex("打开权限设置","管理应用权限"),
                "com.cyderel.toolbox.PermissionSettingsActivity", "设置");

        n += add(reg, "lock_screen_settings","锁屏设置",   "配置锁屏功能和显示",
                kw("锁屏设置","锁屏配置","锁屏功能"), ex("打开锁屏设置","配置锁屏"),
                "com.cyderel.toolbox.LockScreenSettingsActivity", "设置");

        n += add(reg, "developer_settings","开发者设置",   "调试和高级选项（仅供开发使用）",
                kw("开发者设置","调试设置","高级选项"), ex("打开开发者设置","进入高级选项"),
                "com.cyderel.toolbox.DeveloperSettingsActivity", "设置");

        n += add(reg, "about",             "关于我们",    "查看应用版本、版权信息和用户协议",
                kw("关于","关于我们","版本信息","用户协议"), ex("打开关于页面","查看版本信息"),
                "com.cyderel.toolbox.AboutActivity", "设置");

        n += add(reg, "member",            "会员与账号",  "查看会员状态、积分和账号信息",
                kw("会员","账号","积分","充值","登录"), ex("打开会员中心","查看我的积分"),
                "com.cyderel.toolbox.AccountActivity", "设置");

        // With the 26 entries above, n is 26 here. Appending another add line raises it by one.
        return n;
    }

    // ---- helpers ----
    private static int add(VoiceRegistry reg, String id, String name, String desc,
                           List<String> keywords, List<String> examples, String activity, String group) {
        // Each call builds and registers exactly one command. The parameters go straight to the
        // VoiceCommand constructor in the same order that add receives them.
        reg.register(new VoiceCommand(id, name, desc, keywords, examples, activity, group));
        // Always 1, so loadAll's total counts calls to add rather than anything that register
        // reports.
        return 1;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the varargs array, so calling add or
     * remove on these lists throws UnsupportedOperationException. kw and ex behave identically and
     * differ only in name, which labels the keyword and example arguments at each call site.
     */
    private static List<String> kw(String... k) { return Arrays.asList(k); }
    private static List<String> ex(String... e) { return Arrays.asList(e); }
}
