package org.bratedex.android;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowser {
    private final WebView host;
    private boolean browserPaused;
    private boolean stopped;
    private final MdoBrowserLifecycle<WebView> views;
    private final MdoBrowserCdpRegistry<WebView> cdpViews;
    private final Set<String> manual = new HashSet<>();
    private final Map<String, Boolean> loading = new HashMap<>();
    private final Map<String, MdoBrowserPopups<WebView>> windows;
    private final Map<String, PopupLink> popupLinks;
    private final Set<String> pageClosed;
    private final Map<String, NavigationRequest> navigationRequests;
    private final Map<String, MdoBrowserDialogTarget> dialogs;
    private final java.util.Map<String, PopupHandoff> protocolPopupHandoffs;
    private final Map<String, CaptureEntry> captures;
    private final MdoBrowserWorld.Budget worldBudget;
    private final Map<String, MdoBrowserDocument> documents;
    private final Map<String, String> documentFailures;
    private final MdoBrowserChannel<WebMessagePort> channel = new MdoBrowserChannel<>();
    private final Map<String, BrowserClose> browserCloses;
    private final Set<WebView> nativeRetiringViews;
    private final Map<WebView, NativeDestruction> nativeDestructions;
    private boolean networkCleanupFailed;
    private boolean nativeViewCleanupFailed;

    private static final class CaptureEntry {
        final WebView view;
        final MdoBrowserCaptureTarget target;
        final CaptureIdentity identity;
        final MdoBrowserCapture capture;
        String requestKey;

        CaptureEntry(WebView view, MdoBrowserCaptureTarget target, CaptureIdentity identity) {
            this.view = view;
            this.target = target;
            this.identity = identity;
            capture = new MdoBrowserCapture(target, MdoBrowserCaptureRuntime.scheduler(), MdoBrowserCaptureRuntime.WORKER, MdoBrowserCaptureRuntime.BUDGET);
        }
    }

    private final class BrowserClose {
        final String id;
        final MdoBrowserChannel<WebMessagePort>.Lease lease;
        final NetworkEntry network;
        final MdoBrowserDocument document;
        final MdoBrowserDialogTarget dialog;
        final PopupHandoff popup;
        final long born = SystemClock.elapsedRealtime();
        boolean prepared;
        final Runnable watch = () -> browserClosePoll(this);
        NativeDestruction nativeClose;

        BrowserClose(String id, MdoBrowserChannel<WebMessagePort>.Lease lease, NetworkEntry network, MdoBrowserDocument document, MdoBrowserDialogTarget dialog, PopupHandoff popup) {
            this.id = id;
            this.lease = lease;
            this.network = network;
            this.document = document;
            this.dialog = dialog;
            this.popup = popup;
        }
    }

    private void cancelBrowserCloses() {
        for (BrowserClose close : new ArrayList<>(browserCloses.values()))
            browserCloseDone(close);
    }

    private void nativeCreationAdmission() {
        nativeOwnerAdmission();
        if (protocolPopupCreationBlocked()) throw new IllegalStateException("native_popup_protection_busy");
    }

    private void nativeOwnerAdmission() {
        if (stopped) throw new IllegalStateException("native_browser_closed");
        MdoBrowserCdpPopupNative.reconcileRetirements();
        if (nativeViewCleanupFailed) throw new IllegalStateException("native_view_cleanup_failed");
        if (!nativeRetiringViews.isEmpty()) throw new IllegalStateException("native_view_retirement_busy");
        if (networkCleanupFailed) throw new IllegalStateException("network_cleanup_failed");
        if (networkRetiring() != 0 || downloadRetiring() != 0) throw new IllegalStateException("native_view_retirement_busy");
    }

    private boolean cdpEnvironmentCurrent(String id, WebView view, long target, MdoBrowserChannel<WebMessagePort>.Lease document) {
        MdoBrowserDialogTarget dialog = dialogs.get(id);
        return !stopped
                && !browserPaused
                && views.owns(id, view)
                && views.epoch(id, view) == target
                && view.isShown()
                && !manual.contains(id)
                && !pageClosed.contains(id)
                && !loading.getOrDefault(id, true)
                && channel.current() == document
                && channel.active(document, host.getUrl())
                && (dialog == null
                        || dialog.view == view
                            && dialog.dialogs.clean()
                            && dialog.dialogs.snapshot() == null)
                && (!windows.containsKey(id) || windows.get(id).clean() && windows.get(id).snapshot() == null);
    }

    private MdoBrowserCdpMarker existingDocumentMarker(
            String id, WebView view, long target, MdoBrowserChannel<WebMessagePort>.Lease lease) throws IOException {
        if (!cdpEnvironmentCurrent(id, view, target, lease)) throw new IOException("cdp_binding_owner_changed");
        PopupPage page = protocolPopupDocument(id, view);
        if (page == null) {
            requireLegacyDocumentRoute(id);
            return cdpViews.existing(id, view, target, lease);
        }
        MdoBrowserCdpMarker marker = cdpViews.existing(id, view, target, page.network.handoff);
        if (marker != page.marker || marker.lease() != page.proof.lease) {
            throw new IOException("cdp_popup_document_owner_invalid");
        }
        return marker;
    }

    private MdoBrowserCdpMarker cdpMarker(String id, WebView view) {
        long target = views.epoch(id, view);
        MdoBrowserChannel<WebMessagePort>.Lease document = channel.current();
        return cdpViews.marker(id, view, target, document, () -> cdpEnvironmentCurrent(id, view, target, document) && chooserReady(dialogs.get(id)));
    }

    private void bindDocument(String id, WebView view, boolean fatal, MdoBrowserChannel<WebMessagePort>.Lease lease) {
        if (documents.containsKey(id)) closeDocument(id);
        documentFailures.remove(id);
        if (Build.VERSION.SDK_INT < 28) {
            documentFailures.put(id, "provider_loader_unsupported");
            if (fatal) throw new UnsupportedOperationException("provider_loader_unsupported");
            return;
        }
        MdoBrowserDocument document = null;
        try {
            document = prepareDocument(id, view);
            document.initialize(WebView.getWebViewClassLoader(),
                    new MdoBrowserWorld.Scheduler() {
                        private final Handler handler = new Handler(Looper.getMainLooper());

                        @Override
                        public long now() {
                            return SystemClock.elapsedRealtime();
                        }

                        @Override
                        public void post(Runnable action, long delayMs) {
                            if (!handler.postDelayed(action, delayMs)) throw new IllegalStateException("World scheduler stopped");
                        }

                        @Override
                        public void remove(Runnable action) {
                            handler.removeCallbacks(action);
                        }
                    },
                    fatal ? "mdo.browser-use" : null,
                    worldBudget,
                    () -> channel.current() == lease && channel.active(lease, host.getUrl()));
            document.block(2, browserPaused);
            document.block(1, channel.current() == null);
            if (documents.get(id) != document || !views.owns(id, view))
                throw new IllegalStateException("native_view_owner_changed");
        } catch (MdoBrowserWorld.Failure error) {
            if (document != null) document.close();
            if (views.owns(id, view)) documentFailures.put(id, error.code);
            if (!fatal && document != null) {
                if (!document.cleanupConfirmed()) throw new UnsupportedOperationException(error.code);
                documents.remove(id, document);
            }
            if (fatal) throw new UnsupportedOperationException(error.code);
        }
    }

    private MdoBrowserDocument prepareDocument(String id, WebView view) throws MdoBrowserWorld.Failure {
        MdoBrowserDocument document = MdoBrowserDocument.prepare(
                view,
                () -> !stopped && views.owns(id, view),
                () -> views.epoch(id, view));
        documents.put(id, document);
        document.whenInitialized(() -> {
            NativeDestruction close = nativeDestructions.get(view);
            if (close != null && close.prepared) executeNativeDestruction(close);
        });
        return document;
    }

    private boolean closeDocument(String id) {
        cancelUpload(id);
        WebView view = views.get(id);
        if (view != null) networkRetire(id, view, "network_document_closed");
        view = views.get(id);
        if (view != null) cdpViews.invalidate(id, view, views.epoch(id, view), "input_cancelled");
        MdoBrowserPopups<WebView> popup = windows.get(id);
        if (popup != null) popup.close();
        navigationRequests.remove(id);
        MdoBrowserDialogTarget dialog = dialogs.get(id);
        if (dialog != null) dialog.close();
        CaptureEntry capture = captures.get(id);
        if (capture != null) capture.capture.close();
        MdoBrowserDocument document = documents.remove(id);
        documentFailures.remove(id);
        if (document != null) document.close();
        return !nativeViewCleanupFailed
                && nativeRetiringViews.isEmpty()
                && networkClean()
                && (document == null || document.cleanupConfirmed())
                && (dialog == null || dialog.dialogs.clean())
                && chooserClean(dialog);
    }

    private NativeDestruction prepareNativeDestruction(
            String id,
            WebView view,
            MdoBrowserPopups<WebView> windows,
            MdoBrowserDialogTarget dialog,
            CaptureEntry capture,
            MdoBrowserDocument document) {
        NativeDestruction close = nativeDestructions.get(view);
        if (close != null) return close;
        close = new NativeDestruction(id, view, windows, dialog, capture, document);
        nativeDestructions.put(view, close);
        nativeRetiringViews.add(view);
        retireProtocolPopupAuthority(view);
        close.controlled = MdoBrowserCdpPopupNative.registerDestruction(view, close);
        return close;
    }

    private boolean executeNativeDestruction(NativeDestruction close) {
        if (close.complete) return close.clean;
        if (close.failed) return false;
        if (close.document != null && close.document.initializing()) return false;
        try {
            if (close.controlled) MdoBrowserCdpPopupNative.activateDestruction(close.view, close);
            else close.destroy();
        } catch (IOException error) {
            close.failed = true;
            nativeViewCleanupFailed = true;
            nativeRetiringViews.remove(close.view);
            throw new IllegalStateException("native_view_cleanup_failed", error);
        }
        return close.complete && close.clean;
    }

    private NativeDestruction retireNativeDocument(String id, WebView view) {
        NativeDestruction close = nativeDestructions.get(view);
        if (close != null) return close;
        WebView current = views.get(id);
        if (current != null && current != view)
            throw new IllegalStateException("native_view_binding_mismatch");
        if (views.nativeDestroyed(view)) return null;
        NativeDestruction started = null;
        try {
            started = prepareNativeDestruction(
                    id,
                    view,
                    windows.get(id),
                    dialogs.get(id),
                    captures.get(id),
                    documents.get(id));
            long target = views.epoch(id, view);
            networkRetire(id, view, "network_view_closed");
            cancelUpload(id, view);
            if (views.owns(id, view)) views.remove(id);
            cdpViews.invalidate(id, view, target, "input_closed");
            windows.remove(id);
            if (started.popup != null) started.popup.close();
            popupLinks.remove(id);
            pageClosed.remove(id);
            navigationRequests.remove(id);
            dialogs.remove(id);
            if (started.dialog != null) started.dialog.close();
            captures.remove(id);
            if (started.capture != null) started.capture.capture.close();
            documents.remove(id);
            documentFailures.remove(id);
            if (started.document != null) started.document.close();
            started.prepared = true;
            executeNativeDestruction(started);
            return started;
        } catch (RuntimeException | Error error) {
            nativeViewCleanupFailed = true;
            if (started != null) {
                started.failed = true;
                nativeRetiringViews.remove(view);
            }
            throw error;
        }
    }

    private boolean closeAndDestroyDocument(String id, WebView view) {
        NativeDestruction close = retireNativeDocument(id, view);
        if (close == null) return !nativeViewCleanupFailed && networkClean();
        return close.complete && close.clean;
    }

    private void documentNavigation(String id, WebView view) {
        if (!views.owns(id, view)) return;
        retireProtocolPopupPreparation(id, view, "cdp_popup_preparation_owner_changed");
        nativeNavigationPageStarted(id, view);
        navigationRequests.remove(id);
        cancelPopup(id);
        cancelDialog(id);
        cancelCapture(id);
        MdoBrowserDocument document = documents.get(id);
        if (document != null) document.navigation();
    }

    private void documentLoaded(String id, WebView view) {
        if (!views.owns(id, view)) return;
        MdoBrowserDocument document = documents.get(id);
        if (document != null) document.loaded();
    }

    private void blockDocuments(int reason, boolean active) {
        if (active) cancelDownloadReleases();
        if (active) networkRetireAll("network_host_admission_lost");
        if (active) cdpViews.invalidateAll();
        if (active) {
            cancelUploads();
            cancelCaptures();
        }
        for (MdoBrowserDocument document : new ArrayList<>(documents.values()))
            document.block(reason, active);
    }

    private JSONObject documentState(String id) throws org.json.JSONException {
        JSONObject protocol = protocolPopupDocumentState(id);
        if (protocol != null) return protocol
                .put("native_view_cleanup_failed",
                        nativeViewCleanupFailed || !MdoBrowserCdpPopupNative.creationConfirmed())
                .put("native_view_retiring", nativeRetiringViews.size())
                .put("network", networkState(id));
        MdoBrowserDocument document = documents.get(id);
        return new JSONObject()
                .put("installed", document != null && document.worldInstalled())
                .put("ready", document != null && document.ready())
                .put("phase", document == null ? documentFailures.getOrDefault(id, "world_unavailable") : document.phase())
                .put("pending", document == null ? 0 : document.pending())
                .put("native_outstanding", document == null ? 0 : document.outstanding())
                .put("native_budget_used", worldBudget.used())
                .put("native_budget_limit", worldBudget.limit())
                .put("native_view_cleanup_failed",
                        nativeViewCleanupFailed || !MdoBrowserCdpPopupNative.creationConfirmed())
                .put("native_view_retiring", nativeRetiringViews.size())
                .put("native_document", document == null || document.identity() == null
                        ? JSONObject.NULL
                        : document.identity())
                .put("adapter", "android-main-document-v1")
                .put("profile_isolation", document != null && document.profileAssigned())
                .put("network", networkState(id));
    }

    private void documentFailure(
            MdoBrowserChannel<WebMessagePort>.Lease lease, String requestId, String identity, long target, String code, boolean evaluated) {
        try {
            reply(lease,
                    requestId,
                    new JSONObject()
                            .put("ok", false)
                            .put("native_document", identity == null ? JSONObject.NULL : identity)
                            .put("navigation", target)
                            .put("error", new JSONObject()
                                    .put("code", code)
                                    .put("evaluation_may_have_occurred", evaluated)),
                    null);
        } catch (org.json.JSONException error) {
            reply(lease, requestId, null, "world_result_invalid");
        }
    }

    private void executeDocument(String id, String requestId, JSONObject descriptor) throws Exception {
        requireLegacyDocumentRoute(id);
        MdoBrowserDocument document = documents.get(id);
        if (document == null) throw new UnsupportedOperationException(documentFailures.getOrDefault(id, "world_unavailable"));
        var lease = channel.current();
        String identity = document.identity();
        long target = views.epoch(id, views.get(id));
        boolean exact = descriptor.has("native_document") || descriptor.has("navigation");
        String requested = null;
        if (exact) {
            requested = descriptor.getString("native_document");
            if (!(descriptor.get("navigation") instanceof Number)
                    || descriptor.getDouble("navigation") != target
                    || !requested.equals(identity)) {
                documentFailure(lease, requestId, identity, target, "frame_changed", false);
                return;
            }
        }
        // Wraps the script so that its result or thrown error comes back as an {ok, value|error} envelope.
        StringBuilder script = new StringBuilder("(()=>{try{return {ok:true,value:(")
                .append(descriptor.getString("script"))
                .append(")}}catch(e){return {ok:false,error:String(e.message||e)}}})()");
        try {
            long timeout = Math.min(10000L, Math.max(1L, descriptor.optLong("timeout_ms", 10000L)));
            String evidence = identity;
            long authority = target;
            document.evaluate(requested, script.toString(), timeout, result -> {
                if (!result.ok) {
                    if (exact) documentFailure(lease, requestId, evidence, authority, result.code, result.evaluationMayHaveOccurred);
                    else reply(lease, requestId, null, result.code);
                    return;
                }
                try {
                    JSONObject envelope = new JSONObject(result.value);
                    if (exact && !envelope.optBoolean("ok")) {
                        documentFailure(lease, requestId, evidence, authority, "document_script_failed", result.evaluationMayHaveOccurred);
                        return;
                    }
                    envelope.put("native_document", evidence).put("navigation", authority);
                    reply(lease, requestId, envelope, envelope.optBoolean("ok") ? null : envelope.optString("error", "World execution failed"));
                } catch (org.json.JSONException error) {
                    reply(lease, requestId, null, "world_result_invalid");
                }
            });
        } catch (MdoBrowserWorld.Failure error) {
            if (!exact) throw error;
            documentFailure(lease, requestId, identity, target, error.code, false);
        }
    }

    private boolean protocolPopupCreatePending(String requestId) {
        return protocolPopupHandoffs.containsKey(requestId);
    }

    private JSONObject protocolPopupLayout(String id, JSONObject descriptor) throws org.json.JSONException {
        if (descriptor.has("visible") && !(descriptor.opt("visible") instanceof Boolean)
                || descriptor.has("bounds") && !(descriptor.opt("bounds") instanceof JSONObject)) {
            throw new IllegalArgumentException("popup_layout_invalid");
        }
        JSONObject requested = descriptor.optJSONObject("bounds");
        JSONObject bounds = new JSONObject();
        String[] names = {"x", "y", "width", "height", "scale"};
        double[] defaults = {0.0d, 0.0d, 640.0d, 480.0d, 1.0d};
        for (int i = 0; i < names.length; i++) {
            Object value = requested == null ? null : requested.opt(names[i]);
            if (value != null && (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue()))) {
                throw new IllegalArgumentException("popup_layout_invalid");
            }
            bounds.put(names[i], value == null ? defaults[i] : ((Number) value).doubleValue());
        }
        return new JSONObject()
                .put("browser", id)
                .put("bounds", bounds)
                .put("visible", descriptor.optBoolean("visible", true));
    }

}
