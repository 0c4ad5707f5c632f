package org.bratedex.android;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowser {
    private static final int MAX_UPLOAD_KEYS = 64;

    private static final class UploadDataEntry {
        final MdoBrowserUploadStore.RetentionOwner owner =
                new MdoBrowserUploadStore.RetentionOwner();
        final WebView view;

        UploadDataEntry(WebView view) { this.view = view; }
    }

    private static final class UploadEntry {
        final WebView view;
        final MdoBrowserUploadStore.Scope scope;
        final MdoBrowserUploadStore.RetentionOwner data;

        UploadEntry(WebView view, long navigation,
                MdoBrowserUploadStore.RetentionOwner data) {
            this.view = view;
            this.scope = new MdoBrowserUploadStore.Scope(navigation);
            this.data = data;
        }
    }

    private static final class UploadBook {
        final WebView view;
        final MdoBrowserUploadStore.RetentionOwner owner;
        UploadAction active;
        ClearAction clearing;
        final java.util.Map<String, UploadAction> keys = new java.util.HashMap<>();
        final java.util.Map<String, UploadAction> tickets = new java.util.HashMap<>();
        final java.util.Map<String, ClearAction> clearKeys = new java.util.HashMap<>();

        UploadBook(WebView view, MdoBrowserUploadStore.RetentionOwner owner) {
            this.view = view;
            this.owner = owner;
        }
    }

    private static final class UploadAction {
        final UploadEntry source;
        final org.bratedex.android.MdoBrowserCdpFileInput target;
        final MdoBrowserCdpMarker marker;
        final Object channel;
        final String key;
        org.bratedex.android.MdoBrowserUploadCoordinator coordinator;
        String ticket;
        boolean released;

        UploadAction(UploadEntry source,
                org.bratedex.android.MdoBrowserCdpFileInput target,
                MdoBrowserCdpMarker marker, Object channel, String key) {
            this.source = source;
            this.target = target;
            this.marker = marker;
            this.channel = channel;
            this.key = key;
        }
    }

    private final MdoBrowserChannel<WebMessagePort> channel =
            new MdoBrowserChannel<>();
    private final MdoBrowserLifecycle<WebView> views;
    private final MdoBrowserCdpWorker cdpWorker;
    private final MdoBrowserManualChooser manualChooser;
    private final java.util.Map<String, UploadEntry> uploadOwners;
    private final java.util.Map<String, UploadDataEntry> uploadDataOwners;
    private final java.util.Map<
            MdoBrowserUploadStore.RetentionOwner, UploadBook> uploadBooks;
    private final java.util.Map<String, MdoBrowserDialogTarget> dialogs;
    private MdoBrowserUploadQueue uploads;
    private JSONObject browserUseSupport;

    private void cancelTargetedUpload(
            String ownerId, WebView view, long navigation) {
        UploadBook book = uploadBook(ownerId, view);
        UploadAction action = book == null ? null : book.active;
        if (action != null && action.source.scope.navigation == navigation
                && action.coordinator != null) action.coordinator.close();
        if (book != null && book.clearing != null
                && book.clearing.source.scope.navigation == navigation) {
            cancelClear(book.clearing);
        }
    }

    private void cancelUploadTargets(UploadEntry entry) {
        UploadBook book = uploadBooks.get(entry.data);
        if (book == null) return;
        UploadAction active = book.active;
        if (active != null && active.source == entry && active.coordinator != null) {
            active.coordinator.close();
        }
        if (book.clearing != null && book.clearing.source == entry) {
            cancelClear(book.clearing);
        }
        java.util.Iterator<UploadAction> iterator = book.keys.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().source == entry) iterator.remove();
        }
        // Tickets whose assignment already started stay reachable for status calls.
        iterator = book.tickets.values().iterator();
        while (iterator.hasNext()) {
            UploadAction action = iterator.next();
            if (action.source == entry && action.coordinator == null) iterator.remove();
        }
    }

    private void retireUploadTargets(WebView view) {
        for (UploadBook book :
                new java.util.ArrayList<>(uploadBooks.values())) {
            if (book.view != view
                    || !uploadBooks.remove(book.owner, book)) continue;
            UploadAction action = book.active;
            if (action != null && action.coordinator != null) {
                action.coordinator.close();
            }
            cancelClear(book.clearing);
        }
    }

    private static org.bratedex.android.MdoBrowserCdpFileInput uploadTarget(
            JSONObject object) throws Exception {
        JSONArray chain = object.getJSONArray("frame_chain");
        if (chain.length() < 1) {
            throw new IllegalArgumentException("upload_target_invalid");
        }
        JSONObject root = chain.getJSONObject(0);
        return org.bratedex.android.MdoBrowserCdpFileInput.parse(
                new JSONObject()
                        .put("frame", root.get("frame"))
                        .put("document", root.get("document"))
                        .put("local_document",
                                uploadText(object, "document"))
                        .put("ref", uploadText(object, "ref"))
                        .put("frame_chain", chain));
    }

    private static boolean sameUploadTarget(
            org.bratedex.android.MdoBrowserCdpFileInput left,
            org.bratedex.android.MdoBrowserCdpFileInput right) {
        if (!left.document.equals(right.document)
                || !left.ref.equals(right.ref)
                || left.pins.chain.size() != right.pins.chain.size()) {
            return false;
        }
        for (int i = 0; i < left.pins.chain.size(); ++i) {
            org.bratedex.android.MdoBrowserCdpFrameChain.Pin leftPin =
                    left.pins.chain.get(i);
            org.bratedex.android.MdoBrowserCdpFrameChain.Pin rightPin =
                    right.pins.chain.get(i);
            if (!leftPin.frame.equals(rightPin.frame)
                    || !leftPin.document.equals(rightPin.document)) {
                return false;
            }
        }
        return true;
    }

    private Object reserveUploadTarget(
            String ownerId, UploadEntry entry, JSONObject object,
            MdoBrowserUploadQueue.Request request) throws Exception {
        if (!"begin".equals(request.action)) return null;
        if (uploadBusy(ownerId, entry.view)) {
            throw new IllegalStateException("upload_operation_busy");
        }
        boolean targetMode = object.has("document") || object.has("ref")
                || object.has("frame_chain");
        UploadBook book = uploadBook(ownerId, entry.view);
        UploadAction existing = book == null ? null : book.keys.get(request.key);
        if (!targetMode) {
            if (existing == null) {
                if (book == null) {
                    book = new UploadBook(entry.view, entry.data);
                    uploadBooks.put(entry.data, book);
                }
                if (book.keys.size() >= MAX_UPLOAD_KEYS
                        || book.tickets.size() >= MAX_UPLOAD_KEYS) {
                    throw new IllegalStateException("upload_operation_limit");
                }
                existing = new UploadAction(
                        entry, null, null, channel.current(), request.key);
                book.keys.put(request.key, existing);
                return existing;
            }
            if (existing.target != null || existing.source != entry
                    || existing.channel != channel.current()) {
                throw new IllegalStateException("upload_target_changed");
            }
            return existing;
        }
        if (!browserUseSupport().optBoolean("available")) {
            throw new UnsupportedOperationException("upload_assignment_unsupported");
        }
        org.bratedex.android.MdoBrowserCdpFileInput target = uploadTarget(object);
        MdoBrowserChannel<WebMessagePort>.Lease lease = channel.current();
        if (!cdpEnvironmentCurrent(
                ownerId, entry.view, entry.scope.navigation, lease)
                || !chooserReady(dialogs.get(ownerId))
                || views.inputBusy(ownerId, entry.view)
                || !views.inputClean(ownerId, entry.view)) {
            throw new IllegalStateException("upload_document_unavailable");
        }
        MdoBrowserCdpMarker marker = existingDocumentMarker(
                ownerId, entry.view, entry.scope.navigation, lease);
        if (cdpWorker.pending(marker) || uploadBusy(ownerId, entry.view)) {
            throw new IllegalStateException("upload_operation_busy");
        }
        if (existing == null) {
            if (book == null) {
                book = new UploadBook(entry.view, entry.data);
                uploadBooks.put(entry.data, book);
            }
            if (book.keys.size() >= MAX_UPLOAD_KEYS
                    || book.tickets.size() >= MAX_UPLOAD_KEYS) {
                throw new IllegalStateException("upload_operation_limit");
            }
            existing = new UploadAction(
                    entry, target, marker, lease, request.key);
            book.keys.put(request.key, existing);
            return existing;
        }
        if (existing.target == null || existing.source != entry
                || existing.channel != lease || existing.marker != marker
                || !sameUploadTarget(existing.target, target)) {
            throw new IllegalStateException("upload_target_changed");
        }
        return existing;
    }

    private boolean uploadTargetReady(
            Object reserved, MdoBrowserUploadQueue.Outcome outcome) {
        if (reserved == null || !outcome.ok() || outcome.value == null) {
            return false;
        }
        UploadAction action = (UploadAction) reserved;
        UploadBook book = uploadBooks.get(action.source.data);
        MdoBrowserUploadStore.Snapshot value = outcome.value;
        if (book == null || book.keys.get(action.key) != action
                || !action.key.equals(value.key)
                || value.navigation != action.source.scope.navigation
                || !action.source.scope.live()) return false;
        if (action.ticket != null && !action.ticket.equals(value.ticket)) {
            throw new IllegalStateException("upload_ticket_changed");
        }
        UploadAction owner = book.tickets.get(value.ticket);
        if (owner != null && owner != action) {
            throw new IllegalStateException("upload_ticket_changed");
        }
        action.ticket = value.ticket;
        book.tickets.put(value.ticket, action);
        return action.target != null;
    }

    private boolean uploadMarkerCurrent(
            String ownerId, WebView view, long navigation,
            MdoBrowserChannel<WebMessagePort>.Lease lease,
            MdoBrowserCdpMarker marker) {
        try {
            return existingDocumentMarker(ownerId, view, navigation, lease) == marker;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private boolean uploadCurrent(
            String ownerId, UploadBook book, UploadAction action,
            MdoBrowserChannel<WebMessagePort>.Lease lease) {
        UploadDataEntry data = uploadDataOwners.get(ownerId);
        MdoBrowserDialogTarget target = dialogs.get(ownerId);
        return data != null && data.view == book.view
                && data.owner == book.owner
                && book.owner.live() && book.active == action
                && uploadOwners.get(ownerId) == action.source
                && action.source.scope.live()
                && channel.current() == lease && action.channel == lease
                && uploadMarkerCurrent(
                ownerId, book.view, action.source.scope.navigation,
                lease, action.marker)
                && manualChooser.ready()
                && target instanceof MdoBrowserChooserTarget
                && target.view == book.view
                && ((MdoBrowserChooserTarget) target).choosers.clean()
                && ((MdoBrowserChooserTarget) target).choosers.snapshot() == null
                && ((MdoBrowserChooserTarget) target).privatePicker.clean()
                && views.inputClean(ownerId, book.view)
                && !views.inputBusy(ownerId, book.view);
    }

    private JSONObject uploadReceipt(UploadAction action) throws JSONException {
        org.bratedex.android.MdoBrowserUploadCoordinator.Result result =
                action.coordinator.result();
        boolean pending = result == null;
        MdoBrowserUploadStore.Retention retained = action.coordinator.retained();
        boolean adopted = !pending && result.retained;
        if (pending && retained != null) {
            adopted = retained.adopted()
                    && retained.live(android.os.SystemClock.elapsedRealtime());
        }
        boolean cleanup = action.released || (!pending && result.stagingCleanupConfirmed);
        JSONObject receipt = new JSONObject()
                .put("ok", pending || result.ok)
                .put("ticket", action.ticket)
                .put("upload_key", action.key)
                .put("assignment_ok", !pending && result.ok)
                .put("navigation", action.source.scope.navigation)
                .put("receipt_only", true)
                .put("assignment_supported", true)
                .put("pending", pending)
                .put("accepted", !pending && result.accepted)
                .put("completed", !pending && result.completed)
                .put("verified", !pending && result.verified)
                .put("dispatched", pending || result.dispatched)
                .put("effect_may_have_occurred", pending || result.dispatched)
                .put("retained", adopted)
                .put("released", cleanup)
                .put("state", pending ? "assigning"
                        : cleanup ? "released" : adopted ? "retained" : "unretained")
                .put("cleanup_confirmed", !pending && result.cleanupConfirmed)
                .put("staging_cleanup_confirmed", !pending && result.stagingCleanupConfirmed)
                .put("events_trusted", false)
                .put("input_method", "native_picker_dom_filelist");
        if (!pending && result.outcome != null) receipt.put("outcome", result.outcome);
        if (!pending && result.code != null) {
            receipt.put("error", new JSONObject()
                    .put("code", result.code)
                    .put("effect_may_have_occurred", result.dispatched));
        }
        return receipt;
    }

    private JSONObject uploadControlReceipt(UploadAction action)
            throws JSONException {
        JSONObject receipt = uploadReceipt(action);
        if (receipt.has("error")) {
            receipt.put("assignment_error", receipt.remove("error"));
        }
        return receipt.put("ok", true);
    }

    private boolean uploadCommand(
            String ownerId, String requestId, WebView view,
            JSONObject object) throws Exception {
        String action = uploadText(object, "action");
        if (clearCommand(ownerId, requestId, view, object)) return true;
        if ("begin".equals(action) && uploadBusy(ownerId, view)) {
            throw new IllegalStateException("upload_operation_busy");
        }
        if (!java.util.Arrays.asList(
                "assign", "status", "cancel", "release").contains(action)) {
            return false;
        }
        if ("assign".equals(action)
                && !browserUseSupport().optBoolean("available")) {
            throw new UnsupportedOperationException("upload_assignment_unsupported");
        }
        UploadBook book = uploadBook(ownerId, view);
        String ticket = uploadText(object, "ticket");
        UploadAction expected = book == null ? null : book.tickets.get(ticket);
        MdoBrowserUploadQueue.Request.ticket("status", ticket);
        if (!"assign".equals(action)) {
            if (expected == null || expected.coordinator == null) return false;
            uploadFields(object, "action", "ticket", "navigation", "confirmed");
            // Navigation numbers are bounded by the largest safe JavaScript integer.
            if (object.has("navigation") && uploadNumber(
                    object, "navigation", 1, 9007199254740991L)
                    != expected.source.scope.navigation) throw new IllegalStateException(
                    "upload_owner_changed");
            MdoBrowserChannel.Lease lease = channel.current();
            if ("cancel".equals(action)) {
                expected.coordinator.close();
                reply(lease, requestId, uploadControlReceipt(expected)
                        .put("cancel_requested", true), null);
                return true;
            }
            if ("release".equals(action)
                    && !Boolean.TRUE.equals(object.opt("confirmed"))) {
                throw new IllegalArgumentException("upload_confirmation_required");
            }
            if ("release".equals(action) && !expected.coordinator.done()) {
                throw new IllegalStateException("upload_assignment_pending");
            }
            MdoBrowserUploadStore.Retention recovered = expected.coordinator.retained();
            if (recovered != null) {
                MdoBrowserUploadStore.Scope uploadScope = expected.source.scope;
                boolean release = "release".equals(action);
                if (!uploads.submit(uploadScope,
                        MdoBrowserUploadQueue.Request.retained(recovered, release),
                        outcome -> {
                            try {
                                if (!views.owns(ownerId, view)
                                        || uploadBook(ownerId, view) != book
                                        || book.tickets.get(ticket) != expected) {
                                    reply(lease, requestId, null, "upload_owner_changed");
                                    return;
                                }
                                if (outcome.ok()
                                        && outcome.retainedValue.cleanupConfirmed) {
                                    expected.released = true;
                                }
                                JSONObject lifecycle = uploadControlReceipt(expected);
                                if (!outcome.ok()) {
                                    lifecycle.put("ok", false).put("error",
                                            new JSONObject().put("code", outcome.code));
                                } else {
                                    lifecycle.put("retained", outcome.retainedValue.retained)
                                            .put("state", outcome.retainedValue.state)
                                            .put("released", outcome.retainedValue.cleanupConfirmed);
                                }
                                reply(lease, requestId, lifecycle, null);
                            } catch (JSONException | RuntimeException
                                    | OutOfMemoryError ignored) {
                                reply(lease, requestId, null, "upload_result_unconfirmed");
                            }
                        })) throw new IllegalStateException("upload_worker_busy");
                return true;
            }
            reply(lease, requestId, uploadControlReceipt(expected), null);
            return true;
        }
        uploadFields(object, "action", "ticket", "navigation", "document", "ref",
                "frame_chain", "timeout_ms");
        if (!browserUseSupport().optBoolean("available")) {
            throw new UnsupportedOperationException("upload_assignment_unsupported");
        }
        long navigation = uploadNumber(object, "navigation", 1, 9007199254740991L);
        if (expected == null || expected.target == null
                || navigation != views.epoch(ownerId, view)
                || navigation != expected.source.scope.navigation
                || !sameUploadTarget(expected.target, uploadTarget(object))) {
            throw new IllegalStateException("upload_target_changed");
        }
        if (expected.coordinator != null) {
            reply(channel.current(), requestId, uploadReceipt(expected), null);
            return true;
        }
        if (uploadBusy(ownerId, view)) {
            throw new IllegalStateException("upload_operation_busy");
        }
        MdoBrowserChannel<WebMessagePort>.Lease lease = channel.current();
        if (uploadOwners.get(ownerId) != expected.source
                || !expected.source.scope.live() || expected.channel != lease
                || !cdpEnvironmentCurrent(ownerId, view, navigation, lease)
                || !chooserReady(dialogs.get(ownerId))
                || views.inputBusy(ownerId, view)
                || !views.inputClean(ownerId, view)) {
            throw new IllegalStateException("upload_owner_changed");
        }
        MdoBrowserCdpMarker marker = existingDocumentMarker(
                ownerId, view, navigation, lease);
        if (marker != expected.marker || cdpWorker.pending(expected.marker)) {
            throw new IllegalStateException("upload_target_changed");
        }
        MdoBrowserDialogTarget target = dialogs.get(ownerId);
        if (!(target instanceof MdoBrowserChooserTarget) || target.view != view) {
            throw new IllegalStateException("upload_picker_unavailable");
        }
        int timeout = (int) (object.has("timeout_ms")
                ? uploadNumber(object, "timeout_ms", 100, 120000) : 60000);
        android.os.Handler handler = new android.os.Handler(
                android.os.Looper.getMainLooper());
        org.bratedex.android.MdoBrowserUploadCoordinator coordinator = expected.coordinator =
                new org.bratedex.android.MdoBrowserUploadCoordinator(
                uploads, expected.source.scope, ticket, book.owner, cdpWorker,
                expected.marker, ((MdoBrowserChooserTarget) target).privatePicker,
                expected.target, () -> uploadCurrent(
                        ownerId, book, expected, lease),
                new org.bratedex.android.MdoBrowserUploadCoordinator.Scheduler() {
                    @Override
                    public void at(Runnable command, long elapsedMs) {
                        long now = android.os.SystemClock.elapsedRealtime();
                        if (!handler.postDelayed(
                                command, Math.max(0, elapsedMs - now))) {
                            throw new IllegalStateException("Upload scheduler stopped");
                        }
                    }

                    @Override
                    public void remove(Runnable command) { handler.removeCallbacks(command); }
                }, android.os.SystemClock::elapsedRealtime, timeout, result -> {
                    if (book.active == expected) book.active = null;
                    try {
                        JSONObject receipt = uploadReceipt(expected);
                        if (!views.owns(ownerId, view)
                                || views.epoch(ownerId, view) != navigation) {
                            receipt.put("ok", false).put("accepted", false)
                                    .put("completed", false).put("verified", false)
                                    .put("error", new JSONObject()
                                            .put("code", "upload_owner_changed")
                                            .put("effect_may_have_occurred", result.dispatched));
                        }
                        reply(lease, requestId, receipt, null);
                    } catch (JSONException | RuntimeException | OutOfMemoryError ignored) {
                        reply(lease, requestId, null, "upload_result_unconfirmed");
                    }
                });
        book.active = expected;
        coordinator.start();
        return true;
    }

}
