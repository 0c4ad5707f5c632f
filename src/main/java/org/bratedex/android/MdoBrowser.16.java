package org.bratedex.android;
import android.os.Handler;
import android.os.SystemClock;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.FrameLayout;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

final class MdoBrowser {
    private boolean nativeViewCleanupFailed;
    private boolean networkCleanupFailed;
    private final Map<String, Boolean> loading = new HashMap<>();
    private final Handler networkHandler;
    private final Set<WebView> nativeRetiringViews;
    private final MdoBrowserCdpWorker cdpWorker;
    private final MdoBrowserCdpRegistry<WebView> cdpViews;
    private final Map<String, PopupPreparation> protocolPopupPreparations;
    private final Map<String, MdoBrowserDialogTarget> dialogs;
    private final FrameLayout root;
    private final MdoBrowserLifecycle<WebView> views;

    interface ProtocolPopupPageReady {
        void ready(PopupPage page) throws IOException;
    }

    private static final class PopupPageForward
        implements MdoBrowserCdpWorker.Completion {
        private final WeakReference<PopupPage> owner;

        PopupPageForward(PopupPage owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void done(MdoBrowserCdpWorker.Result result) {
            PopupPage value = owner.get();
            if (value != null) value.completed(result);
        }
    }

    private static final class PopupPageNavigationForward implements
        MdoBrowserCdpWorker.Completion {
        private final WeakReference<PopupPage> owner;
        private final WeakReference<NativeNavigation> navigation;
        private final WeakReference<MdoBrowserCdpMarker> marker;

        PopupPageNavigationForward(PopupPage page, NativeNavigation navigation,
            MdoBrowserCdpMarker marker) {
            this.owner = new WeakReference<>(page);
            this.navigation = new WeakReference<>(navigation);
            this.marker = new WeakReference<>(marker);
        }

        @Override
        public void done(MdoBrowserCdpWorker.Result result) {
            PopupPage page = this.owner.get();
            NativeNavigation navigation = this.navigation.get();
            MdoBrowserCdpMarker marker = this.marker.get();
            if (page != null && navigation != null && marker != null) {
                page.navigationCompleted(navigation, marker, result);
            }
        }
    }

    private final class PopupPage implements AutoCloseable {
        final PopupNetwork network;
        MdoBrowserCdpMarker marker;
        NativeNavigation navigating;
        MdoBrowserCdpWorker.DocumentRead restoringRead;
        MdoBrowserCdpPopupNative.Document proof;
        boolean inFlight;
        boolean downloadOnly;
        long epoch;
        int phase;
        boolean worldReady;
        boolean restoring;
        boolean naturalReadRecovery;
        boolean suspended;
        PopupPreparation pendingPreparation;
        MdoBrowserCdpPopupPreparation.Failure failure;
        ProtocolPopupPageReady ready;
        final Runnable watch = this::poll;

        PopupPage(PopupNetwork network, ProtocolPopupPageReady ready,
                MdoBrowserCdpPopupPreparation.Failure failure) {
            this.network = network;
            this.ready = ready;
            this.failure = failure;
        }

        boolean current() {
            return phase < 3 && network.page == this && network.current();
        }

        boolean documentCurrent() {
            MdoBrowserCdpMarker marker = this.marker;
            return marker != null && marker.lease().current()
                && views.owns(network.entry.key, network.entry.view)
                && views.epoch(network.entry.key, network.entry.view) == epoch;
        }

        boolean documentReady() {
            return phase == 2 && !downloadOnly && worldReady && !restoring && current()
                && documentCurrent();
        }

        boolean documentReadable() {
            return documentReady() && proof != null && network.handoff.owns(proof)
                && proof.current()
                && !cdpWorker.documentUnavailable(marker, proof);
        }

        boolean continuingNativePreparation(PopupPreparation preparation) {
            return preparation != null && pendingPreparation == preparation
                && protocolPopupPreparations.get(network.entry.key) == preparation
                && preparation.protectedOwner == network
                && preparation.epoch == epoch && phase == 2 && !downloadOnly
                && current() && views.epoch(network.entry.key, network.entry.view)
                == epoch;
        }

        void invalidated(String code) {
            if (phase != 2 || downloadOnly) return;
            PopupPreparation pending =
                protocolPopupPreparations.get(network.entry.key);
            boolean pendingPopup = "popup_pending".equals(code)
                && pending != null && pending.protectedOwner == network
                && pending.epoch == epoch && (worldReady
                    || continuingNativePreparation(pending))
                && current()
                && views.epoch(network.entry.key, network.entry.view) == epoch
                && pending.preparation.originalNativePending() != null;
            pendingPreparation = pendingPopup ? pending : null;
            worldReady = false;
            restoring = false;
            restoringRead = null;
            if ("popup_preparation_retired".equals(code) && !current()
                && views.owns(network.entry.key, network.entry.view)
                && views.epoch(network.entry.key, network.entry.view) == epoch) {
                naturalReadRecovery = true;
            }
            suspended = (pendingPopup
                || "input_view_unavailable".equals(code)
                || "input_viewport_changed".equals(code)
                || "popup_preparation_retired".equals(code)) && current()
                && views.owns(network.entry.key, network.entry.view)
                && views.epoch(network.entry.key, network.entry.view) == epoch;
            NativeNavigation navigation = navigating;
            if (!"frame_changed".equals(code) || navigation == null
                || !nativeNavigationScope(navigation) || navigation.revoked
                || navigation.pageError != null || navigation.ticket == null
                || !navigation.ticket.pageCurrent()) return;
            navigation.settled = false;
            if (!networkHandler.postDelayed(navigation.watch, 20L)) {
                navigation.pageError = "cdp_navigation_scheduler_failed";
                nativeNavigationRevoke(navigation);
            }
        }

        boolean joinNavigation(NativeNavigation navigation) {
            if (!current() || navigation.owner != network.entry
                || !nativeNavigationScope(navigation) || navigation.revoked
                || navigation.ticket == null || !navigation.ticket.pageCurrent()) {
                navigation.pageError = "cdp_navigation_document_changed";
                return false;
            }
            if (navigating == navigation && documentReady()) return true;
            String key = network.entry.key;
            WebView view = network.entry.view;
            long epoch = views.epoch(key, view);
            if (!cdpEnvironmentCurrent(key, view, epoch,
                network.entry.channelLease)
                || !chooserReady(dialogs.get(key))
                || views.inputBusy(key, view)
                || !views.inputClean(key, view) || inFlight
                || cdpWorker.pending(marker))
                return false;
            PopupPreparation pending = protocolPopupPreparations.get(key);
            if (pending != null && !pending.preparation.settled()) return false;
            try {
                long elapsed = SystemClock.elapsedRealtime() - navigation.born;
                if (elapsed < 0L || elapsed > navigation.timeout - 100)
                    throw new IOException("cdp_navigation_document_timeout");
                if (navigating != navigation || !documentCurrent() || !restoring) {
                    this.epoch = epoch;
                    marker = protocolDocumentMarker(key, network.owner,
                        network.handoff);
                    proof = network.owner.document(marker);
                    navigating = navigation;
                    worldReady = false;
                    restoring = true;
                    suspended = false;
                    pendingPreparation = null;
                    downloadOnly = false;
                    restoringRead = null;
                    naturalReadRecovery = false;
                }
                inFlight = true;
                cdpWorker.submitDocumentGuarded(marker, network.handoff, proof,
                    Math.min(3000,
                        (int) (navigation.timeout - elapsed)), false,
                    navigation.ticket, new PopupPageWarmup(),
                    new PopupPageNavigationForward(this, navigation, marker));
                return false;
            } catch (IOException | RuntimeException | Error failure) {
                inFlight = false;
                navigation.pageError = reason(failure);
                restoreFailed(marker);
                return false;
            }
        }

        void navigationCompleted(NativeNavigation navigation,
            MdoBrowserCdpMarker marker, MdoBrowserCdpWorker.Result result) {
            if (navigating != navigation || this.marker != marker) return;
            inFlight = false;
            if (!nativeNavigationScope(navigation) || navigation.revoked
                || !current()) return;
            if (!documentCurrent()) {
                worldReady = false;
                restoring = false;
                if (views.epoch(network.entry.key, network.entry.view)
                    == epoch) {
                    navigation.pageError = "cdp_navigation_document_changed";
                }
                return;
            }
            if (result.code != null || navigation.ticket == null
                || !navigation.ticket.pageCurrent()
                || !cdpEnvironmentCurrent(network.entry.key,
                network.entry.view, epoch, network.entry.channelLease)) {
                navigation.pageError = result.code != null ? result.code
                    : "cdp_navigation_document_changed";
                restoreFailed(marker);
                return;
            }
            if (result.bytes == null || result.bytes.length != 1
                || (result.bytes[0] != 0 && result.bytes[0] != 1)) {
                navigation.pageError = "cdp_popup_page_result_invalid";
                restoreFailed(marker);
                return;
            }
            if (result.bytes[0] == 1) {
                worldReady = true;
                restoring = false;
                pendingPreparation = null;
            }
        }

        void navigationRejected(NativeNavigation navigation) {
            if (!current() || navigation.owner != network.entry
                || network.entry.navigation != navigation || downloadOnly
                || views.epoch(network.entry.key, network.entry.view)
                != navigation.reservation.epoch) return;
            navigating = null;
            worldReady = false;
            restoring = false;
            suspended = true;
            pendingPreparation = null;
        }

        void restoreFailed(MdoBrowserCdpMarker marker) {
            if (this.marker != marker || !restoring) return;
            worldReady = false;
            restoring = false;
            suspended = false;
            pendingPreparation = null;
            restoringRead = null;
            cdpViews.invalidate(network.entry.key, network.entry.view, epoch,
                "popup_restore_failed");
        }

        void restored(MdoBrowserCdpMarker marker, JSONObject value)
                throws IOException {
            if (this.marker != marker || !restoring || !current()
                || !documentCurrent()) {
                throw new IOException("cdp_worker_cancelled");
            }
            if (restoringRead != null && !restoringRead.current()) {
                throw new IOException("cdp_navigation_document_changed");
            }
            if (PopupPageWarmup.inventoryState(value) == 1) {
                worldReady = true;
                restoring = false;
                pendingPreparation = null;
                restoringRead = null;
                naturalReadRecovery = false;
            }
        }

        int remaining() throws IOException {
            if (!current()) {
                throw new IOException("cdp_popup_page_owner_changed");
            }
            long value = network.deadline - SystemClock.elapsedRealtime();
            if (value < 100L) {
                throw new IOException("cdp_popup_page_timeout");
            }
            return (int) Math.min(3000L, value);
        }

        void schedule() {
            networkHandler.removeCallbacks(watch);
            if (!networkHandler.postDelayed(watch, 50L)) {
                throw new IllegalStateException("cdp_popup_page_scheduler_failed");
            }
        }

        void start() {
            try {
                remaining();
                if (!MdoBrowser.this.loading.containsKey(network.entry.key)) {
                    MdoBrowser.this.loading.put(network.entry.key, Boolean.TRUE);
                }
                activateProtocolPopup(network.owner, network.handoff);
                schedule();
            } catch (IOException | RuntimeException | Error failed) {
                fail(reason(failed));
            }
        }

        private String reason(Throwable failed) {
            String value = failed.getMessage();
            return value != null && value.matches("(?:cdp|network)_[a-z_]{1,80}")
                ? value : "cdp_popup_page_failed";
        }

        void poll() {
            if (phase >= 2) return;
            try {
                MdoBrowserCdpSession.ControlResult flow = network.handoff.flowFailure();
                if (flow != null && !flow.ok) {
                    throw new IOException(flow.code != null ? flow.code
                        : "cdp_popup_page_activation_failed");
                }
                int remaining = remaining();
                MdoBrowserCdpSession.ControlResult activation =
                    network.handoff.activationResult();
                if (activation == null) {
                    schedule();
                    return;
                }
                if (!activation.ok) {
                    throw new IOException(activation.code != null ? activation.code
                        : "cdp_popup_page_activation_failed");
                }
                if (phase == 0) {
                    phase = 1;
                }
                for (MdoBrowserCdpDownloads.Snapshot item :
                        network.entry.downloads.list()) {
                    if (!item.root || !item.frameCurrent || inFlight || marker != null) continue;
                    downloadOnly = true;
                    accepted();
                    return;
                }
                if (inFlight || Boolean.TRUE.equals(MdoBrowser.this.loading.get(network.entry.key))) {
                    schedule();
                    return;
                }
                if (marker == null) {
                    if (nativeViewCleanupFailed || networkCleanupFailed) {
                        nativeOwnerAdmission();
                    }
                    if (!nativeRetiringViews.isEmpty() || networkRetiring() != 0
                        || downloadRetiring() != 0) {
                        schedule();
                        return;
                    }
                }
                if (marker == null) {
                    epoch = views.epoch(network.entry.key, network.entry.view);
                    marker = protocolDocumentMarker(network.entry.key, network.owner, network.handoff);
                    proof = network.owner.document(marker);
                }
                if (!documentCurrent()) {
                    throw new IOException("cdp_popup_page_document_changed");
                }
                inFlight = true;
                schedule();
                cdpWorker.submitDocument(
                    marker, network.handoff, proof, Math.min(remaining, remaining()),
                    false, new PopupPageWarmup(), new PopupPageForward(this));
            } catch (IOException | RuntimeException | Error failed) {
                fail(reason(failed));
            }
        }

        void completed(MdoBrowserCdpWorker.Result result) {
            if (phase >= 2) return;
            inFlight = false;
            if (result.code != null) {
                fail(result.code);
                return;
            }
            try {
                remaining();
                if (!documentCurrent()) {
                    throw new IOException("cdp_popup_page_document_changed");
                }
                if (result.bytes == null || result.bytes.length != 1
                    || (result.bytes[0] != 0 && result.bytes[0] != 1)) {
                    throw new IOException("cdp_popup_page_result_invalid");
                }
                if (result.bytes[0] == 0) {
                    schedule();
                    return;
                }
                accepted();
            } catch (IOException | RuntimeException | Error failed) {
                fail(reason(failed));
            }
        }

        private void accepted() throws IOException {
            remaining();
            if (!downloadOnly && !documentCurrent()) {
                throw new IOException("cdp_popup_page_document_changed");
            }
            phase = 2;
            worldReady = !downloadOnly;
            networkHandler.removeCallbacks(watch);
            ProtocolPopupPageReady target = ready;
            ready = null;
            if (target == null) {
                fail("cdp_popup_page_callback_failed");
                return;
            }
            try {
                target.ready(this);
            } catch (IOException failure) {
                fail("cdp_popup_page_callback_failed");
                return;
            } catch (RuntimeException | Error failure) {
                fail("cdp_popup_page_callback_failed");
                return;
            }
            failure = null;
        }

        void retired(String reason) {
            if (phase == 3) return;
            phase = 3;
            inFlight = false;
            worldReady = false;
            restoring = false;
            suspended = false;
            pendingPreparation = null;
            navigating = null;
            restoringRead = null;
            naturalReadRecovery = false;
            networkHandler.removeCallbacks(watch);
            ready = null;
            if (marker != null) {
                try {
                    marker.close();
                } catch (RuntimeException | Error failed) {
                    networkCleanupFailed = true;
                    reason = "cdp_popup_page_cleanup_unconfirmed";
                }
                try {
                    cdpWorker.cancel(marker.lease());
                } catch (RuntimeException | Error failed) {
                    networkCleanupFailed = true;
                    reason = "cdp_popup_page_cleanup_unconfirmed";
                }
            }
            proof = null;
            MdoBrowserCdpPopupPreparation.Failure current = failure;
            failure = null;
            if (current != null) {
                try {
                    current.failed(reason, true);
                } catch (RuntimeException | Error failed) {
                    // Errors from the failure callback are ignored.
                }
            }
        }

        void fail(String reason) {
            if (phase != 3) network.retire(reason);
        }

        @Override
        public void close() {
            fail("cdp_popup_page_cancelled");
        }
    }

    private final class BrowserClose {
        final String id;
        final long born = SystemClock.elapsedRealtime();
        final MdoBrowserChannel<WebMessagePort>.Lease lease;
        final MdoBrowser.NetworkEntry network;
        final MdoBrowserDocument document;
        final MdoBrowserDialogTarget dialog;
        final MdoBrowser.PopupHandoff popup;
        final Runnable watch;
        NativeDestruction nativeClose;
        boolean prepared;

        BrowserClose(String id, MdoBrowserChannel<WebMessagePort>.Lease lease,
                NetworkEntry network, MdoBrowserDocument document,
                MdoBrowserDialogTarget dialog, PopupHandoff popup) {
            this.watch = () -> browserClosePoll(this);
            this.id = id;
            this.lease = lease;
            this.network = network;
            this.document = document;
            this.dialog = dialog;
            this.popup = popup;
        }
    }

    private final class NativeNavigation {
        final String id = "nv-" + UUID.randomUUID();
        final NetworkEntry owner;
        final NavigationRequest reservation;
        final int timeout;
        final long born = SystemClock.elapsedRealtime();
        final Runnable watch = () -> nativeNavigationPoll(this);
        final boolean initial;
        final String action;
        final boolean control;
        MdoBrowserCdpNetworks.Navigation ticket;
        long revokedAt;
        boolean revoked;
        String pageError;
        boolean pageJoined;
        boolean settled;

        NativeNavigation(NetworkEntry owner, NavigationRequest reservation, int timeout,
                boolean initial, String action) {
            this.owner = owner;
            this.reservation = reservation;
            this.timeout = timeout;
            this.initial = initial;
            this.action = action;
            control = !action.equals("goto");
        }
    }

    private final class NetworkEntry {
        final AtomicBoolean live = new AtomicBoolean(true);
        final long born = SystemClock.elapsedRealtime();
        final Runnable watch = () -> networkWatch(this);
        final String key;
        final WebView view;
        final MdoBrowserDocument profile;
        final MdoBrowserChannel<WebMessagePort>.Lease channelLease;
        final String id;
        final String target;
        final MdoBrowserCdpMarker.DocumentQuota quota;
        MdoBrowserCdpMarker marker;
        boolean created;
        boolean ready;
        boolean retired;
        boolean destroyed;
        boolean warming = true;
        boolean protocolDrained = true;
        boolean cleanupObservationExpired;
        long retiredAt;
        String code;
        boolean responsesDisabled;

        long warmupEpoch;
        PopupNetwork popup;
        NativeNavigation navigation;

        boolean draining;
        boolean replySent;
        boolean starting;
        boolean rearm;

        MdoBrowserCdpView adapter;

        MdoBrowserCdpDownloads downloads;
        MdoBrowserCdpDownloads.Connection downloadConnection;

        NetworkEntry(String key, WebView view, MdoBrowserDocument profile,
                MdoBrowserChannel<WebMessagePort>.Lease channelLease, String id,
                String target, MdoBrowserCdpMarker.DocumentQuota quota) {
            this.key = key;
            this.view = view;
            this.profile = profile;
            this.channelLease = channelLease;
            this.id = id;
            this.target = target;
            this.quota = quota;
        }

        NetworkEntry(String key, WebView view, MdoBrowserDocument profile,
                MdoBrowserChannel<WebMessagePort>.Lease channelLease, String id,
                String target) {
            this(key, view, profile, channelLease, id, target,
                new MdoBrowserCdpMarker.DocumentQuota());
        }
    }

    interface ProtocolPopupNetworkReady {
        void ready(PopupNetwork popup) throws IOException;
    }

    interface ProtocolPopupCreated {
        void ready(MdoBrowserCdpPopupNative native0,
                MdoBrowserCdpPopupNative.Created created) throws IOException;
    }
}
