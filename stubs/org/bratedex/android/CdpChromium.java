// Stand-in for the WebView's DevTools server, which can't be had off the device: Debian's headless
// chromium, started with its DevTools on 127.0.0.1 and reached over TCP through MdoBrowserCdpNative's
// transport seam (the app keeps the abstract local socket). Also serves test pages on 127.0.0.1.
package org.bratedex.android;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class CdpChromium implements AutoCloseable {
    final int port;
    final HttpServer pages;
    private final Process process;
    private final File profile;

    /** Starts chromium and a page server answering each path in pages with [content type, body]. */
    CdpChromium(Map<String, Object[]> served) throws Exception {
        profile = Files.createTempDirectory("cdp-chromium").toFile();
        process = new ProcessBuilder("chromium", "--headless=new", "--no-sandbox", "--disable-gpu",
                "--remote-debugging-port=0", "--remote-debugging-address=127.0.0.1",
                "--user-data-dir=" + profile, "--no-first-run", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--disable-popup-blocking",
                "about:blank")
                .redirectErrorStream(true).redirectOutput(new File(profile, "log")).start();
        File active = new File(profile, "DevToolsActivePort");
        for (int wait = 0; wait < 300 && (!active.exists() || active.length() == 0); wait++) {
            Thread.sleep(50);
        }
        port = Integer.parseInt(Files.readAllLines(active.toPath()).get(0).trim());
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Map.Entry<String, Object[]> page : served.entrySet()) {
            pages.createContext(page.getKey(), exchange -> {
                byte[] body = (byte[]) page.getValue()[1];
                exchange.getResponseHeaders().add("Content-Type", (String) page.getValue()[0]);
                if (page.getValue().length > 2) {
                    exchange.getResponseHeaders().add("Content-Disposition",
                            (String) page.getValue()[2]);
                }
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        pages.start();
        use(port);
    }

    String url(String path) {
        return "http://127.0.0.1:" + pages.getAddress().getPort() + path;
    }

    static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    interface Check { boolean met() throws Exception; }
    interface Step { void run() throws Exception; }

    /** Runs step until check is met; past 30 s fails the test with what it was waiting for. */
    static void await(String what, Check check, Step step) throws Exception {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!check.met()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out waiting for " + what);
            step.run();
        }
    }

    /** Points the session's transport at a DevTools endpoint on 127.0.0.1:port. */
    static void use(int port) {
        MdoBrowserCdpNative.transport = () -> {
            Socket socket = new Socket("127.0.0.1", port);
            return new MdoBrowserCdpNative.Channel() {
                @Override public InputStream input() throws IOException { return socket.getInputStream(); }
                @Override public OutputStream output() throws IOException { return socket.getOutputStream(); }
                @Override public void timeout(int milliseconds) throws IOException { socket.setSoTimeout(milliseconds); }
                @Override public void close() throws IOException { socket.close(); }
            };
        };
    }

    @Override
    public void close() throws Exception {
        pages.stop(0);
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("timed out waiting for chromium to exit");
        }
        try (var files = Files.walk(profile.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
