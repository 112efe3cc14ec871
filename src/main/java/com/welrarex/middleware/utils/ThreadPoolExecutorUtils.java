/*
 * Process-wide executors shared through static methods: a single-threaded pool, an unbounded
 * cached pool, and a two-thread scheduler for delayed and periodic work. None of them is ever shut
 * down, so their threads live as long as the process.
 */
package com.welrarex.middleware.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 线程池: the core pool runs the gallery's work one task at a time, in order; the other pool runs
 * any number at once, so a task of it can wait for another task of it.
 */
public class ThreadPoolExecutorUtils {
    /**
     * A task that blocks here, for instance by waiting on another core task, stalls every core
     * task queued behind it.
     */
    private static final ExecutorService core = Executors.newSingleThreadExecutor();
    private static final ExecutorService other = Executors.newCachedThreadPool();
    /**
     * Two threads serve all delayed and periodic tasks. A periodic run that takes longer than its
     * period delays the next run rather than overlapping it, and an exception thrown by the task
     * cancels all later runs.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    public static void executeOnCore(Runnable runnable) {
        core.execute(runnable);
    }

    public static void executeOnOther(Runnable runnable) {
        other.execute(runnable);
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        return scheduler.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

    public static ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
        return scheduler.schedule(runnable, delay, unit);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the interrupt flag, so it is set again here for
            // the caller's loop or executor to see; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
