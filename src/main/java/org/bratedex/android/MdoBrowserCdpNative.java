package org.bratedex.android;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's own WebView DevTools server, reached over its abstract local socket. */
final class MdoBrowserCdpNative {
    private static final int DISCOVERY_MAX = 256 * 1024, HEAD_MAX = 16 * 1024, DEPTH = 128;
    private MdoBrowserCdpNative() {}

    /** One stream connection to the DevTools server. */
    interface Channel extends Closeable {
        InputStream input() throws IOException;

        OutputStream output() throws IOException;

        void timeout(int milliseconds) throws IOException;
    }

    interface Transport {
        Channel connect() throws IOException;
    }

    /** The browser target's WebSocket path, as /json/version names it. */
    static final class BrowserEndpoint {
        final String path;

        private BrowserEndpoint(String path) {
            this.path = path;
        }
    }

    // Tests point this at a DevTools endpoint on 127.0.0.1; the app keeps the local socket.
    static Transport transport = MdoBrowserCdpNative::local;

    private static Channel local() throws IOException {
        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(new LocalSocketAddress("webview_devtools_remote_" + Process.myPid(),
                    LocalSocketAddress.Namespace.ABSTRACT));
        } catch (IOException | RuntimeException failure) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw new IOException("cdp_connection_unavailable");
        }
        return new Channel() {
            @Override
            public InputStream input() throws IOException {
                return socket.getInputStream();
            }

            @Override
            public OutputStream output() throws IOException {
                return socket.getOutputStream();
            }

            @Override
            public void timeout(int milliseconds) throws IOException {
                socket.setSoTimeout(milliseconds);
            }

            @Override
            public void close() throws IOException {
                try {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                } catch (IOException ignored) {
                    // Already shut down by the peer.
                }
                socket.close();
            }
        };
    }

    static Channel connect() throws IOException {
        try {
            return transport.connect();
        } catch (RuntimeException failure) {
            throw new IOException("cdp_connection_unavailable");
        }
    }

    static byte[] discover(int deadlineMs) throws IOException {
        return get("/json/list", deadlineMs);
    }

    static BrowserEndpoint browserEndpoint(int deadlineMs) throws IOException {
        byte[] body = get("/json/version", deadlineMs);
        try {
            validate(body, DISCOVERY_MAX);
            Object url = new JSONObject(new String(body, StandardCharsets.UTF_8))
                    .opt("webSocketDebuggerUrl");
            String prefix = "ws://localhost/devtools/browser/";
            if (!(url instanceof String) || !((String) url).startsWith(prefix)
                    || !MdoBrowserCdpJson.token(((String) url).substring(prefix.length()))) {
                throw new IOException("cdp_discovery_invalid");
            }
            return new BrowserEndpoint(((String) url).substring("ws://localhost".length()));
        } catch (JSONException exception) {
            throw new IOException("cdp_discovery_invalid");
        } finally {
            Arrays.fill(body, (byte) 0);
        }
    }

    private static byte[] get(String path, int deadlineMs) throws IOException {
        if (deadlineMs < 1 || deadlineMs > 15_000) {
            throw new IOException("cdp_arguments_invalid");
        }
        long deadline = System.nanoTime() + deadlineMs * 1_000_000L;
        Channel channel;
        try {
            channel = connect();
        } catch (IOException failure) {
            throw new IOException("cdp_discovery_unavailable");
        }
        try {
            channel.timeout(deadlineMs);
            OutputStream output = channel.output();
            output.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            output.flush();
            InputStream input = channel.input();
            String head = head(input, deadline);
            if (!head.startsWith("HTTP/1.1 200 ")) {
                throw new IOException("cdp_discovery_unavailable");
            }
            long length = -1;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("transfer-encoding:") || lower.startsWith("content-length:")
                        && (length >= 0 || !lower.substring(15).trim().matches("[0-9]{1,7}"))) {
                    throw new IOException("cdp_discovery_invalid");
                }
                if (lower.startsWith("content-length:")) {
                    length = Long.parseLong(lower.substring(15).trim());
                }
            }
            if (length < 0 || length > DISCOVERY_MAX) {
                throw new IOException("cdp_discovery_invalid");
            }
            byte[] body = new byte[(int) length];
            for (int read = 0; read < body.length; ) {
                int count = input.read(body, read, body.length - read);
                if (count < 0) {
                    Arrays.fill(body, (byte) 0);
                    throw new IOException("cdp_discovery_invalid");
                }
                read += count;
            }
            return body;
        } catch (IOException failure) {
            if (System.nanoTime() - deadline >= 0) {
                throw new IOException("cdp_discovery_timeout");
            }
            throw failure.getMessage() != null && failure.getMessage().startsWith("cdp_discovery_")
                    ? failure : new IOException("cdp_discovery_unavailable");
        } finally {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Reads an HTTP response head up to its blank line, without reading past it. */
    static String head(InputStream input, long deadline) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            if (head.size() >= HEAD_MAX || System.nanoTime() - deadline >= 0) {
                throw new IOException("cdp_http_invalid");
            }
            int next = input.read();
            if (next < 0) {
                throw new IOException("cdp_http_invalid");
            }
            head.write(next);
            matched = next == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1
                    : next == '\r' ? 1 : 0;
        }
        return head.toString("ISO-8859-1");
    }

    /** Accepts exactly one strict RFC 8259 JSON text of at most max bytes. */
    static void validate(byte[] packet, int max) throws IOException {
        if (packet == null) {
            throw new IOException("cdp_packet_invalid");
        }
        if (packet.length > max) {
            throw new IOException("cdp_packet_limit");
        }
        Strict strict = new Strict(packet);
        strict.space();
        strict.value(0);
        strict.space();
        if (strict.at != packet.length) {
            throw Strict.invalid();
        }
    }

    private static final class Strict {
        private final byte[] in;
        private int at;

        Strict(byte[] in) {
            this.in = in;
        }

        static IOException invalid() {
            return new IOException("cdp_packet_invalid");
        }

        private int peek() {
            return at < in.length ? in[at] & 0xff : -1;
        }

        private void expect(char c) throws IOException {
            if (peek() != c) {
                throw invalid();
            }
            at++;
        }

        void space() {
            for (int c = peek(); c == ' ' || c == '\t' || c == '\n' || c == '\r'; c = peek()) {
                at++;
            }
        }

        void value(int depth) throws IOException {
            int c = peek();
            if (c == '{' || c == '[') {
                if (depth >= DEPTH) {
                    throw invalid();
                }
                at++;
                space();
                char close = c == '{' ? '}' : ']';
                Set<String> keys = c == '{' ? new HashSet<>() : null;
                if (peek() == close) {
                    at++;
                    return;
                }
                while (true) {
                    if (keys != null) {
                        StringBuilder key = new StringBuilder();
                        string(key);
                        if (!keys.add(key.toString())) {
                            throw invalid();
                        }
                        space();
                        expect(':');
                        space();
                    }
                    value(depth + 1);
                    space();
                    if (peek() != ',') {
                        break;
                    }
                    at++;
                    space();
                }
                expect(close);
            } else if (c == '"') {
                string(null);
            } else if (c == 't' || c == 'f' || c == 'n') {
                String literal = c == 't' ? "true" : c == 'f' ? "false" : "null";
                for (int i = 0; i < literal.length(); i++) {
                    expect(literal.charAt(i));
                }
            } else {
                number();
            }
        }

        private void number() throws IOException {
            if (peek() == '-') {
                at++;
            }
            if (peek() == '0') {
                at++;
            } else {
                digits();
            }
            if (peek() == '.') {
                at++;
                digits();
            }
            if (peek() == 'e' || peek() == 'E') {
                at++;
                if (peek() == '+' || peek() == '-') {
                    at++;
                }
                digits();
            }
        }

        private void digits() throws IOException {
            int start = at;
            while (peek() >= '0' && peek() <= '9') {
                at++;
            }
            if (at == start) {
                throw invalid();
            }
        }

        private void string(StringBuilder out) throws IOException {
            expect('"');
            while (true) {
                int c = peek();
                if (c < 0x20) {
                    throw invalid();
                }
                at++;
                if (c == '"') {
                    return;
                }
                if (c == '\\') {
                    escape(out);
                } else if (c < 0x80) {
                    if (out != null) {
                        out.append((char) c);
                    }
                } else {
                    int point = utf8(c);
                    if (out != null) {
                        out.appendCodePoint(point);
                    }
                }
            }
        }

        private void escape(StringBuilder out) throws IOException {
            int c = peek();
            at++;
            int index = "\"\\/bfnrt".indexOf(c);
            if (c >= 0 && index >= 0) {
                if (out != null) {
                    out.append("\"\\/\b\f\n\r\t".charAt(index));
                }
                return;
            }
            if (c != 'u') {
                throw invalid();
            }
            int unit = hex();
            if (unit >= 0xDC00 && unit <= 0xDFFF) {
                throw invalid();
            }
            if (unit >= 0xD800 && unit <= 0xDBFF) {
                expect('\\');
                expect('u');
                int low = hex();
                if (low < 0xDC00 || low > 0xDFFF) {
                    throw invalid();
                }
                if (out != null) {
                    out.append((char) unit).append((char) low);
                }
            } else if (out != null) {
                out.append((char) unit);
            }
        }

        private int hex() throws IOException {
            int value = 0;
            for (int i = 0; i < 4; i++) {
                int digit = Character.digit(peek(), 16);
                if (peek() < 0 || peek() > 'f' || digit < 0) {
                    throw invalid();
                }
                value = value << 4 | digit;
                at++;
            }
            return value;
        }

        /** Decodes one UTF-8 sequence whose lead byte was consumed; refuses overlongs and surrogates. */
        private int utf8(int lead) throws IOException {
            int count, point, min;
            if (lead >= 0xC2 && lead <= 0xDF) {
                count = 1; point = lead & 0x1F; min = 0x80;
            } else if (lead >= 0xE0 && lead <= 0xEF) {
                count = 2; point = lead & 0x0F; min = 0x800;
            } else if (lead >= 0xF0 && lead <= 0xF4) {
                count = 3; point = lead & 0x07; min = 0x10000;
            } else {
                throw invalid();
            }
            for (int i = 0; i < count; i++) {
                int next = peek();
                if (next < 0 || (next & 0xC0) != 0x80) {
                    throw invalid();
                }
                point = point << 6 | next & 0x3F;
                at++;
            }
            if (point < min || point > 0x10FFFF || point >= 0xD800 && point <= 0xDFFF) {
                throw invalid();
            }
            return point;
        }
    }
}
