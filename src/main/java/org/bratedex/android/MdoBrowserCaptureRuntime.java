/*
 * Supplies the shared process-wide pieces a capture needs: a budget, a one-thread background
 * worker for off-UI work, and a scheduler that posts timed callbacks to the Android main thread.
 * Callers reach the executor and Handler only through the capture Worker and Scheduler interfaces.
 */
package org.bratedex.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class MdoBrowserCaptureRuntime {
    static final MdoBrowserCapture.Budget BUDGET = new MdoBrowserCapture.Budget(2);

    /**
     * One thread, a queue of one and AbortPolicy allow at most one running and one waiting task; a
     * third execute throws RejectedExecutionException to the caller.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
        1,
        1,
        15L,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(1),
        runnable -> {
            Thread thread = new Thread(runnable, "mdo-browser-capture");
            // Daemon, so an idle capture thread does not keep the process alive.
            thread.setDaemon(true);
            return thread;
        },
        new ThreadPoolExecutor.AbortPolicy()
    );

    static final MdoBrowserCapture.Worker WORKER;

    static {
        // Lets the single core thread end after 15 idle seconds; the next task starts a fresh one.
        executor.allowCoreThreadTimeOut(true);
        WORKER = new MdoBrowserCapture.Worker() {
            @Override
            public void execute(Runnable runnable) {
                executor.execute(runnable);
            }

            @Override
            public void remove(Runnable runnable) {
                executor.remove(runnable);
            }
        };
    }

    static MdoBrowserCapture.Scheduler scheduler() {
        // Bound to the main looper, so every posted runnable runs on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        return new MdoBrowserCapture.Scheduler() {
            @Override
            public long now() {
                return SystemClock.elapsedRealtime();
            }

            @Override
            public void post(Runnable runnable, long millis) {
                if (!handler.postDelayed(runnable, millis)) {
                    throw new IllegalStateException("Capture UI scheduler stopped");
                }
            }

            @Override
            public void at(Runnable runnable, long elapsed) {
                // The deadline is on the elapsedRealtime clock but postAtTime uses uptimeMillis,
                // so only the clamped delay of 0 to 50 ms is carried over; a deadline 200 ms away
                // posts 50 ms from now, and a past one posts immediately.
                long delay = Math.max(0L, Math.min(50L, elapsed - SystemClock.elapsedRealtime()));
                long uptime = SystemClock.uptimeMillis();
                // Guards the addition against overflow; a false return from postAtTime means the
                // looper is quitting.
                if (uptime < 0L || uptime > Long.MAX_VALUE - delay
                    || !handler.postAtTime(runnable, uptime + delay)) {
                    throw new IllegalStateException("Capture UI scheduler stopped");
                }
            }

            @Override
            public void remove(Runnable runnable) {
                handler.removeCallbacks(runnable);
            }
        };
    }
}
