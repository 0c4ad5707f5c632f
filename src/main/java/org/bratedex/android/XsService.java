/*
 * Runs a native host inside an Android foreground service and reports the host's current URL or
 * error to registered listeners. The first start shows a persistent notification with Open and
 * Stop actions. It then launches a worker thread that installs the bundled pack from assets,
 * initializes the runtimes and blocks in the host's run call. Values from the host and the final
 * exit status are posted through the main-thread handler before publish is called. The volatile
 * stopping flag is shared between the main thread, the worker and the host callback, and a STOP
 * intent or onDestroy sets it and stops the native host.
 */
package org.bratedex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class XsService extends Service {
    /**
     * Each call receives the full current state, with a null url and a null or non-null error.
     */
    interface Listener {
        void changed(String url, String error);
    }

    static final String STOP = "org.bratedex.android.STOP";

    private final LocalBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * Volatile because it is set on the main thread but read on the worker thread and in the host
     * callback.
     */
    private volatile boolean stopping;
    /**
     * Guards against launching a second host thread when onStartCommand runs again; it is cleared
     * only after the worker finishes.
     */
    private boolean started;
    private String url;
    private String error;

    @Override public IBinder onBind(Intent intent) { return binder; }

    void listen(Listener listener) {
        listeners.add(listener);
        // Replays the current state at once so a new listener need not wait for the next change.
        listener.changed(url, error);
    }

    void unlisten(Listener listener) {
        listeners.remove(listener);
    }

    private void publish(String nextUrl, String nextError) {
        url = nextUrl;
        error = nextError;
        // Iterates over a copy so a listener may unlisten inside changed without a
        // ConcurrentModificationException.
        for (Listener listener : new ArrayList<>(listeners)) listener.changed(url, error);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's Stop action arrives here and shuts the host down without waiting for
        // the worker.
        if (intent != null && STOP.equals(intent.getAction())) {
            stopping = true;
            NativeHost.stopBackground();
            NativeHost.stop();
            publish(null, "服务已停止。请关闭并重新打开应用。");
            return START_NOT_STICKY;
        }
        if (!started) {
            started = true;
            stopping = false;
            // Clears any error left from an earlier run before the new host starts.
            publish(null, null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(
                    "xs-host", "本地 Agent", NotificationManager.IMPORTANCE_LOW));
            PendingIntent open = PendingIntent.getActivity(this, 0,
                    new Intent(this, XsActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
            PendingIntent stop = PendingIntent.getService(this, 1,
                    new Intent(this, XsService.class).setAction(STOP),
                    PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, "xs-host")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                    .setContentText("本地 Agent 正在运行")
                    .setContentIntent(open)
                    .setOngoing(true)
                    .addAction(new Notification.Action.Builder(null, "停止", stop).build())
                    .build();
            startForeground(1, notification);
            NativeHost.initializeBackground(this);
            new Thread(this::runHost, "xs-host").start();
        }
        return START_NOT_STICKY;
    }

    private void runHost() {
        try {
            String home = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData
                    .getString("org.bratedex.android.HOME", "app-home");
            File appHome = new File(getFilesDir(), home);
            // A failed mkdirs is an error only when the directory still does not exist.
            if (!appHome.isDirectory() && !appHome.mkdirs())
                throw new IOException("Cannot create application home");
            File pack = new File(getCodeCacheDir(), "app.xrtpack");
            File packTemporary = new File(getCodeCacheDir(), "app.xrtpack.pending");
            // Copy the bundled pack to a pending file first, then move it into place.
            try (InputStream input = getAssets().open("app.xrtpack");
                 FileOutputStream output = new FileOutputStream(packTemporary)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = input.read(buffer)) != -1;) {
                    output.write(buffer, 0, count);
                }
                // Syncing before the rename means the installed pack is never a partly written
                // file.
                output.getFD().sync();
            }
            if (!packTemporary.renameTo(pack))
                throw new IOException("Cannot install application pack");
            // A stop requested during the copy skips starting the host.
            if (stopping) {
                return;
            }

            NativeHost host = new NativeHost(this, value -> {
                // If a stop was requested, the value is dropped and the host is told to stop
                // again. Otherwise it is posted to the main thread, where stopping is checked
                // again because it can change before the post runs.
                if (stopping) NativeHost.stop();
                else main.post(() -> {
                    if (!stopping) publish(value, null);
                });
            });
            MdoRuntime.initialize(getApplicationContext());
            PackageInstall.initialize(getApplicationContext());
            // Blocks until the host exits and returns its status code.
            int status = host.run(getFilesDir().getAbsolutePath(), pack.getAbsolutePath(),
                    appHome.getAbsolutePath(), getApplicationInfo().sourceDir);
            main.post(() -> publish(null, stopping
                    ? "服务已停止。请重新打开应用。"
                    : "本地服务已退出（" + status + "）。详情见应用目录的 native.log。"));
        } catch (Exception | LinkageError error) {
            Log.e("XsHost", "Host startup failed", error);
            main.post(() -> publish(null, "启动失败：" + error.getMessage()));
        } finally {
            NativeHost.stopBackground();
            // Posted to the same main-thread queue, so this runs after any status or error message
            // posted just before it.
            main.post(() -> {
                started = false;
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            });
        }
    }

    @Override public void onDestroy() {
        stopping = true;
        NativeHost.stopBackground();
        NativeHost.stop();
        super.onDestroy();
    }

    final class LocalBinder extends Binder {
        XsService service() { return XsService.this; }
    }
}
