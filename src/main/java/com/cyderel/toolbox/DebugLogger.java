/*
 * Keeps one logger per process that, while enabled, collects timestamped lines in a memory buffer
 * and appends them to a single text file under external storage, also passing each line to
 * DevLogger. Enabling makes the object the default uncaught-exception handler, records device
 * details, and starts two main-looper tasks: a memory check every 10 seconds and a buffer flush
 * every 5 seconds. Lines reach the file when the buffer grows past the threshold, on the periodic
 * flush, on disable, or on a crash. Every caller of flushToDisk holds the buffer lock, and any new
 * caller must hold it too.
 */
package com.cyderel.toolbox;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 调试日志管理器
 * 用于收集系统运行日志，供异常排查使用
 */
public class DebugLogger implements Thread.UncaughtExceptionHandler {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DebugLogger instance;
    /**
     * Checked by every logging entry point; while false, all logging calls return without
     * recording anything.
     */
    private boolean enabled = false;
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    // 日志缓冲区
    private StringBuilder buffer = new StringBuilder();
    /**
     * Measured in characters, not bytes. A flush happens only when the length goes past 4096, so
     * exactly 4096 characters stay buffered.
     */
    private static final int FLUSH_THRESHOLD = 4096;

    // 内存监控
    private Handler memoryCheckHandler;
    private Runnable memoryCheckRunnable;
    private static final long MEMORY_CHECK_INTERVAL = 10000; // 每10秒检查一次内存


    /**
     * Fixed when the object is built, so every enable and disable cycle in the same process
     * appends to this one file.
     */
    private File logFile;
    /**
     * SimpleDateFormat is not thread-safe, so each use below locks on this instance.
     */
    private SimpleDateFormat dateFormat;

    private DebugLogger(Context context) {
        this.context = context;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

        // 创建日志目录
        File logDir = new File(Environment.getExternalStorageDirectory(), "乐享工具箱/调试日志");
        // A failed mkdirs is not checked; later writes would then fail in flushToDisk and only
        // reach logcat.
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        // 按日期时间创建日志文件
        SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // A second-resolution timestamp in the name gives each process its own file.
        logFile = new File(logDir, "DebugLog_" + fileFormat.format(new Date()) + ".txt");

        // 保存默认异常处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Stores the application context rather than the one passed in, so the long-lived singleton
     * does not keep an Activity alive. Later calls ignore their argument.
     */
    public static synchronized DebugLogger getInstance(Context context) {
        if (instance == null) {
            instance = new DebugLogger(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 启用/禁用日志
     */
    public void setEnabled(boolean enabled) {
        // The flag is set before info() so the enable message itself passes the enabled check. On
        // disable, the flag is cleared first, so new log calls stop while the remaining buffer is
        // written.
        this.enabled = enabled;
        if (enabled) {
            // The previous handler was captured in the constructor, so enabling twice never chains
            // this object to itself.
            Thread.setDefaultUncaughtExceptionHandler(this);
            info("DebugLogger", "调试日志已启用");
            // 记录系统信息
            logSystemInfo();
            // 启动内存监控
            startMemoryCheck();
        } else {
            // 刷新缓冲区到磁盘
            synchronized (buffer) {
                // Writes any buffered lines to the file before monitoring stops.
                flushToDisk();
            }
            // 恢复默认异常处理器
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
            // 停止内存监控
            stopMemoryCheck();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 记录系统信息
     */
    private void logSystemInfo() {
        info("System", "====== 系统信息 ======");
        info("System", "设备型号: " + Build.MODEL);
        info("System", "Android版本: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        info("System", "设备厂商: " + Build.MANUFACTURER);
        info("System", "设备品牌: " + Build.BRAND);
        info("System", "应用版本: " + getAppVersion());
        info("System", "进程ID: " + android.os.Process.myPid());
        info("System", "======================");
    }

    /**
     * Falls back to a placeholder if the package lookup throws.
     */
    private String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "未知";
        }
    }

    /**
     * 异常处理
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // 记录崩溃信息
        error("CRASH", "========== 应用崩溃 ==========");
        error("CRASH", "线程: " + t.getName());
        String crashTime;
        // Uses the shared formatter under its lock, as log() does.
        synchronized (dateFormat) { crashTime = dateFormat.format(new Date()); }
        error("CRASH", "时间: " + crashTime);

        // 记录异常堆栈
        exception("CRASH", e);

        error("CRASH", "==============================");
        // 默认处理器会结束进程，崩溃记录须先写入文件
        synchronized (buffer) {
            flushToDisk();
        }

        // 调用默认处理器
        if (defaultHandler != null) {
            // The earlier handler runs only after the crash lines are written to the file, so its
            // normal crash handling still happens.
            defaultHandler.uncaughtException(t, e);
        }
    }

    /**
     * 记录日志
     */
    public void log(String level, String tag, String message) {
        // Only "E" is mapped to DevLogger's ERROR type. W, D, N and any other level go there as
        // INFO.
        if (!enabled) return;

        // 同时记入开发者日志（查看、清空、计数读取的是 DevLogger）
        DevLogger.log("E".equals(level) ? DevLogger.LogType.ERROR : DevLogger.LogType.INFO, tag, message);
        String timestamp;
        synchronized (dateFormat) { timestamp = dateFormat.format(new Date()); }
        // A message with embedded newlines, such as a stack trace, spans several file lines under
        // one prefix.
        String logLine = String.format("[%s] %s/%s: %s\n", timestamp, level, tag, message);

        // 写入缓冲区
        synchronized (buffer) {
            buffer.append(logLine);
            // 达到阈值时刷新到磁盘
            if (buffer.length() > FLUSH_THRESHOLD) {
                // Runs inside the buffer lock, so a writer on another thread waits until the file
                // append finishes.
                flushToDisk();
            }
        }
    }

    /**
     * 记录错误
     */
    public void error(String tag, String message) {
        log("E", tag, message);
    }

    /**
     * 记录警告
     */
    public void warn(String tag, String message) {
        log("W", tag, message);
    }

    /**
     * 记录信息
     */
    public void info(String tag, String message) {
        log("I", tag, message);
    }

    /**
     * 记录调试信息
     */
    public void debug(String tag, String message) {
        log("D", tag, message);
    }

    /**
     * 记录网络请求
     */
    public void network(String url, String method, int responseCode, long duration) {
        // log() checks the flag again; this early return only skips building the string.
        if (!enabled) return;
        // Example: GET, /a, 200, 35 gives "GET /a -> 200 (35ms)".
        log("N", "Network", String.format("%s %s -> %d (%dms)", method, url, responseCode, duration));
    }

    /**
     * 记录内存状态
     */
    public void memory() {
        if (!enabled) return;
        Runtime rt = Runtime.getRuntime();
        // Each value is cut down to whole megabytes before subtracting. Example: total 256 MB,
        // free 64 MB, max 512 MB gives used 192 MB at 37.5%.
        long totalMemory = rt.totalMemory() / 1024 / 1024;
        long freeMemory = rt.freeMemory() / 1024 / 1024;
        long usedMemory = totalMemory - freeMemory;
        long maxMemory = rt.maxMemory() / 1024 / 1024;

        info("Memory", String.format(
            "已用:%dMB 空闲:%dMB 最大:%dMB 使用率:%.1f%%",
            usedMemory,
            freeMemory,
            maxMemory,
            (usedMemory * 100.0 / maxMemory)
        ));
    }

    /**
     * 启动内存监控
     */
    private void startMemoryCheck() {
        // Only this handler is checked. The flush handler is created alongside it and cleared with
        // it, so neither task gets posted twice.
        if (memoryCheckHandler != null) return; // 已在运行，不再叠加第二组任务
        memoryCheckHandler = new Handler(Looper.getMainLooper());
        memoryCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkMemoryLeak();
                // Reposts itself, so the check repeats every 10 seconds on the main thread until
                // stopMemoryCheck removes the callback.
                memoryCheckHandler.postDelayed(this, MEMORY_CHECK_INTERVAL);
            }
        };
        memoryCheckHandler.post(memoryCheckRunnable);

        // 启动定期刷新
        flushHandler = new Handler(Looper.getMainLooper());
        flushRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (buffer) {
                    flushToDisk();
                }
                // 每 5 秒刷新一次
                flushHandler.postDelayed(this, 5000);
            }
        };
        flushHandler.post(flushRunnable);
    }

    private Handler flushHandler;
    private Runnable flushRunnable;

    /**
     * 停止内存监控
     */
    private void stopMemoryCheck() {
        // Removes pending runs and clears the fields, so a later startMemoryCheck builds fresh
        // tasks.
        if (memoryCheckHandler != null && memoryCheckRunnable != null) {
            memoryCheckHandler.removeCallbacks(memoryCheckRunnable);
            memoryCheckHandler = null;
            memoryCheckRunnable = null;
        }

        if (flushHandler != null && flushRunnable != null) {
            flushHandler.removeCallbacks(flushRunnable);
            flushHandler = null;
            flushRunnable = null;
        }

        // 最后刷新一次
        synchronized (buffer) {
            flushToDisk();
        }
    }

    /**
     * 检查内存泄漏
     */
    public void checkMemoryLeak() {
        if (!enabled) return;
        Runtime rt = Runtime.getRuntime();
        long usedMemory = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
        long maxMemory = rt.maxMemory() / 1024 / 1024;
        // The ratio is used memory to maximum heap, not to currently allocated heap. Example: 440
        // MB used of 512 MB is 85.9%, which is over 85 and logs an error.
        double usagePercent = (usedMemory * 100.0 / maxMemory);

        // 内存使用超过 85% 时记录警告
        if (usagePercent > 85) {
            error("MemoryLeak", String.format(
                "⚠️ 可能存在内存泄漏 - 使用率:%.1f%% 已用:%dMB",
                usagePercent, usedMemory
            ));
        }
    }

    /**
     * 记录可能的卡死
     */
    public void detectANR(String location, long duration) {
        if (!enabled) return;
        error("ANR", String.format("🚨 检测到可能的卡死 - 位置:%s 耗时:%dms", location, duration));
    }

    /**
     * 刷新缓冲区到磁盘
     */
    private void flushToDisk() {
        // An empty buffer skips opening the file, so no empty log file is created.
        if (buffer.length() == 0) return;

        // Opens in append mode, so lines from earlier flushes are kept.
        try (FileWriter fw = new FileWriter(logFile, true);
             BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(buffer.toString());
        } catch (IOException e) {
            Log.e("DebugLogger", "写入日志失败: " + e.getMessage());
        }
        // The buffer is cleared even when the write failed, so those lines are dropped rather than
        // retried.
        buffer.setLength(0);
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        stopMemoryCheck();
        // Disabling also flushes, restores the previous crash handler and stops both tasks.
        setEnabled(false);
    }

    /**
     * 记录生命周期
     */
    public void lifecycle(String className, String lifecycle) {
        if (!enabled) return;
        // 只在关键生命周期记录
        if ("onCreate".equals(lifecycle) || "onDestroy".equals(lifecycle)) {
            // Lifecycle names other than these two are ignored.
            info("Lifecycle", className + " - " + lifecycle);
        }
    }

    /**
     * 记录异常堆栈
     */
    public void exception(String tag, Throwable e) {
        if (!enabled) return;
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        // The printed trace already contains the exception's message, so the message appears twice
        // in the entry.
        log("E", tag, "异常: " + e.getMessage() + "\n" + sw.toString());
    }

    /**
     * 读取日志内容
     */
    public String readLog() {
        // Reads only what has been flushed; lines still in the buffer do not appear.
        if (!logFile.exists()) {
            return "(日志为空)";
        }

        StringBuilder content = new StringBuilder();
        try (FileReader fr = new FileReader(logFile);
             BufferedReader br = new BufferedReader(fr)) {
            String line;
            while ((line = br.readLine()) != null) {
                content.append(line).append("\n");
            }
        } catch (IOException e) {
            return "读取日志失败: " + e.getMessage();
        }
        // Returns the same placeholder for an empty file as for a missing one.
        return content.length() > 0 ? content.toString() : "(日志为空)";
    }

    /**
     * 清空日志文件
     */
    public void clearLog() {
        if (logFile.exists()) {
            // The next flush recreates the file in append mode at the same path.
            logFile.delete();
        }
    }

    /**
     * 获取日志文件路径
     */
    public String getLogPath() {
        return logFile.getAbsolutePath();
    }

    /**
     * 获取日志文件大小
     */
    public long getLogSize() {
        return logFile.exists() ? logFile.length() : 0;
    }
}
