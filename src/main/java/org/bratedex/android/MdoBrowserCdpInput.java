/*
 * Checks an agent's input request and runs it through a delegate, and before each guarded step it
 * uses page scripts to confirm that the frame chain, viewport and target element are unchanged.
 * parse checks the request JSON against a Layout and builds an immutable request. run and
 * runAttached give the action to an MdoBrowserInput delegate along with a Guard. Each guard check
 * submits fence to the worker. fence runs ROOT in the top frame and TARGET in the innermost frame,
 * then maps the target point back up the frame chain. The mutable pending and refusal fields are
 * shared by guard checks and completions, and once a refusal is recorded every later check returns
 * it.
 */
package org.bratedex.android;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowserCdpInput {
    /**
     * Returns a reason that input must stop, or null; it is asked first on every guard check and
     * every worker completion.
     */
    interface Current { String rejection(); }
    /**
     * Viewport snapshot the request was made against: width and height are compared with inner
     * sizes times scale, and x and y times scale must fall inside them.
     */
    static final class Layout {
        final int width, height, scrollX, scrollY; final double scale;
        Layout(int width, int height, int scrollX, int scrollY, double scale)
                throws IOException {
            // Bounds: width and height from 1 to 16384, and scale finite in (0, 32]; scroll
            // offsets are not range-checked.
            if (width < 1 || height < 1 || width > 16384 || height > 16384
                    || !Double.isFinite(scale) || scale <= 0d || scale > 32d)
                throw problem("cdp_input_layout_invalid");
            this.width = width;
            this.height = height;
            this.scrollX = scrollX;
            this.scrollY = scrollY;
            this.scale = scale;
        }
        /**
         * Requires exact equality of every field, including the double scale; a null argument
         * gives false.
         */
        boolean matches(Layout other) {
            return other != null && width == other.width && height == other.height
                    && scrollX == other.scrollX && scrollY == other.scrollY
                    && scale == other.scale;
        }
    }
    /**
     * Page script for the top frame. It fails with frame_changed if it runs in a subframe or if
     * the local frame helper is missing or bound to another document. It rejects a zoomed or
     * offset visual viewport. It then compares innerWidth and innerHeight times scale with the
     * layout within 2, and scroll times scale within 1.
     */
    static final String ROOT =
            "(p=>{try{const r=globalThis.__mdo_browser_use_local_frame_v1,"
                    + "v=visualViewport;if(self!==top||!r||r.documentNode!==document)"
                    + "return {ok:false,code:'frame_changed'};"
                    + "if(!v||![innerWidth,innerHeight,scrollX,scrollY,v.width,v.height,v.scale,v.offsetLeft,v.offsetTop].every(Number.isFinite)||v.scale<=0||Math.abs(v.width-innerWidth)>1||Math.abs(v.height-innerHeight)>1||Math.abs(v.offsetLeft)>.01||Math.abs(v.offsetTop)>.01)"
                    + "return {ok:false,code:'input_viewport_unsupported'};"
                    + "return Math.abs(innerWidth*p.scale-p.width)>2||"
                    + "Math.abs(innerHeight*p.scale-p.height)>2||"
                    + "Math.abs(scrollX*p.scale-p.scrollX)>1||"
                    + "Math.abs(scrollY*p.scale-p.scrollY)>1?"
                    + "{ok:false,code:'input_viewport_changed'}:{ok:true};"
                    + "}catch{return {ok:false,code:'input_guard_failed'}}})";
    /**
     * Page script for the innermost frame. It finds the element by ref again and fails if its
     * frame is not f0. For focus it focuses the element and for key or text it verifies focus. It
     * prepares the element with no scrolling and, for click or move, makes sure the prepared point
     * hits no child frame. Wheel uses scrollPoint on the translated point instead. It returns the
     * point to act on.
     */
    static final String TARGET =
            "(p=>{try{const bad=code=>({ok:false,code}),r=globalThis.__mdo_browser_use_local_frame_v1;"
                    + "if(!r||r.documentNode!==document||r.document!==p.document)return bad('frame_changed');"
                    + "if(p.kind==='wheel'){const hit=r.scrollPoint({document:p.document,ref:p.ref,point:p.point});"
                    + "return hit.ok&&hit.hit_ref===p.ref?{ok:true,point:hit.point}:bad('input_target_changed');}"
                    + "const options={document:p.document,target:{ref:p.ref},op:'key'},found=r.locate(options);"
                    + "if(!found.ok||found.element.ref!==p.ref||found.element.frame!=='f0')return bad('input_target_changed');"
                    + "if(['focus','key','text'].includes(p.kind)){const checked=p.kind==='focus'?r.focus(options):r.verify(options);"
                    + "if(!checked.ok||!checked.focused||!document.hasFocus())return bad('input_focus_lost');}"
                    + "const prepared=r.prepare({...options,op:p.kind==='move'?'hover':p.kind==='click'?'click':'key',scroll:false});"
                    + "if(!prepared.ok||prepared.document!==p.document||prepared.element.ref!==p.ref)return bad('input_target_changed');"
                    + "if(p.kind==='click'||p.kind==='move'){const hit=r.visualPoint({document:p.document,point:prepared.point});"
                    + "if(!hit.ok||hit.frame_ref!==null)return bad('input_target_changed');}"
                    + "if(r.documentNode!==document||r.document!==p.document)return bad('frame_changed');"
                    + "return {ok:true,point:prepared.point};"
                    + "}catch{return {ok:false,code:'input_guard_failed'}}})";

    /**
     * The request fields fixed by parse; text is set only for text, key only for key, and x, y, dx
     * and dy stay 0 unless the kind is click, move or wheel.
     */
    final String kind, document, ref, text, key;
    final int modifiers;
    final double x, y, dx, dy;
    final Layout layout;
    final MdoBrowserCdpFrameChain pins;
    /**
     * pending is true while a fence submitted by the guard has not completed; refusal holds the
     * first stop code and makes every later check fail with it.
     */
    private boolean pending; private String refusal;

    private MdoBrowserCdpInput(String kind, String document, String ref,
            String text, String key, int modifiers, double x, double y, double dx,
            double dy, Layout layout, MdoBrowserCdpFrameChain pins) {
        this.kind = kind; this.document = document; this.ref = ref; this.text = text;
        this.key = key; this.modifiers = modifiers; this.x = x; this.y = y;
        this.dx = dx; this.dy = dy; this.layout = layout; this.pins = pins;
    }
    private static IOException problem(String code) { return new IOException(code); }
    /**
     * Accepts only a String of at most limit UTF-16 units, with no NUL and only paired surrogates,
     * so the text reaching the delegate is well-formed Unicode.
     */
    private static String string(Object value, int limit) throws IOException {
        if (!(value instanceof String) || ((String)value).length() > limit)
            throw problem("cdp_input_request_invalid");
        String s = (String)value;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 0) throw problem("cdp_input_request_invalid");
            // A high surrogate must be followed right away by a low one, which the ++i skips over;
            // a lone low surrogate is rejected in the else branch.
            if (Character.isHighSurrogate(c)) {
                if (++i >= s.length() || !Character.isLowSurrogate(s.charAt(i)))
                    throw problem("cdp_input_request_invalid");
            } else if (Character.isLowSurrogate(c))
                throw problem("cdp_input_request_invalid");
        }
        return s;
    }
    /**
     * Rejects non-numbers, including numeric strings, as well as NaN and infinities.
     */
    private static double number(Object value) throws IOException {
        if (!(value instanceof Number)
                || !Double.isFinite(((Number)value).doubleValue()))
            throw problem("cdp_input_request_invalid");
        return ((Number)value).doubleValue();
    }
    /**
     * Every failure throws an IOException whose message is a cdp_input_ code. Requests must carry
     * command input and agent true.
     */
    static MdoBrowserCdpInput parse(JSONObject input, Layout layout)
            throws IOException {
        if (input == null || layout == null || !"input".equals(input.opt("command"))
                || !Boolean.TRUE.equals(input.opt("agent")))
            throw problem("cdp_input_request_invalid");
        String kind = string(input.opt("kind"), 16);
        if (!kind.matches("focus|click|move|wheel|key|text"))
            throw problem("cdp_input_kind_unsupported");
        // Allowed keys depend on the kind, so an extra field anywhere, for example text on a
        // click, rejects the whole request.
        java.util.Set<String> allowed = new java.util.HashSet<>(java.util.Arrays.asList(
                "channel", "id", "browser", "command", "agent", "navigation", "kind",
                "input_document", "input_ref", "frame_chain", "frame_snapshot"));
        boolean point = kind.matches("click|move|wheel");
        boolean focus = kind.matches("focus|key|text");
        if (point) allowed.addAll(java.util.Arrays.asList(
                "x", "y", "dx", "dy", "button", "click_count"));
        if (focus) allowed.addAll(java.util.Arrays.asList(
                "focus_document", "focus_ref"));
        if (kind.equals("key")) allowed.add("key");
        if (kind.equals("text")) allowed.add("text");
        java.util.Iterator<String> keys = input.keys();
        while (keys.hasNext()) if (!allowed.contains(keys.next()))
            throw problem("cdp_input_request_invalid");
        if (input.has("channel") && !"mdo-browser".equals(input.opt("channel")))
            throw problem("cdp_input_request_invalid");
        // id, when present, must look like a UUID (36 characters, hex groups 8-4-4-4-12).
        if (input.has("id") && !string(input.opt("id"), 36).matches(
                "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}"))
            throw problem("cdp_input_request_invalid");
        if (input.has("browser") && string(input.opt("browser"), 100).isEmpty())
            throw problem("cdp_input_request_invalid");
        // navigation must be a whole number from 1 to 2^53-1, the largest integer a double holds
        // exactly.
        double navigation = number(input.opt("navigation"));
        if (navigation < 1d || navigation > 9007199254740991d
                || navigation != Math.floor(navigation))
            throw problem("cdp_input_request_invalid");
        String docref = string(input.opt("input_document"), 38);
        String ref = string(input.opt("input_ref"), 14);
        // The document ref is d- plus a UUID (38 characters) and the element ref is e plus 1 to 13
        // digits with no leading zero, which fits the limit of 14.
        if (!docref.matches("d-[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
                || !ref.matches("e[1-9][0-9]{0,12}"))
            throw problem("cdp_input_request_invalid");
        // For focus, key and text, the focus fields must repeat the input document and ref
        // exactly.
        if (focus && (!docref.equals(input.opt("focus_document"))
                || !ref.equals(input.opt("focus_ref"))))
            throw problem("cdp_input_focus_mismatch");
        double x = 0, y = 0, dx = 0, dy = 0;
        if (point) {
            x = number(input.opt("x")); y = number(input.opt("y"));
            // The point must lie inside the layout once scaled: with width 1080 and scale 2.5, x
            // must be below 432.
            if (x < 0 || y < 0 || x > 32768 || y > 32768
                    || layout.scale * x >= layout.width || layout.scale * y >= layout.height)
                throw problem("cdp_input_coordinate_invalid");
            dx = input.has("dx") ? number(input.opt("dx")) : 0d;
            dy = input.has("dy") ? number(input.opt("dy")) : 0d;
            if (Math.abs(dx) > 32768 || Math.abs(dy) > 32768)
                throw problem("cdp_input_scroll_invalid");
            // Only a left button and a single click are accepted; both fields may be left out.
            if ((input.has("button") && !"left".equals(input.opt("button")))
                    || (input.has("click_count") && number(input.opt("click_count")) != 1d))
                throw problem("cdp_input_kind_unsupported");
        }
        String text = kind.equals("text") ? string(input.opt("text"), 8192) : null;
        // 8192 UTF-16 units can take up to 24576 UTF-8 bytes, so a separate byte cap of 16384 is
        // enforced.
        if (text != null && text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 16384)
            throw problem("cdp_input_request_invalid");
        int modifiers = 0; String key = null;
        if (kind.equals("key")) {
            key = string(input.opt("key"), 32);
            // Control+ allows only six keys and sets modifier 2, while Shift+Tab becomes Tab with
            // modifier 1. For example, Control+A gives key A with 2. Shift+A fails the general
            // pattern below.
            if (key.startsWith("Control+")) {
                key = key.substring(8); modifiers = 2;
                if (!key.matches("A|Home|End|ArrowUp|ArrowDown|Space"))
                    throw problem("cdp_input_key_invalid");
            } else if (key.equals("Shift+Tab")) { key = "Tab"; modifiers = 1; }
            // Applies to every key, including the suffix left after Control+, so each key ends as
            // one letter or digit or one named key.
            if (!key.matches(
                    "[A-Z0-9]|Enter|Tab|Backspace|Delete|Escape|Space|Arrow(Left|Right|Up|Down)|Home|End|Page(Up|Down)"))
                throw problem("cdp_input_key_invalid");
        }
        // The frame chain is read from the same JSON, so its own fields come from the allowed
        // frame_chain and frame_snapshot keys.
        return new MdoBrowserCdpInput(kind, docref, ref, text, key, modifiers, x, y, dx, dy,
                layout, MdoBrowserCdpFrameChain.parse(input));
    }
    /**
     * Runs source in the pinned frame and document and accepts only a value with ok true.
     */
    private JSONObject evaluate(MdoBrowserCdpFrames frames, MdoBrowserCdpFrameChain.Pin pin,
            String source, boolean mutating, MdoBrowserCdpWorker.Deadline deadline)
            throws IOException, JSONException {
        JSONObject value = frames.evaluate(pin.frame, pin.document, source, mutating, deadline)
                .optJSONObject("value");
        if (value == null || !Boolean.TRUE.equals(value.opt("ok"))) {
            String code = value == null ? null : value.optString("code", null);
            // A failing script's code gets a cdp_ prefix when it is 1 to 50 lowercase letters or
            // underscores, so frame_changed becomes cdp_frame_changed; any other code becomes
            // cdp_input_guard_failed.
            throw problem(code != null && code.matches("[a-z_]{1,50}")
                    ? "cdp_" + code : "cdp_input_guard_failed");
        }
        return value;
    }
    /**
     * Returns a new object holding only checked x and y in [0, 32768], so the next frame receives
     * no other script fields.
     */
    private static JSONObject position(Object value) throws IOException, JSONException {
        if (!(value instanceof JSONObject)) throw problem("cdp_input_geometry_invalid");
        JSONObject p = (JSONObject)value;
        double x = number(p.opt("x")), y = number(p.opt("y"));
        if (x < 0 || y < 0 || x > 32768 || y > 32768)
            throw problem("cdp_input_geometry_invalid");
        return new JSONObject().put("x", x).put("y", y);
    }
    /**
     * Asks the parent of chain entry index about its child frame and requires the reported parent
     * frame and document to equal entry index+1; entries run from innermost at 0 to top-level
     * last.
     */
    private JSONObject owner(MdoBrowserCdpFrames frames, int index, String op,
            JSONObject local, MdoBrowserCdpWorker.Deadline deadline) throws IOException, JSONException {
        MdoBrowserCdpFrameChain.Pin child = pins.chain.get(index);
        MdoBrowserCdpFrameChain.Pin parent = pins.chain.get(index + 1);
        JSONObject answer = frames.owner(op, child.frame, child.document, local, deadline);
        JSONObject payload = answer.optJSONObject("value");
        if (!parent.frame.equals(answer.opt("parent"))
                || !parent.document.equals(answer.opt("parent_document"))
                || payload == null || !Boolean.TRUE.equals(payload.opt("ok")))
            throw problem("cdp_input_owner_changed");
        return payload;
    }
    /**
     * Runs inside the worker and returns the ok bytes only if every check passes; otherwise it
     * throws a code that run maps with code().
     */
    byte[] fence(MdoBrowserCdpBinding binding, MdoBrowserCdpWorker.Deadline deadline)
            throws IOException {
        try {
            MdoBrowserCdpFrames frames = binding.frames();
            // The chain is validated both before and after the scripts, so a frame swap during any
            // step is caught.
            pins.validate(frames, deadline);
            MdoBrowserCdpFrameChain.Pin owner = pins.chain.get(pins.chain.size() - 1);
            MdoBrowserCdpFrameChain.Pin focus = pins.chain.get(0);
            String root = ROOT + "(" + new JSONObject()
                    .put("width", layout.width).put("height", layout.height)
                    .put("scrollX", layout.scrollX).put("scrollY", layout.scrollY)
                    .put("scale", layout.scale).toString() + ")";
            // ROOT gets the layout as its argument and runs non-mutating in the top frame.
            evaluate(frames, owner, root, false, deadline);
            JSONObject target = new JSONObject().put("document", document)
                    .put("ref", ref).put("kind", kind);
            JSONObject wheel = null;
            if (kind.equals("wheel")) {
                // translate the top-level point into the innermost frame's coordinates
                wheel = new JSONObject().put("x", x).put("y", y);
                // Walks from the top frame's child down to index 0, subtracting each frame's
                // content origin. For example, a top point (300,200) with content at (100,50)
                // sized 400x300 gives (200,150), and must stay inside each box.
                for (int i = pins.chain.size() - 2; i >= 0; i--) {
                    JSONObject content = owner(frames, i, "capture_owner", null, deadline)
                            .optJSONObject("content");
                    if (content == null) throw problem("cdp_input_geometry_invalid");
                    double left = number(content.opt("x")), top = number(content.opt("y"));
                    double width = number(content.opt("width")), height = number(content.opt("height"));
                    double localX = wheel.getDouble("x") - left;
                    double localY = wheel.getDouble("y") - top;
                    if (width <= 0 || height <= 0 || localX < 0 || localY < 0
                            || localX >= width || localY >= height)
                        throw problem("cdp_input_owner_changed");
                    wheel = new JSONObject().put("x", localX).put("y", localY);
                }
                target.put("point", wheel);
            }
            // TARGET mutates only for focus, since it calls focus() there; the innermost point it
            // returns is then mapped upward.
            JSONObject pointed = position(evaluate(frames, focus,
                    TARGET + "(" + target.toString() + ")", kind.equals("focus"), deadline)
                    .opt("point"));
            // Each step turns a child-frame point into its parent's coordinates; for focus kinds
            // every owner must also report the frame as focused.
            for (int i = 0; i < pins.chain.size() - 1; i++) {
                JSONObject result = owner(frames, i, "owner", pointed, deadline);
                pointed = position(result.opt("point"));
                if (kind.matches("focus|key|text")
                        && !Boolean.TRUE.equals(result.opt("focused")))
                    throw problem("cdp_input_focus_lost");
            }
            // For pointer kinds the element point mapped to the top must land within half a pixel
            // of the requested point, or the element has moved.
            if (kind.matches("click|move|wheel")
                    && (Math.abs(pointed.getDouble("x") - x) > .5
                    || Math.abs(pointed.getDouble("y") - y) > .5))
                throw problem("cdp_input_target_changed");
            // Applies the scaled viewport bound from parse again to the point being acted on,
            // which for focus, key and text comes only from the page.
            if (pointed.getDouble("x") * layout.scale >= layout.width
                    || pointed.getDouble("y") * layout.scale >= layout.height)
                throw problem("cdp_input_viewport_changed");
            // ROOT and the chain are checked again after the target work, so a viewport or frame
            // change during it still refuses the input.
            evaluate(frames, owner, root, false, deadline);
            pins.validate(frames, deadline);
            return "{\"ok\":true}".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        } catch (JSONException error) { throw problem("cdp_input_guard_failed"); }
    }
    /**
     * Order matters: timeout is checked first, then cancellation, so cdp_binding_owner_changed
     * gives input_cancelled, while cdp_input_owner_changed falls through and is returned
     * unchanged.
     */
    private static String code(String value) {
        if (value == null) return null;
        if (value.contains("timeout")) return "input_timed_out";
        if (value.contains("cancelled") || (value.contains("owner_changed")
                && value.startsWith("cdp_binding"))) return "input_cancelled";
        if (value.contains("frame_changed") || value.contains("frame_stale")
                || value.contains("snapshot_changed")
                || value.contains("world_context_changed")) return "frame_changed";
        // Anything else that is 1 to 63 lowercase letters or underscores passes through; any other
        // text, such as an exception message with spaces, becomes input_guard_failed.
        return value.matches("[a-z_]{1,63}") ? value : "input_guard_failed";
    }
    void run(MdoBrowserInput delegate, MdoBrowserCdpWorker worker,
            MdoBrowserCdpMarker marker, Current current,
            MdoBrowserInput.Completion done) throws MdoBrowserInput.Failure {
        run(delegate, worker, marker, current, done, null, null);
    }
    /**
     * Requires the marker's lease to be the document's lease and the handoff to be current and to
     * own a current document before anything is dispatched.
     */
    void runAttached(MdoBrowserInput delegate, MdoBrowserCdpWorker worker,
            MdoBrowserCdpMarker marker, Current current,
            MdoBrowserInput.Completion done, MdoBrowserCdpPopupBroker.Handoff handoff,
            MdoBrowserCdpPopupNative.Document document) throws MdoBrowserInput.Failure {
        if (handoff == null || document == null || marker == null
                || marker.lease() != document.lease || !handoff.current()
                || !handoff.owns(document) || !document.current())
            throw new MdoBrowserInput.Failure("frame_changed");
        // Wraps the caller's Current so that each check also returns frame_changed once the lease,
        // handoff or document is no longer current, while still calling the original first.
        run(delegate, worker, marker, () -> {
            String rejection = current.rejection();
            return marker.lease().current() && handoff.current()
                    && handoff.owns(document) && document.current()
                    ? rejection : "frame_changed";
        }, done, handoff, document);
    }
    private void run(MdoBrowserInput delegate, MdoBrowserCdpWorker worker,
            MdoBrowserCdpMarker marker, Current current,
            MdoBrowserInput.Completion done, MdoBrowserCdpPopupBroker.Handoff handoff,
            MdoBrowserCdpPopupNative.Document document) throws MdoBrowserInput.Failure {
        // Each check refuses before doing any work if a rejection or an earlier refusal is present
        // or less than 100 remains; otherwise it runs fence on the worker.
        MdoBrowserInput.Guard guard = new MdoBrowserInput.Guard() {
            @Override public String rejection() { return current.rejection(); }
            @Override public void check(long remaining, MdoBrowserInput.Checked result) {
                String reason = current.rejection();
                if (reason != null) { result.complete(reason); return; }
                if (refusal != null) { result.complete(refusal); return; }
                if (remaining < 100L) {
                    result.complete("input_timed_out"); return;
                }
                try {
                    pending = true;
                    // Runs when the worker finishes. A caller rejection wins over the worker code,
                    // and the result must be exactly the bytes fence returns on success.
                    MdoBrowserCdpWorker.Completion completion = work -> {
                        pending = false;
                        String stop = current.rejection();
                        if (stop == null) stop = code(work.code);
                        if (stop == null && !java.util.Arrays.equals(
                                work.bytes, "{\"ok\":true}".getBytes(
                                java.nio.charset.StandardCharsets.UTF_8)))
                            stop = "input_guard_failed";
                        // Remembering the stop makes later checks fail at once without another
                        // round trip.
                        if (stop != null) refusal = stop;
                        result.complete(stop);
                    };
                    if (handoff == null) {
                        // The worker budget is capped at 15000 and the mutating flag is set only
                        // for focus, matching the flag fence passes for TARGET.
                        worker.submit(marker, (int)Math.min(15000L, remaining),
                                kind.equals("focus"), MdoBrowserCdpInput.this::fence,
                                completion);
                    } else {
                        worker.submitDocument(marker, handoff, document,
                                (int)Math.min(15000L, remaining), kind.equals("focus"),
                                MdoBrowserCdpInput.this::fence, completion);
                    }
                } catch (IOException error) {
                    // A submission that throws is mapped through code() and recorded like a failed
                    // fence.
                    pending = false; refusal = code(error.getMessage());
                    result.complete(refusal);
                }
            }
        };
        MdoBrowserInput.Completion completion = result -> {
            // If the delegate finishes while a fence is still queued or running, the worker is
            // cancelled for the marker's lease before done is called.
            if (pending) { pending = false; worker.cancel(marker.lease()); }
            done.complete(result);
        };
        switch (kind) {
            case "focus": delegate.focus(guard, completion); break;
            // Coordinates and wheel deltas are multiplied by layout.scale before reaching the
            // delegate: x=100 at scale 2.5 gives 250.
            case "click": delegate.tap((float)(x*layout.scale),
                    (float)(y*layout.scale), guard, completion); break;
            case "move": delegate.hover((float)(x*layout.scale),
                    (float)(y*layout.scale), guard, completion); break;
            case "wheel": delegate.wheel((float)(x*layout.scale),
                    (float)(y*layout.scale), (float)(dx*layout.scale),
                    (float)(dy*layout.scale), guard, completion); break;
            case "key": delegate.key(key, modifiers, guard, completion); break;
            case "text": delegate.text(text, guard, completion); break;
            // parse lets only the six kinds through, so this branch can be reached only with a
            // request built some other way.
            default: throw new MdoBrowserInput.Failure("input_kind_unsupported");
        }
    }
}
