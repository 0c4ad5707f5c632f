/*
 * Checks, decodes and encodes Chrome DevTools Protocol JSON packets. Incoming bytes go through the
 * native validator with a 4 MiB limit, are parsed, and are strictly shape-checked into a Message
 * that is either an event (method plus params) or a reply (id plus exactly one of result or
 * error). Outgoing commands are built from checked arguments, walked by Budget to bound depth,
 * node count and estimated size before serialization, then capped at 256 KiB and validated
 * natively. Every rejection is an IOException with a fixed reason string, and outgoing byte
 * buffers are zeroed before any failure is thrown.
 */
package org.bratedex.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowserCdpJson {
    /**
     * 4 << 20 is 4,194,304 bytes for incoming packets; 256 << 10 is 262,144 bytes for outgoing
     * packets and the Budget estimate.
     */
    static final int MESSAGE_MAX = 4 << 20, SEND_MAX = 256 << 10;
    private MdoBrowserCdpJson() {}

    /**
     * Accepts 1 to 128 ASCII letters, digits, '-' or '_'; for example "A1-b_" passes and "a.b"
     * fails. Used for session ids in both directions.
     */
    static boolean token(String s) {
        if (s == null || s.length() < 1 || s.length() > 128) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9') || c == '-' || c == '_')) return false;
        }
        return true;
    }
    /**
     * Requires exactly one dot with a non-empty segment on each side. Letters and '_' are allowed
     * anywhere, but a digit may not start either segment: "Page.navigate" passes, "Page.1x" and
     * "Page" fail.
     */
    static boolean method(String s) {
        if (s == null || s.length() < 3 || s.length() > 128) return false;
        int dot = s.indexOf('.');
        if (dot <= 0 || dot == s.length() - 1 || s.indexOf('.', dot + 1) >= 0) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (i == dot || ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' ||
                    (i != 0 && i != dot + 1 && c >= '0' && c <= '9'))) continue;
            return false;
        }
        return true;
    }

    private static IOException invalid() { return new IOException("cdp_packet_invalid"); }
    /**
     * Only rejects keys outside the allowed list; it does not require any of them to be present.
     */
    private static void fields(JSONObject object, String... allowed) throws IOException {
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            boolean ok = false;
            for (String item : allowed) if (item.equals(key)) { ok = true; break; }
            if (!ok) throw invalid();
        }
    }
    /**
     * Only boxed Integer or Long values pass, so a JSON number parsed as a Double such as 1.0 is
     * rejected. The range is checked before the cast, so the int conversion never truncates.
     */
    private static int integer(Object value, long min, long max) throws IOException {
        if (!(value instanceof Integer) && !(value instanceof Long)) throw invalid();
        long n = ((Number) value).longValue();
        if (n < min || n > max) throw invalid();
        return (int) n;
    }

    static final class Message {
        final int id, error;
        final boolean failed;
        final String method, session;
        final JSONObject value;
        /**
         * Not final: decode sets it after construction, and only on error replies.
         */
        boolean uniqueContextRejected;
        Message(int id, int error, boolean failed, String method, String session, JSONObject value) {
            this.id = id; this.error = error; this.failed = failed;
            this.method = method; this.session = session; this.value = value;
        }
        boolean event() { return method != null; }
    }

    static Message decode(byte[] packet) throws IOException {
        MdoBrowserCdpNative.validate(packet, MESSAGE_MAX);
        try {
            JSONObject object = new JSONObject(new String(packet, StandardCharsets.UTF_8));
            String session = null;
            // The session id is optional and is checked the same way for events and replies.
            if (object.has("sessionId")) {
                Object raw = object.get("sessionId");
                if (!(raw instanceof String) || !token((String) raw)) throw invalid();
                session = (String) raw;
            }
            // An event may not carry an id. Missing params become an empty object, so value is
            // never null for events.
            if (object.has("method")) {
                fields(object, "method", "params", "sessionId");
                Object raw = object.get("method");
                if (!(raw instanceof String) || !method((String) raw)) throw invalid();
                Object params = object.has("params") ? object.get("params") : new JSONObject();
                if (!(params instanceof JSONObject)) throw invalid();
                return new Message(0, 0, false, (String) raw, session, (JSONObject) params);
            }
            fields(object, "id", "result", "error", "sessionId");
            // A missing id makes get throw JSONException, which the catch below turns into
            // cdp_packet_invalid.
            int id = integer(object.get("id"), 1, Integer.MAX_VALUE);
            boolean result = object.has("result"), error = object.has("error");
            // Rejects a reply that has both result and error, or neither.
            if (result == error) throw invalid();
            if (result) {
                Object value = object.get("result");
                if (!(value instanceof JSONObject)) throw invalid();
                return new Message(id, 0, false, null, session, (JSONObject) value);
            }
            Object raw = object.get("error");
            if (!(raw instanceof JSONObject)) throw invalid();
            JSONObject failure = (JSONObject) raw;
            fields(failure, "code", "message", "data");
            // Any int code is accepted. "data" is allowed by the key check but is not read.
            int code = integer(failure.get("code"), Integer.MIN_VALUE, Integer.MAX_VALUE);
            Object message = failure.get("message");
            if (!(message instanceof String) || ((String) message).length() > 4096) throw invalid();
            Message decoded = new Message(id, code, true, null, session, null);
            // Marks only code -32602 whose message is one of these two exact strings; any other
            // text leaves the flag false.
            decoded.uniqueContextRejected = code == -32602 &&
                    ("invalid uniqueContextId".equals(message) ||
                    "uniqueContextId not found".equals(message));
            return decoded;
        } catch (JSONException error) { throw invalid(); }
    }

    /**
     * Arguments are checked before any JSON is built, so a bad id, method or session never reaches
     * serialization.
     */
    static byte[] encode(int id, String method, JSONObject params, String session)
            throws IOException {
        if (id < 1 || !method(method) || (session != null && !token(session))) {
            throw new IOException("cdp_arguments_invalid");
        }
        try {
            JSONObject object = new JSONObject().put("id", id).put("method", method)
                    .put("params", params != null ? params : new JSONObject());
            if (session != null) object.put("sessionId", session);
            // The walk runs before toString, so deep, very large, cyclic or non-JSON values are
            // rejected without being serialized.
            new Budget().visit(object, 0);
            String serialized = object.toString();
            if (serialized == null) throw new IOException("cdp_arguments_invalid");
            byte[] packet = serialized.getBytes(StandardCharsets.UTF_8);
            // The buffer is zeroed before throwing because it may hold command parameters.
            if (packet.length > SEND_MAX) {
                java.util.Arrays.fill(packet, (byte) 0);
                throw new IOException("cdp_arguments_invalid");
            }
            try {
                MdoBrowserCdpNative.validate(packet, SEND_MAX);
            } catch (IOException | RuntimeException | Error error) {
                java.util.Arrays.fill(packet, (byte) 0);
                throw error;
            }
            return packet;
        } catch (JSONException error) { throw new IOException("cdp_arguments_invalid"); }
    }

    /**
     * Estimates the serialized size: 4 per node, string length, 24 per integer, 32 per float, key
     * length plus 4. For example {"a":"xy"} costs 4 + (1 + 4) + (4 + 2) = 15.
     */
    private static final class Budget {
        int nodes, chars;
        /**
         * Holds the containers on the current recursion path, compared by identity.
         */
        final IdentityHashMap<Object, Boolean> path = new IdentityHashMap<>();
        void add(int amount) throws IOException {
            // Comparing against SEND_MAX - chars instead of adding first keeps chars from
            // overflowing.
            if (amount < 0 || amount > SEND_MAX - chars) throw new IOException("cdp_arguments_invalid");
            chars += amount;
        }
        void visit(Object value, int depth) throws IOException, JSONException {
            // The root is depth 0; nesting deeper than 64 or visiting more than 16,384 nodes in
            // total fails.
            if (depth > 64 || ++nodes > 16384) throw new IOException("cdp_arguments_invalid");
            add(4);
            if (value == null || value == JSONObject.NULL || value instanceof Boolean) return;
            if (value instanceof String) { add(((String) value).length()); return; }
            if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
                add(24); return;
            }
            if (value instanceof Double || value instanceof Float) {
                double number = ((Number) value).doubleValue();
                // NaN and infinities are rejected because JSON has no literal for them.
                if (Double.isNaN(number) || Double.isInfinite(number)) {
                    throw new IOException("cdp_arguments_invalid");
                }
                add(32);
                return;
            }
            // Any other Java type, such as a Map or custom object put into a JSONObject, is
            // rejected.
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                throw new IOException("cdp_arguments_invalid");
            }
            // Re-entering a container already on the path means a cycle. Removal in finally lets
            // the same object appear again in a sibling position.
            if (path.put(value, Boolean.TRUE) != null) throw new IOException("cdp_arguments_invalid");
            try {
                if (value instanceof JSONObject) {
                    JSONObject object = (JSONObject) value;
                    Iterator<String> it = object.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        add(key.length() + 4);
                        visit(object.get(key), depth + 1);
                    }
                } else {
                    JSONArray array = (JSONArray) value;
                    for (int i = 0; i < array.length(); i++) visit(array.get(i), depth + 1);
                }
            } finally { path.remove(value); }
        }
    }
}
