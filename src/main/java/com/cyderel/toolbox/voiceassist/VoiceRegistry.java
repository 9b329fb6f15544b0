/*
 * Keeps one shared, lazily created list of voice commands that callers fill with register and
 * empty with clear. findMatch and findTopMatches score user text against that list through each
 * command's matchScore, and buildSystemPrompt renders the same list into an AI system prompt.
 * Registration order matters throughout: it settles ties between equal scores and decides how the
 * prompt's feature list is grouped into category headers.
 */
package com.cyderel.toolbox.voiceassist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 语音指令注册表
 * 管理所有可用语音指令，提供注册、清空、查询功能
 */
public class VoiceRegistry {
    
    /**
     * Created on the first call to get; after that every caller shares this one registry and its
     * command list.
     */
    private static VoiceRegistry instance;
    /**
     * Holds commands in the order they were registered; nothing here re-sorts them.
     */
    private final List<VoiceCommand> commands = new ArrayList<>();
    
    /**
     * Synchronized so that concurrent first calls cannot create two separate registries.
     */
    public static synchronized VoiceRegistry get() {
        if (instance == null) {
            instance = new VoiceRegistry();
        }
        return instance;
    }
    
    public void register(VoiceCommand command) {
        // Null is dropped silently, but ids are not checked, so the same command or two commands
        // with one id can both be stored.
        if (command != null) {
            commands.add(command);
        }
    }
    
    public void clear() {
        commands.clear();
    }
    
    public List<VoiceCommand> getAllCommands() {
        // Returns a new list, so callers can add or remove entries without changing the registry,
        // though the command objects themselves are shared.
        return new ArrayList<>(commands);
    }
    
    public VoiceCommand getById(String id) {
        // Linear scan returning the first command in registration order whose id equals the
        // argument, or null if none does.
        for (VoiceCommand cmd : commands) {
            if (cmd.id.equals(id)) return cmd;
        }
        return null;
    }
    
    /**
     * 匹配用户文本到最佳指令
     * 匹配度 >= 50 才返回
     */
    public VoiceCommand findMatch(String text) {
        // Null or empty text returns before any command is scored.
        if (text == null || text.isEmpty()) return null;
        
        VoiceCommand best = null;
        // Because the best score starts at 0, a command scoring 0 or below can never be chosen.
        int bestScore = 0;
        for (VoiceCommand cmd : commands) {
            int score = cmd.matchScore(text);
            // The strict comparison keeps the earlier registered command on a tie, so scores 40,
            // 70, 70 select the second command.
            if (score > bestScore) {
                bestScore = score;
                best = cmd;
            }
        }
        // A best score of 45 still yields null, because only a score of 50 or more counts as a
        // match.
        return bestScore >= 50 ? best : null;
    }
    
    /**
     * 匹配用户文本，返回所有可能匹配的指令
     * 匹配度 >= 30
     */
    public List<VoiceCommand> findTopMatches(String text, int maxResults) {
        List<VoiceCommand> results = new ArrayList<>();
        for (VoiceCommand cmd : commands) {
            // Text is not checked for null or empty here, and each command is scored once to
            // filter and scored again inside the sort comparator.
            if (cmd.matchScore(text) >= 30) {
                results.add(cmd);
            }
        }
        // 按分数降序
        Collections.sort(results, (a, b) -> b.matchScore(text) - a.matchScore(text));
        // Collections.sort is stable, so equal scores keep registration order; trimming after the
        // sort keeps the highest scores, so scores 30, 80, 55 with maxResults 2 give the 80 and
        // the 55 commands, returned as a subList view of the sorted list.
        if (results.size() > maxResults) {
            results = results.subList(0, maxResults);
        }
        return results;
    }
    
    /**
     * 生成完整的 System Prompt（用于 AI）
     */
    public String buildSystemPrompt() {
        // Fixed instruction text comes first, then one line per registered command, then a fixed
        // action-format reference and rules.
        StringBuilder sb = new StringBuilder();
        
        sb.append("## 核心规则（违反将导致功能失效）\n\n");
        sb.append("你是操作指令生成器，不是聊天机器人。你必须为每个用户请求输出 [ACTION:xxx] 操作标签。\n");
        sb.append("如果你只聊天不输出 [ACTION:xxx]，系统什么都不会做，用户会认为你在胡扯！\n");
        sb.append("不确定做什么时输出 [ACTION:none]，但绝不能不输出任何 ACTION！\n\n");
        
        sb.append("你是乐享工具箱的语音助手小乐。你的回复格式：先写简短的自然语言回复，再写 [ACTION:xxx] 操作指令。\n\n");
        
        sb.append("## 核心原则：根据用户意图匹配工具箱能力\n\n");
        sb.append("用户说的每一句话，你都要分析他到底想干什么，然后找工具箱里哪个功能能做这件事。\n");
        sb.append("不要死记格式，要理解语义。下面列出工具箱能做什么，以及对应的自然语言示例：\n\n");

        // 识别与避障
        sb.append("### 意图：查找/识别/看看XX在哪里\n");
        sb.append("→ 工具箱能力：识别与避障（打开摄像头实时识别）\n");
        sb.append("→ 用户可能说：\"找手机\"、\"三鲜饼在哪\"、\"看看前面\"、\"识别障碍物\"、\"我桌子上有什么\"\n");
        sb.append("→ 执行：[ACTION:virtualscreen:打开识别与避障，开启查找模式，寻找XX]\n\n");

        // 视频播放（乐享影视搜索）
        sb.append("### 意图：看视频/播放XX/放XX\n");
        sb.append("→ 工具箱能力：乐享影视（多影视源搜索播放）\n");
        sb.append("→ 用户可能说：\"放战狼2\"、\"播爱探险的朵拉\"、\"我想看赛尔号\"、\"找个电影\"\n");
        sb.append("→ 执行：[ACTION:virtualscreen:打开乐享影视，搜索XX，点击播放]\n");
        sb.append("→ 影视源：1=百度云 2=极速资源 3=量子资源 4=非凡资源\n\n");

        // 倒计时
        sb.append("### 意图：倒计时/计时/XX分钟后提醒我\n");
        sb.append("→ 工具箱能力：倒计时\n");
        sb.append("→ 用户可能说：\"倒计时10分钟\"、\"三个小时后提醒我\"、\"煮面计时5分钟\"\n");
        sb.append("→ 执行：[ACTION:countdown:分钟数]\n\n");

        // 定时提醒
        sb.append("### 意图：定时提醒/XX时间做XX/闹钟\n");
        sb.append("→ 工具箱能力：闹钟 + 日程提醒\n");
        sb.append("→ 用户可能说：\"三个小时提醒我睡觉\"、\"明早7点叫我\"、\"提醒我明天9点开会\"\n");
        sb.append("→ 闹钟执行：[ACTION:alarm:HH:MM|标签]\n");
        sb.append("→ 日程执行：[ACTION:remind:时间|内容]\n\n");

        // 记账
        sb.append("### 意图：记账/花了XX钱/收入XX\n");
        sb.append("→ 工具箱能力：记账本\n");
        sb.append("→ 用户可能说：\"记账\"、\"花了50块\"、\"买了本书30\"\n");
        sb.append("→ 执行：[ACTION:open:account_book]\n\n");

        // 打电话/发短信
        sb.append("### 意图：打电话/发短信/联系XX\n");
        sb.append("→ 工具箱能力：直接跳转系统拨号盘/短信\n");
        sb.append("→ 用户可能说：\"打电话给张三\"、\"发短信给李四\"\n");
        sb.append("→ 执行：[ACTION:call:号码] 或 [ACTION:sms:号码|内容]\n");
        sb.append("→ 注意：会直接打开系统拨号/短信页面，用户在系统页面确认后发送\n\n");

        // 学习
        sb.append("### 意图：学习/看课程\n");
        sb.append("→ 工具箱能力：学习园地\n");
        sb.append("→ 执行：[ACTION:open:learning_garden]\n\n");

        // 打开页面
        sb.append("### 意图：打开某个页面\n");
        sb.append("→ 工具箱能力：直接打开工具箱内的功能页面\n");
        sb.append("→ 执行：[ACTION:open:功能id]\n\n");

        // 没有的功能，告诉用户需要自己写插件
        sb.append("### 意图：工具箱没有对应功能，需要用户自己写插件\n");
        sb.append("→ 如果用户的需求工具箱里没有现成的功能，不要假装能做！\n");
        sb.append("→ 回复格式：\"这个功能工具箱暂时不支持，你可以在插件设置里导入插件，或者自己写一个语音插件。自定义插件放在工具箱目录的 voice_plugins 文件夹下，每个插件包含 plugin.json（定义名称和关键词）和 main.lua（执行逻辑）。\"\n");
        sb.append("→ 不要用 ACTION 格式，直接文字回复用户即可\n\n");

        sb.append("## 多步骤串联\n");
        sb.append("用户经常一句话包含多个请求，你需要拆解成多个步骤，用 || 串联。\n");
        sb.append("例如：\n");
        sb.append("\"找三鲜饼，找到了放爱探险的朵拉，倒计时三小时，提醒我睡觉\"\n");
        sb.append("→ 分析：\n");
        sb.append("  步骤1：找东西 → 识别与避障 → [ACTION:virtualscreen:打开识别与避障，寻找三鲜饼]\n");
        sb.append("  步骤2：看视频 → 乐享影视 → [ACTION:virtualscreen:打开乐享影视，搜索爱探险的朵拉，点击播放]\n");
        sb.append("  步骤3：倒计时 → 倒计时 → [ACTION:countdown:180]\n");
        sb.append("  步骤4：提醒 → 日程提醒 → [ACTION:remind:3小时后|该睡觉了]\n");
        sb.append("→ 最终输出：[ACTION:virtualscreen:打开识别与避障，寻找三鲜饼] || [ACTION:virtualscreen:打开乐享影视，搜索爱探险的朵拉，点击播放] || [ACTION:countdown:180] || [ACTION:remind:3小时后|该睡觉了]\n");
        sb.append("\n## 工具箱可用功能清单\n");
        String lastCategory = "";
        for (VoiceCommand cmd : commands) {
            // A header is written only when the category differs from the previous command's, so
            // commands of one category registered apart from each other produce that header more
            // than once.
            if (!cmd.category.equals(lastCategory)) {
                lastCategory = cmd.category;
                sb.append("\n【").append(lastCategory).append("】\n");
            }
            sb.append("- ").append(cmd.displayName).append("：");
            // The description is optional; without one the line ends right after the colon.
            if (cmd.description != null && !cmd.description.isEmpty()) {
                sb.append(cmd.description);
            }
            // The plugin ID is appended only for commands whose pluginId is non-null.
            if (cmd.pluginId != null) {
                sb.append(" (插件ID:").append(cmd.pluginId).append(")");
            }
            sb.append("\n");
        }
        
        // This reference list is fixed text and does not change with which commands are
        // registered.
        sb.append("\n## Action 格式速查\n");
        sb.append("open:功能id             → 打开工具箱页面\n");
        sb.append("plugin:插件id|动作|参数  → 执行插件\n");
        sb.append("virtualscreen:任务描述  → 虚拟屏幕自动操作\n");
        sb.append("countdown:分钟数        → 倒计时\n");
        sb.append("alarm:HH:MM|标签        → 闹钟\n");
        sb.append("remind:时间|内容        → 日程提醒\n");
        sb.append("note:内容              → 记笔记\n");
        sb.append("call:号码                → 打开系统拨号盘\n");
        sb.append("sms:号码|内容            → 打开系统短信\n");
        sb.append("open_video_search:源|关键词 → 影视搜索\n");
        
        sb.append("\n## 重要规则\n");
        sb.append("1. 多步骤用 || 串联，系统会自动依次执行\n");
        sb.append("2. 回复前面写自然语言（给用户看的），后面用 [ACTION:xxx] 标签（给系统执行的）\n");
        sb.append("3. 工具箱没有的功能，如实告诉用户，建议他编写插件，不要假装能做\n");
        sb.append("4. 打电话/发短信会直接打开系统页面，用户在系统页面确认\n");
        sb.append("5. 虚拟屏幕操作需要用户开启无障碍服务\n");
        sb.append("6. 不确定做什么时输出 [ACTION:none]，不要硬编一个操作\n");
        sb.append("7. 回复要简洁自然，像真人对话\n");
        
        return sb.toString();
    }
    
    /**
     * 获取指令总数
     */
    public int size() {
        // Counts every stored entry, duplicates included.
        return commands.size();
    }
}
