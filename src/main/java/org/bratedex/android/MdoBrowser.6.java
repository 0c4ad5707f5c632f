package org.bratedex.android;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns WebView state, CDP routing, and browser-originated tool results.
 */
final class MdoBrowser {
    private final WebView host;
    private final MdoBrowserLifecycle<WebView> views;
    private final Map<String, MdoBrowserDocument> documents;
    private final Set<String> manual = new HashSet<>();
    private final Map<String, Boolean> loading = new HashMap<>();
    private final MdoBrowserCdpWorker cdpWorker;
    private boolean browserPaused;
    private boolean stopped;
    private final MdoBrowserChannel<WebMessagePort> channel = new MdoBrowserChannel<>();
    private final MdoBrowserCdpRegistry<WebView> cdpViews;
    private final Map<String, NetworkEntry> networkViews = new HashMap<>();
    private final Map<String, MdoBrowserDialogTarget> dialogs;
    private final Map<String, NavigationRequest> navigationRequests;
    private final Map<String, UploadEntry> uploadOwners;
    private final Map<String, UploadDataEntry> uploadDataOwners;
    private final MdoBrowserManualChooser manualChooser;

    private final class NativeNavigation {
        String pageError;
        boolean pageJoined;
        boolean revoked;
        long revokedAt;
        boolean settled;
        MdoBrowserCdpNetworks.Navigation ticket;
        final String id = "nv-" + UUID.randomUUID();
        final long born = SystemClock.elapsedRealtime();
        final Runnable watch = () -> nativeNavigationPoll(this);
        final NetworkEntry owner;
        final NavigationRequest reservation;
        final int timeout;
        final boolean initial;
        final String action;
        /** Every action other than "goto" is a control navigation. */
        final boolean control;

        NativeNavigation(NetworkEntry owner, NavigationRequest reservation, int timeout, boolean initial,
                String action) {
            this.owner = owner;
            this.reservation = reservation;
            this.timeout = timeout;
            this.initial = initial;
            this.action = action;
            control = !action.equals("goto");
        }
    }

    private static final class NavigationRequest {
        final WebView view;
        final long epoch;
        /** Loading state to restore when the request is cancelled. */
        final boolean loading;

        NavigationRequest(WebView view, long epoch, boolean loading) {
            this.view = view;
            this.epoch = epoch;
            this.loading = loading;
        }
    }

    private static final class UploadEntry {
        final MdoBrowserUploadStore.Scope scope;
        final WebView view;
        final MdoBrowserUploadStore.RetentionOwner data;

        UploadEntry(WebView view, long generation, MdoBrowserUploadStore.RetentionOwner data) {
            this.view = view;
            scope = new MdoBrowserUploadStore.Scope(generation);
            this.data = data;
        }
    }

    private static final class UploadDataEntry {
        final WebView view;
        final MdoBrowserUploadStore.RetentionOwner owner = new MdoBrowserUploadStore.RetentionOwner();

        UploadDataEntry(WebView view) {
            this.view = view;
        }
    }

    /** Binds a per-view dialog owner; a key can be bound only once. */
    private void bindDialogs(String key, WebView view) {
        if (dialogs.containsKey(key)) throw new IllegalStateException("Dialog view identity is already bound");
        MdoBrowserChooserTarget target = new MdoBrowserChooserTarget(
                view,
                () -> !stopped && !browserPaused && views.owns(key, view)
                        && view.isShown() && channel.current() != null
                        && channel.active(channel.current(), host.getUrl()),
                () -> views.epoch(key, view),
                blocked -> {
                    MdoBrowserDocument document = documents.get(key);
                    if (document != null) document.block(8, blocked);
                    if (blocked) {
                        cancelCapture(key);
                        // An open dialog invalidates pending input for this view.
                        if (views.owns(key, view)) {
                            views.input(key, view).invalidate("input_dialog_open");
                        }
                    }
                },
                epoch -> {
                    if (views.owns(key, view) && views.epoch(key, view) == epoch) {
                        cancelNavigationRequest(key, view);
                    }
                },
                windowCallbacks(key, view),
                blocked -> chooserBlocked(key, view, blocked),
                new MdoBrowserChooserTarget.Manual() {
                    @Override
                    public boolean open(ValueCallback<Uri[]> callback,
                                        WebChromeClient.FileChooserParams params) {
                        return openManualChooser(key, view, callback, params);
                    }

                    @Override
                    public void cancel() {
                        manualChooser.cancel(view);
                    }
                });
        dialogs.put(key, target);
        view.setWebChromeClient(target);
    }

    private boolean dialogReady(String key, WebView view) {
        MdoBrowserDialogTarget target = dialogs.get(key);
        return target == null || (target.view == view && target.dialogs.clean()
                && target.dialogs.snapshot() == null && chooserReady(target));
    }

    private void cancelDialog(String key) {
        cancelUpload(key);
        cancelChooser(key);
        MdoBrowserDialogTarget target = dialogs.get(key);
        if (target != null) target.dialogs.cancel();
    }

    private void cancelDialogs() {
        cancelUploads();
        cancelChoosers();
        for (MdoBrowserDialogTarget target : new ArrayList<>(dialogs.values())) {
            target.dialogs.cancel();
        }
    }

    private JSONObject dialogState(String key, JSONObject object) throws JSONException {
        MdoBrowserDialogTarget target = dialogs.get(key);
        MdoBrowserDialogs.Snapshot snapshot = target == null ? null : target.dialogs.snapshot();
        return chooserState(key, object)
                .put("dialog_capability", target != null)
                .put("dialog_open", snapshot != null)
                .put("dialog_cleanup_failed", target != null && !target.dialogs.clean());
    }

    private void executeDialog(String id, String request, JSONObject arguments) throws JSONException {
        MdoBrowserDialogTarget target = dialogs.get(id);
        if (target == null) throw new IllegalStateException("dialog_unavailable");
        String action = arguments.optString("action");
        if ("list".equals(action)) {
            JSONArray listed = new JSONArray();
            MdoBrowserDialogs.Snapshot snapshot = target.dialogs.snapshot();
            if (snapshot != null) {
                listed.put(new JSONObject()
                        .put("id", snapshot.id)
                        .put("kind", snapshot.kind)
                        .put("url", snapshot.url)
                        .put("message", snapshot.message)
                        .put("navigation", snapshot.navigation)
                        .put("frame_scope", "owned-webview")
                        .put("respondable", snapshot.respondable));
            }
            reply(request, new JSONObject().put("ok", true).put("dialogs", listed), null);
            return;
        }
        if (!"respond".equals(action)) throw new IllegalArgumentException("dialog_action_invalid");
        if (manual.contains(id) && arguments.optBoolean("agent")) {
            throw new IllegalStateException("user_taken_control");
        }
        Object accept = arguments.opt("accept");
        Object hasPrompt = arguments.opt("has_text");
        Object prompt = arguments.opt("text");
        if (!(accept instanceof Boolean)
                || (hasPrompt != null && !(hasPrompt instanceof Boolean))
                || (prompt != null && !(prompt instanceof String))) {
            throw new IllegalArgumentException("dialog_response_invalid");
        }
        MdoBrowserDialogs.Result result = target.dialogs.respond(arguments.optString("dialog"),
                (Boolean) accept, Boolean.TRUE.equals(hasPrompt), prompt instanceof String
                        ? (String) prompt : null);
        JSONObject answer = new JSONObject()
                .put("ok", result.ok)
                .put("responded", result.ok)
                .put("effect_may_have_occurred", result.effectMayHaveOccurred)
                .put("cleanup_confirmed", result.cleanupConfirmed);
        if (!result.ok) {
            answer.put("error", new JSONObject()
                    .put("code", result.code)
                    .put("effect_may_have_occurred", result.effectMayHaveOccurred));
        }
        reply(request, answer, null);
    }

    private void cancelNavigationRequest(String key, WebView view) {
        NavigationRequest navigation = navigationRequests.get(key);
        if (navigation == null || navigation.view != view || !views.owns(key, view)
                || navigation.epoch != views.epoch(key, view)) {
            return;
        }
        // A live native navigation that still holds this reservation keeps it.
        NetworkEntry entry = networkViews.get(key);
        NativeNavigation nativeNavigation = entry == null ? null : entry.navigation;
        if (nativeNavigation != null && nativeNavigation.reservation == navigation
                && !nativeNavigation.revoked && nativeNavigation.ticket != null
                && nativeNavigation.ticket.result() == null) return;
        navigationRequests.remove(key);
        loading.put(key, navigation.loading);
        MdoBrowserDocument document = documents.get(key);
        if (document != null) document.block(16, false);
    }

    /** Runs a navigation action after clearing popups, dialogs and captures of the view. */
    private void performNavigation(String id, WebView view, String requested, String target) {
        if (!views.owns(id, view)) throw new IllegalStateException("frame_changed");
        if (navigationRequests.containsKey(id)) throw new IllegalStateException("navigation_pending");
        if (("back".equals(requested) && !view.canGoBack())
                || ("forward".equals(requested) && !view.canGoForward())) return;
        if (!Arrays.asList(new String[] { "navigate", "back", "forward", "reload" }).contains(requested)) {
            throw new IllegalArgumentException("navigation_action_invalid");
        }
        cancelPopup(id);
        cancelDialog(id);
        cancelCapture(id);
        views.stop(id, view);
        if (!dialogReady(id, view)) throw new IllegalStateException("dialog_pending_or_unclean");
        // Record the request before any load callbacks of the new document can arrive.
        navigationRequests.put(id, new NavigationRequest(view, views.epoch(id, view),
                Boolean.TRUE.equals(loading.get(id))));
        try {
            loading.put(id, true);
            MdoBrowserDocument document = documents.get(id);
            if (document != null) document.block(16, true);
            if ("navigate".equals(requested)) view.loadUrl(target);
            else if ("back".equals(requested)) view.goBack();
            else if ("forward".equals(requested)) view.goForward();
            else view.reload();
        } catch (RuntimeException navigationFailure) {
            cancelNavigationRequest(id, view);
            throw navigationFailure;
        }
    }

    private boolean openManualChooser(
            String id, WebView view, ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams parameters) {
        MdoBrowserChannel.Lease lease = channel.current();
        long epoch = views.epoch(id, view);
        if (stopped || browserPaused || !view.isShown() || epoch <= 0L || lease == null
                || !channel.active(lease, host.getUrl())) {
            callback.onReceiveValue(null);
            return true;
        }
        return manualChooser.open(view, callback, parameters,
                // Re-check owner and epoch; the view may have navigated or been destroyed
                // before the picker returns.
                () -> !stopped && views.owns(id, view)
                        && views.epoch(id, view) == epoch
                        && view.isShown()
                        && channel.active(lease, host.getUrl()),
                () -> chooserBlocked(id, view, true),
                () -> chooserBlocked(id, view, false));
    }

    Boolean openHostChooser(WebView view, ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams parameters) {
        if (view != host || callback == null) return false;
        MdoBrowserChannel.Lease lease = channel.current();
        return manualChooser.openHost(
                host,
                callback,
                parameters,
                () -> !stopped && lease != null && channel.active(lease, host.getUrl()));
    }

    void manualChooserRestore(Bundle saved) {
        manualChooser.restore(saved);
    }

    void manualChooserSave(Bundle saved) {
        manualChooser.save(saved);
    }

    boolean manualChooserResult(int requestCode, int resultCode, Intent data) {
        return manualChooser.result(requestCode, resultCode, data);
    }

    private boolean chooserReady(MdoBrowserDialogTarget target) {
        if (!(target instanceof MdoBrowserChooserTarget)) return true;
        MdoBrowserChooserTarget chooserTarget = (MdoBrowserChooserTarget) target;
        MdoBrowserChoosers choosers = chooserTarget.choosers;
        MdoBrowserPrivatePicker privatePicker = chooserTarget.privatePicker;
        return choosers.ready() && privatePicker.clean() && !privatePicker.pending()
                && manualChooser.ready();
    }

    private boolean chooserContinuationReady(String id, WebView view) {
        long epoch = views.epoch(id, view);
        MdoBrowserChannel<WebMessagePort>.Lease lease = channel.current();
        if (epoch <= 0L || !cdpEnvironmentCurrent(id, view, epoch, lease)
                || !manualChooser.ready()) return false;
        MdoBrowserDialogTarget target = dialogs.get(id);
        if (!(target instanceof MdoBrowserChooserTarget) || target.view != view) return false;
        MdoBrowserChooserTarget chooserTarget = (MdoBrowserChooserTarget) target;
        if (!chooserTarget.choosers.intercepting() || !chooserTarget.choosers.clean()
                || !chooserTarget.privatePicker.clean()
                || chooserTarget.privatePicker.pending()) return false;
        MdoBrowserChoosers.Snapshot snapshot = chooserTarget.choosers.snapshot();
        return snapshot != null && snapshot.navigation == epoch && snapshot.cancelable
                && !snapshot.capture
                && (snapshot.mode == 0 || snapshot.mode == 1);
    }

    /**
     * Cancels targeted uploads and invalidates CDP state for the view, except while a ready
     * chooser continuation has no pending CDP work for the current document.
     */
    private void inputInvalidated(String id, WebView view, long generation, String reason) {
        cancelTargetedUpload(id, view, generation);
        if ("file_chooser_open".equals(reason) && views.epoch(id, view) == generation
                && chooserContinuationReady(id, view)) {
            try {
                MdoBrowserCdpMarker marker =
                        existingDocumentMarker(id, view, generation, channel.current());
                if (!cdpWorker.pending(marker)) return;
            } catch (IOException | IllegalStateException failure) {
                // Fall through to the ordinary invalidation.
            }
        }
        cdpViews.invalidate(id, view, generation, reason);
        protocolPopupDocumentInvalidated(id, view, reason);
    }

    private void chooserBlocked(String id, WebView view, boolean blocked) {
        if (!views.owns(id, view)) return;
        MdoBrowserDocument document = documents.get(id);
        if (document != null) document.block(64, blocked);
        if (blocked) {
            cancelCapture(id);
            if (views.owns(id, view)) views.input(id, view).invalidate("file_chooser_open");
        }
    }

    private void cancelChooser(String id) {
        MdoBrowserDialogTarget target = dialogs.get(id);
        if (target != null) manualChooser.cancel(target.view);
        if (!(target instanceof MdoBrowserChooserTarget)) return;
        MdoBrowserChooserTarget chooserTarget = (MdoBrowserChooserTarget) target;
        chooserTarget.privatePicker.cancel();
        chooserTarget.choosers.cancel();
    }

    private void cancelChoosers() {
        for (MdoBrowserDialogTarget target : new ArrayList<>(dialogs.values())) {
            if (target instanceof MdoBrowserChooserTarget) {
                MdoBrowserChooserTarget chooserTarget = (MdoBrowserChooserTarget) target;
                chooserTarget.privatePicker.cancel();
                chooserTarget.choosers.cancel();
            }
        }
    }

    private boolean chooserClean(MdoBrowserDialogTarget target) {
        if (!(target instanceof MdoBrowserChooserTarget)) return true;
        MdoBrowserChooserTarget chooserTarget = (MdoBrowserChooserTarget) target;
        MdoBrowserChoosers choosers = chooserTarget.choosers;
        MdoBrowserPrivatePicker privatePicker = chooserTarget.privatePicker;
        return choosers.ready() && privatePicker.clean() && !privatePicker.pending()
                && manualChooser.ready();
    }

    private JSONObject chooserState(String key, JSONObject response) throws JSONException {
        MdoBrowserDialogTarget target = dialogs.get(key);
        MdoBrowserChoosers choosers = target instanceof MdoBrowserChooserTarget
                ? ((MdoBrowserChooserTarget) target).choosers : null;
        MdoBrowserChoosers.Snapshot snapshot = choosers == null ? null : choosers.snapshot();
        MdoBrowserPrivatePicker privatePicker = target instanceof MdoBrowserChooserTarget
                ? ((MdoBrowserChooserTarget) target).privatePicker : null;
        return uploadAssignmentState(key, uploadState(response))
                .put("chooser_capability", choosers != null)
                .put("chooser_upload_capability", false)
                .put("chooser_armed", choosers != null && choosers.intercepting())
                .put("chooser_open", snapshot != null
                        || (privatePicker != null && privatePicker.pending())
                        || (target != null && manualChooser.busy(target.view)))
                .put("manual_chooser_supported", true)
                .put("manual_chooser_open", target != null && manualChooser.busy(target.view))
                .put("manual_chooser_awaiting_result", manualChooser.awaitingResult())
                .put("chooser_cleanup_failed", (choosers != null && !choosers.clean())
                        || (privatePicker != null && !privatePicker.clean())
                        || !manualChooser.clean())
                .put("chooser_frame_identity_verified", false);
    }

    private void executeChooser(String id, String request, JSONObject arguments) throws JSONException {
        MdoBrowserDialogTarget target = dialogs.get(id);
        if (!(target instanceof MdoBrowserChooserTarget) || !views.owns(id, target.view)) {
            throw new IllegalStateException("chooser_unavailable");
        }
        MdoBrowserChoosers choosers = ((MdoBrowserChooserTarget) target).choosers;
        String action = arguments.optString("action");
        if ("set_interception".equals(action)) {
            Object enabled = arguments.opt("enabled");
            if (!(enabled instanceof Boolean)) {
                throw new IllegalArgumentException("chooser_interception_invalid");
            }
            // Interception cannot be enabled while a manual chooser is still open.
            if (Boolean.TRUE.equals(enabled) && !manualChooser.ready()) {
                throw new IllegalStateException("manual_chooser_pending");
            }
            choosers.interception((Boolean) enabled);
            if (Boolean.TRUE.equals(enabled) && !choosers.intercepting()) {
                throw new IllegalStateException("chooser_cleanup_failed");
            }
            reply(request, new JSONObject()
                            .put("ok", true)
                            .put("enabled", choosers.intercepting())
                            .put("assignment_supported", false),
                    null);
            return;
        }
        if ("list".equals(action)) {
            JSONArray listed = new JSONArray();
            MdoBrowserChoosers.Snapshot snapshot = choosers.snapshot();
            if (snapshot != null) {
                JSONArray mime = new JSONArray();
                for (String type : snapshot.accept) mime.put(type);
                listed.put(new JSONObject()
                        .put("id", snapshot.id)
                        .put("mode", snapshot.mode)
                        .put("multiple", snapshot.multiple)
                        .put("directory", snapshot.directory)
                        .put("capture", snapshot.capture)
                        .put("accept", mime)
                        .put("navigation", snapshot.navigation)
                        .put("cancelable", snapshot.cancelable)
                        .put("frame_scope", "owned-webview-unidentified-frame")
                        .put("assignment_supported", false));
            }
            reply(request, new JSONObject()
                            .put("ok", true)
                            .put("choosers", listed)
                            .put("assignment_supported", false),
                    null);
            return;
        }
        if ("cancel".equals(action)) {
            Object identity = arguments.opt("chooser");
            if (!(identity instanceof String)
                    || ((String) identity).length() > 100) {
                throw new IllegalArgumentException("chooser_identity_invalid");
            }
            MdoBrowserChoosers.Result result = choosers.cancel((String) identity);
            JSONObject cancelled = new JSONObject()
                    .put("ok", result.ok)
                    .put("cancelled", result.ok)
                    .put("effect_may_have_occurred", result.effectMayHaveOccurred)
                    .put("cleanup_confirmed", result.cleanupConfirmed);
            if (!result.ok) {
                cancelled.put("error", new JSONObject()
                        .put("code", result.code)
                        .put("effect_may_have_occurred", result.effectMayHaveOccurred));
            }
            reply(request, cancelled, null);
            return;
        }
        // Any other action would assign files to the chooser, which is not supported.
        throw new UnsupportedOperationException("chooser_assignment_unsupported");
    }

    private MdoBrowserUploadStore.RetentionOwner uploadData(String key, WebView view) {
        UploadDataEntry owner = uploadDataOwners.get(key);
        if (owner != null) {
            if (owner.view != view || !owner.owner.live()) {
                throw new IllegalStateException("upload_data_owner_changed");
            }
            return owner.owner;
        }
        if (uploadDataOwners.size() >= 8) {
            throw new IllegalStateException("upload_data_owner_limit");
        }
        for (UploadDataEntry existing : uploadDataOwners.values()) {
            if (existing.view == view) throw new IllegalStateException("upload_data_owner_changed");
        }
        UploadDataEntry created = new UploadDataEntry(view);
        uploadDataOwners.put(key, created);
        return created.owner;
    }

    private void retireUploadData(WebView view) {
        views.viewDestroyed(view);
        MdoBrowserCdpPopupNative.viewDestroyed(view);
        retireUploadTargets(view);
        Iterator<UploadEntry> grants = uploadOwners.values().iterator();
        while (grants.hasNext()) {
            UploadEntry grant = grants.next();
            if (grant.view == view) {
                grant.scope.cancel();
                grants.remove();
            }
        }
        Iterator<UploadDataEntry> owners = uploadDataOwners.values().iterator();
        while (owners.hasNext()) {
            UploadDataEntry owner = owners.next();
            if (owner.view == view) {
                owner.owner.close();
                owners.remove();
            }
        }
    }

    private void cancelUpload(String id) {
        UploadEntry entry = uploadOwners.remove(id);
        if (entry != null) {
            entry.scope.cancel();
            cancelUploadTargets(entry);
        }
    }

    private void cancelUpload(String id, WebView view) {
        UploadEntry entry = uploadOwners.get(id);
        if (entry != null && entry.view == view) cancelUpload(id);
    }

    private void cancelUploads() {
        List<UploadEntry> entries = new ArrayList<>(uploadOwners.values());
        uploadOwners.clear();
        for (UploadEntry entry : entries) {
            entry.scope.cancel();
            cancelUploadTargets(entry);
        }
    }

}
