package org.bratedex.android;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** What a response paused at the Response stage declares about itself. */
final class MdoBrowserCdpResponse {
    // MIME types the WebView shows itself; other documents become download candidates.
    private static final List<String> RENDERED = Arrays.asList("application/xhtml+xml",
            "application/xml", "application/json", "application/javascript",
            "multipart/x-mixed-replace");

    /** "candidate" (a document the WebView would not show), "pass", or "abort" (malformed). */
    final String kind;
    final String frame;
    final String name;
    final String mime;
    final long declaredLength;

    private MdoBrowserCdpResponse(String kind, String frame, String name, String mime,
                                  long declaredLength) {
        this.kind = kind;
        this.frame = frame;
        this.name = name;
        this.mime = mime;
        this.declaredLength = declaredLength;
    }

    /** Classifies the params of a Response-stage Fetch.requestPaused. */
    static MdoBrowserCdpResponse paused(JSONObject params) {
        Object frame = params.opt("frameId");
        Object status = params.opt("responseStatusCode");
        JSONObject request = params.optJSONObject("request");
        Object url = request == null ? null : request.opt("url");
        Map<String, String> headers = new HashMap<>();
        boolean malformed = !(frame instanceof String) || !MdoBrowserCdpJson.token((String) frame)
                || !(url instanceof String) || status != null && !(status instanceof Integer);
        JSONArray list = params.optJSONArray("responseHeaders");
        for (int index = 0; list != null && index < list.length(); index++) {
            JSONObject header = list.optJSONObject(index);
            Object key = header == null ? null : header.opt("name");
            Object value = header == null ? null : header.opt("value");
            if (!(key instanceof String) || !(value instanceof String)) {
                malformed = true;
                continue;
            }
            String previous = headers.put(((String) key).toLowerCase(Locale.ROOT),
                    (String) value);
            malformed |= previous != null && !previous.equals(value)
                    && ("content-length".equalsIgnoreCase((String) key)
                    || "content-disposition".equalsIgnoreCase((String) key));
        }
        String length = headers.get("content-length");
        long declared = length != null && length.trim().matches("[0-9]{1,18}")
                ? Long.parseLong(length.trim()) : -1;
        String type = headers.getOrDefault("content-type", "");
        String mime = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (!mime.matches("[a-z0-9!#$&^_.+-]{1,64}/[a-z0-9!#$&^_.+-]{1,64}")) {
            mime = "application/octet-stream";
        }
        String disposition = headers.get("content-disposition");
        boolean attachment = disposition != null && disposition.trim().toLowerCase(Locale.ROOT)
                .startsWith("attachment");
        boolean rendered = type.trim().isEmpty() || mime.startsWith("text/")
                || mime.startsWith("image/") || mime.startsWith("audio/")
                || mime.startsWith("video/") || RENDERED.contains(mime);
        String kind = malformed ? "abort" : "Document".equals(params.opt("resourceType"))
                && status != null && (Integer) status >= 200 && (Integer) status < 300
                && (attachment || !rendered) ? "candidate" : "pass";
        return new MdoBrowserCdpResponse(kind, frame instanceof String ? (String) frame : null,
                name(disposition, url instanceof String ? (String) url : ""), mime, declared);
    }

    /** The file name from filename* (RFC 5987), filename, or the URL's last segment. */
    private static String name(String disposition, String url) {
        String name = null;
        if (disposition != null) {
            for (String part : disposition.split(";")) {
                int equals = part.indexOf('=');
                String key = equals < 0 ? "" : part.substring(0, equals).trim()
                        .toLowerCase(Locale.ROOT);
                String value = equals < 0 ? "" : part.substring(equals + 1).trim();
                if (key.equals("filename*") && value.toLowerCase(Locale.ROOT)
                        .startsWith("utf-8''")) {
                    name = decode(value.substring(7));
                    break;
                }
                if (key.equals("filename") && name == null) {
                    name = value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")
                            ? value.substring(1, value.length() - 1).replace("\\", "") : value;
                }
            }
        }
        if (name == null || name.isEmpty()) {
            name = Uri.parse(url).getLastPathSegment();
        }
        String clean = name == null ? "" : name.replaceAll("[\\x00-\\x1f\\x7f/\\\\:*?\"<>|]", "_")
                .replaceAll("^[.\\s]+|[.\\s]+$", "");
        if (clean.length() > 128) {
            clean = clean.substring(clean.length() - 128);
        }
        return clean.isEmpty() ? "download" : clean;
    }

    private static String decode(String encoded) {
        byte[] bytes = new byte[encoded.length()];
        int count = 0;
        for (int index = 0; index < encoded.length(); index++) {
            char c = encoded.charAt(index);
            if (c == '%' && index + 2 < encoded.length()
                    && Character.digit(encoded.charAt(index + 1), 16) >= 0
                    && Character.digit(encoded.charAt(index + 2), 16) >= 0) {
                bytes[count++] = (byte) Integer.parseInt(encoded.substring(index + 1, index + 3),
                        16);
                index += 2;
            } else {
                bytes[count++] = (byte) c;
            }
        }
        return new String(bytes, 0, count, StandardCharsets.UTF_8);
    }
}
