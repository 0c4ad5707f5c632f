package org.bratedex.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowserCdpFrameRequest {
    final String action;
    final String frame;
    final String document;
    final String script;
    final int timeout;
    final boolean effect;
    private final double x;
    private final double y;
    private final MdoBrowserCdpFileInput fileInput;
    private final MdoBrowserCdpChoosers.Request chooser;
    final String navigationRef;

    private MdoBrowserCdpFrameRequest(
            String action,
            String frame,
            String document,
            String script,
            int timeout,
            double x,
            double y,
            MdoBrowserCdpFileInput fileInput,
            MdoBrowserCdpChoosers.Request chooser,
            String navigationRef) {
        this.action = action;
        this.frame = frame;
        this.document = document;
        this.script = script;
        this.timeout = timeout;
        this.x = x;
        this.y = y;
        this.effect = "evaluate".equals(action)
                || "file_clear".equals(action);
        this.fileInput = fileInput;
        this.chooser = chooser;
        this.navigationRef = navigationRef;
    }

    private static IOException invalid() {
        return new IOException("cdp_frame_request_invalid");
    }

    private static String text(Object value, int maximum)
            throws IOException {
        if (!(value instanceof String)
                || ((String) value).isEmpty()
                || ((String) value).length() > maximum)
            throw invalid();
        String text = (String) value;
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (character == '\u0000') throw invalid();
            if (Character.isHighSurrogate(character)) {
                i++;
                if (i >= text.length()
                        || !Character.isLowSurrogate(text.charAt(i)))
                    throw invalid();
            } else if (Character.isLowSurrogate(character)) {
                throw invalid();
            }
        }
        return text;
    }

    static MdoBrowserCdpFrameRequest parse(JSONObject request)
            throws IOException {
        if (request == null
                || !"frames".equals(request.opt("command"))
                || !Boolean.TRUE.equals(request.opt("agent")))
            throw invalid();
        String action = text(request.opt("action"), 32);
        boolean chooser = java.util.Arrays.asList(
                "chooser_arm",
                "chooser_list",
                "chooser_disarm",
                "chooser_target").contains(action);
        boolean inventory = action.equals("list")
                || chooser && !action.equals("chooser_target");
        boolean evaluate = action.equals("evaluate");
        boolean owner = action.equals("owner");
        boolean fileInput = action.equals("file_input")
                || action.equals("file_clear");
        boolean uploadPolicy = action.equals("upload_policy");
        boolean navigationOwner = action.equals("capture_owner");
        if (!inventory && !chooser && !evaluate && !owner && !fileInput
                && !uploadPolicy && !navigationOwner)
            throw invalid();
        Set<String> allowed = new HashSet<>(java.util.Arrays.asList(
                "channel",
                "id",
                "browser",
                "command",
                "agent",
                "action",
                "timeout_ms",
                "navigation_ref"));
        if (!inventory) {
            allowed.add("frame");
            allowed.add("document");
        }
        if (evaluate) allowed.add("script");
        if (owner) allowed.add("point");
        if (fileInput)
            allowed.addAll(java.util.Arrays.asList(
                    "local_document", "ref", "frame_chain"));
        if (action.equals("chooser_target"))
            allowed.addAll(java.util.Arrays.asList(
                    "local_document", "chooser", "frame_chain"));
        Iterator<String> keys = request.keys();
        while (keys.hasNext()) if (!allowed.contains(keys.next())) throw invalid();
        if (request.has("channel")
                && !"mdo-browser".equals(request.opt("channel")))
            throw invalid();
        if (request.has("browser"))
            text(request.opt("browser"), 100);
        String navigationRef = null;
        if (request.has("navigation_ref")) {
            navigationRef = text(request.opt("navigation_ref"), 39);
            if (!navigationRef
                    .matches("nv-[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-"
                            + "[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
                    || (!action.equals("list") && !evaluate))
                throw invalid();
        }
        if (request.has("id")
                && !text(request.opt("id"), 36).matches(
                "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-"
                        + "[a-fA-F0-9]{4}-[a-fA-F0-9]{12}"))
            throw invalid();
        int timeout = 10000;
        if (request.has("timeout_ms")) {
            Object value = request.opt("timeout_ms");
            if (!(value instanceof Number)) throw invalid();
            double requested = ((Number) value).doubleValue();
            if (!Double.isFinite(requested) || requested <= 0
                    || requested > 60000) throw invalid();
            if (requested < 100)
                throw new IOException("cdp_worker_timeout");
            timeout = (int) Math.min(15000.0, Math.floor(requested));
        }
        String frame = null;
        String document = null;
        if (!inventory) {
            frame = text(request.opt("frame"), 100);
            document = text(request.opt("document"), 100);
            if ((!frame.equals("f0")
                    && !frame.matches("f-[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-"
                    + "[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}"))
                    || !document.matches("fd-[a-fA-F0-9]{8}-"
                    + "[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-"
                    + "[a-fA-F0-9]{12}"))
                throw invalid();
        }
        String script = null;
        if (evaluate) {
            script = text(request.opt("script"), MdoBrowserCdpWorlds.SCRIPT_LIMIT);
            if (script.getBytes(StandardCharsets.UTF_8).length > MdoBrowserCdpWorlds.SCRIPT_LIMIT)
                throw invalid();
        }
        double x = 0;
        double y = 0;
        if (owner) {
            JSONObject point = request.optJSONObject("point");
            if (point == null
                    || point.length() != 2
                    || !(point.opt("x") instanceof Number)
                    || !(point.opt("y") instanceof Number))
                throw invalid();
            x = ((Number) point.opt("x")).doubleValue();
            y = ((Number) point.opt("y")).doubleValue();
            if (!Double.isFinite(x)
                    || !Double.isFinite(y)
                    || x < 0
                    || y < 0
                    || x > 32_768
                    || y > 32_768)
                throw invalid();
        }
        return new MdoBrowserCdpFrameRequest(
                action,
                frame,
                document,
                script,
                timeout,
                x,
                y,
                fileInput ? MdoBrowserCdpFileInput.parse(request) : null,
                chooser ? MdoBrowserCdpChoosers.Request.parse(request) : null,
                navigationRef);
    }

    boolean chooserContinuation() {
        return action.equals("chooser_list")
                || action.equals("chooser_target")
                || action.equals("chooser_disarm");
    }

    byte[] run(
            MdoBrowserCdpBinding binding,
            MdoBrowserCdpWorker.Deadline deadline) throws IOException {
        try {
            MdoBrowserCdpFrames frames = binding.frames();
            JSONObject result = action.equals("list")
                    ? frames.inventory(deadline)
                    : action.equals("evaluate")
                    ? frames.evaluate(frame, document, script, true, deadline)
                    : fileInput != null
                    ? action.equals("file_clear")
                    ? fileInput.clear(frames, deadline)
                    : fileInput.inspect(frames, deadline)
                    : chooser != null
                    ? chooser.run(frames, deadline)
                    : frames.owner(
                    action,
                    frame,
                    document,
                    action.equals("owner")
                            ? new JSONObject().put("x", x).put("y", y)
                            : null,
                    deadline);
            byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MdoBrowserCdpWorker.RESULT_MAX) {
                java.util.Arrays.fill(bytes, (byte) 0);
                throw new IOException("cdp_worker_result_invalid");
            }
            return bytes;
        } catch (JSONException error) {
            throw new IOException("cdp_frame_result_invalid");
        }
    }

    static JSONObject failure(
            String code,
            boolean mayHaveOccurred) throws JSONException {
        if (code == null || !code.matches("cdp_[a-z_]{1,80}"))
            code = "cdp_frame_failed";
        String safe;
        String message;
        if (code.equals("cdp_navigation_document_unproven")
                || code.equals("cdp_navigation_destination_invalid")
                || code.equals("cdp_navigation_digest_unavailable")) {
            safe = "navigation_unproven";
            message = "The original navigation has no current native "
                    + "document and destination proof";
        } else if (code.equals("cdp_navigation_document_changed")
                || code.equals("cdp_navigation_destination_changed")) {
            safe = "stale_document";
            message = "The reading connection no longer belongs to "
                    + "the original navigation document and destination";
        } else if (code.equals("cdp_file_clear_requires_upload_route")) {
            safe = "unsupported_action";
            message = "Native file clearing requires the dedicated "
                    + "upload.clear mutation and original receipt route";
        } else if (code.contains("unsupported")) {
            safe = "unsupported_capability";
            message = "The installed provider does not support this frame operation";
        } else if (code.contains("timeout")) {
            safe = "timed_out";
            message = "The native frame operation reached its deadline";
        } else if (code.contains("cancelled") || code.contains("owner_changed")) {
            safe = "operation_cancelled";
            message = "The original browser owner changed or the operation was cancelled";
        } else if (code.contains("limit")) {
            safe = "resource_limit";
            message = "The bounded native frame resource limit was reached";
        } else if (code.equals("cdp_file_input_ancestor_blocked")
                || code.equals("cdp_file_input_element_disabled")) {
            safe = "element_disabled";
            message = "The file input or one of its original iframe ancestors "
                    + "is disabled or inert";
        } else if (code.equals("cdp_file_input_request_invalid")) {
            safe = "file_input_request_invalid";
            message = "The native file input document, reference or frame pins are malformed";
        } else if (code.equals("cdp_file_input_cleanup_failed")) {
            safe = "file_input_cleanup_failed";
            message = "The original native object cleanup was not confirmed; inspect this browser "
                    + "before continuing";
        } else if (code.equals("cdp_file_input_node_invalid")) {
            safe = "upload_target_changed";
            message = "The pinned native element is no longer an original file input";
        } else if (code.equals("cdp_file_clear_unconfirmed")) {
            safe = "file_clear_unconfirmed";
            message = "The original file input was not confirmed empty; inspect its receipt "
                    + "and state before another action";
        } else if (code.equals("cdp_chooser_ambiguous")
                || code.equals("cdp_chooser_arming_event")) {
            safe = "chooser_ambiguous";
            message = "The native chooser cannot be uniquely bound to the original event; "
                    + "cancel and inspect before another selection";
        } else if (code.equals("cdp_chooser_expired")
                || code.equals("cdp_chooser_changed")) {
            safe = "chooser_changed";
            message = "The original native chooser or its lease is no longer current";
        } else if (code.contains("stale") || code.contains("changed")) {
            safe = "stale_frame";
            message = "The original frame or document changed";
        } else if (code.equals("cdp_frame_request_invalid")) {
            safe = "frame_request_invalid";
            message = "The native frame request is malformed";
        } else {
            safe = "frame_unavailable";
            message = "The native frame operation was not confirmed";
        }
        return new JSONObject()
                .put("ok", false)
                .put("error", new JSONObject()
                        .put("code", safe)
                        .put("native_code", code)
                        .put("message", message)
                        .put("evaluation_may_have_occurred", mayHaveOccurred));
    }

    static JSONObject response(MdoBrowserCdpWorker.Result result)
            throws JSONException {
        if (result.code != null)
            return failure(result.code, result.effectMayHaveOccurred);
        if (result.bytes == null)
            return failure(
                    "cdp_frame_result_invalid",
                    result.effectMayHaveOccurred);
        try {
            JSONObject response = new JSONObject(
                    new String(result.bytes, StandardCharsets.UTF_8));
            return Boolean.TRUE.equals(response.opt("ok"))
                    ? response
                    : failure(
                    "cdp_frame_result_invalid",
                    result.effectMayHaveOccurred);
        } catch (JSONException error) {
            return failure(
                    "cdp_frame_result_invalid",
                    result.effectMayHaveOccurred);
        }
    }
}
