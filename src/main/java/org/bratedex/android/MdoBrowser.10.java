package org.bratedex.android;
import android.os.Handler;
import android.os.SystemClock;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowser {
    private final MdoBrowserChannel<WebMessagePort> channel = new MdoBrowserChannel<>();
    private final WebView host;
    private boolean stopped;
    private final Set<String> manual = new HashSet<>();
    private final Map<String, Boolean>loading = new HashMap<>();
    private final MdoBrowserCdpWorker cdpWorker;
    private final Map<String, MdoBrowserDocument> documents;
    private final MdoBrowserLifecycle<WebView> views;
    private final Map<String, NetworkEntry> networkViews = new HashMap<>();
    private final Handler networkHandler;
    private final Map<String, DownloadRelease> downloadReleases;
    private final Map<String, DownloadRead> downloadReads;
    private final Map<String, NavigationRequest> navigationRequests;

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

    private final class NativeNavigation {
        final String id = "nv-" + UUID.randomUUID();
        final long born = SystemClock.elapsedRealtime();
        final boolean control;
        final NavigationRequest reservation;
        final boolean initial;
        final String action;
        final Runnable watch = () -> nativeNavigationPoll(this);
        final NetworkEntry owner;
        final int timeout;

        MdoBrowserCdpNetworks.Navigation ticket;
        boolean pageJoined;
        String pageError;
        boolean revoked;
        long revokedAt;
        boolean settled;

        NativeNavigation(
                NetworkEntry owner,
                NavigationRequest reservation,
                int timeout,
                boolean initial,
                String action) {
            this.owner = owner;
            this.reservation = reservation;
            this.timeout = timeout;
            this.initial = initial;
            this.action = action;
            control = !action.equals("goto");
        }
    }

    private final class DownloadRead {
        final String id, identity;
        final long born = SystemClock.elapsedRealtime();
        final NetworkEntry entry;
        final Runnable watch = () -> downloadReadPoll(this);
        final MdoBrowserChannel<WebMessagePort>.Lease lease;

        MdoBrowserDownloadQueue.Read range;

        DownloadRead(String id, String identity, NetworkEntry entry, MdoBrowserChannel<WebMessagePort>.Lease lease) {
            this.id = id;
            this.identity = identity;
            this.entry = entry;
            this.lease = lease;
        }
    }

    private final class DownloadRelease {
        final String id;
        final long born = SystemClock.elapsedRealtime();
        final NetworkEntry entry;
        final Runnable watch = () -> downloadReleasePoll(this);
        final MdoBrowserChannel<WebMessagePort>.Lease lease;

        MdoBrowserCdpDownloads.Release release;

        DownloadRelease(
                String id,
                NetworkEntry entry,
                MdoBrowserChannel<WebMessagePort>.Lease lease) {
            this.id = id;
            this.entry = entry;
            this.lease = lease;
        }
    }

    private void executeDownloads(
            String key, String requestId, WebView view, JSONObject params
    ) throws Exception {
        NetworkEntry entry = networkViews.get(key);
        if (entry == null || entry.view != view || entry.downloads == null || !views.owns(key, view))
            throw new IllegalStateException("download_owner_unavailable");
        String action = params.optString("action");
        if (action.equals("list")) {
            reply(requestId, new JSONObject().put("downloads", downloadList(key))
                    .put("error", downloadFailure(key)), null);
            return;
        }
        String identity = params.optString("download");
        if (action.equals("get")) {
            reply(requestId, entry.downloads.get(identity).json(), null);
            return;
        }
        if (action.equals("accept")) {
            if (!entry.ready || entry.retired || !networkCurrent(entry))
                throw new IllegalStateException("download_connection_unavailable");
            long size = downloadInteger(params, "max_bytes", 33_554_432L,
                    1, 67_108_864L);
            long timeout = downloadInteger(params, "timeout_ms", 60_000L,
                    1_000, 600_000L);
            reply(requestId, entry.downloads.accept(identity, size, (int) timeout).json(), null);
            return;
        }
        if (action.equals("cancel")) {
            reply(requestId, entry.downloads.cancel(identity).json(), null);
            return;
        }
        if (action.equals("read")) {
            long offset = downloadInteger(params, "offset", 0, 0, 67_108_864L);
            long limit = downloadInteger(params, "limit", 65_536L,
                    1, 65_536L);
            if (requestId == null || requestId.isEmpty() || requestId.length() > 512
                    || downloadReads.containsKey(requestId)
                    || downloadReleases.containsKey(requestId)
                    || downloadReads.size() >= 4)
                throw new IllegalStateException("download_read_busy");
            MdoBrowserChannel<WebMessagePort>.Lease lease = channel.current();
            if (lease == null || !channel.active(lease, host.getUrl()))
                throw new IllegalStateException("download_owner_channel_changed");
            DownloadRead operation = new DownloadRead(requestId, identity, entry, lease);
            downloadReads.put(requestId, operation);
            try {
                operation.range = entry.downloads.read(identity, offset, (int) limit);
            } catch (Exception | Error thrown) {
                downloadReads.remove(requestId);
                throw thrown;
            }
            downloadReadPoll(operation);
            return;
        }
        if (!action.equals("release"))
            throw new UnsupportedOperationException("download_action_unsupported");
        if (requestId == null || requestId.isEmpty() || requestId.length() > 512
                || downloadReleases.containsKey(requestId)
                || downloadReads.containsKey(requestId)
                || downloadReleases.size() >= 32)
            throw new IllegalStateException("download_release_busy");
        MdoBrowserChannel<WebMessagePort>.Lease lease = channel.current();
        if (lease == null || !channel.active(lease, host.getUrl()))
            throw new IllegalStateException("download_owner_channel_changed");
        DownloadRelease operation = new DownloadRelease(requestId, entry, lease);
        downloadReleases.put(requestId, operation);
        try {
            operation.release = entry.downloads.release(identity);
        } catch (Exception | Error thrown) {
            downloadReleases.remove(requestId);
            throw thrown;
        }
        downloadReleasePoll(operation);
    }

    private void downloadReadPoll(DownloadRead operation) {
        if (downloadReads.get(operation.id) != operation) return;
        networkHandler.removeCallbacks(operation.watch);
        if (stopped || channel.current() != operation.lease
                || !channel.active(operation.lease, host.getUrl())) {
            downloadReadDone(operation);
            return;
        }
        if (!downloadOwnerCurrent(operation.entry)) {
            downloadReadDone(operation);
            reply(operation.lease, operation.id, null, "download_owner_changed");
            return;
        }
        byte[] chunk = null;
        try {
            if (!operation.range.finished()) {
                long elapsed = SystemClock.elapsedRealtime() - operation.born;
                if (elapsed < 0 || elapsed >= 5_000L
                        || !networkHandler.postDelayed(operation.watch, 20L)) {
                    downloadReadDone(operation);
                    reply(operation.lease, operation.id, null, "download_read_timeout");
                }
                return;
            }
            chunk = operation.range.take();
            long next = operation.range.offset + chunk.length;
            JSONObject result = new JSONObject().put("id", operation.identity)
                    .put("offset", operation.range.offset).put("next", next)
                    .put("bytes", chunk.length).put("size", operation.range.size)
                    .put("eof", next == operation.range.size).put("sha256", operation.range.sha256)
                    .put("base64", java.util.Base64.getEncoder().encodeToString(chunk));
            downloadReadDone(operation);
            reply(operation.lease, operation.id, result, null);
        } catch (IOException failure) {
            String code = failure.getMessage();
            downloadReadDone(operation);
            reply(operation.lease, operation.id, null,
                    code != null && code.matches("download_[a-z_]{1,80}")
                            ? code : "download_read_failed");
        } catch (JSONException | RuntimeException | Error failure) {
            downloadReadDone(operation);
            reply(operation.lease, operation.id, null, "download_read_failed");
        } finally {
            // Wipe the read buffer once it has been handled.
            if (chunk != null) Arrays.fill(chunk, (byte) 0);
        }
    }

    private void downloadReadDone(DownloadRead operation) {
        networkHandler.removeCallbacks(operation.watch);
        downloadReads.remove(operation.id);
        if (operation.range != null) operation.range.close();
    }

    private void downloadReleasePoll(DownloadRelease operation) {
        if (downloadReleases.get(operation.id) != operation) return;
        networkHandler.removeCallbacks(operation.watch);
        if (stopped || channel.current() != operation.lease
                || !channel.active(operation.lease, host.getUrl())) {
            downloadReleases.remove(operation.id);
            return;
        }
        if (!downloadOwnerCurrent(operation.entry)) {
            downloadReleases.remove(operation.id);
            reply(operation.lease, operation.id, null, "download_owner_changed");
            return;
        }
        try {
            if (operation.release.finished()) {
                downloadReleases.remove(operation.id);
                if (operation.release.released()) reply(operation.lease, operation.id,
                        new JSONObject().put("ok", true).put("released", true), null);
                else reply(operation.lease, operation.id, null, "download_release_unconfirmed");
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - operation.born;
            if (elapsed < 0 || elapsed >= 5_000L
                    || !networkHandler.postDelayed(operation.watch, 20L)) {
                downloadReleases.remove(operation.id);
                reply(operation.lease, operation.id, null, "download_release_unconfirmed");
            }
        } catch (JSONException | RuntimeException | Error failure) {
            downloadReleases.remove(operation.id);
            reply(operation.lease, operation.id, null, "download_release_unconfirmed");
        }
    }

    private void cancelDownloadReleases() {
        for (DownloadRelease operation : new ArrayList<>(downloadReleases.values()))
            networkHandler.removeCallbacks(operation.watch);
        downloadReleases.clear();
        for (DownloadRead operation : new ArrayList<>(downloadReads.values()))
            downloadReadDone(operation);
    }

    private boolean downloadOwnerCurrent(NetworkEntry entry) {
        NetworkEntry current = networkViews.get(entry.key);
        return current != null && current.view == entry.view
                && current.downloads == entry.downloads
                && views.owns(entry.key, entry.view);
    }

    private boolean networkNavigate(
            String key, WebView view, String requestId, String url,
            boolean reload, long timeout) throws Exception {
        NetworkEntry entry = networkViews.get(key);
        if (entry == null || entry.view != view || (manual.contains(key) && !reload))
            return false;
        boolean success = false;
        NativeNavigation operation = beginNativeNavigation(entry, url, timeout, false);
        try {
            reply(entry.channelLease, requestId,
                    new JSONObject().put("accepted", true).put("navigation_ref", operation.id), null);
            success = true;
            return true;
        } finally {
            if (!success) nativeNavigationRevoke(operation);
        }
    }

    private NativeNavigation beginNativeNavigation(
            NetworkEntry entry, String url, long timeout, boolean initial) throws Exception {
        return beginNativeNavigation(entry, url, timeout, initial, "goto");
    }

    private boolean networkTraverse(
            String key, WebView view, String requestId, String action,
            boolean reload, long timeout) throws Exception {
        NetworkEntry entry = networkViews.get(key);
        if (entry == null || entry.view != view || (manual.contains(key) && !reload))
            return false;
        boolean success = false;
        NativeNavigation operation = beginNativeNavigation(entry, null, timeout, false, action);
        try {
            reply(entry.channelLease, requestId,
                    new JSONObject().put("accepted", true).put("navigation_ref", operation.id), null);
            success = true;
            return true;
        } finally {
            if (!success) nativeNavigationRevoke(operation);
        }
    }

    private NativeNavigation beginNativeNavigation(
            NetworkEntry entry, String url, long timeout, boolean initial,
            String action) throws Exception {
        String key = entry.key;
        WebView view = entry.view;
        long viewEpoch = views.epoch(key, view);
        if (!Arrays.asList("goto", "back", "forward", "reload").contains(action)
                || (initial && !action.equals("goto")))
            throw new IllegalArgumentException("navigation_action_invalid");
        if (!entry.ready || entry.retired || !networkCurrent(entry) || entry.marker == null)
            throw new IllegalStateException("network_owner_unavailable");
        if (timeout < 100 || timeout > 600_000)
            throw new IllegalArgumentException("cdp_navigation_arguments_invalid");
        if (navigationRequests.containsKey(key) || (entry.navigation != null
                && entry.navigation.ticket != null && entry.navigation.ticket.result() == null))
            throw new IllegalStateException("navigation_pending");
        retireProtocolPopupPreparation(
                key,
                view,
                "cdp_popup_preparation_owner_changed");
        cancelPopup(key);
        cancelDialog(key);
        cancelCapture(key);
        views.stop(key, view);
        if (!networkCurrent(entry) || entry.retired || manual.contains(key)
                || views.epoch(key, view) != viewEpoch)
            throw new IllegalStateException("network_owner_changed");
        if (!dialogReady(key, view))
            throw new IllegalStateException("dialog_pending_or_unclean");
        NavigationRequest request = new NavigationRequest(
                view, views.epoch(key, view), Boolean.TRUE.equals(loading.get(key)));
        NativeNavigation operation = new NativeNavigation(
                entry, request, (int) timeout, initial, action);
        navigationRequests.put(key, request);
        entry.navigation = operation;
        try {
            loading.put(key, true);
            entry.profile.block(16, true);
            if (!networkCurrent(entry) || entry.retired || manual.contains(key)
                    || views.epoch(key, view) != viewEpoch)
                throw new IllegalStateException("network_owner_changed");
            operation.ticket = entry.popup != null
                    ? cdpWorker.navigatePopup(
                    entry.marker, entry.popup.handoff, entry.popup.sourceProof,
                    url, operation.control ? action : null, operation.timeout)
                    : operation.control
                    ? cdpWorker.traverseNetwork(entry.marker.lease(), action, operation.timeout)
                    : cdpWorker.navigateNetwork(entry.marker.lease(), url, operation.timeout);
            if (!networkHandler.postDelayed(operation.watch, 20L)) {
                operation.ticket.cancel();
                networkRetire(entry, "cdp_navigation_scheduler_failed");
                throw new IllegalStateException("cdp_navigation_scheduler_failed");
            }
            return operation;
        } catch (Exception | Error thrown) {
            if (operation.ticket == null) {
                if (views.owns(key, view) && views.epoch(key, view) == request.epoch
                        && documents.get(key) == entry.profile) {
                    cancelNavigationRequest(key, view);
                } else navigationRequests.remove(key, request);
                if (entry.navigation == operation) entry.navigation = null;
            } else {
                operation.ticket.cancel();
                nativeNavigationRevoke(operation);
            }
            throw thrown;
        }
    }

    private boolean networkTargetMayHaveOccurred(NetworkEntry entry) {
        return entry.navigation != null
                && entry.navigation.initial
                && entry.navigation.ticket != null
                && entry.navigation.ticket.dispatched();
    }

    private boolean networkInitialNavigationPending(String key) {
        NetworkEntry entry = networkViews.get(key);
        NativeNavigation operation = entry == null ? null : entry.navigation;
        if (operation == null || operation.owner != entry || !operation.initial
                || operation.revoked || operation.pageError != null
                || operation.ticket == null) return false;
        MdoBrowserCdpSession.NavigationResult result = operation.ticket.result();
        if (result != null && result.acknowledged && result.ok
                && operation.ticket.pageCommitted()
                && operation.ticket.pageCurrent()
                && navigationRequests.get(key) != operation.reservation)
            operation.pageJoined = true;
        if (operation.pageJoined) return false;
        return result == null
                || (result.effectMayHaveOccurred && !result.acknowledged)
                || (result.ok
                && (!result.downloadKnown || !result.download)
                && (!operation.ticket.pageCommitted()
                || !operation.ticket.pageCurrent()
                || navigationRequests.get(key) == operation.reservation));
    }

    private boolean nativeNavigationScope(NativeNavigation operation) {
        NetworkEntry entry = operation.owner;
        return networkViews.get(entry.key) == entry
                && entry.navigation == operation
                && networkCurrent(entry)
                && !manual.contains(entry.key)
                && !entry.retired
                && !entry.draining;
    }

    private MdoBrowserCdpNetworks.Navigation navigationReadProof(
            String key, WebView view, String reference) throws IOException {
        if (reference == null) return null;
        NetworkEntry entry = networkViews.get(key);
        NativeNavigation operation = entry == null ? null : entry.navigation;
        if (entry == null || entry.view != view || operation == null
                || !operation.id.equals(reference)
                || !nativeNavigationScope(operation) || operation.revoked
                || operation.pageError != null)
            throw new IOException("cdp_navigation_cancelled");
        if (operation.ticket != null && operation.ticket.sameDocument()
                && views.epoch(key, view) != operation.reservation.epoch)
            throw new IOException("cdp_navigation_document_changed");
        if (operation.ticket == null
                || !operation.ticket.pageCurrent()
                || navigationRequests.containsKey(key))
            throw new IOException("cdp_navigation_document_unproven");
        return operation.ticket;
    }

    private void nativeNavigationRevoke(NativeNavigation operation) {
        if (!operation.revoked) {
            operation.revoked = true;
            operation.revokedAt = SystemClock.elapsedRealtime();
        }
        if (operation.ticket != null) operation.ticket.cancel();
    }

    private void nativeNavigationRetire(NetworkEntry entry) {
        if (entry.navigation != null && !entry.navigation.settled)
            nativeNavigationRevoke(entry.navigation);
    }

    private void nativeNavigationPageStarted(String key, WebView view) {
        NetworkEntry entry = networkViews.get(key);
        NativeNavigation operation = entry != null && entry.view == view
                ? entry.navigation : null;
        if (operation != null && !operation.settled
                && (operation.ticket == null || !operation.ticket.dispatched()))
            nativeNavigationRevoke(operation);
    }

}
