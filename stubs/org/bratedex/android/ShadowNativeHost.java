// Stand-in for the native agent runtime (the JNI library behind NativeHost, and the page it serves),
// which can't be had off the device. Under Robolectric it takes the place of NativeHost's native methods:
// it serves a blank agent page on 127.0.0.1 at a free port, reports that URL through NativeHost's callback,
// holds a background lease while it answers a request, writes native.log in the app home, and returns 0
// from run() once NativeHost.stop() is called. install() is the runtime's app update: it copies a downloaded
// file into the app home and hands it to PackageInstall, on a thread of its own.
package org.bratedex.android;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "org.bratedex.android.NativeHost")
public final class ShadowNativeHost {
    static final String PAGE = "<!doctype html><html><head><title>Agent</title></head><body></body></html>";
    private static final Object LOCK = new Object();
    private static volatile String home;

    @RealObject private Object host;

    @Implementation
    protected int run0(String filesDir, String packPath, String appHomePath, String apkPath)
            throws IOException, InterruptedException {
        home = appHomePath;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            long lease = NativeHost.leaseAcquire(5_000);
            try {
                byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
            } finally {
                NativeHost.leaseRelease(lease);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try (FileWriter log = new FileWriter(new File(appHomePath, "native.log"), true)) {
            log.write("run " + packPath + " serving " + url + "\n");
        }
        try {
            ((NativeHost) host).published(url);
            synchronized (LOCK) {
                while (!(boolean) ReflectionHelpers.getStaticField(NativeHost.class, "stopped")) LOCK.wait(100);
            }
        } finally {
            server.stop(0);
        }
        try (FileWriter log = new FileWriter(new File(appHomePath, "native.log"), true)) {
            log.write("stopped\n");
        }
        return 0;
    }

    /** Downloads the update at path into the app home, as the runtime would, and asks PackageInstall to install it. */
    static void install(String path, String sha256) throws Exception {
        File download = new File(home, "update.apk");
        Files.copy(Paths.get(path), download.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Thread runtime = new Thread(() -> PackageInstall.install(download.getPath(), sha256));
        runtime.start();
        runtime.join();
    }

    @Implementation
    protected static void stop0() {
        synchronized (LOCK) { LOCK.notifyAll(); }
    }
}
