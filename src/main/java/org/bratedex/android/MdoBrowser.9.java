package org.bratedex.android;
import android.os.SystemClock;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowser {
    private final MdoBrowserChannel<WebMessagePort> channel = new MdoBrowserChannel<>();
    private final Map<String, NetworkEntry> networkViews = new HashMap<>();
    private final MdoBrowserCdpWorker cdpWorker;
    private final Map<String, MdoBrowserDialogTarget> dialogs;
    private final Map<String, UploadEntry> uploadOwners;
    private final Map<MdoBrowserUploadStore.RetentionOwner, UploadBook> uploadBooks;
    private JSONObject browserUseSupport;
    private final Map<String, DownloadRelease> downloadReleases;
    private final Map<String, DownloadRead> downloadReads;
    private final MdoBrowserLifecycle<WebView> views;
    private boolean networkCleanupFailed;

    private final class DownloadRelease {
        final String id;
        final NetworkEntry entry;
        final MdoBrowserChannel<WebMessagePort>.Lease lease;
        MdoBrowserCdpDownloads.Release release;
        final long born = SystemClock.elapsedRealtime();
        final Runnable watch = () -> MdoBrowser.this.downloadReleasePoll(this);

        DownloadRelease(String id, NetworkEntry entry, MdoBrowserChannel<WebMessagePort>.Lease lease) {
            this.id = id; this.entry = entry; this.lease = lease;
        }
    }

    private final class DownloadRead {
        final String id, identity; final NetworkEntry entry; final MdoBrowserChannel<WebMessagePort>.Lease lease;
        MdoBrowserDownloadQueue.Read range; final long born = SystemClock.elapsedRealtime();
        final Runnable watch = () -> MdoBrowser.this.downloadReadPoll(this);
        DownloadRead(String id, String identity, NetworkEntry entry, MdoBrowserChannel<WebMessagePort>.Lease lease) {
            this.id = id; this.identity = identity; this.entry = entry; this.lease = lease;
        }
    }

    private static final class UploadEntry {
        final WebView view;
        final MdoBrowserUploadStore.Scope scope;
        final MdoBrowserUploadStore.RetentionOwner data;
        UploadEntry(WebView view, long navigation, MdoBrowserUploadStore.RetentionOwner data) {
            this.view = view; this.scope = new MdoBrowserUploadStore.Scope(navigation); this.data = data;
        }
    }

    private static final class UploadBook {
        final WebView view; final MdoBrowserUploadStore.RetentionOwner owner; UploadAction active; ClearAction clearing;
        final Map<String, UploadAction> keys = new HashMap<>(); final Map<String, UploadAction> tickets = new HashMap<>();
        final Map<String, ClearAction> clearKeys = new HashMap<>();
        UploadBook(WebView view, MdoBrowserUploadStore.RetentionOwner owner) { this.view = view; this.owner = owner; }
    }

    private static final class ClearAction {
        final UploadEntry source; final MdoBrowserCdpFileInput target; final MdoBrowserCdpMarker marker;
        final Object channel; final String key; final String ticket = "u-" + UUID.randomUUID();
        boolean dispatched, done, ok, clean = true, released, registered, cancelled; String error;
        ClearAction(UploadEntry source, MdoBrowserCdpFileInput target, MdoBrowserCdpMarker marker, Object channel, String key) {
            this.source = source; this.target = target; this.marker = marker; this.channel = channel; this.key = key;
        }
    }

    private static final class UploadAction {
        final UploadEntry source; final MdoBrowserCdpFileInput target; final MdoBrowserCdpMarker marker;
        final Object channel; final String key; MdoBrowserUploadCoordinator coordinator; String ticket;
        boolean released;
        UploadAction(UploadEntry source, MdoBrowserCdpFileInput target, MdoBrowserCdpMarker marker, Object channel, String key) {
            this.source = source; this.target = target; this.marker = marker; this.channel = channel; this.key = key;
        }
    }

    private JSONObject uploadAssignmentState(String viewKey, JSONObject object) throws JSONException {
        var book = uploadBook(viewKey, views.get(viewKey));
        boolean cleanupFailed = false;
        if (book != null) for (UploadAction upload : book.tickets.values()) {
            if (upload.coordinator != null && upload.coordinator.done()) {
                var result = upload.coordinator.result();
                if (result != null && !result.cleanupConfirmed) { cleanupFailed = true; break; }
            }
        }
        boolean available = browserUseSupport().optBoolean("available");
        if (!cleanupFailed && book != null) for (ClearAction clear : book.clearKeys.values()) if (clear.done && !clear.clean) { cleanupFailed = true; break; }
        return object.put("upload_busy", uploadBusy(viewKey, views.get(viewKey))).put("upload_cleanup_failed", cleanupFailed)
            .put("upload_capability", available).put("file_input_capability", available).put("file_clear_capability", available);
    }

    private JSONObject clearReceipt(ClearAction action, boolean assignment) throws JSONException {
        JSONObject value = new JSONObject().put("ok", assignment || !action.done || action.ok)
            .put("accepted", action.done && action.ok).put("pending", !action.done).put("completed", action.done && action.ok)
            .put("cleared", action.done && action.ok).put("verified", action.done && action.ok)
            .put("upload_key", action.key).put("navigation", action.source.scope.navigation)
            .put("clear", true).put("receipt_only", true).put("assignment_ok", action.done && action.ok)
            .put("assignment_supported", true).put("dispatched", !action.done || action.dispatched)
            .put("effect_may_have_occurred", !action.done || action.dispatched)
            .put("retained", false).put("released", action.released).put("cleanup_confirmed", action.done && action.clean)
            .put("native_job_drained", action.done)
            .put("state", !action.done ? "clearing" : action.released ? "released" : action.ok ? "cleared" : "failed")
            .put("input_method", "native_file_clear");
        if (action.registered) value.put("ticket", action.ticket);
        if (action.error != null) value.put(assignment ? "assignment_error" : "error", new JSONObject()
            .put("code", action.error).put("message", !action.clean
                ? "Native file-clear cleanup was not confirmed; end this browser before further input. Its original receipt remains available"
                : action.dispatched
                ? "The original file-clear operation was not confirmed; inspect its receipt and delivered effects before an explicit new action"
                : "The native file-clear request was rejected before dispatch; inspect its original scope before another action")
            .put("effect_may_have_occurred", action.dispatched));
        return value;
    }

    private boolean clearCurrent(String viewKey, UploadBook book, ClearAction action, MdoBrowserChannel<WebMessagePort>.Lease lease) {
        return uploadBook(viewKey, book.view) == book && book.clearing == action && book.clearKeys.get(action.key) == action
            && !action.cancelled && action.source.scope.live() && uploadOwners.get(viewKey) == action.source
            && channel.current() == lease && action.channel == lease
            && uploadMarkerCurrent(viewKey, book.view, action.source.scope.navigation, lease, action.marker)
            && chooserReady(dialogs.get(viewKey)) && !views.inputBusy(viewKey, book.view)
            && views.inputClean(viewKey, book.view) && captureMutationReady(viewKey, book.view);
    }

    private boolean clearCommand(String viewKey, String id, WebView view, JSONObject object) throws Exception {
        String action = uploadText(object, "action");
        UploadBook book = uploadBook(viewKey, view);
        MdoBrowserChannel<WebMessagePort>.Lease lease = channel.current();
        if (Arrays.asList("status", "cancel", "release").contains(action)) {
            String ticket = uploadText(object, "ticket");
            ClearAction found = null;
            if (book != null) for (ClearAction item : book.clearKeys.values()) if (item.ticket.equals(ticket)) { found = item; break; }
            if (found == null) return false;
            uploadFields(object, "action", "ticket", "navigation", "confirmed");
            if (object.has("navigation") && uploadNumber(object, "navigation", 1, (1L << 53) - 1) != found.source.scope.navigation)
                throw new IllegalStateException("upload_owner_changed");
            if ("release".equals(action)) {
                if (!Boolean.TRUE.equals(object.opt("confirmed"))) throw new IllegalArgumentException("upload_confirmation_required");
                if (!found.done) throw new IllegalStateException("upload_clear_pending");
                found.released = true;
            } else if ("cancel".equals(action)) cancelClear(found);
            reply(lease, id, clearReceipt(found, true), null);
            return true;
        }
        if (!Arrays.asList("clear", "clear_status", "clear_cancel").contains(action)) return false;
        String key = uploadText(object, "upload_key");
        if (!key.matches("[a-zA-Z0-9._:-]{1,100}")) throw new IllegalArgumentException("upload_key_invalid");
        ClearAction existing = book == null ? null : book.clearKeys.get(key);
        if (!"clear".equals(action)) {
            uploadFields(object, "action", "upload_key");
            if (existing == null) {
                if (!action.equals("clear_cancel")) throw new IllegalStateException("upload_clear_missing");
                reply(lease, id, new JSONObject().put("ok", true).put("cancelled", false), null);
                return true;
            }
            if (action.equals("clear_cancel")) cancelClear(existing);
            reply(lease, id, clearReceipt(existing, true).put("cancel_requested", existing.cancelled), null);
            return true;
        }
        uploadFields(object, "action", "upload_key", "navigation", "document", "ref", "frame_chain", "timeout_ms");
        long navigation = uploadNumber(object, "navigation", 1, (1L << 53) - 1);
        var target = uploadTarget(object);
        int timeout = Math.min((int) (object.has("timeout_ms") ? uploadNumber(object, "timeout_ms", 100, 120000) : 10000), 15000);
        if (existing != null) {
            if (existing.source.scope.navigation != navigation || !sameUploadTarget(existing.target, target))
                throw new IllegalStateException("upload_clear_conflict");
            reply(lease, id, clearReceipt(existing, false), null);
            return true;
        }
        if (!browserUseSupport().optBoolean("available")) throw new UnsupportedOperationException("upload_clear_unsupported");
        if (uploadBusy(viewKey, view) || views.inputBusy(viewKey, view)) throw new IllegalStateException("upload_operation_busy");
        if (book != null) {
            for (ClearAction old : book.clearKeys.values()) if (old.done && !old.clean) throw new IllegalStateException("upload_cleanup_failed");
            for (UploadAction upload : book.tickets.values()) if (upload.coordinator != null && upload.coordinator.done()
                && upload.coordinator.result() != null && !upload.coordinator.result().cleanupConfirmed)
                throw new IllegalStateException("upload_cleanup_failed");
        }
        if (!views.inputClean(viewKey, view) || !captureMutationReady(viewKey, view))
            throw new IllegalStateException("upload_capture_busy_or_unclean");
        if (!cdpEnvironmentCurrent(viewKey, view, navigation, lease) || !chooserReady(dialogs.get(viewKey)))
            throw new IllegalStateException("upload_owner_changed");
        MdoBrowserCdpMarker marker = existingDocumentMarker(viewKey, view, navigation, lease);
        if (cdpWorker.pending(marker)) throw new IllegalStateException("upload_operation_busy");
        UploadEntry owner = uploadOwners.get(viewKey);
        if (owner == null || owner.view != view || owner.scope.navigation != navigation || !owner.scope.live()) {
            if (owner != null) { owner.scope.cancel(); cancelUploadTargets(owner); }
            owner = new UploadEntry(view, navigation, uploadData(viewKey, view));
            uploadOwners.put(viewKey, owner);
        }
        if (book == null) { book = new UploadBook(view, owner.data); uploadBooks.put(owner.data, book); }
        UploadBook live = book;
        if (live.clearKeys.size() >= 64) throw new IllegalStateException("upload_clear_limit");
        ClearAction clear = new ClearAction(owner, target, marker, lease, key);
        try {
            live.clearing = clear;
            live.clearKeys.put(key, clear);
            clear.registered = true;
            // The completion only confirms the clear when the reported frame, document and element match the target.
            cdpWorker.submitExisting(marker, timeout, true, (binding, deadline) ->
                target.clear(binding.frames(), deadline).toString().getBytes(StandardCharsets.UTF_8), result -> {
                clear.dispatched = result.effectMayHaveOccurred; clear.error = result.code;
                clear.clean = !Arrays.asList("cdp_file_input_cleanup_failed", "cdp_worker_failed", "cdp_worker_result_invalid").contains(result.code);
                try {
                    if (result.code == null) {
                        JSONObject envelope = new JSONObject(new String(result.bytes, StandardCharsets.UTF_8));
                        JSONObject inner = envelope.optJSONObject("value"), element = inner == null ? null : inner.optJSONObject("element");
                        var pin = target.pins.chain.get(0);
                        clear.ok = Boolean.TRUE.equals(envelope.opt("ok"))
                            && pin.frame.equals(envelope.opt("frame"))
                            && pin.document.equals(envelope.opt("frame_document"))
                            && inner != null && Boolean.TRUE.equals(inner.opt("ok"))
                            && target.document.equals(inner.opt("document"))
                            && element != null && target.ref.equals(element.opt("ref"))
                            && Boolean.TRUE.equals(inner.opt("cleared")) && Boolean.TRUE.equals(inner.opt("verified"))
                            && Boolean.TRUE.equals(inner.opt("dispatched"));
                        if (!clear.ok) clear.error = "cdp_file_clear_unconfirmed";
                    }
                    if (clear.cancelled) { clear.ok = false; clear.error = "upload_clear_cancelled"; }
                    else if (!clearCurrent(viewKey, live, clear, lease)) { clear.ok = false; clear.error = "upload_owner_changed"; }
                } catch (JSONException | RuntimeException | OutOfMemoryError invalid) {
                    clear.ok = false; clear.error = "upload_result_unconfirmed";
                } finally { clear.done = true; if (live.clearing == clear) live.clearing = null; }
                try { reply(lease, id, clearReceipt(clear, false), null); }
                catch (JSONException | RuntimeException | OutOfMemoryError invalid) {
                    reply(lease, id, null, "upload_result_unconfirmed");
                }
            });
        } catch (IOException | RuntimeException | OutOfMemoryError failure) {
            clear.done = true; clear.error = failure.getMessage() != null && failure.getMessage().matches("(?:cdp_|upload_)[a-z_]{1,80}") ? failure.getMessage() : "upload_clear_unavailable";
            clear.registered = live.clearKeys.get(key) == clear; if (live.clearing == clear) live.clearing = null;
            reply(lease, id, clearReceipt(clear, false), null);
        }
        return true;
    }

    private JSONArray downloadList(String viewKey) throws JSONException {
        var entry = networkViews.get(viewKey);
        JSONArray result = new JSONArray();
        if (entry == null || entry.downloads == null) return result;
        try { for (var download : entry.downloads.list()) result.put(download.json()); }
        catch (IOException ignored) {}
        return result;
    }

    private boolean downloadControlReady(String viewKey) {
        NetworkEntry entry = networkViews.get(viewKey);
        return entry != null && entry.downloads != null && entry.ready && !entry.retired && networkCurrent(entry);
    }

    private boolean downloadPageCloseReady(String viewKey) {
        NetworkEntry entry = networkViews.get(viewKey);
        if (entry == null) return true;
        if (networkCleanupFailed || !entry.retired || !entry.protocolDrained) return false;
        if (entry.downloads == null) return true;
        try {
            if (entry.downloads.list().length != 0 || entry.downloads.retiringFiles() != 0) return false;
        } catch (IOException ignored) {
            return false;
        }
        for (var read : downloadReads.values()) if (read.entry.downloads == entry.downloads) return false;
        for (var release : downloadReleases.values()) if (release.entry.downloads == entry.downloads) return false;
        return true;
    }

    private String downloadFailure(String viewKey) {
        NetworkEntry entry = networkViews.get(viewKey);
        return entry == null || entry.downloads == null || entry.downloads.failure() == null ? "" : entry.downloads.failure();
    }

    private static long downloadInteger(JSONObject object, String name, long fallback, long min, long max) throws JSONException {
        if (!object.has(name)) return fallback;
        Object value = object.opt(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new IllegalArgumentException("download_arguments_invalid");
        long number = ((Number) value).longValue();
        if (number < min || number > max) throw new IllegalArgumentException("download_arguments_invalid");
        return number;
    }

}
