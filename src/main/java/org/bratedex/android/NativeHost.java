package org.bratedex.android;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

/** Java face of the native agent runtime: its run, its URL callback and the background leases it takes. */
final class NativeHost {
    interface Ready {
        void ready(String url);
    }

    private static boolean loaded;
    private static boolean stopped;
    private static volatile BackgroundLeases leases;
    private final Ready ready;

    NativeHost(Context context, Ready callback) {
        ready = callback;
        synchronized (NativeHost.class) {
            stopped = false;
        }
    }

    int run(String filesDir, String packPath, String appHomePath, String apkPath) {
        synchronized (NativeHost.class) {
            System.loadLibrary("xsnative");
            loaded = true;
            if (stopped) return 0;
        }
        return run0(filesDir, packPath, appHomePath, apkPath);
    }

    static void stop() {
        boolean running;
        synchronized (NativeHost.class) {
            stopped = true;
            running = loaded;
        }
        if (running) stop0();
    }

    // Called by the native runtime with the agent page's URL.
    void published(String url) {
        ready.ready(url);
    }

    static synchronized void initializeBackground(Service service) {
        if (leases != null) return;
        PowerManager.WakeLock lock = service.getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bratedex:agent");
        lock.setReferenceCounted(false);
        Handler handler = new Handler(Looper.getMainLooper());
        leases = new BackgroundLeases(new BackgroundLeases.Driver() {
            @Override public void hold(long duration) { lock.acquire(duration); }
            @Override public void release() { if (lock.isHeld()) lock.release(); }
            @Override public long now() { return SystemClock.elapsedRealtime(); }
            @Override public boolean schedule(Runnable runnable, long delay) {
                return handler.postDelayed(runnable, delay);
            }
            @Override public void unschedule(Runnable runnable) { handler.removeCallbacks(runnable); }
        });
    }

    static synchronized void stopBackground() {
        if (leases == null) return;
        leases.close();
        leases = null;
    }

    // Lease calls from the native runtime: keep the CPU awake while the agent works.
    static long leaseAcquire(int duration) {
        BackgroundLeases current = leases;
        return current == null ? 0L : current.acquire(duration);
    }

    static boolean leaseRenew(long id, int duration) {
        BackgroundLeases current = leases;
        return current != null && current.renew(id, duration);
    }

    static void leaseRelease(long id) {
        BackgroundLeases current = leases;
        if (current != null) current.release(id);
    }

    private native int run0(String filesDir, String packPath, String appHomePath, String apkPath);

    private static native void stop0();
}
