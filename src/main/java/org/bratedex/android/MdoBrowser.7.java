package org.bratedex.android;

import android.app.Activity;
import android.os.SystemClock;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowser {
    private final WebView host;

    private static final class UploadEntry {
        final WebView view;
        final MdoBrowserUploadStore.Scope scope;
        final MdoBrowserUploadStore.RetentionOwner data;
        UploadEntry(WebView view, long navigation,
                MdoBrowserUploadStore.RetentionOwner data) {
            this.view = view;
            scope = new MdoBrowserUploadStore.Scope(navigation);
            this.data = data;
        }
    }

    private static final class ClearAction {
        final String ticket = "u-" + UUID.randomUUID();
        final UploadEntry source;
        final MdoBrowserCdpFileInput target;
        final MdoBrowserCdpMarker marker;
        final Object channel;
        final String key;
        boolean clean = true;
        boolean registered;
        boolean dispatched;
        boolean released;
        boolean done;
        boolean ok;
        String error;
        boolean cancelled;

        ClearAction(UploadEntry source, MdoBrowserCdpFileInput target,
                MdoBrowserCdpMarker marker, Object channel, String key) {
            this.source = source;
            this.target = target;
            this.marker = marker;
            this.channel = channel;
            this.key = key;
        }
    }

    private static final class UploadDataEntry {
        final MdoBrowserUploadStore.RetentionOwner owner =
                new MdoBrowserUploadStore.RetentionOwner();
        final WebView view;
        UploadDataEntry(WebView view) {
            this.view = view;
        }
    }

    private static final class UploadBook {
        final WebView view;
        final MdoBrowserUploadStore.RetentionOwner owner;
        final Map<String, UploadAction> keys = new HashMap<>();
        final Map<String, UploadAction> tickets = new HashMap<>();
        final Map<String, ClearAction> clearKeys = new HashMap<>();
        UploadBook(WebView view, MdoBrowserUploadStore.RetentionOwner owner) {
            this.view = view;
            this.owner = owner;
        }
        UploadAction active;
        ClearAction clearing;
    }

    private final Activity activity;
    private final MdoBrowserLifecycle<WebView> views;
    private MdoBrowserUploadQueue uploads;
    private final MdoBrowserCdpWorker cdpWorker;
    private final MdoBrowserCdpRegistry<WebView> cdpViews;
    private final Map<String, MdoBrowserDialogTarget> dialogs;
    private final Map<String, UploadEntry> uploadOwners;
    private final Map<String, UploadDataEntry> uploadDataOwners;
    private final Map<MdoBrowserUploadStore.RetentionOwner, UploadBook> uploadBooks;
    private final Set<String> manual = new HashSet<String>();
    private boolean browserPaused;
    private boolean stopped;
    private final Map<String, Boolean> loading = new HashMap<String, Boolean>();
    private final MdoBrowserChannel<WebMessagePort> channel = new MdoBrowserChannel<WebMessagePort>();

    private JSONObject uploadState(JSONObject value) throws JSONException {
        return value.put("upload_staging_capability", true)
                .put("upload_staging_ready", uploads != null && uploads.ready())
                .put("upload_staging_cleanup_failed", uploads != null && uploads.cleanupFailed())
                .put("upload_staging_files", uploads == null ? 0 : uploads.activeFiles())
                .put("upload_staging_bytes", uploads == null ? 0L : uploads.reservedBytes())
                .put("upload_capability", false)
                .put("upload_staging_recovered_files", uploads == null ? 0 : uploads.recoveredFiles())
                .put("upload_staging_recovered_bytes", uploads == null ? 0L : uploads.recoveredBytes())
                .put("file_input_capability", false)
                .put("file_clear_capability", false)
                .put("directory_upload_capability", false);
    }

    private static long uploadNumber(JSONObject value, String name, long min, long max)
            throws JSONException {
        Object raw = value.get(name);
        if (!(raw instanceof Number)) throw new IllegalArgumentException("upload_number_invalid");
        Number number = (Number) raw;
        double floating = number.doubleValue();
        long integer = number.longValue();
        if (!Double.isFinite(floating) || floating != integer || integer < min || integer > max) {
            throw new IllegalArgumentException("upload_number_invalid");
        }
        return integer;
    }

    private static String uploadText(JSONObject value, String name) throws JSONException {
        Object raw = value.get(name);
        if (!(raw instanceof String)) throw new IllegalArgumentException("upload_text_invalid");
        return (String) raw;
    }

    private static void uploadFields(JSONObject value, String... names) {
        Set<String> allowed = new HashSet<String>(Arrays.asList("channel", "id", "command", "browser", "agent"));
        allowed.addAll(Arrays.asList(names));
        for (Iterator<String> keys = value.keys(); keys.hasNext();) {
            if (!allowed.contains(keys.next())) throw new IllegalArgumentException("upload_field_unsupported");
        }
    }

    private void executeUpload(String owner, String id, WebView view, JSONObject value)
            throws Exception {
        String action = uploadText(value, "action");
        long epoch = views.epoch(owner, view);
        if (!views.owns(owner, view) || epoch <= 0 || stopped
                || channel.current() == null || !channel.active(channel.current(), host.getUrl())
                || (!Arrays.asList("status", "cancel", "release", "clear_status", "clear_cancel").contains(action)
                && (browserPaused || manual.contains(owner)))) {
            throw new IllegalStateException("upload_owner_changed");
        }
        if (uploadCommand(owner, id, view, value)) return;
        if (!Arrays.asList("begin", "chunk", "seal", "status", "cancel", "release").contains(action)) {
            throw new UnsupportedOperationException("upload_assignment_unsupported");
        }
        final MdoBrowserUploadQueue.Request request;
        if ("begin".equals(action)) {
            uploadFields(value, "action",
                    "upload_key", "files", "navigation", "timeout_ms",
                    "document", "ref",
                    "frame_chain");
            if (Boolean.TRUE.equals(loading.get(owner)) || !dialogReady(owner, view)) {
                throw new IllegalStateException("upload_document_unavailable");
            }
            // Largest integer a JSON double holds exactly.
            if (uploadNumber(value, "navigation", 1, 9007199254740991L) != epoch) {
                throw new IllegalStateException("upload_owner_changed");
            }
            long timeout = value.has("timeout_ms")
                    ? uploadNumber(value, "timeout_ms", 1000, 120000) : 60000;
            long now = SystemClock.elapsedRealtime();
            if (now < 0 || now > Long.MAX_VALUE - timeout) {
                throw new IllegalStateException("upload_clock_invalid");
            }
            JSONArray raw = value.getJSONArray("files");
            if (raw.length() < 1 || raw.length() > 16) {
                throw new IllegalArgumentException("upload_metadata_invalid");
            }
            MdoBrowserUploadStore.Spec[] files = new MdoBrowserUploadStore.Spec[raw.length()];
            for (int i = 0; i < files.length; ++i) {
                JSONObject item = raw.getJSONObject(i);
                for (Iterator<String> keys = item.keys(); keys.hasNext();) {
                    if (!Arrays.asList("name", "size", "sha256").contains(keys.next())) {
                        throw new IllegalArgumentException("upload_field_unsupported");
                    }
                }
                files[i] = new MdoBrowserUploadStore.Spec(uploadText(item, "name"),
                        uploadNumber(item, "size", 0, 33554432L),
                        uploadText(item, "sha256"));
            }
            request = MdoBrowserUploadQueue.Request.begin(uploadText(value, "upload_key"),
                    files, now + timeout);
        } else if ("chunk".equals(action)) {
            uploadFields(value, "action", "ticket", "navigation", "file", "offset", "base64");
            if (uploadNumber(value, "navigation", 1, 9007199254740991L) != epoch) {
                throw new IllegalStateException("upload_owner_changed");
            }
            request = MdoBrowserUploadQueue.Request.chunk(uploadText(value, "ticket"),
                    (int) uploadNumber(value, "file", 0,
                            15L),
                    uploadNumber(value, "offset", 0,
                            33554432L),
                    uploadText(value, "base64"));
        } else {
            uploadFields(value, "action", "ticket", "navigation", "confirmed");
            if (value.has("navigation") && uploadNumber(value, "navigation", 1, 9007199254740991L) != epoch) {
                throw new IllegalStateException("upload_owner_changed");
            }
            if ("release".equals(action) && !Boolean.TRUE.equals(value.opt("confirmed"))) {
                throw new IllegalArgumentException("upload_confirmation_required");
            }
            request = MdoBrowserUploadQueue.Request.ticket(action, uploadText(value, "ticket"));
        }
        final UploadEntry existing = uploadOwners.get(owner);
        final UploadEntry entry;
        if (existing != null && existing.view == view && existing.scope.navigation == epoch
                && existing.scope.live()) {
            entry = existing;
        } else {
            if (existing != null) existing.scope.cancel();
            entry = new UploadEntry(view, epoch, uploadData(owner, view));
            uploadOwners.put(owner, entry);
        }
        MdoBrowserChannel.Lease lease = channel.current();
        Object targetHandle = reserveUploadTarget(owner, entry, value, request);
        if (uploads == null) uploads = MdoBrowserUploadRuntime.get(activity);
        if (!uploads.submit(entry.scope, request, outcome -> {
            if (!views.owns(owner, view) || views.epoch(owner, view) != epoch
                    || uploadOwners.get(owner) != entry || !entry.scope.live()) {
                reply(lease, id, null, "upload_owner_changed"); return;
            }
            try {
                boolean targetReady = uploadTargetReady(targetHandle, outcome);
                MdoBrowserUploadStore.Snapshot snapshot = outcome.value;
                if (outcome.ok() && snapshot != null
                        && !Arrays.asList("status", "cancel", "release").contains(action)
                        && SystemClock.elapsedRealtime() >= snapshot.expires) {
                    reply(lease, id, null, "upload_expired"); return;
                }
                JSONObject result = new JSONObject()
                        .put("ok", outcome.ok()).put("staged_only", true)
                        .put("assignment_supported", targetReady)
                        .put("retained", false).put("effect_may_have_occurred", false)
                        .put("staging_may_have_changed", outcome.stagingMayHaveChanged);
                if (!outcome.ok()) {
                    JSONObject error = new JSONObject().put("code", outcome.code)
                            .put("effect_may_have_occurred", false);
                    if (outcome.cause != null) error.put("cause_code", outcome.cause);
                    result.put("error", error);
                } else if (snapshot != null) {
                    JSONArray bytes = new JSONArray();
                    for (int i = 0; i < snapshot.files.length; ++i) {
                        MdoBrowserUploadStore.Spec file = snapshot.files[i];
                        bytes.put(new JSONObject().put("name", file.name).put("size", file.size)
                                .put("sha256", file.sha256).put("received", snapshot.received[i]));
                    }
                    result.put("ticket", snapshot.ticket)
                            .put("upload_key", snapshot.key)
                            .put("state", snapshot.state)
                            .put("navigation", snapshot.navigation)
                            .put("sealed", snapshot.sealed).put("size", snapshot.size)
                            .put("files", bytes)
                            .put("cleanup_confirmed", snapshot.cleanupConfirmed);
                }
                reply(lease, id, result, null);
            } catch (JSONException | RuntimeException | OutOfMemoryError ex) {
                reply(lease, id, null, "upload_result_unconfirmed");
            }
        })) throw new IllegalStateException("upload_worker_busy");
    }

    private boolean chooserFramesAllowed(String owner, WebView view, JSONObject value) {
        if (!"frames".equals(value.opt("command")) || !chooserContinuationReady(owner, view)
                || views.inputBusy(owner, view) || !views.inputClean(owner, view)) return false;
        try {
            return MdoBrowserCdpFrameRequest.parse(value).chooserContinuation();
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private void executeFrames(String owner, String id, WebView view, JSONObject value)
            throws JSONException {
        MdoBrowserChannel.Lease lease = channel.current();
        long epoch = views.epoch(owner, view);
        try {
            if (uploadBusy(owner, view)) throw new IOException("cdp_upload_busy");
            MdoBrowserCdpFrameRequest request = MdoBrowserCdpFrameRequest.parse(value);
            MdoBrowserCdpNetworks.Navigation navigation = navigationReadProof(
                    owner, view, request.navigationRef);
            if (request.action.equals("file_clear")) {
                throw new IOException("cdp_file_clear_requires_upload_route");
            }
            if (request.effect && value.optBoolean("agent")) {
                requireProtocolPopupPreparation(owner, view);
            }
            boolean chooser = chooserReady(dialogs.get(owner));
            boolean continuation = request.chooserContinuation();
            if (!chooser && !(continuation && chooserContinuationReady(owner, view)
                    && !views.inputBusy(owner, view) && views.inputClean(owner, view))) {
                throw new IOException("cdp_chooser_scope_unavailable");
            }
            PopupPage popup = protocolPopupDocument(owner, view, "list".equals(request.action) && navigation == null);
            boolean restoring = popup != null && popup.restoring;
            MdoBrowserCdpWorker.DocumentRead restoringRead = restoring ? popup.restoringRead : null;
            MdoBrowserCdpMarker marker;
            if (popup != null) {
                if (continuation) {
                    if (!popup.marker.lease().busy()) throw new IOException("cdp_worker_binding_unavailable");
                } else if (!cdpEnvironmentCurrent(owner, view, epoch, lease)) {
                    throw new IOException("cdp_popup_page_document_unavailable");
                }
                marker = popup.marker;
            } else {
                marker = continuation ? cdpViews.existing(owner, view, epoch, lease)
                        : cdpMarker(owner, view);
            }
            MdoBrowserCdpWorker.Completion completion = result -> {
                JSONObject response;
                try {
                    if (!views.owns(owner, view) || views.epoch(owner, view) != epoch) {
                        throw new IOException("cdp_worker_cancelled");
                    }
                    if (popup != null && (popup.marker != marker || !(
                            restoring && popup.restoring
                                    && popup.current() && popup.documentCurrent())
                            && !popup.documentReady())) {
                        throw new IOException("cdp_worker_cancelled");
                    }
                    if (popup != null && !continuation && !cdpEnvironmentCurrent(owner, view, epoch, lease)) {
                        throw new IOException("cdp_worker_cancelled");
                    }
                    if (navigation != null && navigationReadProof(
                            owner, view, request.navigationRef) != navigation) {
                        throw new IOException("cdp_navigation_cancelled");
                    }
                    if (restoringRead != null && (popup.restoringRead != restoringRead
                            || (result.code == null && !restoringRead.current()))) {
                        throw new IOException("cdp_navigation_document_changed");
                    }
                    response = MdoBrowserCdpFrameRequest.response(result);
                    if (restoring) {
                        if (response.optBoolean("ok")) {
                            popup.restored(marker, response);
                        } else {
                            popup.restoreFailed(marker);
                        }
                    }
                } catch (IOException ex) {
                    try {
                        response = MdoBrowserCdpFrameRequest.failure(ex.getMessage(),
                                result.effectMayHaveOccurred);
                    } catch (JSONException failure) {
                        reply(lease, id, null, "frame_result_invalid");
                        return;
                    }
                } catch (JSONException ex) {
                    reply(lease, id, null, "frame_result_invalid");
                    return;
                }
                try {
                    if (restoring && !response.optBoolean("ok")) popup.restoreFailed(marker);
                    reply(lease, id, response, null);
                } catch (JSONException ex) {
                    reply(lease, id, null, "frame_result_invalid");
                }
            };
            if (popup != null) {
                if (continuation) {
                    cdpWorker.submitExisting(marker, request.timeout, request.effect, request::run, completion);
                } else if (navigation != null) {
                    cdpWorker.submitDocumentGuarded(marker, popup.network.handoff, popup.proof,
                            request.timeout, request.effect, navigation, request::run, completion);
                } else if (restoringRead != null) {
                    cdpWorker.submitDocumentGuarded(marker, popup.network.handoff, popup.proof,
                            request.timeout, false, restoringRead, request::run, completion);
                } else {
                    cdpWorker.submitDocument(marker, popup.network.handoff, popup.proof,
                            request.timeout, request.effect, request::run, completion);
                }
            } else if (navigation != null) {
                cdpWorker.submitGuarded(marker, request.timeout, request.effect,
                        navigation, request::run, completion);
            } else if (continuation) {
                cdpWorker.submitExisting(marker, request.timeout, request.effect, request::run, completion);
            } else {
                cdpWorker.submit(marker, request.timeout, request.effect, request::run, completion);
            }
        } catch (IOException ex) {
            reply(lease, id, MdoBrowserCdpFrameRequest.failure(ex.getMessage(), false), null);
        } catch (RuntimeException ex) {
            reply(lease, id, MdoBrowserCdpFrameRequest.failure("cdp_binding_owner_changed", false), null);
        }
    }

    private UploadBook uploadBook(String owner, WebView view) {
        UploadDataEntry data = uploadDataOwners.get(owner);
        if (data == null || data.view != view || !data.owner.live()) return null;
        UploadBook book = uploadBooks.get(data.owner);
        return book == null || book.view != view ? null : book;
    }

    private boolean uploadBusy(String owner, WebView view) {
        UploadBook book = uploadBook(owner, view);
        return book != null && ((book.clearing != null && !book.clearing.done)
                || (book.active != null && book.active.coordinator != null
                && !book.active.coordinator.done()));
    }

    private void cancelClear(ClearAction clear) {
        if (clear == null || clear.done) return;
        clear.cancelled = true;
        cdpWorker.cancel(clear.marker.lease());
    }
}
