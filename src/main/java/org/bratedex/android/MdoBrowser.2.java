package org.bratedex.android;

import android.os.Handler;
import android.os.SystemClock;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowser {
    private final Set<String> manual = new HashSet<>();
    private final Map<String, Boolean> loading = new HashMap<>();
    private final Map<String, String> errors = new HashMap<>();
    private final Map<String, Integer> errorCodes = new HashMap<>();
    private final Set<String> crashed = new HashSet<>();
    private final Map<String, String> locations = new HashMap<>();
    private final MdoBrowserChannel<WebMessagePort> channel = new MdoBrowserChannel<>();
    private final Map<String, NetworkEntry> networkViews = new HashMap<>();
    private final Handler networkHandler;
    private boolean networkCleanupFailed;
    private final Map<String, PopupControlRequest> popupControls;
    private boolean nativeViewCleanupFailed;
    private final Set<WebView> nativeRetiringViews;
    private final Map<String, MdoBrowserDocument> documents;
    private final MdoBrowserCdpWorker cdpWorker;
    private final MdoBrowserCdpRegistry<WebView> cdpViews;
    private final Map<String, CaptureEntry> captures;
    private final Map<String, MdoBrowserDialogTarget> dialogs;
    private final Map<String, MdoBrowserPopups<WebView>> windows;
    private final Set<String> pageClosed;
    private final WebView host;
    private final MdoBrowserLifecycle<WebView> views;
    private boolean stopped;
    private boolean browserPaused;
    private static final class CaptureEntry {
        final WebView view;
        final MdoBrowserCaptureTarget target;
        final CaptureIdentity identity;
        final MdoBrowserCapture capture;
        String requestKey;
        CaptureEntry(
                WebView view,
                MdoBrowserCaptureTarget target,
                CaptureIdentity identity) {
            this.view = view;
            this.target = target;
            this.identity = identity;
            capture = new MdoBrowserCapture(
                    target,
                    MdoBrowserCaptureRuntime.scheduler(),
                    MdoBrowserCaptureRuntime.WORKER,
                    MdoBrowserCaptureRuntime.BUDGET);
        }
    }
    private boolean networkTakeoverRequest(String key, WebView view, String id)
            throws IOException {
        NetworkEntry entry = networkViews.get(key);
        if (entry == null || entry.view != view || entry.popup == null) return false;
        if (id == null || id.isEmpty() || id.length() > 512
                || popupControls.containsKey(key)
                || popupControls.size() >= 8) {
            throw new IOException("browser_control_pending");
        }
        for (PopupControlRequest request : popupControls.values()) {
            if (request.id.equals(id)) {
                throw new IOException("browser_control_pending");
            }
        }
        if (!popupControlOwner(entry)) throw new IOException("network_owner_changed");
        if (entry.popup.owner.humanTransferred() && manual.contains(key)) {
            if (!entry.popup.returnable()) throw new IOException("network_retiring");
            try {
                reply(entry.channelLease, id, new JSONObject()
                        .put("manual", true).put("network_cleanup_confirmed", true), null);
            } catch (JSONException exception) {
                throw new IOException("network_control_unconfirmed");
            }
            return true;
        }
        PopupControlRequest request = new PopupControlRequest(entry, id);
        boolean scheduled;
        try {
            scheduled = networkHandler.postDelayed(request.watch, 50L);
        } catch (RuntimeException | Error failure) {
            throw new IOException("network_control_scheduler_unavailable");
        }
        if (!scheduled) {
            throw new IOException("network_control_scheduler_unavailable");
        }
        try {
            popupControls.put(key, request);
            try {
                request.control = request.popup.beginControlAndCancel();
            } catch (IOException | RuntimeException | Error failure) {
                if (request.cancellation == null) {
                    request.cancellation = popupControlCode(failure.getMessage());
                }
            } finally {
                request.starting = false;
            }
            popupControlPoll(request);
            return true;
        } catch (RuntimeException | Error failure) {
            popupControlDone(request);
            if (request.control != null) request.control.close();
            throw failure;
        }
    }
    private void popupControlManual(PopupControlRequest request)
            throws IOException {
        if (!popupControlIdentity(request.entry)) {
            throw new IOException("network_owner_changed");
        }
        if (request.manualPublished) {
            return;
        }
        request.entry.profile.block(4, true);
        if (!popupControlIdentity(request.entry)) {
            throw new IOException("network_owner_changed");
        }
        manual.add(request.entry.key);
        request.manualPublished = true;
    }
    private void popupControlPoll(PopupControlRequest request) {
        if (request.done || request.starting
                || popupControls.get(request.entry.key) != request) return;
        networkHandler.removeCallbacks(request.watch);
        try {
            if (request.cancellation != null) {
                popupControlFinish(request, request.cancellation);
                return;
            }
            if (!request.timely()) {
                popupControlFinish(request, "network_control_timeout");
                return;
            }
            if (!popupControlOwner(request.entry)) {
                popupControlFinish(request, "network_owner_changed");
                return;
            }
            MdoBrowserCdpPopupNative.HumanControl control = request.control;
            if (control == null) {
                popupControlFinish(request, "network_control_unconfirmed");
                return;
            }
            if (!control.committed()) {
                control.expire();
                if (control.failure() != null) {
                    throw new IOException(control.failure());
                }
                if (!control.current()) {
                    throw new IOException("cdp_popup_human_owner_invalid");
                }
                if (request.popup.controlReady(control)) {
                    request.popup.completeControl(control);
                }
            }
            if (control.committed()) {
                popupControlManual(request);
                request.popup.watch();
                if (!popupControlOwner(request.entry)) {
                    throw new IOException("network_owner_changed");
                }
                MdoBrowserCdpSession.ControlResult result =
                        request.popup.handoff.humanDetachResult();
                if (result != null && !result.ok) {
                    throw new IOException(result.code != null
                            ? result.code : "network_control_unconfirmed");
                }
                if (request.entry.protocolDrained
                        && request.popup.handoff.humanDetached()
                        && !networkCleanupFailed) {
                    popupControlFinish(request, null);
                    return;
                }
                if (networkCleanupFailed
                        || request.entry.cleanupObservationExpired) {
                    throw new IOException("network_control_cleanup_unconfirmed");
                }
            }
            if (!networkHandler.postDelayed(
                    request.watch, 50L)) {
                popupControlFinish(
                        request, "network_control_scheduler_unavailable");
            }
        } catch (IOException | RuntimeException | Error failure) {
            popupControlFinish(request, popupControlCode(failure.getMessage()));
        }
    }
    private void popupControlDone(PopupControlRequest request) {
        request.done = true;
        popupControls.remove(request.entry.key, request);
        networkHandler.removeCallbacks(request.watch);
    }
    private MdoBrowserDocument popupControlDocument(
            WebView view, MdoBrowserDocument document) {
        for (PopupControlRequest request : popupControls.values()) {
            if (request.entry.view == view
                    && request.entry.profile != document) {
                return request.entry.profile;
            }
        }
        return null;
    }
    private void popupControlCancel(
            PopupControlRequest request, String code) {
        if (request.done) return;
        if (request.cancellation == null) request.cancellation = code;
        if (!request.starting) {
            popupControlFinish(request, request.cancellation);
        }
    }
    private void cancelPopupControls() {
        for (PopupControlRequest request
                : new ArrayList<>(popupControls.values())) {
            popupControlCancel(request, "network_control_cancelled");
        }
    }
    private void popupControlDispose(PopupControlRequest request) {
        NetworkEntry entry = request.entry;
        if (views.nativeDestroyed(entry.view)) return;
        if (views.owns(entry.key, entry.view)) {
            retireNativeDocument(entry.key, entry.view);
        } else {
            NativeDestruction destruction = prepareNativeDestruction(
                    entry.key, entry.view, request.windowsOwner, request.dialog,
                    request.capture, entry.profile);
            cdpViews.invalidate(
                    entry.key, entry.view, request.epoch, "input_closed");
            if (request.windowsOwner != null) {
                windows.remove(entry.key, request.windowsOwner);
                request.windowsOwner.close();
            }
            if (request.dialog != null) {
                dialogs.remove(entry.key, request.dialog);
                request.dialog.close();
            }
            if (request.capture != null) {
                captures.remove(entry.key, request.capture);
                request.capture.capture.close();
            }
            documents.remove(entry.key, entry.profile);
            entry.profile.close();
            destruction.prepared = true;
            executeNativeDestruction(destruction);
        }
        if (views.nativeDestroyed(entry.view)) {
            request.popup.destroyed();
            if (entry.downloads != null) entry.downloads.close();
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
    private void popupControlFinish(
            PopupControlRequest request, String error) {
        if (request.done) return;
        request.done = true;
        networkHandler.removeCallbacks(request.watch);
        MdoBrowserCdpPopupNative.HumanControl control = request.control;
        boolean committed = control != null && control.committed();
        try {
            if (committed) {
                if (popupControlIdentity(request.entry)) {
                    popupControlManual(request);
                } else {
                    popupControlDispose(request);
                }
            } else {
                if (control != null) control.close();
                if (request.popup.human && request.popup.handoff.retiring()
                        && !popupControlIdentity(request.entry)) {
                    popupControlDispose(request);
                }
            }
        } catch (IOException | RuntimeException | Error failure) {
            try {
                popupControlDispose(request);
            } catch (RuntimeException | Error cleanup) {
                nativeViewCleanupFailed = true;
            }
            error = "network_control_cleanup_unconfirmed";
        }
        popupControlDone(request);
        NetworkEntry entry = request.entry;
        if (channel.current() != entry.channelLease
                || !channel.active(entry.channelLease, host.getUrl())) return;
        try {
            boolean manualCommitted = committed
                    && request.popup.owner.humanTransferred()
                    && !request.popup.owner.nativeDestroyed()
                    && views.owns(entry.key, entry.view)
                    && documents.get(entry.key) == entry.profile
                    && manual.contains(entry.key);
            boolean cleaned = entry.protocolDrained && !networkCleanupFailed;
            String result = error;
            if (result == null && !request.timely()) {
                result = "network_control_timeout";
            }
            if (result == null && !popupControlOwner(entry)) {
                result = "network_owner_changed";
            }
            if (result == null && (!manualCommitted || !cleaned)) {
                result = "network_control_cleanup_unconfirmed";
            }
            error = result;
            JSONObject terminal = new JSONObject()
                    .put("ok", error == null)
                    .put("manual", manualCommitted);
            if (request.popup.human || control != null) {
                terminal.put("network_cleanup_confirmed", cleaned);
            }
            if (error != null) {
                terminal.put("error", new JSONObject().put("code", error));
            }
            reply(entry.channelLease, request.id, terminal, null);
        } catch (JSONException | RuntimeException | Error ignored) {
            // the terminal reply is best effort
        }
    }
    private void networkTakeoverAdmission(String key, WebView view) {
        NetworkEntry entry = networkViews.get(key);
        if (entry == null || entry.view != view || entry.popup == null) return;
        throw new UnsupportedOperationException("popup_takeover_unqualified");
    }
    private void networkTakeover(String key, WebView view) {
        networkTakeoverAdmission(key, view);
        retireProtocolPopupPreparation(
                key, view, "cdp_popup_preparation_cancelled");
        NetworkEntry entry = networkViews.get(key);
        if (entry == null || entry.view != view
                || entry.retired || entry.draining) return;
        if (!entry.ready || entry.marker == null
                || entry.downloads == null) {
            networkRetire(entry, "network_user_takeover");
            return;
        }
        entry.draining = true;
        entry.ready = false;
        entry.retiredAt = SystemClock.elapsedRealtime();
        entry.code = "network_user_takeover";
        nativeNavigationRetire(entry);
        networkHandler.removeCallbacks(entry.watch);
        try {
            entry.downloads.quiesce();
            cdpWorker.retireNetwork(entry.marker.lease());
            cancelNavigationRequest(key, view);
            if (!networkHandler.postDelayed(
                    entry.watch, 100L)) {
                throw new IllegalStateException(
                        "network_retirement_scheduler_unavailable");
            }
        } catch (RuntimeException | Error failure) {
            networkRetire(entry, "network_retirement_failed");
        }
    }
    private boolean networkReleaseControl(
            String key, WebView view, String id, boolean validUser) throws IOException {
        NetworkEntry entry = networkViews.get(key);
        if (entry == null || entry.view != view) return false;
        if (entry.popup != null) {
            if (!entry.popup.human) {
                throw new UnsupportedOperationException("popup_takeover_unqualified");
            }
            if (validUser) throw new IllegalStateException("user_takeover");
            entry.popup.watch();
            if (!entry.popup.returnable()) {
                throw new IllegalStateException("network_retiring");
            }
        }
        if (entry.draining) throw new IllegalStateException("network_retiring");
        if (!entry.retired) {
            if (entry.rearm && entry.starting) {
                throw new IllegalStateException("network_starting");
            }
            return false;
        }
        if (validUser) throw new IllegalStateException("user_takeover");
        if (!entry.protocolDrained || !networkClean()) {
            throw new IllegalStateException("network_retiring");
        }
        if (!manual.contains(key) || stopped || browserPaused
                || !views.owns(key, view) || documents.get(key) != entry.profile
                || !entry.profile.profileAssigned()
                || pageClosed.contains(key)
                || channel.current() != entry.channelLease
                || !channel.active(
                        entry.channelLease, host.getUrl())) {
            throw new IllegalStateException("network_owner_unavailable");
        }
        if (Boolean.TRUE.equals(loading.get(key))) {
            throw new IllegalStateException("network_rearm_page_loading");
        }
        if (!networkReturnUnblocked(entry)) {
            throw new IllegalStateException("network_return_blocked");
        }
        if (entry.downloads == null) {
            throw new IllegalStateException("network_owner_unavailable");
        }
        NetworkEntry replacement = new NetworkEntry(
                key, view, entry.profile, entry.channelLease, id, null,
                entry.quota);
        replacement.downloads = entry.downloads;
        replacement.rearm = true;
        replacement.warming = false;
        replacement.starting = true;
        replacement.created = true;
        replacement.warmupEpoch = views.epoch(key, view);
        replacement.navigation = entry.navigation;
        replacement.downloadConnection = entry.downloads.rearm();
        networkHandler.removeCallbacks(entry.watch);
        networkViews.put(key, replacement);
        networkStart(replacement);
        return true;
    }
    private boolean networkReturnUnblocked(NetworkEntry entry) {
        CaptureEntry capture = captures.get(entry.key);
        MdoBrowserPopups<WebView> popup = windows.get(entry.key);
        return !nativeViewCleanupFailed && nativeRetiringViews.isEmpty()
                && MdoBrowserCdpPopupNative.creationConfirmed()
                && networkClean() && views.inputClean(entry.key, entry.view)
                && dialogReady(entry.key, entry.view)
                && chooserReady(dialogs.get(entry.key))
                && !uploadBusy(entry.key, entry.view)
                && (capture == null || capture.view == entry.view
                && !capture.capture.busy() && capture.capture.cleanupConfirmed())
                && (popup == null || popup.clean() && popup.snapshot() == null);
    }
    private void networkBegin(
            String key, WebView view, String id, String code) {
        MdoBrowserDocument document = documents.get(key);
        MdoBrowserChannel<WebMessagePort>.Lease lease = channel.current();
        if (document == null || !document.profileAssigned()
                || lease == null || !channel.active(
                        lease, host.getUrl())) {
            throw new IllegalStateException("network_profile_or_channel_unconfirmed");
        }
        if (networkViews.containsKey(key)
                || networkViews.size() >= 8 || !networkClean()) {
            throw new IllegalStateException("network_owner_unavailable");
        }
        for (NetworkEntry entry : networkViews.values()) {
            if (entry.view == view) {
                throw new IllegalStateException("network_owner_already_registered");
            }
        }
        NetworkEntry entry = new NetworkEntry(
                key, view, document, lease, id, code);
        networkViews.put(key, entry);
        try {
            if (!networkCurrent(entry)) {
                throw new IllegalStateException("network_owner_changed");
            }
            if (!networkHandler.postDelayed(
                    entry.watch, 100L)) {
                throw new IllegalStateException("network_scheduler_unavailable");
            }
            view.loadUrl("about:blank");
        } catch (RuntimeException | Error failure) {
            networkRetire(entry, "network_warmup_failed");
        }
    }
    private void networkNavigation(String key, WebView view, String url) {
        NetworkEntry entry = networkViews.get(key);
        if (entry == null || entry.view != view
                || entry.retired || entry.ready
                || entry.popup != null) return;
        if (entry.rearm) {
            networkRetire(entry, "network_rearm_navigation_changed");
            return;
        }
        if (entry.warming
                && entry.warmupEpoch == 0
                && "about:blank".equals(url)
                && networkCurrent(entry)) {
            entry.warmupEpoch = views.epoch(key, view);
            return;
        }
        networkRetire(entry, "network_bootstrap_navigation_changed");
    }
    private boolean networkLoaded(String key, WebView view, String url) {
        NetworkEntry entry = networkViews.get(key);
        if (entry == null || entry.view != view
                || entry.retired || entry.ready) return false;
        if (entry.popup != null) return true;
        if (!entry.warming) return true;
        if (!"about:blank".equals(url) || !"about:blank".equals(view.getUrl())
                || entry.warmupEpoch <= 0
                || views.epoch(key, view) != entry.warmupEpoch
                || !networkCurrent(entry)) {
            networkRetire(entry, "network_bootstrap_navigation_changed");
            return true;
        }
        entry.warming = false;
        entry.starting = true;
        networkStart(entry);
        return true;
    }
    private void networkStart(NetworkEntry entry) {
        try {
            WebView view = entry.view;
            int remaining = networkRemaining(entry, 100);
            if (!networkCurrent(entry)
                    || entry.rearm && (Boolean.TRUE.equals(
                            loading.get(entry.key))
                            || views.epoch(entry.key, view)
                            != entry.warmupEpoch
                            || !networkReturnUnblocked(entry))) {
                throw new IllegalStateException("network_owner_changed");
            }
            entry.adapter = MdoBrowserCdpView.network(
                    view, value -> value == view
                            && networkCurrent(entry) && entry.live.get(),
                    value -> value == view
                            && networkCurrent(entry) && entry.live.get()
                            && entry.ready && !entry.retired
                            && !entry.draining
                            && !manual.contains(entry.key), entry.quota);
            entry.marker = entry.adapter.marker();
            AtomicBoolean live = entry.live;
            if (entry.downloads == null) {
                entry.downloads = newNetworkDownloads();
                entry.downloadConnection = entry.downloads.connection();
            }
            MdoBrowserCdpDownloads.Connection downloads =
                    entry.downloadConnection;
            entry.protocolDrained = false;
            if (!networkHandler.postDelayed(
                    entry.watch, 100L)) {
                throw new IllegalStateException("network_scheduler_unavailable");
            }
            cdpWorker.startNetwork(
                    entry.marker, remaining,
                    new MdoBrowserCdpNetworks.Events() {
                @Override
                public void event(
                        MdoBrowserCdpBinding.Network binding,
                        String method,
                        String sessionId,
                        JSONObject params) throws IOException {
                    if (!live.get()) throw new IOException("cdp_network_cancelled");
                    downloads.event(binding, method, sessionId, params);
                }
                @Override
                public void turn(
                        MdoBrowserCdpBinding.Network binding)
                        throws IOException {
                    if (!live.get()) throw new IOException("cdp_network_cancelled");
                    downloads.turn(binding);
                }
                @Override
                public boolean navigationAllowed() {
                    return live.get() && downloads.navigationAllowed();
                }
            },
                    result -> networkResult(entry, result));
        } catch (IOException | RuntimeException | Error failure) {
            entry.protocolDrained = entry.marker == null
                    || !cdpWorker.networkPending(entry.marker);
            if (entry.protocolDrained && entry.downloadConnection != null) {
                entry.downloadConnection.disconnect(true);
            }
            networkRetire(entry, failure instanceof IOException
                    ? networkProtocolCode(
                            failure.getMessage(), "network_start_failed")
                    : "network_start_failed");
        }
    }
    private int networkRemaining(
            NetworkEntry entry, int reserve) {
        long elapsed = SystemClock.elapsedRealtime() - entry.born;
        if (elapsed < 0
                || elapsed > 15000 - reserve) {
            throw new IllegalStateException("network_start_timeout");
        }
        return (int) (15000L - elapsed);
    }
}
