/*
 * Holds process-wide executors created lazily on first use, plus helpers that run work on the main
 * thread. io() returns a pool that can grow behind a bounded queue, and compute() returns a
 * fixed-size pool. Both share one thread factory, so thread numbers count up across the two pools.
 */
package com.cyderel.toolbox;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class GlobalThreadPool {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = Math.max(2, CPU_COUNT);
    /**
     * E.g. 4 cores gives 4 core threads and up to 8; 1 core gives 2 and 4.
     */
    private static final int MAX_POOL_SIZE = Math.max(4, CPU_COUNT * 2);
    private static final long KEEP_ALIVE_SECONDS = 30L;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "RetroBox-" + count.getAndIncrement());
            t.setPriority(Thread.NORM_PRIORITY);
            // Daemon threads do not keep the JVM alive on their own.
            t.setDaemon(true);
            return t;
        }
    };

    /**
     * When 128 tasks are queued and all MAX_POOL_SIZE threads are busy, the submitting thread runs
     * the task itself, and that may be the main thread.
     */
    private static final RejectedExecutionHandler REJECT_HANDLER = new ThreadPoolExecutor.CallerRunsPolicy();

    private static volatile ExecutorService IO_EXECUTOR;
    private static volatile ExecutorService COMPUTE_EXECUTOR;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private GlobalThreadPool() {}

    public static ExecutorService io() {
        // Double-checked locking: the volatile field publishes a fully built executor to other
        // threads, and the lock keeps two threads from each creating a pool.
        if (IO_EXECUTOR == null) {
            synchronized (GlobalThreadPool.class) {
                if (IO_EXECUTOR == null) {
                    // ThreadPoolExecutor adds threads beyond the core count only after the
                    // 128-slot queue is full.
                    IO_EXECUTOR = new ThreadPoolExecutor(
                            CORE_POOL_SIZE,
                            MAX_POOL_SIZE,
                            KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(128),
                            THREAD_FACTORY,
                            REJECT_HANDLER
                    );
                }
            }
        }
        return IO_EXECUTOR;
    }

    public static ExecutorService compute() {
        if (COMPUTE_EXECUTOR == null) {
            synchronized (GlobalThreadPool.class) {
                if (COMPUTE_EXECUTOR == null) {
                    // newFixedThreadPool uses an unbounded queue, so compute() never rejects a
                    // task for lack of room.
                    COMPUTE_EXECUTOR = Executors.newFixedThreadPool(CORE_POOL_SIZE, THREAD_FACTORY);
                }
            }
        }
        return COMPUTE_EXECUTOR;
    }

    public static void runOnUi(Runnable runnable) {
        // Runs inline when already on the main thread and posts otherwise; postDelayed below
        // always posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }

    public static void postDelayed(Runnable runnable, long delayMs) {
        MAIN_HANDLER.postDelayed(runnable, delayMs);
    }
}
