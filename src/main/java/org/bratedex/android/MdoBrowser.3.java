package org.bratedex.android;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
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
    private final Activity activity;
    private final MdoBrowserLifecycle<WebView> views;
    private final WebView host;
    private final Set<String> manual = new HashSet<>();
    private final MdoBrowserChannel<WebMessagePort> channel = new MdoBrowserChannel<>();
    private final Map<String, Boolean> loading = new HashMap<>();
    private final Map<String, String> locations = new HashMap<>();
    private final Set<WebView> nativeRetiringViews;
    private final Map<WebView, NativeDestruction> nativeDestructions;
    private boolean nativeViewCleanupFailed;
    private final Handler networkHandler;
    private final Map<String, NetworkEntry> networkViews = new HashMap<>();
    private boolean networkCleanupFailed;
    private final Map<String, String> errors = new HashMap<>();
    private final Map<String, Integer> errorCodes = new HashMap<>();
    private final Set<String> crashed = new HashSet<>();
    private final Set<String> pageClosed;
    private final Map<String, MdoBrowserDocument> documents;
    private boolean stopped;
    private final Map<String, MdoBrowserDialogTarget> dialogs;
    private final MdoBrowserCdpWorker cdpWorker;
    private final Map<String, BrowserClose> browserCloses;
    private final Map<String, PopupHandoff> protocolPopupHandoffs;

    private final class NativeNavigation {
        final String id = "nv-" + UUID.randomUUID(), action;
        final NetworkEntry owner;
        final NavigationRequest reservation;
        final int timeout;
        final long born = SystemClock.elapsedRealtime();
        MdoBrowserCdpNetworks.Navigation ticket;
        final boolean initial, control;
        boolean pageJoined, settled, revoked;
        String pageError;
        long revokedAt;
        final Runnable watch =
                () -> nativeNavigationPoll(this);

        NativeNavigation(
                NetworkEntry owner, NavigationRequest reservation,
                int timeout, boolean initial, String action) {
            this.owner = owner;
            this.reservation = reservation;
            this.timeout = timeout;
            this.initial = initial;
            this.action = action;
            control = !action.equals("goto");
        }
    }

    private final class BrowserClose {
        final String id;
        final MdoBrowserChannel<WebMessagePort>.Lease lease;
        final NetworkEntry network;
        final MdoBrowserDocument document;
        final MdoBrowserDialogTarget dialog;
        final PopupHandoff popup;
        NativeDestruction nativeClose;
        final long born = SystemClock.elapsedRealtime();
        boolean prepared;
        final Runnable watch =
                () -> browserClosePoll(this);

        BrowserClose(String id,
                MdoBrowserChannel<WebMessagePort>.Lease lease,
                NetworkEntry network,
                MdoBrowserDocument document,
                MdoBrowserDialogTarget dialog,
                PopupHandoff popup) {
            this.id = id;
            this.lease = lease;
            this.network = network;
            this.document = document;
            this.dialog = dialog;
            this.popup = popup;
        }
    }

    private void networkResult(
            NetworkEntry entry,
            MdoBrowserCdpNetworks.Result value) {
        if (networkViews.get(entry.key) != entry) return;
        if (!value.ready) {
            entry.protocolDrained = value.cleanupConfirmed;
            entry.responsesDisabled = value.responsesDisabled;
            if (!value.cleanupConfirmed) networkCleanupFailed = true;
            if (!entry.retired) {
                entry.retired = true;
                entry.retiredAt = SystemClock.elapsedRealtime();
                if (!entry.draining
                        || !"cdp_network_retired".equals(value.code)) {
                    entry.code = networkProtocolCode(value.code, "network_connection_failed");
                }
            }
            entry.draining = false;
            entry.ready = false;
            entry.live.set(false);
            networkHandler.removeCallbacks(entry.watch);
            if (entry.marker != null) {
                try { entry.marker.close(); }
                catch (RuntimeException | Error failure) { networkCleanupFailed = true; }
            }
            if (entry.downloadConnection != null) {
                try { entry.downloadConnection.disconnect(value.cleanupConfirmed); }
                catch (RuntimeException | Error failure) { networkCleanupFailed = true; }
            }
            if (!entry.replySent) networkReplyFailure(entry);
            else if (entry.protocolDrained) networkDiscardUnsent(entry);
            networkRelease(entry);
            return;
        }
        if (entry.ready && !entry.retired) return;
        try {
            networkRemaining(entry, 10);
            if (entry.retired || !networkCurrent(entry)
                    || views.epoch(entry.key, entry.view) != entry.warmupEpoch
                    || (entry.rearm
                            ? (Boolean.TRUE.equals(loading.get(entry.key))
                                    || !networkReturnUnblocked(entry))
                            : !"about:blank".equals(entry.view.getUrl()))) {
                throw new IllegalStateException("network_owner_changed");
            }
            if (entry.rearm) {
                JSONObject result = new JSONObject().put("manual", false).put("downloads_intercepted", true);
                entry.profile.block(4, false);
                views.manual(entry.key, entry.view, false);
                manual.remove(entry.key);
                if (!networkCurrent(entry) || entry.retired
                    || views.epoch(entry.key, entry.view) != entry.warmupEpoch
                    || Boolean.TRUE.equals(loading.get(entry.key))
                    || !networkReturnUnblocked(entry)) {
                throw new IllegalStateException("network_owner_changed");
                }
                entry.starting = false;
                entry.ready = true;
                networkHandler.removeCallbacks(entry.watch);
                entry.replySent = true;
                reply(entry.channelLease, entry.id, result, null);
                return;
            }
            entry.starting = false;
            entry.ready = true;
            networkHandler.removeCallbacks(entry.watch);
            loading.put(entry.key, false);
            NativeNavigation initial = "about:blank".equals(entry.target)
                    ? null
                    : beginNativeNavigation(
                            entry, entry.target,
                            networkRemaining(entry, 100), true);
            if (!networkCurrent(entry) || entry.retired)
                throw new IllegalStateException("network_owner_changed");
            JSONObject result = new JSONObject().put("created", true).put("downloads_intercepted", true);
            if (initial != null) result.put("navigation_ref", initial.id)
                .put("initial_navigation_pending", true);
            entry.created = true;
            entry.replySent = true;
            reply(entry.channelLease, entry.id, result, null);
        } catch (Exception | Error failure) {
            if (entry.rearm && views.owns(entry.key, entry.view)) {
                manual.add(entry.key);
                try {
                    entry.profile.block(4, true);
                    views.manual(entry.key, entry.view, true);
                } catch (RuntimeException | Error rethrow) { }
            }
            String code = Arrays.asList(
                            "network_start_timeout",
                            "network_owner_changed")
                    .contains(failure.getMessage())
                            ? failure.getMessage()
                            : networkProtocolCode(
                                    failure.getMessage(),
                                    "network_start_failed");
            networkRetire(entry, networkTargetMayHaveOccurred(entry)
                        ? "network_navigation_uncertain" : code);
        }
    }

    private void networkRetire(NetworkEntry entry, String code) {
        if (networkViews.get(entry.key) != entry) return;
        if (entry.popup != null) {
            entry.popup.retire(code);
            return;
        }
        retireProtocolPopupPreparation(
                entry.key, entry.view,
                "cdp_popup_preparation_owner_changed");
        nativeNavigationRetire(entry);
        entry.draining = false;
        if (!entry.retired) {
            entry.retired = true;
            entry.ready = false;
            entry.code = code;
            entry.retiredAt = SystemClock.elapsedRealtime();
        }
        entry.live.set(false);
        networkHandler.removeCallbacks(entry.watch);
        try {
            if (entry.marker != null) {
                entry.marker.close();
                cdpWorker.cancelNetwork(entry.marker.lease());
            }
            if (entry.downloadConnection != null)
                entry.downloadConnection.disconnect();
        } catch (RuntimeException | Error failure) {
            networkCleanupFailed = true;
        }
        if (entry.protocolDrained) {
            if (!entry.replySent) networkReplyFailure(entry);
            networkRelease(entry);
        } else if (!networkHandler.postDelayed(entry.watch, 100)) {
            entry.cleanupObservationExpired = true;
            if (!entry.replySent) networkReplyFailure(entry);
        }
    }

    private void networkRetire(String key, WebView view, String code) {
        NetworkEntry entry = networkViews.get(key);
        if (entry != null && entry.view == view) networkRetire(entry, code);
    }

    private void networkRetireAll(String code) {
        for (NetworkEntry entry : new ArrayList<>(networkViews.values()))
            networkRetire(entry, code);
    }

    private void networkWatch(NetworkEntry entry) {
        if (networkViews.get(entry.key) != entry) return;
        if (entry.popup != null) {
            entry.popup.watch();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        boolean expired;
        if (entry.draining) {
            expired = !networkCurrent(entry)
                    || now - entry.retiredAt < 0
                    || now - entry.retiredAt
                            >= 5500L;
            if (expired) {
                networkRetire(
                        entry,
                        networkCurrent(entry)
                                ? "network_retirement_timeout"
                                : "network_owner_changed");
                return;
            }
        } else if (entry.retired) {
            if (!entry.protocolDrained
                    && cdpWorker.terminated()) {
                if (entry.marker != null
                        && cdpWorker.networkPending(entry.marker)) {
                    networkCleanupFailed = true;
                } else {
                    entry.protocolDrained = true;
                }
            }
            if (entry.protocolDrained) {
                if (!entry.replySent) networkReplyFailure(entry);
                networkRelease(entry);
                return;
            }
            expired = now - entry.retiredAt < 0
                    || now - entry.retiredAt
                            >= 5000L;
            if (expired) {
                entry.cleanupObservationExpired = true;
                if (!entry.replySent) networkReplyFailure(entry);
                return;
            }
        } else {
            expired = !networkCurrent(entry)
                    || now - entry.born < 0
                    || now - entry.born
                            >= 15000L;
            if (expired) {
                networkRetire(
                        entry,
                        networkCurrent(entry)
                                ? "network_start_timeout"
                                : "network_owner_changed");
                return;
            }
        }
        if (!networkHandler.postDelayed(entry.watch, 100)) {
            entry.cleanupObservationExpired = true;
            networkRetire(entry, "network_scheduler_unavailable");
        }
    }

    private void networkReplyFailure(NetworkEntry entry) {
        if (entry.replySent) return;
        entry.replySent = true;
        if (entry.rearm) {
            try {
                reply(entry.channelLease, entry.id, new JSONObject()
                            .put("ok", false)
                            .put("manual", true)
                            .put("error", new JSONObject().put(
                                    "code",
                                    entry.code != null
                                            ? entry.code
                                            : "network_start_failed"))
                        .put("network_cleanup_confirmed",
                                entry.protocolDrained
                                        && !networkCleanupFailed),
                        null);
            } catch (JSONException | RuntimeException
                    | Error failure) { }
            return;
        }
        networkDiscardUnsent(entry);
        if (views.owns(entry.key, entry.view)) {
            pageClosed.add(entry.key);
            loading.put(entry.key, false);
            errors.put(entry.key, entry.code == null
                    ? "network_start_failed" : entry.code);
        }
        try {
            reply(entry.channelLease, entry.id, new JSONObject()
                            .put("ok", false)
                            .put("created", false)
                            .put("error", new JSONObject().put(
                                    "code",
                                    entry.code != null
                                            ? entry.code
                                            : "network_start_failed"))
                            .put("native_create", new JSONObject()
                                    .put("created_may_have_occurred", true)
                                    .put("navigation_may_have_occurred",
                                            networkTargetMayHaveOccurred(entry))
                                    .put("network_cleanup_confirmed",
                                            entry.protocolDrained
                                                    && !networkCleanupFailed)
                                    .put("view_cleanup_confirmed",
                                            entry.destroyed
                                                    && !nativeViewCleanupFailed)),
                    null);
        } catch (JSONException | RuntimeException | Error failure) { }
    }

    private void networkDiscardUnsent(NetworkEntry entry) {
        if (entry.rearm || entry.created
                || networkTargetMayHaveOccurred(entry)
                || !entry.protocolDrained
                || !views.owns(entry.key, entry.view)) return;
        try {
            closeAndDestroyDocument(entry.key, entry.view);
        } catch (RuntimeException | Error failure) {
            nativeViewCleanupFailed = true;
        }
        if (views.get(entry.key) == null) {
            manual.remove(entry.key);
            loading.remove(entry.key);
            errors.remove(entry.key);
            errorCodes.remove(entry.key);
            crashed.remove(entry.key);
            locations.remove(entry.key);
        }
    }

    private void networkDestroyed(String key, WebView view) {
        NetworkEntry entry = networkViews.get(key);
        if (entry == null || entry.view != view) return;
        if (entry.popup != null) {
            entry.popup.destroyed();
            return;
        }
        entry.destroyed = true;
        entry.quota.close();
        networkRelease(entry);
    }

    private void networkDestroyed(WebView view) {
        for (NetworkEntry entry :
                new ArrayList<>(networkViews.values())) {
            if (entry.view == view) {
                networkDestroyed(entry.key, view);
                return;
            }
        }
    }

    private void networkRelease(NetworkEntry entry) {
        if (entry.popup != null) {
            entry.popup.watch();
            return;
        }
        if (entry.destroyed && entry.downloads != null) {
            try {
                entry.downloads.close();
            } catch (RuntimeException | Error failure) {
                networkCleanupFailed = true;
            }
        }
        if (!entry.destroyed || !entry.protocolDrained) return;
        networkHandler.removeCallbacks(entry.watch);
        if (entry.downloads != null
                && entry.downloads.retiringFiles() != 0) {
            long elapsed = SystemClock.elapsedRealtime()
                    - entry.retiredAt;
            if (elapsed < 0
                    || elapsed >= 5000L) {
                entry.cleanupObservationExpired = true;
                networkCleanupFailed = true;
                return;
            }
            if (!networkHandler.postDelayed(entry.watch, 100)) {
                entry.cleanupObservationExpired = true;
                networkCleanupFailed = true;
            }
            return;
        }
        networkViews.remove(entry.key, entry);
    }

    private String networkProtocolCode(String code, String fallback) {
        return code != null && code.matches(
                "(?:cdp|download_frame)_[a-z_]{1,80}")
                        ? code : fallback;
    }

    private MdoBrowserCdpDownloads newNetworkDownloads() {
        MdoBrowserDownloadRuntime runtime =
                MdoBrowserDownloadRuntime.get(activity);
        return new MdoBrowserCdpDownloads(runtime.files, runtime.budget);
    }

    private JSONObject networkState(String key) throws JSONException {
        NetworkEntry entry = networkViews.get(key);
        return new JSONObject()
                .put("installed", entry != null)
                .put("ready", entry != null && entry.ready
                        && !entry.retired)
                .put("phase", entry == null ? "none"
                        : entry.draining ? "draining"
                        : entry.retired ? "retired"
                        : entry.ready ? "ready"
                        : entry.rearm ? "rearming"
                        : entry.warming ? "warming" : "starting")
                .put("responses_disabled",
                        entry != null && entry.responsesDisabled)
                .put("code", entry == null || entry.code == null
                        ? JSONObject.NULL : entry.code)
                .put("cleanup_observation_expired",
                        entry != null && entry.cleanupObservationExpired)
                .put("cleanup_failed", networkCleanupFailed)
                .put("retiring", networkRetiring());
    }

    private void executeBrowserClose(
            String key, String id) {
        if (id == null || id.isEmpty() || id.length() > 512
                || browserCloses.containsKey(id)
                || browserCloses.size() >= 32) {
            throw new IllegalStateException("browser_close_busy");
        }
        MdoBrowserChannel<WebMessagePort>.Lease lease =
                channel.current();
        if (stopped || lease == null
                || !channel.active(lease, host.getUrl())) {
            throw new IllegalStateException(
                    "browser_close_channel_changed");
        }
        WebView live = views.get(key);
        NativeDestruction pending =
                live != null ? null
                        : nativeDestructions.values().stream()
                                .filter(close -> key.equals(close.key))
                                .findFirst().orElse(null);
        NetworkEntry network = networkViews.get(key);
        WebView network_target = live != null ? live
                : pending != null ? pending.view : null;
        if (network != null && network_target != null
                && network.view != network_target) network = null;
        BrowserClose close = new BrowserClose(id,
                lease, network,
                pending != null ? pending.document
                        : documents.get(key),
                pending != null ? pending.dialog
                        : dialogs.get(key),
                protocolPopupHandoffs.get(key));
        try {
            browserCloses.put(id, close);
            if (close.popup != null) close.popup.close();
            if (live != null)
                close.nativeClose = retireNativeDocument(key, live);
            else if (pending != null) close.nativeClose = pending;
            else closeDocument(key);
            if (views.get(key) == null) {
                manual.remove(key);
                loading.remove(key);
                errors.remove(key);
                errorCodes.remove(key);
                crashed.remove(key);
                locations.remove(key);
            }
            close.prepared = true;
            browserClosePoll(close);
        } catch (RuntimeException | Error failure) {
            browserCloseDone(close);
            reply(lease, id, null,
                    "browser_close_unconfirmed");
        }
    }

    private void browserClosePoll(BrowserClose entry) {
        if (browserCloses.get(entry.id) != entry || !entry.prepared) return;
        networkHandler.removeCallbacks(entry.watch);
        if (stopped || channel.current() != entry.lease
                || !channel.active(entry.lease, host.getUrl())) {
            browserCloseDone(entry);
            return;
        }
        try {
            NativeDestruction view = entry.nativeClose;
            NetworkEntry network = entry.network;
            boolean native_closed = view == null || view.complete;
            boolean popup_closed = entry.popup == null
                    || entry.popup.cleanupConfirmed();
            boolean network_closed = popup_closed && (network == null
                    || (network.protocolDrained
                            && (network.downloads == null
                                    || network.downloads.retiringFiles()
                                            == 0)));
            boolean cleanup_failed = nativeViewCleanupFailed
                    || networkCleanupFailed
                    || (view != null && view.failed);
            boolean world_closed = native_closed && network_closed
                    && !cleanup_failed
                    && (entry.document == null
                            || entry.document.cleanupConfirmed())
                    && (entry.dialog == null || entry.dialog.dialogs.clean())
                    && chooserClean(entry.dialog);
            long elapsed = SystemClock.elapsedRealtime() - entry.born;
            boolean expired = elapsed < 0 || elapsed >= 5000L;
            boolean world_confirmed = world_closed && !expired;
            boolean observed = native_closed && network_closed
                    || cleanup_failed || expired;
            // Cleanup still in progress: poll again later instead of replying now.
            if (!observed && networkHandler.postDelayed(entry.watch, 100)) return;
            JSONObject diagnostics = new JSONObject()
                    .put("world_cleanup_confirmed", world_confirmed)
                    .put("native_view_cleanup_failed", nativeViewCleanupFailed)
                    .put("native_view_retiring", nativeRetiringViews.size())
                    .put("network_cleanup_failed", networkCleanupFailed)
                    .put("network_retiring", networkRetiring())
                    .put("close_observation_expired", !world_confirmed && expired)
                    .put("close_observation_failed", !observed)
                    .put("native_view_closed", native_closed)
                    .put("network_cleanup_confirmed", network_closed && !networkCleanupFailed)
                    .put("popup_cleanup_confirmed", popup_closed);
            browserCloseDone(entry);
            reply(entry.lease, entry.id, diagnostics, null);
        } catch (JSONException | RuntimeException | Error failure) {
            browserCloseDone(entry);
            reply(entry.lease, entry.id, null, "browser_close_unconfirmed");
        }
    }

    private void browserCloseDone(BrowserClose entry) {
        browserCloses.remove(entry.id, entry);
        networkHandler.removeCallbacks(entry.watch);
    }
}
