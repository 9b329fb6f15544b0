/*
 * Collects performance data for an Android app while switched on through setEnabled: method
 * durations, memory use, main-thread stalls, database and network timings, and activity switches.
 * One shared instance holds three capped lists of timestamped text records plus per-method totals,
 * and every record method returns early while disabled. Enabling starts a main-looper message that
 * reschedules itself and measures how late each one-second check runs. Disabling stops that chain,
 * appends the buffered lists to a file and empties them. generateReport summarises live state, and
 * readStats puts the saved file in front of it.
 */
package com.cyderel.toolbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 性能统计收集器
 * 收集方法耗时、内存、主线程卡顿等性能指标
 */
public class PerformanceStats {

    private static final String TAG = "PerfStats";
    /**
     * Each of the three record lists is capped separately; once one goes over, its oldest entries
     * are dropped, so up to 600 lines can be buffered in total.
     */
    private static final int MAX_RECORDS = 200;  // 最多记录条数
    private static final int MSG_FRAME_CHECK = 1;

    private static PerformanceStats instance;

    private Context context;
    private boolean enabled = false;

    // 统计数据
    private List<String> timingRecords = new ArrayList<>();
    /**
     * Shared by record, recordMemory, recordDbOperation and recordNetwork, so they all count
     * toward the same cap.
     */
    private List<String> eventRecords = new ArrayList<>();      // 事件记录
    private List<String> lifecycleRecords = new ArrayList<>();  // 生命周期记录
    /**
     * Keyed by the name given to endTiming; flushToFile leaves it in place and only clearStats
     * empties it.
     */
    private Map<String, MethodStats> methodStats = new ConcurrentHashMap<>();
    private Map<String, Long> activityTimes = new ConcurrentHashMap<>();

    // Activity 跟踪
    private String currentActivity = "";
    /**
     * Zero means no activity has been seen yet, which makes the first switch report a stay of 0
     * ms.
     */
    private long activityStartTime = 0;

    // 主线程卡顿检测
    private Handler mainHandler;
    /**
     * Time of the previous health check; zero means there is no baseline yet, so the next check
     * only sets one.
     */
    private long lastFrameTime = 0;
    private int frozenFrameCount = 0;

    // 内存峰值
    private long peakMemory = 0;

    // 文件保存
    private File statsFile;
    private SimpleDateFormat dateFormat;

    private static class MethodStats {
        long totalTime = 0;
        long maxTime = 0;
        /**
         * Starts at Long.MAX_VALUE so the first add always replaces it.
         */
        long minTime = Long.MAX_VALUE;
        int count = 0;

        void add(long time) {
            totalTime += time;
            count++;
            if (time > maxTime) maxTime = time;
            if (time < minTime) minTime = time;
        }

        /**
         * Integer division truncates, e.g. three calls totalling 1000 ms average to 333.
         */
        long avg() {
            return count > 0 ? totalTime / count : 0;
        }
    }

    private PerformanceStats(Context context) {
        this.context = context;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        // The stats file lives in a "debug" folder under the app-specific external files
        // directory.
        File logDir = new File(context.getExternalFilesDir(null), "debug");
        if (!logDir.exists()) logDir.mkdirs();
        this.statsFile = new File(logDir, "performance_stats.txt");

        // 主线程卡顿检测
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_FRAME_CHECK) {
                    checkMainThreadHealth();
                }
            }
        };
    }

    public static synchronized PerformanceStats getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no Activity; the context
            // passed to later calls is ignored.
            instance = new PerformanceStats(context.getApplicationContext());
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            // Set before record is called, because record drops events while disabled.
            this.enabled = true;
            record("系统", "性能统计已启用");
            recordMemory();
            // 启动主线程卡顿检测
            mainHandler.sendEmptyMessage(MSG_FRAME_CHECK);
        } else {
            // Logged before disabling so the closing event passes the guard and is included in the
            // flush below.
            record("系统", "性能统计已关闭");
            this.enabled = false;
            lastFrameTime = 0; // 再次启用时重新取基准，关闭期间不算卡顿
            // Removing the pending check ends the self-rescheduling chain.
            mainHandler.removeMessages(MSG_FRAME_CHECK);
            flushToFile();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 主线程健康检测 - 检测卡顿
     */
    private void checkMainThreadHealth() {
        // A check that was already dispatched after disabling stops here without scheduling
        // another.
        if (!enabled) return;

        long now = System.currentTimeMillis();
        // Example: previous check at 10000 ms and this one at 11700 ms gives a gap of 11700 -
        // 10000 - 1000 = 700, which is over 500 and counts as a stall.
        if (lastFrameTime > 0) {
            // 检查每秒一次，只有超出这 1 秒的部分才是主线程的延迟
            long gap = now - lastFrameTime - 1000;
            // 超过 500ms 没有响应说明卡顿
            if (gap > 500) {
                frozenFrameCount++;
                warn("主线程", "检测到卡顿: " + gap + "ms");
            }
        }
        // The baseline moves on every run, so one long stall is counted once rather than on each
        // later check.
        lastFrameTime = now;

        // 1秒后再次检查
        mainHandler.sendEmptyMessageDelayed(MSG_FRAME_CHECK, 1000);
    }

    // ==================== 统计方法 ====================

    /**
     * 记录方法执行时间
     */
    public long startTiming(String method) {
        // Only returns the current wall-clock time and ignores the name; callers pass the result
        // to endTiming, so clock changes skew the measured duration.
        return System.currentTimeMillis();
    }

    public void endTiming(String method, long startTime) {
        if (!enabled) return;

        long duration = System.currentTimeMillis() - startTime;

        // 更新统计
        MethodStats stats = methodStats.computeIfAbsent(method, k -> new MethodStats());
        stats.add(duration);

        // 分级记录
        String level;
        // Thresholds: over 5000 ms is SEVERE and over 2000 ms is WARNING, both logged as warnings;
        // over 500 ms is INFO and logged as info; anything else is NORMAL and only stored. For
        // example, 2500 ms becomes WARNING.
        if (duration > 5000) {
            level = "SEVERE";
            warn("慢方法", method + ": " + duration + "ms (严重卡顿)");
        } else if (duration > 2000) {
            level = "WARNING";
            warn("慢方法", method + ": " + duration + "ms (较慢)");
        } else if (duration > 500) {
            level = "INFO";
            info("慢方法", method + ": " + duration + "ms");
        } else {
            level = "NORMAL";
        }

        // 记录到内存
        String msg = String.format("[%s] [%s] %s: %dms",
            dateFormat.format(new Date()), level, method, duration);
        timingRecords.add(msg);
        if (timingRecords.size() > MAX_RECORDS) {
            // With 201 entries this clears subList(0, 1), dropping the single oldest line.
            timingRecords.subList(0, timingRecords.size() - MAX_RECORDS).clear();
        }
    }

    /**
     * 记录事件（无计时）
     */
    public void record(String category, String event) {
        if (!enabled) return;

        String msg = String.format("[%s] [EVENT] %s: %s",
            dateFormat.format(new Date()), category, event);
        eventRecords.add(msg);
        if (eventRecords.size() > MAX_RECORDS) {
            eventRecords.subList(0, eventRecords.size() - MAX_RECORDS).clear();
        }
    }

    /**
     * Activity 切换记录
     */
    public void recordActivitySwitch(String from, String to) {
        if (!enabled) return;

        String time = dateFormat.format(new Date());
        // No stay time is computed until an activity is being tracked, so the first switch shows 0
        // ms.
        long stayTime = !currentActivity.isEmpty() && activityStartTime > 0
            ? System.currentTimeMillis() - activityStartTime : 0;

        // The source shown is the tracked currentActivity, not the from argument.
        String msg = String.format("[%s] [Activity] %s -> %s (停留:%dms)",
            time, currentActivity, to, stayTime);
        lifecycleRecords.add(msg);
        if (lifecycleRecords.size() > MAX_RECORDS) {
            lifecycleRecords.subList(0, lifecycleRecords.size() - MAX_RECORDS).clear();
        }

        currentActivity = to;
        activityStartTime = System.currentTimeMillis();
    }

    /**
     * 记录当前内存
     */
    public void recordMemory() {
        if (!enabled) return;

        Runtime runtime = Runtime.getRuntime();
        // Total and free are truncated to MB separately before subtracting, e.g. 100.9 MB total
        // and 40.9 MB free give 100 - 40 = 60.
        long used = runtime.totalMemory() / 1024 / 1024 - runtime.freeMemory() / 1024 / 1024;
        long max = runtime.maxMemory() / 1024 / 1024;

        // 记录峰值
        if (used > peakMemory) {
            peakMemory = used;
        }

        // The warning line is at 80% of max, e.g. with a 256 MB max any use of 205 MB or more is
        // flagged.
        String level = used > max * 0.8 ? "WARNING" : "INFO";
        String msg = String.format("[%s] [%s] [MEMORY] 已用:%dMB 最大:%dMB 使用率:%.1f%%",
            dateFormat.format(new Date()), level, used, max, (used * 100.0 / max));

        if (used > max * 0.8) {
            warn("内存", "内存使用率过高: " + String.format("%.1f%%", used * 100.0 / max));
        }

        eventRecords.add(msg);
        if (eventRecords.size() > MAX_RECORDS) {
            eventRecords.subList(0, eventRecords.size() - MAX_RECORDS).clear();
        }
    }

    /**
     * 记录数据库操作
     */
    public void recordDbOperation(String operation, long duration) {
        if (!enabled) return;

        String msg = String.format("[%s] [DB] %s: %dms",
            dateFormat.format(new Date()), operation, duration);

        // Slow operations are also logged, but the record is stored whatever the duration.
        if (duration > 500) {
            warn("数据库", operation + " 耗时: " + duration + "ms");
        }

        eventRecords.add(msg);
        if (eventRecords.size() > MAX_RECORDS) {
            eventRecords.subList(0, eventRecords.size() - MAX_RECORDS).clear();
        }
    }

    /**
     * 记录网络请求
     */
    public void recordNetwork(String url, int statusCode, long duration) {
        if (!enabled) return;

        // Any status of 400 or above is tagged ERROR and logged as an error.
        String level = statusCode >= 400 ? "ERROR" : "INFO";
        String msg = String.format("[%s] [%s] [NET] %s -> %d (%dms)",
            dateFormat.format(new Date()), level, url, statusCode, duration);

        if (statusCode >= 400) {
            error("网络", url + " 请求失败: " + statusCode);
        }

        eventRecords.add(msg);
        if (eventRecords.size() > MAX_RECORDS) {
            eventRecords.subList(0, eventRecords.size() - MAX_RECORDS).clear();
        }
    }

    // ==================== 日志级别 ====================

    private void warn(String tag, String msg) {
        Log.w(TAG, tag + ": " + msg);
    }

    private void info(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }

    private void error(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }

    // ==================== 导出 ====================

    /**
     * 生成统计报告
     */
    public String generateReport() {
        // Reads live state without clearing it; after a flush the record lists are empty, but peak
        // memory, the stall count and method stats remain.
        StringBuilder sb = new StringBuilder();

        sb.append("═══════════════════════════════════\n");
        sb.append("         性能统计报告\n");
        sb.append("═══════════════════════════════════\n");
        sb.append("生成时间: ").append(dateFormat.format(new Date())).append("\n\n");

        // 系统信息
        sb.append("【系统信息】\n");
        sb.append("  设备: ").append(android.os.Build.MANUFACTURER).append(" ").append(android.os.Build.MODEL).append("\n");
        sb.append("  Android: ").append(android.os.Build.VERSION.RELEASE).append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")\n");
        sb.append("  应用版本: ").append(getAppVersion()).append("\n\n");

        // 内存信息
        sb.append("【内存状态】\n");
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory() / 1024 / 1024;
        long free = runtime.freeMemory() / 1024 / 1024;
        long used = total - free;
        long max = runtime.maxMemory() / 1024 / 1024;
        sb.append(String.format("  当前: %dMB / %dMB (%.1f%%)\n", used, max, used * 100.0 / max));
        sb.append(String.format("  峰值: %dMB\n", peakMemory));
        sb.append(String.format("  空闲: %dMB\n\n", free));

        // 主线程健康
        sb.append("【主线程健康】\n");
        sb.append("  卡顿次数(>500ms): ").append(frozenFrameCount).append("\n\n");

        // 慢方法统计
        if (!methodStats.isEmpty()) {
            sb.append("【慢方法统计 TOP10】\n");
            List<Map.Entry<String, MethodStats>> sorted = new ArrayList<>(methodStats.entrySet());
            // Sorted by longest single call, descending; the label goes by maxTime, so everything
            // at or under 2000 ms is shown as a notice.
            sorted.sort((a, b) -> Long.compare(b.getValue().maxTime, a.getValue().maxTime));

            int count = 0;
            for (Map.Entry<String, MethodStats> entry : sorted) {
                // The post-increment compares before counting, so exactly ten entries are printed
                // at most.
                if (count++ >= 10) break;
                MethodStats s = entry.getValue();
                String level = s.maxTime > 5000 ? "[严重]" : s.maxTime > 2000 ? "[警告]" : "[注意]";
                sb.append(String.format("  %s %s\n    次数:%d 平均:%dms 最长:%dms\n",
                    level, entry.getKey(), s.count, s.avg(), s.maxTime));
            }
            sb.append("\n");
        }

        // 最近事件
        sb.append("【最近事件记录】\n");
        // Records are joined by category, not by time: events, then lifecycle, then timing, so the
        // last 30 lean toward timing lines.
        List<String> allRecords = new ArrayList<>();
        allRecords.addAll(eventRecords);
        allRecords.addAll(lifecycleRecords);
        allRecords.addAll(timingRecords);

        // For example, 45 records give a start of 15, printing the last 30.
        int start = Math.max(0, allRecords.size() - 30);
        for (int i = start; i < allRecords.size(); i++) {
            sb.append(allRecords.get(i)).append("\n");
        }

        sb.append("\n═══════════════════════════════════\n");
        sb.append("  总记录数: ").append(allRecords.size()).append("\n");
        sb.append("═══════════════════════════════════");

        return sb.toString();
    }

    /**
     * Any failure while looking up the version yields a placeholder text.
     */
    private String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "未知";
        }
    }

    /**
     * 写入文件
     */
    private void flushToFile() {
        // Returns early when nothing is buffered, so no empty write happens.
        if (eventRecords.isEmpty() && lifecycleRecords.isEmpty() && timingRecords.isEmpty()) {
            return;
        }

        // Append mode means each disable adds to what earlier sessions saved.
        try (FileWriter fw = new FileWriter(statsFile, true);
             BufferedWriter bw = new BufferedWriter(fw)) {

            List<String> allRecords = new ArrayList<>();
            allRecords.addAll(eventRecords);
            allRecords.addAll(lifecycleRecords);
            allRecords.addAll(timingRecords);

            for (String record : allRecords) {
                bw.write(record + "\n");
            }
            bw.flush();
        } catch (IOException e) {
            Log.e("PerformanceStats", "写入失败: " + e.getMessage());
        }

        // The lists are emptied even when the write failed, so those records are lost in that
        // case.
        eventRecords.clear();
        lifecycleRecords.clear();
        timingRecords.clear();
    }

    /**
     * 读取文件
     */
    public String readStats() {
        StringBuilder sb = new StringBuilder();

        // The saved history comes first, and the live-data header is added only when a file
        // exists.
        if (statsFile.exists()) {
            try (FileReader fr = new FileReader(statsFile);
                 BufferedReader br = new BufferedReader(fr)) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                sb.append("读取文件失败: ").append(e.getMessage()).append("\n");
            }
            sb.append("\n【实时数据（本次）】\n\n");
        }

        sb.append(generateReport());
        return sb.toString();
    }

    /**
     * Resets counters and buffers and deletes the file, but leaves the enabled flag, the stall
     * baseline, the tracked activity and any pending check unchanged.
     */
    public void clearStats() {
        eventRecords.clear();
        lifecycleRecords.clear();
        timingRecords.clear();
        methodStats.clear();
        activityTimes.clear();
        frozenFrameCount = 0;
        peakMemory = 0;
        if (statsFile.exists()) {
            statsFile.delete();
        }
    }

    public String getStatsPath() {
        return statsFile.getAbsolutePath();
    }
}
