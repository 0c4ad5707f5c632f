package org.bratedex.android;
import android.os.SystemClock;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class MdoBrowser {
    private final Set<String> manual = new HashSet<>();
    private final Map<String, MdoBrowserDocument> documents;
    private final Map<String, String> documentFailures;
    private final MdoBrowserCdpWorker cdpWorker;
    private final MdoBrowserCdpRegistry<WebView> cdpViews;
    private final Map<String, CaptureEntry> captures;
    private final Map<String, Boolean> loading = new HashMap<>();
    private final Map<String, String> errors = new HashMap<>();
    private final Map<String, Integer> errorCodes = new HashMap<>();
    private final Set<String> crashed = new HashSet<>();
    private final Map<String, String> locations = new HashMap<>();
    private final Map<String, MdoBrowserDialogTarget> dialogs;
    private final Map<String, NavigationRequest> navigationRequests;
    private final Map<String, MdoBrowserPopups<WebView>> windows;
    private final Map<String, PopupLink> popupLinks;
    private final Set<String> pageClosed;
    private final MdoBrowserManualChooser manualChooser;
    private final MdoBrowserLifecycle<WebView> views;
    private final MdoBrowserChannel<WebMessagePort> channel = new MdoBrowserChannel<>();
    private final Map<WebView, NativeDestruction> nativeDestructions;

    private WebMessagePort port;
    private boolean stopped;
    private boolean browserPaused;
    private boolean bulkNativeDestruction;
    private boolean nativeViewCleanupFailed;

    private static final class CaptureEntry {
        String requestKey;
        final WebView view;
        final MdoBrowserCaptureTarget target;
        final CaptureIdentity identity;
        final MdoBrowserCapture capture;

        CaptureEntry(WebView view, MdoBrowserCaptureTarget target, CaptureIdentity identity) {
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

    void pause() {
        manualChooser.pause();
        browserPaused = true;
        cancelPopupControls();
        cancelPopups();
        cancelDialogs();
        blockDocuments(2, true);
        views.background(true);
    }

    void resume() {
        manualChooser.resume();
        browserPaused = false;
        MdoBrowserCdpPopupNative.reconcileRetirements();
        views.background(false);
        blockDocuments(2, false);
        resumePopupNetworks();
    }

    void destroy() {
        stopped = true;
        cancelBrowserCloses();
        Map<WebView, MdoBrowserPopups<WebView>> nativePopups = new IdentityHashMap<>();
        for (Map.Entry<String, MdoBrowserPopups<WebView>> entry : windows.entrySet()) {
            WebView view = views.get(entry.getKey());
            if (view != null) {
                nativePopups.put(view, entry.getValue());
            }
        }
        List<MdoBrowserDialogTarget> nativeDialogs = new ArrayList<>(dialogs.values());
        List<CaptureEntry> nativeCaptures = new ArrayList<>(captures.values());
        List<WebView> viewList = views.values();
        Map<WebView, MdoBrowserDocument> nativeDocuments = new IdentityHashMap<>();
        for (Map.Entry<String, MdoBrowserDocument> entry : documents.entrySet()) {
            WebView view = views.get(entry.getKey());
            if (view != null) {
                nativeDocuments.put(view, entry.getValue());
            }
        }
        List<NativeDestruction> detached = new ArrayList<>();
        boolean wasBulkNativeDestruction = bulkNativeDestruction;
        bulkNativeDestruction = true;
        try {
            for (WebView view : viewList) {
                MdoBrowserDialogTarget dialog = null;
                for (MdoBrowserDialogTarget candidate : nativeDialogs) {
                    if (candidate.view == view) {
                        dialog = candidate;
                        break;
                    }
                }
                CaptureEntry capture = null;
                for (CaptureEntry candidate : nativeCaptures) {
                    if (candidate.view == view) {
                        capture = candidate;
                        break;
                    }
                }
                detached.add(prepareNativeDestruction(null, view, nativePopups.get(view),
                    dialog, capture, nativeDocuments.get(view)));
            }
            cancelPopupControls();
            manualChooser.close();
            cancelUploads();
            networkRetireAll("network_host_closed");
            cdpWorker.close();
            cdpViews.close();
            channel.close();
            if (port != null) {
                port.close();
            }
            for (MdoBrowserPopups<?> entry : new ArrayList<>(windows.values())) {
                entry.close();
            }
            for (MdoBrowserDialogTarget dialog : nativeDialogs) {
                dialog.close();
            }
            for (CaptureEntry capture : nativeCaptures) {
                capture.capture.close();
            }
            views.close();
            for (MdoBrowserDocument document : new ArrayList<>(documents.values())) {
                document.close();
            }
            documents.clear();
            documentFailures.clear();
            captures.clear();
            dialogs.clear();
            navigationRequests.clear();
            windows.clear();
            popupLinks.clear();
            pageClosed.clear();
            manual.clear();
            loading.clear();
            errors.clear();
            errorCodes.clear();
            crashed.clear();
            locations.clear();
            for (NativeDestruction destruction : detached) {
                destruction.prepared = true;
            }
            for (NativeDestruction destruction : detached) {
                executeNativeDestruction(destruction);
            }
        } catch (RuntimeException | Error e) {
            // Any failure during teardown leaves native views in an unknown state.
            nativeViewCleanupFailed = true;
            throw e;
        } finally {
            bulkNativeDestruction = wasBulkNativeDestruction;
            if (!wasBulkNativeDestruction) {
                for (NativeDestruction destruction : detached) {
                    if (destruction.complete) {
                        nativeDestructions.remove(destruction.view, destruction);
                    }
                }
            }
        }
    }

    private final class NativeNavigation {
        final String id = "nv-" + UUID.randomUUID();
        final NetworkEntry owner;
        final NavigationRequest reservation;
        final int timeout;
        final boolean initial;
        final String action;
        final boolean control;
        final long born = SystemClock.elapsedRealtime();
        final Runnable watch = () -> nativeNavigationPoll(this);
        boolean pageJoined;
        boolean revoked;
        long revokedAt;
        String pageError;
        boolean settled;
        MdoBrowserCdpNetworks.Navigation ticket;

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

    private final class DownloadRead {
        final String id;
        final String identity;
        final NetworkEntry entry;
        final MdoBrowserChannel<WebMessagePort>.Lease lease;
        final long born = SystemClock.elapsedRealtime();
        final Runnable watch = () -> downloadReadPoll(this);
        MdoBrowserDownloadQueue.Read range;

        DownloadRead(String id, String identity, NetworkEntry entry,
                     MdoBrowserChannel<WebMessagePort>.Lease lease) {
            this.id = id;
            this.identity = identity;
            this.entry = entry;
            this.lease = lease;
        }
    }

    private final class DownloadRelease {
        final String id;
        final NetworkEntry entry;
        final MdoBrowserChannel<WebMessagePort>.Lease lease;
        final long born = SystemClock.elapsedRealtime();
        final Runnable watch = () -> downloadReleasePoll(this);
        MdoBrowserCdpDownloads.Release release;

        DownloadRelease(String id, NetworkEntry entry,
                        MdoBrowserChannel<WebMessagePort>.Lease lease) {
            this.id = id;
            this.entry = entry;
            this.lease = lease;
        }
    }

}
