package org.bratedex.android;
import android.os.SystemClock;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.FrameLayout;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class MdoBrowser {
    private final FrameLayout root;
    private final WebView host;
    private final MdoBrowserLifecycle<WebView> views;
    private final MdoBrowserChannel<WebMessagePort> channel = new MdoBrowserChannel<>();
    private final MdoBrowserCdpRegistry<WebView> cdpViews;
    private final Map<String, CaptureEntry> captures;
    private final Map<String, MdoBrowserDialogTarget> dialogs;
    private final Map<String, MdoBrowserPopups<WebView>> windows;
    private final Map<String, Boolean> loading = new HashMap<>();
    private boolean nativeViewCleanupFailed;
    private boolean bulkNativeDestruction;
    private final Set<WebView> nativeRetiringViews;
    interface ProtocolPopupPageReady {
        void ready(PopupPage page) throws java.io.IOException;
    }
    interface ProtocolPopupNetworkReady {
        void ready(PopupNetwork network) throws java.io.IOException;
    }
    interface ProtocolPopupReady {
        void ready(MdoBrowserCdpPopupNative.Promotion promotion,
                MdoBrowserCdpPopupBroker.Handoff handoff) throws java.io.IOException;
    }
    private interface NativeInputCompletion {
        void done(boolean success, MdoBrowserInput.Result result);
    }
    private final class PopupPreparation {
        final String key;
        final WebView view;
        final NetworkEntry network;
        final PopupNetwork protectedOwner;
        final long epoch;
        MdoBrowserCdpPopupPreparation preparation;
        PopupPreparation(String key, WebView view, NetworkEntry network) {
            this.key = key;
            this.view = view;
            this.network = network;
            protectedOwner = network.popup;
            epoch = views.epoch(key, view);
        }
        boolean current() {
            if (protocolPopupPreparations.get(key) != this || epoch <= 0L ||
                    !views.owns(key, view) || views.epoch(key, view) != epoch ||
                    networkViews.get(key) != network || !network.ready || network.retired ||
                    network.draining || !networkCurrent(network) || manual.contains(key) ||
                    pageClosed.contains(key)) {
                return false;
            }
            if (protectedOwner != null &&
                    (network.popup != protectedOwner || !protectedOwner.current() ||
                            protectedOwner.page == null ||
                            (!protectedOwner.page.documentReady() &&
                                    !protectedOwner.page
                                            .continuingNativePreparation(this)) ||
                            protectedOwner.sourceProof == null ||
                            !protectedOwner.sourceProof.current())) {
                return false;
            }
            return true;
        }
        void lost(String reason) {
            if (protocolPopupPreparations.get(key) != this || !views.owns(key, view)) {
                return;
            }
            views.input(key, view).invalidate("input_cancelled");
            cdpViews.invalidate(key, view, views.epoch(key, view), "input_cancelled");
            if (protectedOwner != null) {
                protocolPopupDocumentInvalidated(key, view, "popup_preparation_retired");
            }
        }
    }
    private final class PopupHandoff implements AutoCloseable {
        final String key;
        final String opener;
        final PopupPreparation parent;
        final MdoBrowserPopups.Snapshot pending;
        final MdoBrowserChannel<WebMessagePort>.Lease lease;
        final long deadline;
        final ProtocolPopupReady ready;
        final MdoBrowserCdpPopupPreparation.Failure failure;
        MdoBrowserCdpPopupNative source;
        MdoBrowserCdpPopupNative.Created created;
        MdoBrowserCdpPopupNative.Child proof;
        MdoBrowserCdpPopupNative.Promotion promoted;
        MdoBrowserCdpPopupBroker.Handoff handoff;
        MdoBrowserCdpView adapter;
        WebView view;
        MdoBrowserDocument profile;
        boolean possible;
        boolean ended;
        // 0 constructing, 1 adopting, 2 proving, 3 promoted, 4 network or page pending/done, 5 finished
        int phase;
        PopupNetwork network;
        PopupPage page;
        ProtocolPopupNetworkReady networkReady;
        ProtocolPopupPageReady pageReady;
        PopupHandoff(String key, String opener, PopupPreparation parent,
                MdoBrowserPopups.Snapshot pending, int timeout, ProtocolPopupReady ready,
                MdoBrowserCdpPopupPreparation.Failure failure) {
            this.key = key;
            this.opener = opener;
            this.parent = parent;
            this.pending = pending;
            lease = channel.current();
            deadline = SystemClock.elapsedRealtime() + timeout;
            this.ready = ready;
            this.failure = failure;
        }
        boolean current() {
            if (ended || protocolPopupHandoffs.get(key) != this || stopped ||
                    browserPaused ||
                    channel.current() != lease || !channel.active(lease, host.getUrl())) {
                return false;
            }
            if (view != null && (!views.owns(key, view) || profile == null ||
                    documents.get(key) != profile || !profile.profileAssigned() ||
                    manual.contains(key) || pageClosed.contains(key))) {
                return false;
            }
            if (promoted != null) {
                return promoted.current() && handoff != null && handoff.current();
            }
            return protocolPopupPreparations.get(opener) == parent && parent.current();
        }
        int remaining() throws java.io.IOException {
            if (!current()) {
                throw new java.io.IOException("cdp_popup_handoff_owner_changed");
            }
            long left = deadline - SystemClock.elapsedRealtime();
            if (!current()) {
                throw new java.io.IOException("cdp_popup_handoff_owner_changed");
            }
            if (left < 1L) {
                throw new java.io.IOException("cdp_popup_handoff_timed_out");
            }
            return (int) Math.min(3000L, left);
        }
        void start() {
            try {
                constructPreparedProtocolPopup(opener, parent.view, pending.id, key,
                        remaining(), this::constructing, this::constructed, this::fail);
            } catch (java.io.IOException | RuntimeException | Error e) {
                fail(reason(e), false);
            }
        }
        void constructing(MdoBrowserCdpPopupNative popupNative,
                MdoBrowserCdpPopupWorker.Allocation allocation) throws java.io.IOException {
            remaining();
            if (phase != 0) {
                throw new java.io.IOException("cdp_popup_handoff_replayed");
            }
            possible = true;
        }
        void constructed(MdoBrowserCdpPopupNative popupNative,
                MdoBrowserCdpPopupNative.Created value) throws java.io.IOException {
            if (ended) {
                return;
            }
            possible = true;
            if (phase != 0) {
                throw new java.io.IOException("cdp_popup_handoff_replayed");
            }
            source = popupNative;
            created = value;
            view = value.view();
            profile = documents.get(key);
            remaining();
            phase = 1;
            adoptPreparedProtocolPopup(opener, parent.view, value, remaining(), this::consumed, this::fail);
        }
        void consumed(MdoBrowserCdpPopupNative popupNative,
                MdoBrowserCdpPopupNative.Created value,
                MdoBrowserPopups.Adoption adoption) throws java.io.IOException {
            if (ended) {
                return;
            }
            if (phase != 1 || source != popupNative || created != value) {
                throw new java.io.IOException("cdp_popup_handoff_replayed");
            }
            remaining();
            phase = 2;
            adapter = MdoBrowserCdpView.network(
                    view,
                    candidate -> candidate == view && phase == 2 && current(),
                    new MdoBrowserCdpMarker.DocumentQuota());
            proof = source.child(adoption, created, adapter);
            provePreparedProtocolPopup(opener, parent.view, proof, remaining(), this::proved, this::fail);
        }
        void proved(MdoBrowserCdpPopupNative.Child value) throws java.io.IOException {
            if (ended) {
                return;
            }
            if (phase != 2 || proof != value) {
                throw new java.io.IOException("cdp_popup_handoff_replayed");
            }
            remaining();
            handoff = proof.handoff();
            promoted = handoffProtocolPopup(key, source, created, proof);
            remaining();
            phase = 3;
            if (!disposeProof()) {
                throw new java.io.IOException("cdp_popup_handoff_cleanup_unconfirmed");
            }
            if (networkReady != null || pageReady != null) {
                try {
                    network = prepareProtocolPopupNetwork(
                            key, promoted, handoff, deadline, this::networked, this::fail);
                } catch (java.io.IOException | RuntimeException | Error e) {
                    fail(reason(e), true);
                }
                return;
            }
            try {
                ready.ready(promoted, handoff);
            } catch (java.io.IOException | RuntimeException | Error e) {
                fail("cdp_popup_handoff_callback_failed", true);
                return;
            }
            if (ended) {
                return;
            }
            ended = true;
            phase = 4;
            protocolPopupHandoffs.remove(key, this);
        }
        void networked(PopupNetwork value) throws java.io.IOException {
            if (ended) {
                return;
            }
            remaining();
            if (phase != 3 || (network != null && network != value) ||
                    value.owner != promoted || value.handoff != handoff ||
                    !value.current()) {
                throw new java.io.IOException("cdp_popup_network_owner_changed");
            }
            if (pageReady != null) {
                network = value;
                phase = 4;
                page = prepareProtocolPopupPage(value, this::pageReadied, this::fail);
                return;
            }
            network = value;
            ProtocolPopupNetworkReady delivered = networkReady;
            networkReady = null;
            try {
                delivered.ready(value);
            } catch (java.io.IOException | RuntimeException | Error e) {
                fail("cdp_popup_handoff_callback_failed", true);
                return;
            }
            if (ended) {
                return;
            }
            ended = true;
            phase = 4;
            protocolPopupHandoffs.remove(key, this);
        }
        void pageReadied(PopupPage value) throws java.io.IOException {
            if (ended) {
                return;
            }
            remaining();
            if (phase != 4 || (page != null && page != value) ||
                    value.network != network || !value.current()) {
                throw new java.io.IOException("cdp_popup_page_owner_changed");
            }
            page = value;
            ProtocolPopupPageReady delivered = pageReady;
            pageReady = null;
            try {
                delivered.ready(value);
            } catch (java.io.IOException | RuntimeException | Error e) {
                fail("cdp_popup_handoff_callback_failed", true);
                return;
            }
            if (ended) {
                return;
            }
            ended = true;
            phase = 5;
            protocolPopupHandoffs.remove(key, this);
        }
        private String reason(Throwable e) {
            String message = e.getMessage();
            return message != null && message.matches("cdp_[a-z_]{1,80}") ? message :
                    "cdp_popup_handoff_failed";
        }
        private boolean disposeProof() {
            boolean ok = true;
            if (proof != null) {
                try {
                    proof.close();
                } catch (RuntimeException | Error ignored) {
                    ok = false;
                }
                proof = null;
            }
            if (adapter != null) {
                try {
                    adapter.close();
                } catch (RuntimeException | Error ignored) {
                    ok = false;
                }
                adapter = null;
            }
            return ok;
        }
        boolean cleanupConfirmed() {
            return ended && parent.preparation.settled() &&
                    !nativeViewCleanupFailed && !networkCleanupFailed &&
                    MdoBrowserCdpPopupNative.creationConfirmed() &&
                    (network != null ?
                            network.phase == 3 :
                            (promoted != null ?
                                    promoted.nativeDestroyed() && !promoted.failed() &&
                                            handoff != null && handoff.detached() :
                                    view == null || views.nativeDestroyed(view)));
        }
        void fail(String reason, boolean retry) {
            if (ended) {
                return;
            }
            ended = true;
            phase = 5;
            possible |= retry;
            protocolPopupHandoffs.remove(key, this);
            networkReady = null;
            pageReady = null;
            boolean ok = true;
            if (network != null) {
                try {
                    network.close();
                } catch (RuntimeException | Error ignored) {
                    ok = false;
                }
            }
            if (handoff != null) {
                try {
                    handoff.close();
                } catch (RuntimeException | Error ignored) {
                    ok = false;
                }
            }
            ok = disposeProof() && ok;
            try {
                parent.preparation.close(reason);
            } catch (RuntimeException | Error ignored) {
                ok = false;
            }
            try {
                failure.failed(ok ? reason : "cdp_popup_handoff_cleanup_unconfirmed",
                        possible);
            } catch (RuntimeException | Error ignored) {
            }
        }
        @Override
        public void close() {
            fail("cdp_popup_handoff_cancelled", possible);
        }
    }
    private final class PopupControlRequest {
        final NetworkEntry entry;
        final PopupNetwork popup;
        final String id;
        final CaptureEntry capture;
        final MdoBrowserDialogTarget dialog;
        final MdoBrowserPopups<WebView> windowsOwner;
        final long epoch;
        final long born = SystemClock.elapsedRealtime();
        final Runnable watch = () -> popupControlPoll(this);
        MdoBrowserCdpPopupNative.HumanControl control;
        String cancellation;
        boolean manualPublished, done;
        boolean starting = true;
        PopupControlRequest(NetworkEntry entry, String id) {
            this.entry = entry;
            popup = entry.popup;
            this.id = id;
            capture = captures.get(entry.key);
            dialog = dialogs.get(entry.key);
            windowsOwner = windows.get(entry.key);
            epoch = views.epoch(entry.key, entry.view);
        }
        boolean timely() {
            long elapsed = SystemClock.elapsedRealtime() - born;
            return elapsed >= 0L && elapsed < 5_000L;
        }
    }
    private final class NativeDestruction
            implements MdoBrowserCdpPopupNative.Destruction {
        final String key;
        final WebView view;
        final MdoBrowserPopups<WebView> popup;
        final MdoBrowserDialogTarget dialog;
        final CaptureEntry capture;
        final MdoBrowserDocument document;
        final MdoBrowserDocument previousDocument;
        boolean prepared, controlled, running, destroyed, complete, clean, failed;
        NativeDestruction(String key, WebView view, MdoBrowserPopups<WebView> popup,
                MdoBrowserDialogTarget dialog, CaptureEntry capture,
                MdoBrowserDocument document) {
            this.key = key;
            this.view = view;
            this.popup = popup;
            this.dialog = dialog;
            this.capture = capture;
            this.document = document;
            previousDocument = popupControlDocument(view, document);
        }
        @Override
        public boolean ready() {
            return prepared && !running && !failed &&
                    (document == null || !document.initializing()) &&
                    (previousDocument == null || !previousDocument.initializing());
        }
        @Override
        public boolean failed() {
            return failed;
        }
        @Override
        public void destroy() {
            if (complete || running) {
                return;
            }
            if (!ready()) {
                throw new IllegalStateException("native_view_retirement_busy");
            }
            running = true;
            try {
                if (previousDocument != null) {
                    previousDocument.close();
                }
                if (!destroyed) {
                    root.removeView(view);
                    view.destroy();
                    destroyed = true;
                }
                retireUploadData(view);
                if (popup != null) {
                    popup.viewDestroyed(view);
                }
                if (dialog != null && dialog.view == view) {
                    dialog.viewDestroyed();
                }
                if (capture != null && capture.view == view) {
                    capture.capture.viewDestroyed();
                }
                if (document != null) {
                    document.viewDestroyed(view);
                }
                if (previousDocument != null) {
                    previousDocument.viewDestroyed(view);
                }
                networkDestroyed(view);
                boolean confirmed = (document == null || document.cleanupConfirmed()) &&
                        (previousDocument == null || previousDocument.cleanupConfirmed());
                if (!confirmed) {
                    nativeViewCleanupFailed = true;
                }
                clean = confirmed && networkClean();
                complete = true;
            } catch (RuntimeException | Error e) {
                failed = true;
                nativeViewCleanupFailed = true;
                throw e;
            } finally {
                running = false;
                nativeRetiringViews.remove(view);
                if (complete) {
                    try {
                        if (controlled) {
                            MdoBrowserCdpPopupNative.activateDestruction(view, this);
                        }
                    } catch (java.io.IOException e) {
                        nativeViewCleanupFailed = true;
                    }
                    if (!bulkNativeDestruction) {
                        nativeDestructions.remove(view, this);
                    }
                }
            }
        }
    }
    private static final class CaptureIdentity {
        String document;
    }
    private static final class CaptureEntry {
        final WebView view;
        final MdoBrowserCaptureTarget target;
        final MdoBrowserCapture capture;
        final CaptureIdentity identity;
        String requestKey;
        CaptureEntry(WebView view, MdoBrowserCaptureTarget target,
                CaptureIdentity identity) {
            this.view = view;
            this.target = target;
            this.identity = identity;
            capture = new MdoBrowserCapture(target, MdoBrowserCaptureRuntime.scheduler(),
                    MdoBrowserCaptureRuntime.WORKER, MdoBrowserCaptureRuntime.BUDGET);
        }
    }
    private static final class NavigationRequest {
        final WebView view;
        final long epoch;
        final boolean loading;
        NavigationRequest(WebView view, long epoch, boolean loading) {
            this.view = view;
            this.epoch = epoch;
            this.loading = loading;
        }
    }
    private static final class UploadDataEntry {
        final MdoBrowserUploadStore.RetentionOwner owner;
        final WebView view;
        UploadDataEntry(WebView view) {
            owner = new MdoBrowserUploadStore.RetentionOwner();
            this.view = view;
        }
    }
    private static final class UploadEntry {
        final WebView view;
        final MdoBrowserUploadStore.Scope scope;
        final MdoBrowserUploadStore.RetentionOwner data;
        UploadEntry(WebView view, long scopeId,
                MdoBrowserUploadStore.RetentionOwner data) {
            this.view = view;
            scope = new MdoBrowserUploadStore.Scope(scopeId);
            this.data = data;
        }
    }
    private final Map<String, MdoBrowserDocument> documents;
    private final Set<String> manual = new HashSet<>();
    private final Set<String> pageClosed;
    private final Map<String, PopupPreparation> protocolPopupPreparations;
    private final Map<String, PopupHandoff> protocolPopupHandoffs;
    private final Map<String, NetworkEntry> networkViews = new HashMap<>();
    private final Map<WebView, NativeDestruction> nativeDestructions;
    private boolean networkCleanupFailed;
    private boolean stopped;
    private boolean browserPaused;
}
