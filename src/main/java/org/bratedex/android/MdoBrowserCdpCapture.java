/*
 * Checks an agent's capture request against a JSON stamp of the page's frame chain, turns it into
 * a native capture plan, and later proves that the same chain still holds. parse validates every
 * field and builds Row records, with root frame "f0" first and every later row naming an earlier
 * row as its parent. plan maps the CSS-pixel clip into the native snapshot's pixels. fence, run on
 * the worker through a Session, re-reads the frame graph, runs FENCE in each readable frame, and
 * compares each frame owner's geometry. It then repeats the root and graph checks. Session allows
 * one outstanding check at a time and reports every outcome to the result as a short code string.
 */
package org.bratedex.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Native identity gate for a CDP page capture. It uses no page timing, autoscroll,
 * idle wait, or retry loop: success means it read the exact viewport, document, and
 * frame chain snapshot, then proved that same chain again. */
final class MdoBrowserCdpCapture {
    /**
     * A JavaScript function expression that world() calls with per-frame arguments. It fails with
     * capture_changed when the frame's registered record no longer points at this document or id,
     * or when root/top placement differs. For the root it also needs a visualViewport with no zoom
     * or offset (size within 1 px, offsets within .01). Viewport and scroll must match within .05
     * and devicePixelRatio within .001. Any thrown error yields capture_guard_failed.
     */
    static final String FENCE =
        "(p=>{try{const bad=code=>({ok:false,code}),r=globalThis.__mdo_browser_use_local_frame_v1;" +
        "if(!r||r.documentNode!==document||r.document!==p.document||(p.root?self!==top:self===top))return bad('capture_changed');" +
        "if(![innerWidth,innerHeight,scrollX,scrollY,devicePixelRatio].every(Number.isFinite))return bad('capture_viewport_unsupported');" +
        "if(p.root){const v=globalThis.visualViewport;if(!v||![v.width,v.height,v.scale,v.offsetLeft,v.offsetTop].every(Number.isFinite)||v.scale<=0||" +
        "Math.abs(v.width-innerWidth)>1||Math.abs(v.height-innerHeight)>1||Math.abs(v.offsetLeft)>.01||Math.abs(v.offsetTop)>.01)return bad('capture_viewport_unsupported');}" +
        "if(Math.abs(innerWidth-p.viewport.width)>.05||Math.abs(innerHeight-p.viewport.height)>.05||" +
        "Math.abs(scrollX-p.scroll.x)>.05||Math.abs(scrollY-p.scroll.y)>.05||Math.abs(devicePixelRatio-p.device_pixel_ratio)>.001)return bad('capture_changed');" +
        "return {ok:true};}catch{return {ok:false,code:'capture_guard_failed'}}})";
    /**
     * The exact reply fence returns on success. Session compares worker bytes against it with
     * Arrays.equals, so any other payload counts as a failure.
     */
    private static final byte[] ACK = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
    /**
     * The only values accepted in column 5 of a stamp row; Row rejects anything else.
     */
    private static final Set<String> STATUS = new HashSet<>(Arrays.asList(
        "readable", "not_painted", "outside_capture", "opaque_geometry", "opaque_ancestor",
        "opaque_not_ready", "opaque_budget", "opaque_unreadable", "opaque_scale"));

    /**
     * Supplies an external reason to reject a check, or null; Session asks it before every check
     * and again when the worker completes.
     */
    interface Current { String rejection(); }

    final String captureKey;
    final String nativeDocument;
    final String document;
    /**
     * Parse has already checked that this equals both the message's and capture_context's
     * navigation values.
     */
    final long navigation;
    /**
     * Milliseconds, at most 10000 after parse caps it.
     */
    final long timeout;
    final double x;
    final double y;
    final double width;
    final double height;
    /**
     * ratio is the clip scale, in (0,1]; dpr is capture_context's device pixel ratio and is used
     * for every frame.
     */
    final double ratio;
    final double dpr;
    /**
     * Rows in stamp order; parse guarantees every parent appears before its child.
     */
    private final List<Row> rows;
    private final Row root;

    private MdoBrowserCdpCapture(String key, String nativeDocument, String document, long navigation,
                                 long timeout, double x, double y, double width, double height,
                                 double ratio, double dpr, List<Row> rows) {
        captureKey = key;
        this.nativeDocument = nativeDocument;
        this.document = document;
        this.navigation = navigation;
        this.timeout = timeout;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.ratio = ratio;
        this.dpr = dpr;
        this.rows = Collections.unmodifiableList(rows);
        // Index 0 is always frame "f0", which Row forces to be readable and edge-free.
        root = rows.get(0);
    }

    private static IOException invalid() { return new IOException("cdp_capture_request_invalid"); }
    private static IOException changed() { return new IOException("cdp_capture_changed"); }

    /**
     * Document ids: "d-" followed by hex groups of 8, 4, 4, 4 and 12 digits.
     */
    private static boolean local(Object value) {
        return value instanceof String && ((String) value)
            .matches("d-[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");
    }

    /**
     * Element refs: "e" plus 1 to 13 digits with no leading zero, so "e12" passes and "e0" or
     * "e012" fail.
     */
    private static boolean element(Object value) {
        return value instanceof String && ((String) value).matches("e[1-9][0-9]{0,12}");
    }

    /**
     * Strict tolerance used for all CSS-pixel comparisons: 100 against 100.04 matches, 100 against
     * 100.06 does not.
     */
    private static boolean near(double a, double b) { return Math.abs(a - b) < .05d; }

    /**
     * Accepts only JSON numbers, so a string such as "5" is rejected, as are NaN, infinities and
     * magnitudes above 1e8.
     */
    private static double number(Object value) throws IOException {
        if (!(value instanceof Number)) throw invalid();
        double out = ((Number) value).doubleValue();
        if (!Double.isFinite(out) || Math.abs(out) > 1e8d) throw invalid();
        return out;
    }

    /**
     * A non-empty string of at most max chars, returned unchanged.
     */
    private static String text(Object value, int max) throws IOException {
        if (!(value instanceof String) || ((String) value).isEmpty() ||
            ((String) value).length() > max) throw invalid();
        return (String) value;
    }

    /**
     * A positive whole number up to 2^53-1. For example 3.0 gives 3, while 0, 3.5 and 1e16 are
     * rejected.
     */
    private static long navigation(Object value) throws IOException {
        if (!(value instanceof Number)) throw invalid();
        double out = ((Number) value).doubleValue();
        if (!Double.isFinite(out) || out < 1d || out > 9007199254740991d ||
            out != Math.rint(out)) throw invalid();
        return (long) out;
    }

    /** Bounds nesting depth and container count, and rejects single quotes and
     * slashes outside strings, before handing the stamp to JSONTokener. */
    private static JSONTokener stampReader(Object value) throws IOException {
        // The 64 KiB length cap is applied before scanning.
        String text = text(value, 65_536);
        int depth = 0;
        int entries = 0;
        boolean string = false;
        boolean escape = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Inside a string only escapes and the closing quote matter; the escape flag keeps \"
            // from ending the string.
            if (string) {
                if (escape) escape = false;
                else if (c == '\\') escape = true;
                else if (c == '"') string = false;
            } else if (c == '"') string = true;
            else if (c == '[' || c == '{') {
                // depth limits nesting to 8, and entries counts every container opened anywhere in
                // the text, up to 512. Bracket kinds are not paired here; JSONTokener checks that.
                if (++depth > 8 || ++entries > 512) throw invalid();
            } else if (c == ']' || c == '}') {
                // A closer with no opener is rejected at once.
                if (--depth < 0) throw invalid();
            } else if (c == '\'' || c == '/') throw invalid();
        }
        // Unbalanced containers or an unterminated string end the stamp as invalid.
        if (depth != 0 || string) throw invalid();
        return new JSONTokener(text);
    }

    /**
     * Only unknown keys are rejected here; required keys are enforced by the readers that follow,
     * which throw on missing values.
     */
    private static void keys(JSONObject object, String... names) throws IOException {
        if (object == null) throw invalid();
        Set<String> allowed = new HashSet<>(Arrays.asList(names));
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            if (!allowed.contains(it.next())) throw invalid();
        }
    }

    /**
     * Every rejection is an IOException, mostly "cdp_capture_request_invalid". JSON library errors
     * are mapped to the same message.
     */
    static MdoBrowserCdpCapture parse(JSONObject message) throws IOException {
        try {
            keys(message, "channel", "id", "browser", "command", "agent", "navigation", "capture_key",
                "clip", "capture_context", "format", "max_bytes", "timeout_ms");
            // command must be "capture" and agent must be Boolean true, not a truthy string.
            if (!"capture".equals(message.opt("command")) ||
                !Boolean.TRUE.equals(message.opt("agent"))) throw invalid();
            // channel, id and browser are optional; id must be UUID-shaped, and browser is only
            // checked as a non-empty string of up to 100 chars.
            if (message.has("channel") && !"mdo-browser".equals(message.opt("channel"))) throw invalid();
            if (message.has("id") && !text(message.opt("id"), 36).matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")) throw invalid();
            if (message.has("browser")) text(message.opt("browser"), 100);
            String captureKey = text(message.opt("capture_key"), 128);
            if (!captureKey.matches("[a-zA-Z0-9._:-]{1,128}")) throw invalid();
            // optJSONObject gives null for a missing or non-object value, and keys() rejects null,
            // so both objects are required.
            JSONObject preview = message.optJSONObject("capture_context");
            JSONObject clip = message.optJSONObject("clip");
            keys(preview, "adapter", "native_document", "document", "navigation", "viewport",
                "scroll", "device_pixel_ratio", "frame_stamp");
            keys(clip, "x", "y", "width", "height", "scale");
            if (!"android-native-frames-v1".equals(preview.opt("adapter")) ||
                !MdoBrowserCdpFrameChain.document(preview.opt("native_document")) || !local(preview.opt("document")))
                throw invalid();
            // Both navigation values must be valid and equal.
            long navigation = navigation(message.opt("navigation"));
            if (navigation != navigation(preview.opt("navigation"))) throw invalid();
            // Only png is accepted, and other formats get their own error code.
            String format = message.has("format") ? text(message.opt("format"), 8) : "png";
            if (!"png".equals(format)) throw new IOException("cdp_capture_lossless_source_required");
            // Defaults are 262144 bytes and 10000 ms. Both must be whole numbers in range, so a
            // timeout of 30000 passes here and is capped to 10000 when the capture is built.
            double maxBytes = message.has("max_bytes") ? number(message.opt("max_bytes")) : 262_144d;
            double timeout = message.has("timeout_ms") ? number(message.opt("timeout_ms")) : 10_000d;
            if (maxBytes < 1d || maxBytes > 262_144d || maxBytes != Math.floor(maxBytes) ||
                timeout < 1d || timeout > 60_000d || timeout != Math.floor(timeout)) throw invalid();
            double cx = number(clip.opt("x"));
            double cy = number(clip.opt("y"));
            double width = number(clip.opt("width"));
            double height = number(clip.opt("height"));
            double scale = number(clip.opt("scale"));
            double dpr = number(preview.opt("device_pixel_ratio"));
            // Limits CSS area to 16,777,216 px and device-pixel area to 33,554,432. For example
            // 2048x2048 at dpr 2 is 16,777,216 and passes, but 4096x4096 at dpr 2 is 67,108,864
            // and fails.
            if (width <= 0d || height <= 0d || width > 32_768d || height > 32_768d || width * height > 16_777_216d ||
                dpr <= 0d || dpr > 16d || width * height * dpr * dpr > 33_554_432d || scale <= 0d || scale > 1d) throw invalid();
            JSONTokener stamp = stampReader(preview.opt("frame_stamp"));
            Object parsed = stamp.nextValue();
            // The stamp must be a single array with nothing after it; nextClean returns 0 at the
            // end of input.
            if (!(parsed instanceof JSONArray) || stamp.nextClean() != '\0') throw invalid();
            JSONArray raw = (JSONArray) parsed;
            if (raw.length() < 1 || raw.length() > 32) throw invalid();
            List<Row> rows = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < raw.length(); i++) {
                Row row = new Row(raw.optJSONArray(i));
                // Frame ids must be unique, and "f0" must appear at index 0 and nowhere else.
                if (!seen.add(row.frame) || row.frame.equals("f0") != (i == 0)) throw invalid();
                if (i > 0) {
                    Row parent = null;
                    // rows holds only earlier entries, so a parent must precede its child. An
                    // edge's owner document must equal the parent's readable document, which means
                    // a parent with no document rejects any edge. opaque_ancestor is allowed only
                    // under a parent with no document.
                    for (Row candidate : rows) if (candidate.frame.equals(row.parent)) parent = candidate;
                    if (parent == null || row.edge != null &&
                        !Objects.equals(row.edge.document, parent.document) ||
                        row.status.equals("opaque_ancestor") && parent.document != null) throw invalid();
                }
                rows.add(row);
            }
            Row root = rows.get(0);
            // The root row must agree with capture_context on both document ids, viewport size and
            // scroll, within .05.
            Viewport expected = new Viewport(preview.optJSONObject("viewport"));
            Box scroll = new Box(preview.optJSONObject("scroll"), false);
            if (!root.nativeDocument.equals(preview.opt("native_document")) ||
                !root.document.equals(preview.opt("document")) ||
                !near(root.viewport.width, expected.width) ||
                !near(root.viewport.height, expected.height) ||
                !near(root.scroll.x, scroll.x) || !near(root.scroll.y, scroll.y)) throw invalid();
            return new MdoBrowserCdpCapture(captureKey, root.nativeDocument, root.document, navigation,
                (long) Math.min(10_000d, timeout), cx, cy, width, height, scale, dpr, rows);
        } catch (JSONException bad) { throw invalid(); }
    }

    /**
     * Rejects with cdp_capture_changed when the native snapshot is absent or belongs to another
     * document or navigation.
     */
    MdoBrowserCapture.Plan plan(MdoBrowserCapture.Snapshot snapshot) throws IOException {
        if (snapshot == null || !snapshot.document.equals(nativeDocument) ||
            snapshot.navigation != navigation) throw changed();
        // The clip is in page coordinates and must sit inside the root viewport with 1 CSS px
        // slack. With scroll (0,500) and viewport 400x800, y may range from 499 up to y+height of
        // 1301.
        if (x < root.scroll.x - 1d || y < root.scroll.y - 1d ||
            x + width > root.scroll.x + root.viewport.width + 1d ||
            y + height > root.scroll.y + root.viewport.height + 1d)
            throw new IOException("cdp_capture_region_outside_viewport");
        // snapshot.scale is native pixels per CSS pixel. The viewport must scale to the snapshot
        // size within 2 native px, and the scroll within 1.
        double nativeScale = snapshot.scale;
        if (Math.abs(root.viewport.width * nativeScale - snapshot.width) > 2d ||
            Math.abs(root.viewport.height * nativeScale - snapshot.height) > 2d ||
            Math.abs(root.scroll.x * nativeScale - snapshot.scrollX) > 1d ||
            Math.abs(root.scroll.y * nativeScale - snapshot.scrollY) > 1d) throw changed();
        try {
            // Converts the clip to native pixels relative to the viewport: x=50, scroll.x=0 and
            // scale 2.5 give 125. The output ratio is min(1, ratio*dpr/scale), so ratio .5, dpr
            // 2.5 and scale 2.5 give .5. Format and byte limit are passed as fixed values.
            return new MdoBrowserCapture.Plan(snapshot, (x - root.scroll.x) * nativeScale,
                (y - root.scroll.y) * nativeScale, width * nativeScale, height * nativeScale,
                Math.min(1d, ratio * dpr / nativeScale), "png", 262_144, timeout);
        } catch (IllegalArgumentException bad) { throw invalid(); }
    }

    /**
     * Output pixels per CSS pixel on the tighter axis, divided by dpr. A 200x100 clip output at
     * 500x250 with dpr 2.5 gives min(2.5, 2.5)/2.5 = 1.
     */
    double reportedScale(MdoBrowserCapture.Plan plan) {
        return Math.min(plan.outputWidth / width, plan.outputHeight / height) / dpr;
    }

    /**
     * Linear search over at most 32 rows; returns null for an unknown frame.
     */
    private Row row(String frame) {
        for (Row row : rows) if (row.frame.equals(frame)) return row;
        return null;
    }

    private void graph(MdoBrowserCdpFrames frames, MdoBrowserCdpWorker.Deadline deadline)
        throws IOException, JSONException {
        // The refreshed tree must be complete and hold exactly as many frames as the stamp.
        JSONObject tree = frames.refresh(deadline);
        JSONArray rows = tree.optJSONArray("frames");
        if (!Boolean.TRUE.equals(tree.opt("complete")) || rows == null || rows.length() != this.rows.size())
            throw changed();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Each reported id must map to a distinct stamp row, and the counts are equal, so the
            // two frame sets match exactly. Native document, parent (JSON null for the root),
            // loading and isolated must all be unchanged.
            Row expected = row(row.optString("id", null));
            if (expected == null || !seen.add(expected.frame) ||
                !expected.nativeDocument.equals(row.opt("document")) ||
                !Objects.equals(expected.parent == null ? JSONObject.NULL : expected.parent, row.opt("parent")) ||
                !Boolean.valueOf(expected.loading).equals(row.opt("loading")) ||
                !Boolean.valueOf(expected.isolated).equals(row.opt("isolated"))) throw changed();
        }
    }

    private void world(MdoBrowserCdpFrames frames, Row row, MdoBrowserCdpWorker.Deadline deadline)
        throws IOException, JSONException {
        // Builds FENCE's argument from the row's stamp values. device_pixel_ratio is the
        // capture-wide dpr even in child frames.
        JSONObject args = new JSONObject().put("root", row.frame.equals("f0"))
            .put("document", row.document)
            .put("viewport", new JSONObject().put("width", row.viewport.width).put("height", row.viewport.height))
            .put("scroll", new JSONObject().put("x", row.scroll.x).put("y", row.scroll.y))
            .put("device_pixel_ratio", dpr);
        // The script runs in the row's frame, bound to its native document; only the result's
        // "value" object is examined.
        JSONObject value = frames.evaluate(row.frame, row.nativeDocument, FENCE + "(" + args.toString() + ")",
            false, deadline).optJSONObject("value");
        if (value == null || !Boolean.TRUE.equals(value.opt("ok"))) {
            String code = value == null ? null : value.optString("code", null);
            // Script codes shaped like capture_xxx get a "cdp_" prefix, so capture_changed becomes
            // cdp_capture_changed; anything else becomes cdp_capture_guard_failed.
            throw new IOException(code != null && code.matches("capture_[a-z_]{1,45}") ?
                "cdp_" + code : "cdp_capture_guard_failed");
        }
    }

    /** Re-reads the frame graph, each readable frame's viewport and each frame owner,
     * and rejects any difference from the parsed stamp. */
    byte[] fence(MdoBrowserCdpBinding binding, MdoBrowserCdpWorker.Deadline deadline) throws IOException {
        // Any failed comparison throws cdp_capture_changed and skips every later step.
        try {
            MdoBrowserCdpFrames frames = binding.frames();
            graph(frames, deadline);
            for (Row row : rows) {
                // Only readable rows have a document to run FENCE against.
                if (row.document != null) world(frames, row, deadline);
                // Rows without an owner edge, such as the root, opaque_not_ready and
                // opaque_ancestor rows, skip the owner check.
                if (row.edge == null) continue;
                // Parse guaranteed the parent exists and is readable whenever an edge is present,
                // so parent and its viewport and scroll are non-null here.
                Row parent = row(row.parent);
                JSONObject parentVisible = frames.owner("capture_owner", row.frame, row.nativeDocument, null, deadline);
                JSONObject owner = parentVisible.optJSONObject("value");
                JSONObject ownerValue = owner == null ? null : owner.optJSONObject("owner");
                // The owner lookup must report the stamped parent frame and native document, and
                // the owner element's document and ref must match the edge.
                if (!parent.frame.equals(parentVisible.opt("parent")) ||
                    !parent.nativeDocument.equals(parentVisible.opt("parent_document")) ||
                    ownerValue == null || !row.edge.document.equals(ownerValue.opt("document")) ||
                    !row.edge.ref.equals(ownerValue.opt("ref"))) throw changed();
                // For opaque_geometry the owner read must still fail, with one of the two listed
                // codes.
                if (row.status.equals("opaque_geometry")) {
                    JSONObject error = owner.optJSONObject("error");
                    if (!Boolean.FALSE.equals(owner.opt("ok")) || error == null ||
                        !Arrays.asList("unsupported_geometry", "frame_ancestry_limit")
                            .contains(error.opt("code"))) throw changed();
                } else {
                    // For other statuses the read must succeed. painted must be false exactly when
                    // the status is not_painted. Box, content, parent viewport and parent scroll
                    // must each match within .05.
                    if (!Boolean.TRUE.equals(owner.opt("ok")) ||
                        !Boolean.valueOf(!row.status.equals("not_painted")).equals(owner.opt("painted")) ||
                        !row.edge.box.matches(owner.optJSONObject("box")) ||
                        !row.edge.content.matches(owner.optJSONObject("content")) ||
                        !parent.viewport.matches(owner.optJSONObject("viewport"))) throw changed();
                    JSONObject scroll = owner.optJSONObject("scroll");
                    if (scroll == null || !near(parent.scroll.x, number(scroll.opt("x"))) ||
                        !near(parent.scroll.y, number(scroll.opt("y")))) throw changed();
                }
            }
            // Checking the root and the graph again after the per-frame reads catches a change
            // that happened while those reads ran.
            world(frames, root, deadline);
            graph(frames, deadline);
            // A copy is returned so the shared ACK bytes cannot be altered by the receiver.
            return ACK.clone();
        } catch (JSONException bad) { throw new IOException("cdp_capture_guard_failed"); }
    }

    Session session(MdoBrowserCdpWorker worker, MdoBrowserCdpMarker marker, Current current) {
        return new Session(worker, marker, current);
    }

    /**
     * The marker's lease must be the same object as the document owner's lease. Lease, handoff and
     * owner must all be current, and the handoff must own the document; otherwise no session is
     * created.
     */
    Session attachedSession(MdoBrowserCdpWorker worker, MdoBrowserCdpMarker marker, Current current,
                            MdoBrowserCdpPopupBroker.Handoff handoff,
                            MdoBrowserCdpPopupNative.Document documentOwner) throws IOException {
        if (worker == null || marker == null || current == null || handoff == null ||
            documentOwner == null || marker.lease() != documentOwner.lease || !marker.lease().current() ||
            !handoff.current() || !handoff.owns(documentOwner) || !documentOwner.current())
            throw new IOException("cdp_capture_scope_unavailable");
        return new Session(worker, marker, current, handoff, documentOwner);
    }

    final class Session implements AutoCloseable {
        private final MdoBrowserCdpWorker worker;
        private final MdoBrowserCdpMarker marker;
        private final Current current;
        private final MdoBrowserCdpPopupBroker.Handoff handoff;
        private final MdoBrowserCdpPopupNative.Document documentOwner;
        /**
         * closed and pending are read and written from check, close and the worker completion
         * without locking.
         */
        private boolean closed;
        private boolean pending;

        Session(MdoBrowserCdpWorker worker, MdoBrowserCdpMarker marker, Current current) {
            this(worker, marker, current, null, null);
        }

        Session(MdoBrowserCdpWorker worker, MdoBrowserCdpMarker marker, Current current,
                MdoBrowserCdpPopupBroker.Handoff handoff,
                MdoBrowserCdpPopupNative.Document documentOwner) {
            this.worker = worker;
            this.marker = marker;
            this.current = current;
            this.handoff = handoff;
            this.documentOwner = documentOwner;
        }

        /**
         * closed is checked again after current.rejection() so that a close during that call
         * reports capture_cancelled. An external reason comes before lease or handoff changes.
         */
        private String rejection() {
            if (closed) return "capture_cancelled";
            String reason = current.rejection();
            if (closed) return "capture_cancelled";
            if (reason != null) return reason;
            return !marker.lease().current() ||
                handoff != null && (!handoff.current() || !handoff.owns(documentOwner) ||
                    !documentOwner.current()) ? "capture_changed" : null;
        }

        /**
         * Checks run in a fixed order: rejection, then a busy guard, then a reserve under 100 ms,
         * which reports capture_timed_out.
         */
        void check(long reserve, MdoBrowserCapture.Checked result) {
            String reason = rejection();
            if (reason != null) { result.complete(reason); return; }
            if (pending) { result.complete("capture_guard_busy"); return; }
            if (reserve < 100L) { result.complete("capture_timed_out"); return; }
            try {
                // pending is set before submitting so a second check reports capture_guard_busy
                // until the completion clears it.
                pending = true;
                MdoBrowserCdpWorker.Completion completion = operation -> {
                    pending = false;
                    String outcome = rejection();
                    // A current rejection outranks the worker's error code, and only then must the
                    // bytes equal ACK. A null outcome means the fence passed.
                    if (outcome == null && operation.code != null) outcome = code(operation.code);
                    if (outcome == null && !Arrays.equals(ACK, operation.bytes))
                        outcome = "capture_guard_failed";
                    result.complete(outcome);
                };
                // Caps the worker timeout at 15 s; the cast cannot overflow once capped.
                int timeout = (int) Math.min(15_000L, reserve);
                // Attached sessions go through submitDocument so the worker stays scoped to the
                // handed-off document.
                if (handoff == null) worker.submit(marker, timeout, false,
                    MdoBrowserCdpCapture.this::fence, completion);
                else worker.submitDocument(marker, handoff, documentOwner, timeout, false,
                    MdoBrowserCdpCapture.this::fence, completion);
            } catch (IOException invalid) {
                // A submit failure is reported through the same code mapping, with pending
                // cleared.
                pending = false;
                result.complete(code(invalid.getMessage()));
            }
        }

        /**
         * Idempotent. An in-flight fence is cancelled via the marker's lease, and a later
         * completion sees closed and reports capture_cancelled.
         */
        @Override public void close() {
            if (!closed) {
                closed = true;
                if (pending) { pending = false; worker.cancel(marker.lease()); }
            }
        }
    }

    /**
     * Maps messages to result codes. null gives capture_guard_failed, any message containing
     * "timeout" or "cancelled" maps to those codes, and lowercase underscore text up to 63 chars
     * such as "cdp_capture_changed" passes through. Anything else, for example "Bad Thing", gives
     * capture_guard_failed.
     */
    private static String code(String value) {
        if (value == null) return "capture_guard_failed";
        if (value.contains("timeout")) return "capture_timed_out";
        if (value.contains("cancelled")) return "capture_cancelled";
        return value.matches("[a-z_]{1,63}") ? value : "capture_guard_failed";
    }

    private static final class Box {
        final double x, y, width, height;
        Box(JSONObject value, boolean withSize) throws IOException {
            // A scroll box must hold exactly 2 entries and a sized box exactly 4. number() rejects
            // a missing key, so stray names fail too.
            if (value == null || value.length() != (withSize ? 4 : 2)) throw invalid();
            x = number(value.opt("x")); y = number(value.opt("y"));
            width = withSize ? number(value.opt("width")) : 0d;
            height = withSize ? number(value.opt("height")) : 0d;
            if (withSize && (width < 0d || height < 0d || width > 32_768d || height > 32_768d))
                throw invalid();
        }
        /**
         * Compares all four fields within .05; used only on sized edge boxes.
         */
        boolean matches(JSONObject value) throws IOException {
            return value != null && near(x, number(value.opt("x"))) && near(y, number(value.opt("y"))) &&
                near(width, number(value.opt("width"))) && near(height, number(value.opt("height")));
        }
    }

    private static final class Viewport {
        final double width, height;
        Viewport(JSONObject value) throws IOException {
            // Exactly two entries, both positive and at most 32768.
            if (value == null || value.length() != 2) throw invalid();
            width = number(value.opt("width")); height = number(value.opt("height"));
            if (width <= 0d || height <= 0d || width > 32_768d || height > 32_768d) throw invalid();
        }
        boolean matches(JSONObject value) throws IOException {
            return value != null && near(width, number(value.opt("width"))) && near(height, number(value.opt("height")));
        }
    }

    private static final class Edge {
        final String document, ref;
        final Box box, content;
        Edge(JSONObject value, boolean unsupportedGeometry) throws IOException {
            // Only owner, content and box may appear. owner is required and needs a document id
            // and an element ref.
            if (value == null || value.length() < 1 || value.length() > 3) throw invalid();
            for (Iterator<String> it = value.keys(); it.hasNext(); )
                if (!Arrays.asList("owner", "content", "box").contains(it.next())) throw invalid();
            JSONObject owner = value.optJSONObject("owner");
            if (owner == null || !local(owner.opt("document")) || !element(owner.opt("ref"))) throw invalid();
            for (Iterator<String> it = owner.keys(); it.hasNext(); )
                if (!Arrays.asList("ok", "document", "ref").contains(it.next())) throw invalid();
            // An optional "ok" on the owner must be true.
            if (owner.has("ok") && !Boolean.TRUE.equals(owner.opt("ok"))) throw invalid();
            document = (String) owner.opt("document");
            ref = (String) owner.opt("ref");
            content = unsupportedGeometry ? null : new Box(value.optJSONObject("content"), true);
            box = unsupportedGeometry ? null : new Box(value.optJSONObject("box"), true);
            if (unsupportedGeometry && (value.has("content") || value.has("box"))) throw invalid();
        }
    }

    private static final class Row {
        final String frame, nativeDocument, parent, document, status;
        final boolean loading, isolated;
        final Box scroll;
        final Viewport viewport;
        final Edge edge;
        /**
         * Column layout: frame, native document, parent, loading, isolated, status, document,
         * scroll, viewport, edge.
         */
        Row(JSONArray value) throws IOException, JSONException {
            if (value == null || value.length() != 10 || !MdoBrowserCdpFrameChain.frame(value.opt(0)) ||
                !MdoBrowserCdpFrameChain.document(value.opt(1)) || !(value.opt(3) instanceof Boolean) ||
                !(value.opt(4) instanceof Boolean) || !(value.opt(5) instanceof String) ||
                !STATUS.contains(value.opt(5))) throw invalid();
            frame = value.getString(0); nativeDocument = value.getString(1);
            // A non-string parent becomes null, which the checks below reject for every frame
            // except the root.
            parent = value.opt(2) == JSONObject.NULL || !(value.opt(2) instanceof String) ? null : (String) value.opt(2);
            // The root's parent must be JSON null; other frames need a valid parent id that
            // differs from their own.
            if (frame.equals("f0") ? value.opt(2) != JSONObject.NULL :
                !MdoBrowserCdpFrameChain.frame(parent) || frame.equals(parent)) throw invalid();
            loading = value.getBoolean(3); isolated = value.getBoolean(4); status = value.getString(5);
            // A readable frame must be loaded and isolated, with a document id, scroll and
            // viewport.
            if (status.equals("readable")) {
                if (loading || !isolated || !local(value.opt(6))) throw invalid();
                document = value.getString(6);
                scroll = new Box(value.optJSONObject(7), false);
                viewport = new Viewport(value.optJSONObject(8));
            } else {
                // Non-readable rows must carry JSON null in columns 6 to 8.
                if (value.opt(6) != JSONObject.NULL || value.opt(7) != JSONObject.NULL ||
                    value.opt(8) != JSONObject.NULL) throw invalid();
                document = null; scroll = null; viewport = null;
            }
            // Only JSON null means no edge; any other non-object makes Edge throw.
            edge = value.opt(9) == JSONObject.NULL ? null : new Edge(value.optJSONObject(9), status.equals("opaque_geometry"));
            if (frame.equals("f0") && (!status.equals("readable") || edge != null)) throw invalid();
            // opaque_not_ready needs a loading or non-isolated frame and no edge.
            if (status.equals("opaque_not_ready") && (!loading && isolated || edge != null)) throw invalid();
            if (status.equals("opaque_ancestor") && edge != null) throw invalid();
            // These statuses need an edge on non-root frames; opaque_budget is the one status
            // where an edge is optional.
            if (!frame.equals("f0") && Arrays.asList("readable", "opaque_geometry",
                "opaque_scale", "not_painted", "outside_capture", "opaque_unreadable")
                .contains(status) && edge == null) throw invalid();
            // Any frame with an owner edge must be loaded and isolated.
            if (edge != null && (loading || !isolated)) throw invalid();
        }
    }
}
