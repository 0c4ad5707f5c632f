package org.bratedex.android;
import android.os.Handler;
import android.os.SystemClock;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class MdoBrowser {
    interface ProtocolPopupPageReady {
        void ready(PopupPage page) throws IOException;
    }

    interface ProtocolPopupNetworkReady {
        void ready(PopupNetwork network) throws IOException;
    }

    private static final class CaptureEntry {
        final WebView view;
        final MdoBrowserCaptureTarget target;
        final CaptureIdentity identity;
        String requestKey;
        final MdoBrowserCapture capture;

        CaptureEntry(WebView view, MdoBrowserCaptureTarget target,
                CaptureIdentity identity) {
            this.view = view;
            this.target = target;
            this.identity = identity;
            capture = new MdoBrowserCapture(target, MdoBrowserCaptureRuntime.scheduler(),
                    MdoBrowserCaptureRuntime.WORKER, MdoBrowserCaptureRuntime.BUDGET);
        }
    }

    private static final class UploadEntry {
        final WebView view;
        final MdoBrowserUploadStore.Scope scope;
        final MdoBrowserUploadStore.RetentionOwner data;

        UploadEntry(WebView view, long scope,
                MdoBrowserUploadStore.RetentionOwner data) {
            this.view = view;
            this.scope = new MdoBrowserUploadStore.Scope(scope);
            this.data = data;
        }
    }

    private static final class PopupNetworkAttach
            implements MdoBrowserCdpWorker.Operation {
        private final MdoBrowserCdpDownloads.Connection original;

        PopupNetworkAttach(MdoBrowserCdpDownloads.Connection original) {
            this.original = original;
        }

        @Override
        public byte[] run(MdoBrowserCdpBinding binding,
                MdoBrowserCdpWorker.Deadline deadline) throws IOException {
            binding.attachDownloads(original);
            return new byte[] { 1 };
        }
    }

    private static final class PopupNetworkForward
            implements MdoBrowserCdpWorker.Completion {
        private final WeakReference<PopupNetwork> owner;

        PopupNetworkForward(PopupNetwork owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void done(MdoBrowserCdpWorker.Result result) {
            PopupNetwork popup = owner.get();
            if (popup != null) {
                popup.completed(result);
            }
        }
    }

    private final class PopupNetwork implements AutoCloseable {
        final NetworkEntry entry;
        final MdoBrowserCdpPopupNative.Promotion owner;
        final MdoBrowserCdpPopupBroker.Handoff handoff;
        final long deadline;
        ProtocolPopupNetworkReady ready;
        MdoBrowserCdpPopupPreparation.Failure failure;
        MdoBrowserCdpPopupNative.Source sourceProof;
        MdoBrowserCdpPopupNative.HumanControl humanControl;
        int phase;
        boolean disposing;
        boolean downloadsClosed;
        boolean human;
        PopupPage page;

        PopupNetwork(NetworkEntry entry,
                MdoBrowserCdpPopupNative.Promotion owner,
                MdoBrowserCdpPopupBroker.Handoff handoff, long deadline,
                ProtocolPopupNetworkReady ready,
                MdoBrowserCdpPopupPreparation.Failure failure) {
            this.entry = entry;
            this.owner = owner;
            this.handoff = handoff;
            this.deadline = deadline;
            this.ready = ready;
            this.failure = failure;
        }

        boolean current() {
            return phase < 2 && networkCurrent(entry) && entry.live.get()
                    && owner.current() && handoff.current() && handoff.owns(owner);
        }

        int remaining() throws IOException {
            if (!current()) {
                throw new IOException("cdp_popup_network_owner_changed");
            }
            long value = deadline - SystemClock.elapsedRealtime();
            if (value < 100) {
                throw new IOException("cdp_popup_network_timeout");
            }
            return (int) Math.min(3000, value);
        }

        private String reason(Throwable error) {
            String code = error.getMessage();
            return code != null && code.matches("(?:cdp|network)_[a-z_]{1,80}")
                    ? code : "cdp_popup_network_failed";
        }

        void start() {
            try {
                int timeout = remaining();
                WebView view = entry.view;
                entry.adapter = MdoBrowserCdpView.network(view, value -> value == view && current(), value -> value == view && current() && phase == 1 && entry.ready, entry.quota);
                entry.marker = entry.adapter.marker();
                sourceProof = owner.source(entry.marker);
                entry.downloads = newNetworkDownloads();
                entry.downloadConnection = entry.downloads.connection();
                MdoBrowserCdpDownloads.Connection connection = entry.downloadConnection;
                schedule();
                cdpWorker.submitSource(entry.marker, handoff, sourceProof,
                        Math.min(timeout, remaining()),
                        new PopupNetworkAttach(connection),
                        new PopupNetworkForward(this));
            } catch (IOException | RuntimeException | Error error) {
                retire(reason(error));
            }
        }

        void completed(MdoBrowserCdpWorker.Result result) {
            if (phase != 0) {
                return;
            }
            if (result.code != null) {
                retire(result.code);
                return;
            }
            try {
                remaining();
                if (result.bytes == null || result.bytes.length != 1
                        || result.bytes[0] != 1) {
                    throw new IOException("cdp_popup_network_result_invalid");
                }
                phase = 1;
                entry.starting = false;
                entry.ready = true;
                ProtocolPopupNetworkReady listener = ready;
                ready = null;
                if (listener == null) {
                    throw new IOException("cdp_popup_network_callback_failed");
                }
                try {
                    listener.ready(this);
                } catch (IOException | RuntimeException | Error error) {
                    retire("cdp_popup_network_callback_failed");
                    return;
                }
                failure = null;
            } catch (IOException | RuntimeException | Error error) {
                retire(reason(error));
            }
        }

        void schedule() {
            networkHandler.removeCallbacks(entry.watch);
            if (!networkHandler.postDelayed(entry.watch, 100)) {
                throw new IllegalStateException("network_scheduler_unavailable");
            }
        }

        MdoBrowserCdpPopupNative.HumanControl beginControl() throws IOException {
            if (phase != 1 || page == null || page.phase != 2 || !current()) {
                throw new IOException("cdp_popup_human_owner_invalid");
            }
            MdoBrowserCdpPopupNative.HumanControl control =
                    handoff.prepareControl(owner, entry.view);
            // A failed quiesce leaves the network unretired.
            boolean quiesced = false;
            try {
                entry.downloads.quiesce();
                quiesced = true;
                control.start();
                humanControl = control;
                human = true;
                nativeNavigationRetire(entry);
                cancelNavigationRequest(entry.key, entry.view);
                retire("network_user_takeover");
                return control;
            } catch (IOException | RuntimeException | Error error) {
                control.close();
                if (quiesced) {
                    retire("network_human_prepare_failed");
                }
                throw error;
            }
        }

        private boolean controlScope(MdoBrowserCdpPopupNative.HumanControl control) {
            return control != null && humanControl == control && phase == 2
                    && human && !entry.destroyed
                    && networkViews.get(entry.key) == entry && !stopped
                    && !browserPaused && views.owns(entry.key, entry.view)
                    && documents.get(entry.key) == entry.profile
                    && entry.profile.profileAssigned()
                    && channel.current() == entry.channelLease
                    && channel.active(entry.channelLease, host.getUrl())
                    && !pageClosed.contains(entry.key);
        }

        MdoBrowserCdpPopupNative.HumanControl beginControlAndCancel()
                throws IOException {
            CaptureEntry capture = captures.get(entry.key);
            MdoBrowserDialogTarget dialog = dialogs.get(entry.key);
            MdoBrowserPopups<WebView> windows = MdoBrowser.this.windows.get(entry.key);
            UploadEntry upload = uploadOwners.get(entry.key);
            if ((capture != null && capture.view != entry.view)
                    || (dialog != null && dialog.view != entry.view)
                    || (upload != null && upload.view != entry.view)) {
                throw new IOException("cdp_popup_human_owner_invalid");
            }
            MdoBrowserCdpPopupNative.HumanControl control = beginControl();
            try {
                requireControlResources(control, capture, dialog, windows, upload);
                cdpViews.invalidate(entry.key, entry.view,
                        views.epoch(entry.key, entry.view),
                        "input_cancelled");
                requireControlResources(control, capture, dialog, windows, upload);
                views.stop(entry.key, entry.view);
                requireControlResources(control, capture, dialog, windows, upload);
                cancelCapture(entry.key);
                requireControlResources(control, capture, dialog, windows, upload);
                cancelUpload(entry.key, entry.view);
                requireControlResources(control, capture, dialog, windows, null);
                cancelChooser(entry.key);
                requireControlResources(control, capture, dialog, windows, null);
                cancelPopup(entry.key);
                requireControlResources(control, capture, dialog, windows, null);
                return control;
            } catch (IOException error) {
                control.close();
                throw error;
            } catch (RuntimeException | Error error) {
                control.close();
                throw new IOException("cdp_popup_human_resource_cancel_failed");
            }
        }

        private void requireControlResources(
                MdoBrowserCdpPopupNative.HumanControl control,
                CaptureEntry capture, MdoBrowserDialogTarget dialog,
                MdoBrowserPopups<WebView> windows, UploadEntry upload)
                throws IOException {
            control.expire();
            if (control.failure() != null) {
                throw new IOException(control.failure());
            }
            if (!controlScope(control) || !control.current()
                    || captures.get(entry.key) != capture
                    || dialogs.get(entry.key) != dialog
                    || MdoBrowser.this.windows.get(entry.key) != windows
                    || uploadOwners.get(entry.key) != upload) {
                control.close();
                throw new IOException("cdp_popup_human_owner_invalid");
            }
        }

        boolean controlReady(MdoBrowserCdpPopupNative.HumanControl control) {
            MdoBrowserPopups<WebView> windows = MdoBrowser.this.windows.get(entry.key);
            MdoBrowserDialogTarget dialog = dialogs.get(entry.key);
            return controlScope(control)
                    && (page == null || !cdpWorker.pending(page.marker))
                    && (entry.marker == null
                            || !cdpWorker.pending(entry.marker))
                    && views.inputClean(entry.key, entry.view)
                    && captureMutationReady(entry.key, entry.view)
                    && !uploadBusy(entry.key, entry.view)
                    && (dialog == null || dialog.view == entry.view)
                    && chooserClean(dialog)
                    && (windows == null || (windows.clean()
                            && windows.snapshot() == null))
                    && control.ready();
        }

        void completeControl(MdoBrowserCdpPopupNative.HumanControl control)
                throws IOException {
            if (control == null || humanControl != control) {
                throw new IOException("cdp_popup_human_owner_invalid");
            }
            control.expire();
            if (control.failure() != null) {
                throw new IOException(control.failure());
            }
            if (!controlScope(control)) {
                control.close();
                humanControl = null;
                throw new IOException("cdp_popup_human_owner_invalid");
            }
            if (!controlReady(control)) {
                throw new IOException("cdp_popup_human_cleanup_pending");
            }
            commitControl(control);
        }

        private void commitControl(
                MdoBrowserCdpPopupNative.HumanControl control)
                throws IOException {
            if (control == null || humanControl != control) {
                throw new IOException("cdp_popup_human_owner_invalid");
            }
            control.commit();
            humanControl = null;
            handoff.detachForHuman(owner);
            watch();
        }

        void takeControl() throws IOException {
            try {
                if (owner.view() != entry.view) {
                    throw new IllegalStateException("popup_child_owner_lost");
                }
            } catch (RuntimeException error) {
                throw new IOException("cdp_popup_human_owner_invalid");
            }
            MdoBrowserCdpPopupNative.HumanControl control = beginControl();
            try {
                commitControl(control);
            } finally {
                control.close();
            }
        }

        boolean returnable() {
            return human && phase == 3 && entry.retired
                    && entry.protocolDrained && !entry.destroyed
                    && owner.humanTransferred() && owner.ended()
                    && !owner.failed() && !owner.nativeDestroyed()
                    && handoff.humanDetached()
                    && views.inputClean(entry.key, entry.view);
        }

        void retire(String reason) {
            if (phase >= 2) {
                return;
            }
            boolean creation = phase == 0
                    || (page != null && page.phase < 2);
            MdoBrowserCdpSession.ControlResult flow = handoff.flowFailure();
            if (creation && flow != null && !flow.ok && flow.code != null) {
                reason = flow.code;
            } else if (creation && handoff.detached()) {
                reason = "cdp_session_detached";
            }
            phase = 2;
            entry.retired = true;
            entry.ready = false;
            entry.starting = false;
            entry.draining = false;
            entry.code = reason;
            entry.retiredAt = SystemClock.elapsedRealtime();
            ready = null;
            disposing = true;
            networkHandler.removeCallbacks(entry.watch);
            try {
                try {
                    handoff.close();
                } catch (RuntimeException | Error error) {
                    networkCleanupFailed = true;
                }
                sourceProof = null;
                try {
                    if (page != null) {
                        page.retired(reason);
                    }
                } catch (RuntimeException | Error error) {
                    networkCleanupFailed = true;
                }
                entry.live.set(false);
                try {
                    if (entry.downloads != null) {
                        entry.downloads.quiesce();
                    }
                } catch (RuntimeException | Error error) {
                    networkCleanupFailed = true;
                }
                try {
                    if (entry.marker != null) {
                        entry.marker.close();
                        cdpWorker.cancel(entry.marker.lease());
                    }
                } catch (RuntimeException | Error error) {
                    networkCleanupFailed = true;
                }
                try {
                    if (entry.downloadConnection != null) {
                        entry.downloadConnection.disconnect();
                    }
                } catch (RuntimeException | Error error) {
                    networkCleanupFailed = true;
                }
            } finally {
                disposing = false;
            }
            MdoBrowserCdpPopupPreparation.Failure listener = failure;
            failure = null;
            if (listener != null) {
                try {
                    listener.failed(reason, true);
                } catch (RuntimeException | Error error) {
                    // Listener failures are ignored.
                }
            }
            watch();
        }

        void destroyed() {
            entry.destroyed = true;
            entry.quota.close();
            if (phase == 3 && human) {
                phase = 2;
                entry.retiredAt = SystemClock.elapsedRealtime();
            }
            if (phase < 2) {
                retire("cdp_popup_network_native_closed");
            } else if (!disposing) {
                watch();
            }
        }

        void watch() {
            if (phase == 3 || networkViews.get(entry.key) != entry
                    || disposing) {
                return;
            }
            if (phase < 2) {
                try {
                    if (phase == 0) {
                        remaining();
                    } else if (!current()) {
                        throw new IOException("cdp_popup_network_owner_changed");
                    }
                    schedule();
                    return;
                } catch (IOException | RuntimeException | Error error) {
                    retire(reason(error));
                    return;
                }
            }
            boolean nativeDestroyed = entry.destroyed
                    && owner.nativeDestroyed() && !owner.failed();
            if (human && nativeDestroyed) {
                try {
                    closeDownloads();
                } catch (RuntimeException | Error error) {
                    networkCleanupFailed = true;
                }
            }
            MdoBrowserCdpSession.ControlResult detach = human
                    ? handoff.humanDetachResult() : null;
            if (detach != null && !detach.ok) {
                entry.code = detach.code;
            }
            boolean quiescent = entry.downloads == null
                    || entry.downloads.sourcesClean();
            boolean humanPage = human && owner.humanTransferred()
                    && owner.ended() && !owner.failed()
                    && !entry.destroyed && !owner.nativeDestroyed()
                    && views.owns(entry.key, entry.view)
                    && documents.get(entry.key) == entry.profile
                    && handoff.humanDetached();
            entry.protocolDrained = handoff.detached()
                    && (nativeDestroyed || humanPage) && quiescent;
            if (entry.protocolDrained) {
                try {
                    if (entry.downloadConnection != null) {
                        entry.downloadConnection.disconnect(true);
                    }
                    if (nativeDestroyed) {
                        closeDownloads();
                    }
                } catch (RuntimeException | Error error) {
                    networkCleanupFailed = true;
                }
                if (humanPage) {
                    phase = 3;
                    networkHandler.removeCallbacks(entry.watch);
                    return;
                }
                if (entry.downloads == null
                        || entry.downloads.retiringFiles() == 0) {
                    phase = 3;
                    networkHandler.removeCallbacks(entry.watch);
                    networkViews.remove(entry.key, entry);
                    return;
                }
            }
            long elapsed = SystemClock.elapsedRealtime()
                    - entry.retiredAt;
            if (elapsed < 0 || elapsed >= 5000) {
                entry.cleanupObservationExpired = true;
                networkCleanupFailed = true;
                try {
                    if (!human || entry.destroyed) {
                        closeDownloads();
                    }
                } catch (RuntimeException | Error error) {
                    // Ignored; the cleanup failure is already recorded.
                }
                return;
            }
            try {
                schedule();
            } catch (RuntimeException | Error error) {
                entry.cleanupObservationExpired = true;
            }
        }

        private void closeDownloads() {
            if (!downloadsClosed && entry.downloads != null) {
                downloadsClosed = true;
                entry.downloads.close();
            }
        }

        @Override
        public void close() {
            retire("cdp_popup_network_cancelled");
        }
    }

    private final Handler networkHandler;
    private final WebView host;
    private final MdoBrowserChannel<WebMessagePort> channel = new MdoBrowserChannel<>();
    private final MdoBrowserLifecycle<WebView> views;
    private final MdoBrowserCdpWorker cdpWorker;
    private final MdoBrowserCdpRegistry<WebView> cdpViews;
    private final Map<String, MdoBrowserDocument> documents;
    private final Map<String, MdoBrowserPopups<WebView>> windows;
    private final Set<String> pageClosed;
    private final Map<String, CaptureEntry> captures;
    private final Map<String, UploadEntry> uploadOwners;
    private final Map<String, MdoBrowserDialogTarget> dialogs;
    private final Map<String, NetworkEntry> networkViews = new HashMap<>();
    private boolean stopped;
    private boolean browserPaused;
    private boolean networkCleanupFailed;
}
