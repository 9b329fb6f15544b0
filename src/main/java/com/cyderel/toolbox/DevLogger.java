/*
 * Holds a process-wide, in-memory list of at most 200 log entries and echoes each one to Android's
 * system log. Every entry goes through log; the convenience methods only pick a type or build the
 * message text. Readers copy, filter or format the list while holding its lock. The export methods
 * write a header and all current entries into new timestamped files in the same external-storage
 * folder DebugLogger uses.
 */
package com.cyderel.toolbox;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 开发者日志工具
 * 在应用内存中保存日志，可直接导出查看
 */
public class DevLogger {

    // 日志最大条数
    private static final int MAX_LOGS = 200;

    // 日志列表（访问时加锁）
    private static final List<LogEntry> logs = new LinkedList<>();

    // 文件名日期格式
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());

    // 日志条目
    public static class LogEntry {
        /**
         * Shared by all entries and locked on in getFormattedTime, because SimpleDateFormat is not
         * thread-safe.
         */
        private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

        public final long timestamp;
        public final LogType type;
        public final String tag;
        public final String message;

        public LogEntry(LogType type, String tag, String message) {
            // The time is taken when the entry is built, so it shows when log() was called, not
            // when the entry was formatted.
            this.timestamp = System.currentTimeMillis();
            this.type = type;
            this.tag = tag;
            this.message = message;
        }

        public String getFormattedTime() {
            synchronized (TIME_FORMAT) {
                return TIME_FORMAT.format(new Date(timestamp));
            }
        }
    }

    // 日志类型
    public enum LogType {
        INFO("信息"),
        FOCUS("焦点"),
        GESTURE("手势"),
        TTS("语音"),
        ERROR("错误"),
        PERFORMANCE("性能");

        /**
         * Readable text written into formatted lines and exports in place of the enum name.
         */
        public final String label;

        LogType(String label) {
            this.label = label;
        }
    }

    /**
     * 记录日志
     */
    public static void log(LogType type, String tag, String message) {
        // Any exception here is swallowed, so logging never throws to its caller.
        try {
            LogEntry entry = new LogEntry(type, tag, message);

            synchronized (logs) {
                logs.add(entry);

                // 超过最大条数，删除最旧的
                if (logs.size() > MAX_LOGS) {
                    // Removes the head, which is the oldest entry, since entries are appended at
                    // the tail. The 201st add drops the first, keeping the size at 200.
                    logs.remove(0);
                }
            }

            // 同时输出到系统日志
            switch (type) {
                case ERROR:
                    Log.e("DevLogger/" + tag, message);
                    break;
                case PERFORMANCE:
                    Log.d("DevLogger/" + tag, message);
                    break;
                default:
                    // Only these default-type lines carry the label prefix in logcat; ERROR and
                    // PERFORMANCE lines are logged without it.
                    Log.i("DevLogger/" + tag, "[" + type.label + "] " + message);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    // 便捷方法
    public static void i(String tag, String message) {
        log(LogType.INFO, tag, message);
    }

    public static void focus(String tag, String message) {
        log(LogType.FOCUS, tag, message);
    }

    public static void gesture(String tag, String message) {
        log(LogType.GESTURE, tag, message);
    }

    public static void tts(String tag, String message) {
        log(LogType.TTS, tag, message);
    }

    public static void e(String tag, String message) {
        log(LogType.ERROR, tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        // Only the throwable's message is kept, not its stack trace.
        log(LogType.ERROR, tag, message + " - " + t.getMessage());
    }

    public static void perf(String tag, String message) {
        log(LogType.PERFORMANCE, tag, message);
    }

    /**
     * 记录节点回收日志
     */
    public static void nodeRecycle(String tag, String nodeInfo, boolean recycled) {
        String status = recycled ? "成功" : "失败";
        String msg = String.format("节点回收 %s - %s", nodeInfo, status);
        log(LogType.PERFORMANCE, tag, msg);
    }

    /**
     * 记录焦点移动
     */
    public static void focusMove(String tag, String from, String to) {
        String msg = String.format("焦点移动 %s -> %s", from, to);
        log(LogType.FOCUS, tag, msg);
    }

    /**
     * 获取所有日志
     */
    public static List<LogEntry> getLogs() {
        synchronized (logs) {
            // Returns a snapshot, so callers can iterate it without the lock while logging
            // continues.
            return new ArrayList<>(logs);
        }
    }

    /**
     * 获取指定类型的日志
     */
    public static List<LogEntry> getLogsByType(LogType type) {
        List<LogEntry> filtered = new ArrayList<>();
        synchronized (logs) {
            for (LogEntry entry : logs) {
                if (entry.type == type) {
                    filtered.add(entry);
                }
            }
        }
        return filtered;
    }

    /**
     * 获取最近的日志（格式化文本，从新到旧，总长度不超过 maxLength）
     */
    public static String getRecentLogText(int maxLength) {
        StringBuilder sb = new StringBuilder();
        synchronized (logs) {
            if (logs.isEmpty()) {
                return "(暂无日志)";
            }

            // Walks from the newest entry back and stops at the first line that does not fit, so
            // no older, shorter line is added after a gap. Example: maxLength 100 with
            // 40-character lines keeps the two newest, since a third would make 120.
            for (int i = logs.size() - 1; i >= 0; i--) {
                LogEntry entry = logs.get(i);
                String line = String.format("[%s] [%s] %s: %s\n",
                    entry.getFormattedTime(),
                    entry.type.label,
                    entry.tag,
                    entry.message);

                // 限制长度
                if (sb.length() + line.length() > maxLength) {
                    break;
                }
                sb.append(line);
            }
        }

        // If even the newest line is longer than maxLength, the placeholder is returned although
        // entries exist.
        return sb.length() > 0 ? sb.toString() : "(暂无日志)";
    }

    /**
     * 清空日志
     */
    public static void clear() {
        synchronized (logs) {
            logs.clear();
        }
    }

    /**
     * 导出日志到文件
     */
    public static File exportToFile(Context context) {
        return exportToFile(context, "未知版本");
    }

    /**
     * 导出日志到文件（带版本信息）
     */
    public static File exportToFile(Context context, String appVersion) {
        File logDir = new File(Environment.getExternalStorageDirectory(), "乐享工具箱/调试日志");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        String fileName;
        // The file-name formatter is static and shared, so it is locked like the entry formatter.
        synchronized (fileNameFormat) { fileName = "DevLog_" + fileNameFormat.format(new Date()) + ".txt"; }
        File logFile = new File(logDir, fileName);

        // Opens without append, so a file with the same second-resolution name is overwritten.
        try (FileWriter writer = new FileWriter(logFile)) {
            writer.write("=== 乐享工具箱 调试日志 ===\n");
            writer.write("导出时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + "\n");
            writer.write("版本: " + appVersion + "\n");
            writer.write("================================\n\n");

            // The file write happens inside the list lock, so logging from other threads waits
            // until the export finishes.
            synchronized (logs) {
                for (LogEntry entry : logs) {
                    writer.write(String.format("[%s] [%s] %s: %s\n",
                        entry.getFormattedTime(),
                        entry.type.label,
                        entry.tag,
                        entry.message));
                }
            }

            writer.write("\n=== 日志结束 ===\n");
        } catch (IOException e) {
            Log.e("DevLogger", "导出日志失败", e);
            // Callers get null on failure and the file object on success.
            return null;
        }

        return logFile;
    }

    /**
     * 自动导出（异常退出时调用）
     */
    public static void autoExportOnCrash(Context context, Throwable throwable) {
        autoExportOnCrash(context, throwable, "未知版本");
    }

    /**
     * 自动导出（异常退出时调用，带版本信息）
     */
    public static void autoExportOnCrash(Context context, Throwable throwable, String appVersion) {
        // Builds the crash file separately from exportToFile, adding the exception's type, message
        // and stack frames before the same entry dump.
        File logDir = new File(Environment.getExternalStorageDirectory(), "乐享工具箱/调试日志");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        String fileName;
        synchronized (fileNameFormat) { fileName = "Crash_" + fileNameFormat.format(new Date()) + ".txt"; }
        File crashFile = new File(logDir, fileName);

        try (FileWriter writer = new FileWriter(crashFile)) {
            writer.write("=== 乐享工具箱 崩溃日志 ===\n");
            writer.write("崩溃时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + "\n");
            writer.write("版本: " + appVersion + "\n");
            writer.write("================================\n\n");

            // 写入异常信息
            writer.write("异常类型: " + throwable.getClass().getName() + "\n");
            writer.write("异常信息: " + throwable.getMessage() + "\n\n");
            writer.write("堆栈跟踪:\n");
            // Only the top-level throwable's frames are written; causes are not followed.
            for (StackTraceElement element : throwable.getStackTrace()) {
                writer.write("    " + element.toString() + "\n");
            }
            writer.write("\n");

            // 写入最近的日志
            writer.write("=== 应用日志 ===\n\n");
            synchronized (logs) {
                for (LogEntry entry : logs) {
                    writer.write(String.format("[%s] [%s] %s: %s\n",
                        entry.getFormattedTime(),
                        entry.type.label,
                        entry.tag,
                        entry.message));
                }
            }

            writer.write("\n=== 日志结束 ===\n");
        } catch (IOException e) {
            // Failures are only logged, since this method returns nothing to the crashing caller.
            Log.e("DevLogger", "导出崩溃日志失败", e);
        }
    }
}
