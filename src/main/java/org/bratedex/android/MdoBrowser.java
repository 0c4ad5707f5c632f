package org.bratedex.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns WebView state, CDP routing, and browser-originated tool results.
 */
final class MdoBrowser {
    private final class DownloadRelease {
        final long born = SystemClock.elapsedRealtime();
        final Runnable watch = () -> downloadReleasePoll(this);
        final String id;
        final NetworkEntry entry;
        final MdoBrowserChannel<WebMessagePort>.Lease lease;
        MdoBrowserCdpDownloads.Release release;

        DownloadRelease(
            String id,
            NetworkEntry entry,
            MdoBrowserChannel<WebMessagePort>.Lease lease
        ) {
            this.id = id;
            this.entry = entry;
            this.lease = lease;
        }
    }

    private final class DownloadRead {
        final long born = SystemClock.elapsedRealtime();
        final Runnable watch = () -> downloadReadPoll(this);
        final String id;
        final String identity;
        final NetworkEntry entry;
        final MdoBrowserChannel<WebMessagePort>.Lease lease;
        MdoBrowserDownloadQueue.Read range;

        DownloadRead(
            String id,
            String identity,
            NetworkEntry entry,
            MdoBrowserChannel<WebMessagePort>.Lease lease
        ) {
            this.id = id;
            this.identity = identity;
            this.entry = entry;
            this.lease = lease;
        }
    }

    private final class BrowserClose {
        final long born = SystemClock.elapsedRealtime();
        final Runnable watch = () -> browserClosePoll(this);
        final String id;
        final MdoBrowserChannel<WebMessagePort>.Lease lease;
        final NetworkEntry network;
        final MdoBrowserDocument document;
        final MdoBrowserDialogTarget dialog;
        final PopupHandoff popup;
        NativeDestruction nativeClose;
        boolean prepared;

        BrowserClose(
            String id,
            MdoBrowserChannel<WebMessagePort>.Lease lease,
            NetworkEntry network,
            MdoBrowserDocument document,
            MdoBrowserDialogTarget dialog,
            PopupHandoff popup
        ) {
            this.id = id;
            this.lease = lease;
            this.network = network;
            this.document = document;
            this.dialog = dialog;
            this.popup = popup;
        }
    }

    private static final class UploadDataEntry {
        final MdoBrowserUploadStore.RetentionOwner owner;
        final WebView view;

        UploadDataEntry(WebView view) {
            this.view = view;
            owner = new MdoBrowserUploadStore.RetentionOwner();
        }
    }

    private static final class UploadEntry {
        final MdoBrowserUploadStore.Scope scope;
        final WebView view;
        final MdoBrowserUploadStore.RetentionOwner data;

        UploadEntry(
            WebView view,
            long sequence,
            MdoBrowserUploadStore.RetentionOwner data
        ) {
            this.view = view;
            scope = new MdoBrowserUploadStore.Scope(sequence);
            this.data = data;
        }
    }

    private static final class UploadBook {
        final MdoBrowserUploadStore.RetentionOwner owner;
        final WebView view;
        final Map<String, UploadAction> keys = new HashMap<>();
        final Map<String, UploadAction> tickets = new HashMap<>();
        final Map<String, ClearAction> clearKeys = new HashMap<>();
        UploadAction active;
        ClearAction clearing;

        UploadBook(
            WebView view, MdoBrowserUploadStore.RetentionOwner owner
        ) {
            this.view = view;
            this.owner = owner;
        }
    }

    private static final class PopupLink {
        final String id;
        final WebView view;
        final String opener;
        boolean ready;

        PopupLink(WebView view, String opener, String id) {
            this.view = view;
            this.opener = opener;
            this.id = id;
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

    private static final class CaptureEntry {
        final WebView view;
        final MdoBrowserCaptureTarget target;
        final CaptureIdentity identity;
        final MdoBrowserCapture capture;
        String requestKey;

        CaptureEntry(
            WebView view,
            MdoBrowserCaptureTarget target,
            CaptureIdentity identity
        ) {
            this.view = view;
            this.target = target;
            this.identity = identity;
            capture = new MdoBrowserCapture(
                target,
                MdoBrowserCaptureRuntime.scheduler(),
                MdoBrowserCaptureRuntime.WORKER,
                MdoBrowserCaptureRuntime.BUDGET
            );
        }
    }

    private static final int MAX_UPLOAD_KEYS = 64;
    private final Activity activity;
    private final FrameLayout root;
    private final WebView host;
    private final MdoBrowserLifecycle<WebView> views;
    private final MdoBrowserManualChooser manualChooser;
    private final Set<String> manual = new HashSet<>();
    private final Map<String, Boolean> loading = new HashMap<>();
    private final Map<String, String> errors = new HashMap<>();
    private final Map<String, Integer> errorCodes = new HashMap<>();
    private final Set<String> crashed = new HashSet<>();
    private final Map<String, String> locations = new HashMap<>();
    private final MdoBrowserChannel<WebMessagePort> channel =
        new MdoBrowserChannel<>();
    private final Map<String, NetworkEntry> networkViews = new HashMap<>();
    private final Handler networkHandler = new Handler(Looper.getMainLooper());
    private final Map<String, PopupControlRequest> popupControls =
        new HashMap<>();
    private final Map<String, BrowserClose> browserCloses = new HashMap<>();
    private final Set<WebView> nativeRetiringViews =
        Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<WebView, NativeDestruction> nativeDestructions =
        new IdentityHashMap<>();
    private final Map<String, MdoBrowserDocument> documents = new HashMap<>();
    private final Map<String, String> documentFailures = new HashMap<>();
    private final MdoBrowserWorld.Budget worldBudget =
        new MdoBrowserWorld.Budget(32);
    private final MdoBrowserCdpWorker cdpWorker = new MdoBrowserCdpWorker();
    private final MdoBrowserCdpRegistry<WebView> cdpViews =
        new MdoBrowserCdpRegistry<>(
            (view, owned, documentActive) -> new MdoBrowserCdpView(
                view,
                candidate -> candidate == view && documentActive.getAsBoolean(),
                owned
            ).marker(),
            cdpWorker::cancel
        );
    private final Map<String, PopupPreparation> protocolPopupPreparations =
        new HashMap<>();
    private final Map<String, PopupHandoff> protocolPopupHandoffs =
        new HashMap<>();
    private final Map<String, CaptureEntry> captures = new HashMap<>();
    private final Map<String, MdoBrowserDialogTarget> dialogs = new HashMap<>();
    private final Map<String, NavigationRequest> navigationRequests =
        new HashMap<>();
    private final Map<String, UploadEntry> uploadOwners = new HashMap<>();
    private final Map<String, UploadDataEntry> uploadDataOwners =
        new HashMap<>();
    private final Map<
        MdoBrowserUploadStore.RetentionOwner,
        UploadBook> uploadBooks = new HashMap<>();
    private MdoBrowserUploadQueue uploads;
    private final Map<String, DownloadRelease> downloadReleases =
        new HashMap<>();
    private final Map<String, DownloadRead> downloadReads = new HashMap<>();
    private final Map<String, MdoBrowserPopups<WebView>> windows =
        new HashMap<>();
    private final Map<String, PopupLink> popupLinks = new HashMap<>();
    private final Set<String> pageClosed = new HashSet<>();
    private final MdoBrowserPopups.Budget popupBudget =
        new MdoBrowserPopups.Budget(MdoBrowserPopups.MAX_OPEN);
    private boolean stopped;
    private boolean browserPaused;
    private JSONObject browserUseSupport;
    private boolean networkCleanupFailed;
    private boolean bulkNativeDestruction;
    private boolean nativeViewCleanupFailed;
    private WebMessagePort port;

    MdoBrowser(Activity activity, FrameLayout root, WebView host) {
        this.activity = activity;
        this.root = root;
        this.host = host;
        manualChooser = new MdoBrowserManualChooser(activity);
        views = new MdoBrowserLifecycle<>(
            (view, editable, owned) -> new MdoBrowserInput(
                new MdoBrowserInputTarget(
                    view,
                    editable,
                    () -> !stopped
                        && owned.getAsBoolean()
                        && channel.current() != null
                        && channel.active(channel.current(), host.getUrl())
                ),
                new MdoBrowserInput.Scheduler() {
                    private final Handler handler =
                    new Handler(Looper.getMainLooper());

                    @Override
                    public long now() {
                        return SystemClock.uptimeMillis();
                    }

                    @Override
                    public long elapsed() {
                        return SystemClock.elapsedRealtime();
                    }

                    @Override
                    public void post(Runnable task, long delay) {
                        if (!handler.postDelayed(task, delay)) {
                            throw new IllegalStateException(
                                "Native input scheduler stopped"
                            );
                        }
                    }

                    @Override
                    public void remove(Runnable task) {
                        handler.removeCallbacks(task);
                    }
                }
            ),
            this::inputInvalidated
        );
    }

    void attach(String origin) {
        if (stopped) {
            return;
        }
        if (!channel.requiresAttach(origin, host.getUrl(), port)) {
            return;
        }
        manualChooser.invalidate();
        channel.invalidate();
        cancelPopups();
        cancelDialogs();
        blockDocuments(MdoBrowserDocument.CHANNEL, true);
        if (port != null) {
            port.close();
        }
        WebMessagePort[] ports = host.createWebMessageChannel();
        port = ports[0];
        MdoBrowserChannel.Lease lease = channel.attach(origin, port);
        blockDocuments(MdoBrowserDocument.CHANNEL, false);
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort receiver, WebMessage message) {
                if (
                    !stopped
                        && port == ports[0]
                        && channel.owns(lease, receiver, host.getUrl())
                ) {
                    String data = message.getData();
                    if (data != null && data.length() <= 256 * 1024) {
                        try {
                            request(new JSONObject(data));
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });
        Uri base = Uri.parse(origin);
        final Uri target = Uri.parse(base.getScheme() + "://" + base.getAuthority());
        // The page script waits for a single init message and keeps its end of the channel.
        host.evaluateJavascript(
            "(()=>{if(window.__mdoBrowserInitListener)"
                + "window.removeEventListener('message',"
                + "window.__mdoBrowserInitListener);"
                + "const f=e=>{if(e.data!=='mdo-browser-init'"
                + "||e.ports.length!==1||e.source!==null)return;"
                + "window.removeEventListener('message',f);"
                + "if(window.__mdoBrowserInitListener===f)"
                + "delete window.__mdoBrowserInitListener;"
                + "const p=e.ports[0];window.XsBrowser={request:s=>p.postMessage(s)};"
                + "p.onmessage=e=>window.dispatchEvent(new CustomEvent('mdo-browser-result',{detail:e.data}));"
                + "window.dispatchEvent(new Event('mdo-browser-ready'));};"
                + "window.__mdoBrowserInitListener=f;"
                + "window.addEventListener('message',f)})()",
            result -> {
                if (
                    stopped
                        || port != ports[0]
                        || !channel.active(lease, host.getUrl())
                ) {
                    ports[0].close();
                    ports[1].close();
                    return;
                }
                host.postWebMessage(
                    new WebMessage(
                        "mdo-browser-init",
                        new WebMessagePort[]{ports[1]}
                    ),
                    target
                );
            }
        );
    }

    private void reply(String id, Object result, String error) {
        if (stopped || port == null || !channel.owns(channel.current(), port, host.getUrl())) {
            return;
        }
        try {
            JSONObject response = new JSONObject()
                .put("channel", "mdo-browser")
                .put("id", id);
            if (error != null) {
                response.put("error", error);
            } else {
                response.put("result", result);
            }
            String message = response.toString();
            if (message.length() > 1024 * 1024) {
                message = new JSONObject()
                    .put("channel", "mdo-browser")
                    .put("id", id)
                    .put("error", "Browser result exceeds 1 MiB")
                    .toString();
            }
            port.postMessage(new WebMessage(message));
        } catch (Exception ignored) {
        }
    }

    private void reply(
        MdoBrowserChannel<WebMessagePort>.Lease lease,
        String id,
        Object result,
        String error
    ) {
        if (
            stopped
                || port == null
                || channel.current() != lease
                || !channel.active(lease, host.getUrl())
        ) {
            return;
        }
        reply(id, result, error);
    }

    void detach() {
        if (stopped) {
            return;
        }
        manualChooser.invalidate();
        channel.invalidate();
        WebMessagePort old = port;
        port = null;
        cancelPopups();
        cancelDialogs();
        if (old != null) {
            old.close();
        }
        views.stopAll();
        blockDocuments(MdoBrowserDocument.CHANNEL, true);
    }


    private static String url(String value) {
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        if (
            value.length() > 8192
                || !("http".equals(scheme) || "https".equals(scheme))
                || uri.getHost() == null
                || uri.getUserInfo() != null
        ) {
            throw new IllegalArgumentException(
                "Only HTTP(S) navigation is supported"
            );
        }
        return value;
    }

    private void bounds(WebView view, JSONObject request) {
        JSONObject value = request.optJSONObject("bounds");
        if (value == null) {
            return;
        }
        double viewportScale = Math.max(
            0.5,
            Math.min(8, value.optDouble("scale", 1))
        );
        int width = (int) Math.max(
            1,
            Math.min(16_384, value.optDouble("width", 640) * viewportScale)
        );
        int height = (int) Math.max(
            1,
            Math.min(16_384, value.optDouble("height", 480) * viewportScale)
        );
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            width,
            height
        );
        params.leftMargin = host.getLeft()
            + (int) Math.max(
                0,
                Math.min(32_768, value.optDouble("x", 0) * viewportScale)
            );
        params.topMargin = host.getTop()
            + (int) Math.max(
                0,
                Math.min(32_768, value.optDouble("y", 0) * viewportScale)
            );
        boolean visible = request.optBoolean("visible", true);
        if (!visible) {
            cancelPopup(request.optString("browser"));
            cancelDialog(request.optString("browser"));
        }
        if (
            !visible
                || view.getWidth() != width
                || view.getHeight() != height
        ) {
            cancelCapture(request.optString("browser"));
        }
        views.visibility(request.optString("browser"), view, visible);
        view.setLayoutParams(params);
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean networkCurrent(NetworkEntry entry) {
        return networkViews.get(entry.key) == entry
            && !stopped
            && !browserPaused
            && views.owns(entry.key, entry.view)
            && documents.get(entry.key) == entry.profile
            && entry.profile.profileAssigned()
            && (
            !manual.contains(entry.key)
                || entry.draining
                || (entry.rearm && entry.starting)
        )
            && !pageClosed.contains(entry.key)
            && channel.current() == entry.channelLease
            && channel.active(entry.channelLease, host.getUrl());
    }

    private int networkRetiring() {
        int retiring = 0;
        for (NetworkEntry entry : networkViews.values()) {
            if (entry.draining || entry.retired && !entry.protocolDrained) {
                retiring++;
            }
        }
        return retiring;
    }

    private int downloadRetiring() {
        int retiring = 0;
        for (NetworkEntry entry : networkViews.values()) {
            if (entry.downloads != null) {
                retiring += entry.downloads.retiringFiles();
            }
        }
        return retiring;
    }

    private boolean networkClean() {
        return !networkCleanupFailed
            && networkRetiring() == 0
            && downloadRetiring() == 0;
    }

    private void networkAttach(String key, WebView view, boolean attach) {
        NetworkEntry current = networkViews.get(key);
        if (
            current != null
                && current.view == view
                && (!current.ready || current.retired || !networkCurrent(current))
        ) {
            throw new IllegalStateException("network_owner_unavailable");
        }
        if (attach && (current == null || current.view != view)) {
            throw new IllegalStateException("network_owner_unavailable");
        }
    }

    private void networkCommand(String key, WebView view, String action, boolean agent) {
        NetworkEntry current = networkViews.get(key);
        if (current != null && current.view == view) {
            PopupControlRequest control = popupControls.get(key);
            if (
                control != null
                    && control.entry == current
                    && !Arrays.asList(
                    "state",
                    "bounds",
                    "close",
                    "stop",
                    "downloads"
                ).contains(action)
            ) {
                throw new IllegalStateException(
                    "browser_control_pending"
                );
            }
            if ("downloads".equals(action) && current.downloads != null) {
                return;
            }
            if (
                current.navigation != null
                    && current.navigation.ticket != null
                    && current.navigation.ticket.result() == null
                    && (agent || !manual.contains(key))
                    && Arrays.asList(
                    "navigate",
                    "back",
                    "forward",
                    "reload",
                    "automation",
                    "input",
                    "wheel",
                    "drag",
                    "upload"
                ).contains(action)
            ) {
                throw new IllegalStateException(
                    "navigation_pending"
                );
            }
            if (
                current.retired
                    && (agent || Arrays.asList(
                    "automation",
                    "frames",
                    "input",
                    "wheel",
                    "drag",
                    "upload"
                ).contains(action))
            ) {
                throw new IllegalStateException(
                    "network_owner_unavailable"
                );
            }
            if (
                agent
                    && current.downloads != null
                    && current.downloads.pending()
                    && Arrays.asList(
                    "navigate",
                    "back",
                    "forward",
                    "reload",
                    "automation",
                    "input",
                    "wheel",
                    "drag",
                    "upload"
                ).contains(action)
            ) {
                throw new IllegalStateException(
                    current.downloads.failure() == null
                        ? "download_pending"
                        : current.downloads.failure()
                );
            }
            if (current.draining) {
                if (agent) {
                    throw new IllegalStateException("network_retiring");
                }
            } else if (
                !current.ready
                    && !current.retired
                    && !Arrays.asList(
                    "state",
                    "bounds",
                    "close",
                    "takeover",
                    "stop"
                ).contains(action)
            ) {
                throw new IllegalStateException("network_starting");
            }
        }
    }

    private void networkStop(String key, WebView view) {
        PopupControlRequest control = popupControls.get(key);
        if (control != null && control.entry.view == view) {
            popupControlCancel(
                control,
                "network_control_cancelled"
            );
        }
        retireProtocolPopupPreparation(
            key,
            view,
            "cdp_popup_preparation_cancelled"
        );
        NetworkEntry entry = networkViews.get(key);
        if (entry != null && entry.view == view) {
            nativeNavigationRetire(entry);
            if (!entry.ready) {
                networkRetire(entry, "network_start_cancelled");
            }
        }
    }

    private boolean popupControlIdentity(NetworkEntry entry) {
        return networkViews.get(entry.key) == entry
            && !entry.destroyed
            && views.owns(entry.key, entry.view)
            && documents.get(entry.key) == entry.profile
            && entry.profile.profileAssigned()
            && !pageClosed.contains(entry.key)
            && channel.current() == entry.channelLease
            && channel.active(entry.channelLease, host.getUrl());
    }

    private boolean popupControlOwner(NetworkEntry entry) {
        return !stopped
            && !browserPaused
            && popupControlIdentity(entry);
    }

    private String popupControlCode(String value) {
        return value != null
            && value.length() <= 80
            && value.matches(
            "(?:cdp|download_frame|network|browser_control)_[a-z_]{1,80}"
        )
            ? value
            : "network_control_unconfirmed";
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
        request.entry.profile.block(MdoBrowserDocument.MANUAL, true);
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
            String key, WebView view, String id, boolean agent) throws IOException {
        NetworkEntry entry = networkViews.get(key);
        if (entry == null || entry.view != view) return false;
        if (entry.popup != null) {
            if (!entry.popup.human) {
                throw new UnsupportedOperationException("popup_takeover_unqualified");
            }
            if (agent) throw new IllegalStateException("user_takeover");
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
        if (agent) throw new IllegalStateException("user_takeover");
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
                entry.profile.block(MdoBrowserDocument.MANUAL, false);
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
                    entry.profile.block(MdoBrowserDocument.MANUAL, true);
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
            NativeDestruction destruction = entry.nativeClose;
            NetworkEntry network = entry.network;
            boolean native_closed = destruction == null || destruction.complete;
            boolean popup_closed = entry.popup == null
                    || entry.popup.cleanupConfirmed();
            boolean network_closed = popup_closed && (network == null
                    || (network.protocolDrained
                            && (network.downloads == null
                                    || network.downloads.retiringFiles()
                                            == 0)));
            boolean cleanup_failed = nativeViewCleanupFailed
                    || networkCleanupFailed
                    || (destruction != null && destruction.failed);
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

    private boolean cdpEnvironmentCurrent(String id, WebView view, long target, MdoBrowserChannel<WebMessagePort>.Lease lease) {
        MdoBrowserDialogTarget dialog = dialogs.get(id);
        return !stopped
                && !browserPaused
                && views.owns(id, view)
                && views.epoch(id, view) == target
                && view.isShown()
                && !manual.contains(id)
                && !pageClosed.contains(id)
                && !loading.getOrDefault(id, true)
                && channel.current() == lease
                && channel.active(lease, host.getUrl())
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
        MdoBrowserChannel<WebMessagePort>.Lease lease = channel.current();
        return cdpViews.marker(id, view, target, lease, () -> cdpEnvironmentCurrent(id, view, target, lease) && chooserReady(dialogs.get(id)));
    }

    private void bindDocument(String id, WebView view, boolean fatal, MdoBrowserChannel<WebMessagePort>.Lease lease) {
        if (documents.containsKey(id)) closeDocument(id);
        documentFailures.remove(id);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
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
            document.block(MdoBrowserDocument.BACKGROUND, browserPaused);
            document.block(MdoBrowserDocument.CHANNEL, channel.current() == null);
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

    private JSONObject protocolPopupDocumentState(String id) throws JSONException {
        NetworkEntry entry = networkViews.get(id);
        PopupNetwork network = entry == null ? null : entry.popup;
        if (network == null && !protocolPopupHandoffs.containsKey(id)) return null;
        PopupPage page = network == null ? null : network.page;
        MdoBrowserDocument document = documents.get(id);
        return new JSONObject()
                .put("installed", page != null && page.phase == 2 && !page.downloadOnly)
                .put("ready", page != null && page.documentReady())
                .put("phase", network == null ? "creating"
                        : page == null ? network.phase < 2 ? "network" : "retired"
                        : page.phase == 3 ? "retired"
                        : page.phase < 2 ? "warming"
                        : page.downloadOnly ? "download_only"
                        : page.restoring ? "restoring"
                        : page.suspended ? "suspended"
                        : page.documentReady() ? "ready" : "unavailable")
                .put("pending", page != null && page.inFlight ? 1 : 0)
                .put("navigation", page == null ? 0 : page.epoch)
                .put("adapter", "android-protocol-popup-v1")
                .put("profile_isolation", document != null && document.profileAssigned());
    }

    private JSONObject protocolPopupFrameRouting(String identity) throws JSONException {
        NetworkEntry entry = networkViews.get(identity);
        PopupNetwork network = entry == null ? null : entry.popup;
        if (network == null && !protocolPopupHandoffs.containsKey(identity)) {
            return new JSONObject().put("route", "legacy");
        }
        PopupPage page = network == null ? null : network.page;
        return new JSONObject()
                .put("route", "protocol_popup")
                .put("ready", page != null && page.documentReady())
                .put("restoring", page != null && page.restoring)
                .put("suspended", page != null && (page.suspended || page.naturalReadRecovery))
                .put("download_only", page != null && page.downloadOnly);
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
            document.evaluate(requested, script.toString(), timeout, result -> {
                if (!result.ok) {
                    if (exact) documentFailure(lease, requestId, identity, target, result.code, result.evaluationMayHaveOccurred);
                    else reply(lease, requestId, null, result.code);
                    return;
                }
                try {
                    JSONObject envelope = new JSONObject(result.value);
                    if (exact && !envelope.optBoolean("ok")) {
                        documentFailure(lease, requestId, identity, target, "document_script_failed", result.evaluationMayHaveOccurred);
                        return;
                    }
                    envelope.put("native_document", identity).put("navigation", target);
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

    private void executeProtocolPopupCreate(String identity, String id, JSONObject message) throws Exception {
        nativeOwnerAdmission();
        if (!MdoBrowserCdpPopupNative.creationConfirmed())
            throw new IllegalStateException("native_popup_creation_unconfirmed");
        String popupId = message.optString("popup"), opener = message.optString("opener");
        MdoBrowserPopups<WebView> popup = windows.get(opener);
        MdoBrowserPopups.Snapshot pending = popup == null ? null : popup.snapshot();
        WebView openerView = views.get(opener);
        if (opener.equals(identity) || openerView == null || pending == null || !pending.id.equals(popupId))
            throw new IllegalStateException("popup_request_unavailable");
        if (protocolPopupHandoffs.containsKey(identity))
            throw new IllegalStateException("popup_transport_unconfirmed");
        requireProtocolPopupPreparation(opener, openerView);
        views.checkNew(identity);
        JSONObject layout = protocolPopupLayout(identity, message);
        MdoBrowserChannel<WebMessagePort>.Lease lease = channel.current();
        AtomicBoolean answered = new AtomicBoolean();
        MdoBrowserCdpPopupPreparation.Failure failed = (code, delivered) -> {
            if (!answered.compareAndSet(false, true)) return;
            try {
                reply(lease, id, new JSONObject()
                        .put("ok", false)
                        .put("created", false)
                        .put("error", new JSONObject()
                                .put("code", code)
                                .put("created_may_have_occurred", delivered)), null);
            } catch (JSONException error) {
                reply(lease, id, null, "popup_result_invalid");
            }
        };
        ProtocolPopupNetworkReady attached = network -> {
            WebView view = network.entry.view;
            root.addView(view);
            bounds(view, layout);
            PopupLink link = new PopupLink(view, opener, popupId);
            link.ready = true;
            popupLinks.put(identity, link);
            if (!answered.compareAndSet(false, true)) return;
            try {
                reply(lease, id, new JSONObject()
                        .put("created", true)
                        .put("popup_attached", true)
                        .put("downloads_intercepted", true), null);
            } catch (JSONException error) {
                reply(lease, id, null, "popup_result_invalid");
            }
        };
        PopupHandoff handoff = new PopupHandoff(identity, opener, protocolPopupPreparations.get(opener), pending,
                15000, (promotion, value) -> {
                    throw new IOException("cdp_popup_network_required");
                }, failed);
        if (message.optBoolean("automation")) handoff.pageReady = page -> attached.ready(page.network);
        else handoff.networkReady = attached;
        crashed.remove(identity);
        pageClosed.remove(identity);
        locations.put(identity, "about:blank");
        protocolPopupHandoffs.put(identity, handoff);
        handoff.start();
    }

    private void requireLegacyDocumentRoute(String id) throws IOException {
        NetworkEntry entry = networkViews.get(id);
        if (entry != null && entry.popup != null || protocolPopupHandoffs.containsKey(id)) {
            throw new IOException("cdp_popup_legacy_route_unavailable");
        }
    }

    private PopupPage protocolPopupDocument(String key, WebView view) throws IOException {
        return protocolPopupDocument(key, view, false);
    }

    /**
     * Returns the protocol popup page that serves the view's document, or null on the legacy route.
     * A listing read may restore a suspended page: it then runs as the page's restoring read.
     */
    private PopupPage protocolPopupDocument(String key, WebView view, boolean listing) throws IOException {
        NetworkEntry entry = networkViews.get(key);
        PopupNetwork network = entry == null ? null : entry.popup;
        if (network == null) {
            requireLegacyDocumentRoute(key);
            return null;
        }
        PopupPage page = network.page;
        if (entry.view != view || page == null || page.downloadOnly || !page.current()) {
            throw new IOException("cdp_popup_page_document_unavailable");
        }
        if (page.documentReady() || listing && page.restoring && page.documentCurrent()) return page;
        if (!listing || page.phase != 2 || page.inFlight || page.restoring
                || !page.suspended && !page.naturalReadRecovery) {
            throw new IOException("cdp_popup_page_document_unavailable");
        }
        if (!page.documentCurrent() || page.proof == null || !page.proof.current()) {
            page.epoch = views.epoch(key, view);
            page.marker = protocolDocumentMarker(key, network.owner, network.handoff);
            page.proof = network.owner.document(page.marker);
        }
        page.restoringRead = page.naturalReadRecovery
                ? cdpWorker.currentPopupDocument(entry.marker, network.handoff, network.sourceProof)
                : null;
        page.restoring = true;
        page.suspended = false;
        return page;
    }

    private static final class CaptureIdentity { String document; }

    private interface NativeInputCompletion { void done(boolean focused, MdoBrowserInput.Result result); }

    private void adoptPreparedProtocolPopup(
            String key,
            WebView view,
            MdoBrowserCdpPopupNative.Created value,
            int timeoutMs,
            MdoBrowserCdpPopupPreparation.Consumed consumed,
            MdoBrowserCdpPopupPreparation.Failure failure) throws IOException {
        nativeOwnerAdmission();
        PopupPreparation preparation = protocolPopupPreparations.get(key);
        if (preparation == null
                || preparation.view != view
                || !preparation.current()
                || !preparation.preparation.ready()) {
            throw new IOException("cdp_popup_preparation_required");
        }
        if (consumed == null) throw new IOException("cdp_popup_delivery_arguments_invalid");
        preparation.preparation.adopt(value, timeoutMs, (popup, popupView, client) -> {
            if (!preparation.current()) throw new IOException("cdp_popup_preparation_owner_changed");
            consumed.ready(popup, popupView, client);
        }, failure);
    }

    private void constructPreparedProtocolPopup(
            String opener,
            WebView openerView,
            String pendingId,
            String key,
            int timeoutMs,
            MdoBrowserCdpPopupPreparation.Allocated constructing,
            ProtocolPopupCreated constructed,
            MdoBrowserCdpPopupPreparation.Failure failure) throws IOException {
        nativeOwnerAdmission();
        requireProtocolPopupPreparation(opener, openerView);
        PopupPreparation preparation = protocolPopupPreparations.get(opener);
        if (constructing == null || constructed == null) throw new IOException("cdp_popup_delivery_arguments_invalid");
        preparation.preparation.allocate(pendingId, timeoutMs, (source, allocation) -> {
            if (!preparation.current()) throw new IOException("cdp_popup_preparation_owner_changed");
            constructing.ready(source, allocation);
            constructed.ready(source, constructProtocolPopup(source, allocation, key));
        }, failure);
    }

    private void provePreparedProtocolPopup(
            String opener,
            WebView openerView,
            MdoBrowserCdpPopupNative.Child proof,
            int timeoutMs,
            MdoBrowserCdpPopupPreparation.Proven proven,
            MdoBrowserCdpPopupPreparation.Failure failure) throws IOException {
        nativeOwnerAdmission();
        requireProtocolPopupPreparation(opener, openerView);
        PopupPreparation preparation = protocolPopupPreparations.get(opener);
        if (proven == null) throw new IOException("cdp_popup_delivery_arguments_invalid");
        preparation.preparation.prove(proof, timeoutMs, child -> {
            if (!preparation.current()) throw new IOException("cdp_popup_preparation_owner_changed");
            proven.ready(child);
        }, failure);
    }

    private JSONObject popupPreparationState(String key) throws JSONException {
        PopupPreparation preparation = protocolPopupPreparations.get(key);
        MdoBrowserCdpPopupPreparation value = preparation == null ? null : preparation.preparation;
        boolean ready = value != null && value.ready();
        return new JSONObject()
                .put("phase", value == null ? "none" : value.phase())
                .put("ready", ready)
                .put("cleanup_confirmed", value == null || value.settled())
                .put("error", value == null || value.failure() == null
                        ? JSONObject.NULL
                        : value.failure());
    }

    private boolean protocolPopupCreationBlocked() {
        boolean active = false;
        for (PopupPreparation preparation : new ArrayList<>(
                protocolPopupPreparations.values())) {
            if (preparation.preparation.settled()) {
                protocolPopupPreparations.remove(preparation.key, preparation);
            } else {
                active = true;
            }
        }
        return active || MdoBrowserCdpPopupBroker.creationBlocked();
    }

    private void requireProtocolPopupPreparation(String key, WebView view) throws IOException {
        PopupPreparation preparation = protocolPopupPreparations.get(key);
        if (preparation == null) {
            throw new IOException("cdp_popup_preparation_required");
        }
        if (preparation.view != view
                || !preparation.current()
                || !preparation.preparation.ready()) {
            preparation.preparation.close("cdp_popup_preparation_owner_changed");
            throw new IOException("cdp_popup_preparation_required");
        }
    }

    private void executePopupPreparation(
            String key,
            String id,
            WebView view,
            JSONObject params) throws JSONException {
        MdoBrowserChannel.Lease lease = channel.current();
        long epoch = views.epoch(key, view);
        if (!params.optBoolean("agent")
                || !(params.opt("navigation") instanceof Number)
                || params.getDouble("navigation") != epoch
                || epoch <= 0) {
            throw new IllegalArgumentException("popup_preparation_scope_invalid");
        }
        double requestedTimeout = params.has("timeout_ms")
                ? params.getDouble("timeout_ms")
                : 3000;
        if (params.has("timeout_ms")
                && !(params.opt("timeout_ms") instanceof Number)
                || !Double.isFinite(requestedTimeout)
                || requestedTimeout < 1
                || requestedTimeout > 3000
                || requestedTimeout != Math.floor(requestedTimeout)) {
            throw new IllegalArgumentException("popup_preparation_scope_invalid");
        }
        int timeoutMs = (int) requestedTimeout;
        AtomicBoolean answered = new AtomicBoolean();
        prepareProtocolPopupAction(key, view, timeoutMs, () -> {
            if (!answered.compareAndSet(false, true)) return;
            try {
                if (channel.current() != lease
                        || !views.owns(key, view)
                        || views.epoch(key, view) != epoch) {
                    throw new IllegalStateException("popup_preparation_scope_changed");
                }
                reply(
                        lease,
                        id,
                        new JSONObject()
                                .put("ok", true)
                                .put("ready", true)
                                .put("navigation", epoch),
                        null);
            } catch (JSONException | RuntimeException error) {
                reply(
                        lease,
                        id,
                        null,
                        "popup_preparation_scope_changed");
            }
        }, (code, cleanup) -> {
            if (!answered.compareAndSet(false, true)) return;
            try {
                reply(
                        lease,
                        id,
                        new JSONObject()
                                .put("ok", false)
                                .put("ready", false)
                                .put("error", new JSONObject()
                                        .put("code", code)
                                        .put("effect_may_have_occurred", false)),
                        null);
            } catch (JSONException ignored) {
                reply(lease, id, null, "popup_preparation_failed");
            }
        });
    }

    private void prepareProtocolPopupAction(
            String key,
            WebView view,
            Runnable ready,
            MdoBrowserCdpPopupPreparation.Failure failed) {
        prepareProtocolPopupAction(
                key,
                view,
                3000,
                ready,
                failed);
    }

    private void prepareProtocolPopupAction(
            String key,
            WebView view,
            int timeoutMs,
            Runnable ready,
            MdoBrowserCdpPopupPreparation.Failure failed) {
        try {
            PopupPreparation preparation = protocolPopupPreparations.get(key);
            if (preparation != null && !preparation.current()) {
                preparation.preparation.close(
                        "cdp_popup_preparation_owner_changed");
            }
            if (preparation != null && preparation.preparation.settled()) {
                protocolPopupPreparations.remove(key, preparation);
                preparation = null;
            }
            if (preparation == null) {
                if (timeoutMs < 100) {
                    throw new IOException("cdp_popup_preparation_timeout");
                }
                boolean attached = false;
                NetworkEntry entry = networkViews.get(key);
                MdoBrowserPopups<WebView> popups = windows.get(key);
                if (entry == null
                        || entry.view != view
                        || entry.adapter == null
                        || !entry.ready
                        || entry.retired
                        || entry.draining
                        || popups == null
                        || !networkCurrent(entry)
                        || manual.contains(key)
                        || pageClosed.contains(key)) {
                    throw new IOException("cdp_popup_network_owner_unavailable");
                }
                PopupNetwork popupNetwork = entry.popup;
                if (popupNetwork != null) {
                    attached = true;
                    nativeOwnerAdmission();
                    PopupPage page = protocolPopupDocument(key, view);
                    if (page == null
                            || page.network != popupNetwork
                            || popupNetwork.sourceProof == null
                            || !popupNetwork.handoff.owns(popupNetwork.sourceProof)
                            || !popupNetwork.sourceProof.current()
                            || !cdpEnvironmentCurrent(
                                    key,
                                    view,
                                    views.epoch(key, view),
                                    channel.current())
                            || !chooserReady(dialogs.get(key))) {
                        throw new IOException("cdp_popup_attached_opener_unavailable");
                    }
                }
                if (protocolPopupPreparations.size() >= 8) {
                    throw new IOException("cdp_popup_preparation_limit");
                }
                preparation = new PopupPreparation(key, view, entry);
                MdoBrowserCdpPopupNative owner =
                        new MdoBrowserCdpPopupNative(entry.adapter, view, popups);
                preparation.preparation = new MdoBrowserCdpPopupPreparation(
                        owner,
                        preparation::current,
                        preparation::lost);
                protocolPopupPreparations.put(key, preparation);
                try {
                    if (attached) {
                        preparation.preparation.startAttached(
                                cdpWorker,
                                timeoutMs,
                                popupNetwork.handoff,
                                popupNetwork.sourceProof);
                    } else {
                        preparation.preparation.start(cdpWorker, timeoutMs);
                    }
                } catch (IOException | RuntimeException | Error error) {
                    if (preparation.preparation.settled()) {
                        protocolPopupPreparations.remove(key, preparation);
                    }
                    throw error;
                }
            }
            if (preparation.view != view) {
                throw new IOException("cdp_popup_preparation_owner_changed");
            }
            preparation.preparation.await(ready, failed);
        } catch (IOException error) {
            failed.failed(error.getMessage(), false);
        } catch (RuntimeException | Error error) {
            failed.failed("cdp_popup_preparation_failed", false);
        }
    }

    private void retireProtocolPopupPreparation(
            String key,
            WebView view,
            String reason) {
        PopupPreparation preparation = protocolPopupPreparations.get(key);
        if (preparation != null && preparation.view == view) {
            preparation.preparation.close(reason);
            if (preparation.preparation.settled()) {
                protocolPopupPreparations.remove(key, preparation);
            }
        }
    }

    private void retireProtocolPopupAuthority(WebView view) {
        for (NetworkEntry entry : networkViews.values()) {
            if (entry.view == view && entry.popup != null) entry.popup.handoff.retireAuthority();
        }
        for (PopupHandoff popup : protocolPopupHandoffs.values()) {
            if (popup.view == view && popup.handoff != null) popup.handoff.retireAuthority();
        }
    }

    private void nativeInputResult(
            MdoBrowserChannel<WebMessagePort>.Lease lease,
            String id,
            boolean focused,
            MdoBrowserInput.Result result) {
        try {
            JSONObject body =
                    new JSONObject()
                            .put("accepted", result.ok)
                            .put(
                                    "trusted_input",
                                    result.ok && !focused)
                            .put(
                                    "target_focused",
                                    result.ok && focused)
                            .put(
                                    "effect_may_have_occurred",
                                    result.effectMayHaveOccurred)
                            .put(
                                    "cleanup_confirmed",
                                    result.cleanupConfirmed)
                            .put(
                                    "delivered_steps",
                                    result.deliveredSteps);
            if (result.code != null)
                body.put(
                        "error",
                        new JSONObject().put("code", result.code));
            reply(lease, id, body, null);
        } catch (JSONException error) {
            reply(
                    lease,
                    id,
                    null,
                    "input_result_invalid");
        }
    }

    private void executeNativeInput(
            String key,
            String id,
            WebView view,
            JSONObject params) throws Exception {
        MdoBrowserChannel.Lease lease = channel.current();
        long epoch = views.epoch(key, view);
        JSONObject copy = new JSONObject(params.toString());
        AtomicBoolean replied = new AtomicBoolean();
        NativeInputCompletion complete = (focused, result) -> {
            if (replied.compareAndSet(false, true))
                nativeInputResult(lease, id, focused, result);
        };
        Runnable run = () -> {
            try {
                executePreparedNativeInput(
                        key,
                        view,
                        copy,
                        lease,
                        epoch,
                        complete);
            } catch (Exception error) {
                complete.done(
                        false,
                        new MdoBrowserInput.Result(
                                "input_guard_failed",
                                true,
                                views.inputClean(key, view),
                                0));
            }
        };
        if (copy.optBoolean("agent")) {
            try {
                requireProtocolPopupPreparation(key, view);
            } catch (IOException error) {
                complete.done(
                        false,
                        new MdoBrowserInput.Result(
                                error.getMessage(),
                                false,
                                views.inputClean(key, view),
                                0));
                return;
            }
        }
        run.run();
    }

    private void executePreparedNativeInput(
            String key,
            WebView view,
            JSONObject copy,
            MdoBrowserChannel<WebMessagePort>.Lease lease,
            long epoch,
            NativeInputCompletion complete) throws Exception {
        MdoBrowserInput adapter = views.input(key, view);
        try {
            if (!views.owns(key, view)
                    || views.epoch(key, view) != epoch
                    || channel.current() != lease
                    || !channel.active(lease, host.getUrl()))
                throw new IOException("cdp_input_frame_changed");
            if (!dialogReady(key, view))
                throw new IOException("cdp_input_dialog_pending_or_unclean");
            CaptureEntry capture = captures.get(key);
            if (capture != null
                    && (capture.capture.busy()
                            || !capture.capture.cleanupConfirmed()))
                throw new IOException("cdp_input_capture_busy_or_unclean");
            if (!(copy.opt("navigation") instanceof Number)
                    || copy.getDouble("navigation") != epoch
                    || epoch == 0)
                throw new IOException("cdp_input_frame_changed");
            PopupPage popupPage = protocolPopupDocument(key, view);
            MdoBrowserCdpMarker marker =
                    popupPage == null
                            ? cdpMarker(key, view)
                            : popupPage.marker;
            MdoBrowserNativeInput operation = new MdoBrowserNativeInput(
                    view,
                    cdpWorker,
                    marker,
                    () -> cdpEnvironmentCurrent(key, view, epoch, lease)
                            && chooserReady(dialogs.get(key))
                            && (popupPage == null
                                    || popupPage.marker == marker
                                            && popupPage.documentReady()),
                    () -> views.scale(key, view),
                    copy,
                    popupPage == null
                            ? null
                            : popupPage.network.handoff,
                    popupPage == null ? null : popupPage.proof);
            boolean focused = operation.focusing();
            operation.run(
                    adapter,
                    result -> complete.done(focused, result));
        } catch (IOException | MdoBrowserInput.Failure error) {
            String reason = error.getMessage();
            complete.done(
                    false,
                    new MdoBrowserInput.Result(
                            reason == null || !reason.matches("[a-z_]{1,63}")
                                    ? "input_guard_failed"
                                    : reason,
                            false,
                            adapter.cleanupConfirmed(),
                            0));
        }
    }

    private boolean captureMutationReady(String key, WebView view) {
        CaptureEntry capture = captures.get(key);
        return capture == null
                || capture.view == view
                        && !capture.capture.busy()
                        && capture.capture.cleanupConfirmed();
    }

    private CaptureEntry captureEntry(String key, WebView view) {
        CaptureEntry existing = captures.get(key);
        if (existing != null) {
            if (existing.view != view)
                throw new IllegalStateException("capture_view_changed");
            return existing;
        }
        CaptureIdentity identity = new CaptureIdentity();
        MdoBrowserCaptureTarget target = new MdoBrowserCaptureTarget(
                view,
                () -> identity.document,
                () -> views.epoch(key, view),
                () -> views.scale(key, view),
                () -> {
                    if (stopped
                            || browserPaused
                            || !views.owns(key, view)
                            || !dialogReady(key, view)
                            || manual.contains(key)
                            || views.inputBusy(key, view)
                            || !views.inputClean(key, view)
                            || channel.current() == null
                            || !channel.active(
                                    channel.current(),
                                    host.getUrl()))
                        return false;
                    return true;
                });
        CaptureEntry created = new CaptureEntry(
                view,
                target,
                identity);
        captures.put(key, created);
        return created;
    }

    private void cancelCapture(String key) {
        CaptureEntry capture = captures.get(key);
        if (capture != null) capture.capture.cancel();
    }

    private void cancelCaptures() {
        for (CaptureEntry capture : new ArrayList<>(captures.values()))
            capture.capture.cancel();
    }

    private void executeCaptureCancel(
            String key,
            String id,
            JSONObject params) throws JSONException {
        CaptureEntry capture = captures.get(key);
        boolean cancelled =
                capture != null
                        && params.opt("capture_key")
                                instanceof String
                        && params.opt("capture_key")
                                .equals(capture.requestKey);
        if (cancelled) capture.capture.cancel();
        reply(
                id,
                new JSONObject()
                        .put("cancelled", cancelled)
                        .put(
                                "pending_native",
                                capture != null
                                        && capture.capture.busy()),
                null);
    }

    private MdoBrowserCdpCapture.Session captureDocumentSession(
            String key,
            WebView view,
            MdoBrowserCdpCapture capture,
            MdoBrowserCdpCapture.Current captureCurrent)
            throws IOException {
        PopupPage popupPage = protocolPopupDocument(key, view);
        long epoch = views.epoch(key, view);
        MdoBrowserChannel.Lease captureLease = channel.current();
        MdoBrowserCdpMarker marker =
                popupPage == null
                        ? cdpMarker(key, view)
                        : popupPage.marker;
        MdoBrowserCdpCapture.Current current =
                () -> cdpEnvironmentCurrent(
                                key,
                                view,
                                epoch,
                                captureLease)
                        && chooserReady(dialogs.get(key))
                        && marker.lease().current()
                        && (popupPage == null
                                || popupPage.marker == marker
                                        && popupPage.documentReady())
                ? captureCurrent.rejection()
                : "capture_changed";
        return popupPage == null
                ? capture.session(cdpWorker, marker, current)
                : capture.attachedSession(
                        cdpWorker,
                        marker,
                        current,
                        popupPage.network.handoff,
                        popupPage.proof);
    }

    private void executeNativeCapture(
            String key,
            String id,
            WebView view,
            JSONObject params) throws Exception {
        MdoBrowserChannel.Lease lease = channel.current();
        long epoch = views.epoch(key, view);
        MdoBrowserCdpCapture cdpCapture =
                MdoBrowserCdpCapture.parse(params);
        CaptureEntry entry = captureEntry(key, view);
        if (entry.capture.busy())
            throw new IllegalStateException("capture_busy");
        if (!entry.capture.cleanupConfirmed())
            throw new IllegalStateException("capture_cleanup_failed");
        entry.identity.document = cdpCapture.nativeDocument;
        MdoBrowserNativeCapture operation = new MdoBrowserNativeCapture(
                cdpCapture,
                entry.target,
                () -> !stopped
                        && views.owns(key, view)
                        && views.epoch(key, view) == epoch
                        && channel.current() == lease
                        && channel.active(lease, host.getUrl()),
                captureCurrent -> captureDocumentSession(
                        key,
                        view,
                        cdpCapture,
                        captureCurrent));
        entry.requestKey = operation.captureKey;
        try {
            entry.capture.capture(operation.plan, operation::check, result -> {
                if (operation.captureKey
                        .equals(entry.requestKey))
                    entry.requestKey = null;
                operation.close();
                try {
                    JSONObject json =
                            new JSONObject()
                                    .put("ok", result.ok)
                                    .put(
                                            "native_document",
                                            operation.nativeDocument)
                                    .put(
                                            "navigation",
                                            operation.navigation)
                                    .put(
                                            "document",
                                            operation.document)
                                    .put(
                                            "capture_key",
                                            operation.captureKey);
                    if (result.ok)
                        json.put(
                                        "data",
                                        Base64.encodeToString(
                                                result.data,
                                                Base64.NO_WRAP))
                                .put(
                                        "scale",
                                        operation.reportedScale)
                                .put("format", "png");
                    else
                        json.put(
                                "error",
                                new JSONObject()
                                        .put("code", result.code));
                    reply(lease, id, json, null);
                } catch (JSONException | OutOfMemoryError error) {
                    reply(
                            lease,
                            id,
                            null,
                            "capture_result_unavailable");
                } finally {
                    // The captured pixels are wiped once the result has been handed off.
                    if (result.data != null)
                        Arrays.fill(result.data, (byte) 0);
                }
            });
        } catch (
                MdoBrowserCapture.Failure
                | RuntimeException
                | Error error) {
            entry.requestKey = null;
            operation.close();
            throw error;
        }
    }

    private JSONObject captureState(String key, JSONObject params)
            throws JSONException {
        CaptureEntry capture = captures.get(key);
        boolean busy = capture != null && capture.capture.busy();
        boolean cleanupConfirmed =
                capture == null
                        || capture.capture.cleanupConfirmed();
        return dialogState(key, params)
                .put(
                        "capture_capability",
                        views.get(key) != null)
                .put("capture_busy", busy)
                .put(
                        "capture_cleanup_confirmed",
                        cleanupConfirmed)
                .put(
                        "capture_cleanup_failed",
                        !busy && !cleanupConfirmed)
                .put(
                        "capture_budget_used",
                        MdoBrowserCaptureRuntime.BUDGET.pending());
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
                    if (document != null) document.block(MdoBrowserDocument.DIALOG, blocked);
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
        if (document != null) document.block(MdoBrowserDocument.NAVIGATION, false);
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
            if (document != null) document.block(MdoBrowserDocument.NAVIGATION, true);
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
                && (snapshot.mode == WebChromeClient.FileChooserParams.MODE_OPEN
                    || snapshot.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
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

    private void protocolPopupDocumentInvalidated(String key, WebView view, String reason) {
        NetworkEntry entry = networkViews.get(key);
        if (entry != null && entry.view == view && entry.popup != null && entry.popup.page != null) {
            entry.popup.page.invalidated(reason);
        }
    }

    private void chooserBlocked(String id, WebView view, boolean blocked) {
        if (!views.owns(id, view)) return;
        MdoBrowserDocument document = documents.get(id);
        if (document != null) document.block(MdoBrowserDocument.CHOOSER, blocked);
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

    private static final class ClearAction {
        final String ticket = "u-" + UUID.randomUUID();
        final UploadEntry source;
        final MdoBrowserCdpFileInput target;
        final MdoBrowserCdpMarker marker;
        final Object channel;
        final String key;
        boolean clean = true;
        boolean registered;
        boolean dispatched;
        boolean released;
        boolean done;
        boolean ok;
        String error;
        boolean cancelled;

        ClearAction(UploadEntry source, MdoBrowserCdpFileInput target,
                MdoBrowserCdpMarker marker, Object channel, String key) {
            this.source = source;
            this.target = target;
            this.marker = marker;
            this.channel = channel;
            this.key = key;
        }
    }

    private JSONObject uploadState(JSONObject value) throws JSONException {
        return value.put("upload_staging_capability", true)
                .put("upload_staging_ready", uploads != null && uploads.ready())
                .put("upload_staging_cleanup_failed", uploads != null && uploads.cleanupFailed())
                .put("upload_staging_files", uploads == null ? 0 : uploads.activeFiles())
                .put("upload_staging_bytes", uploads == null ? 0L : uploads.reservedBytes())
                .put("upload_capability", false)
                .put("upload_staging_recovered_files", uploads == null ? 0 : uploads.recoveredFiles())
                .put("upload_staging_recovered_bytes", uploads == null ? 0L : uploads.recoveredBytes())
                .put("file_input_capability", false)
                .put("file_clear_capability", false)
                .put("directory_upload_capability", false);
    }

    private static long uploadNumber(JSONObject value, String name, long min, long max)
            throws JSONException {
        Object raw = value.get(name);
        if (!(raw instanceof Number)) throw new IllegalArgumentException("upload_number_invalid");
        Number number = (Number) raw;
        double floating = number.doubleValue();
        long integer = number.longValue();
        if (!Double.isFinite(floating) || floating != integer || integer < min || integer > max) {
            throw new IllegalArgumentException("upload_number_invalid");
        }
        return integer;
    }

    private static String uploadText(JSONObject value, String name) throws JSONException {
        Object raw = value.get(name);
        if (!(raw instanceof String)) throw new IllegalArgumentException("upload_text_invalid");
        return (String) raw;
    }

    private static void uploadFields(JSONObject value, String... names) {
        Set<String> allowed = new HashSet<String>(Arrays.asList("channel", "id", "command", "browser", "agent"));
        allowed.addAll(Arrays.asList(names));
        for (Iterator<String> keys = value.keys(); keys.hasNext();) {
            if (!allowed.contains(keys.next())) throw new IllegalArgumentException("upload_field_unsupported");
        }
    }

    private void executeUpload(String owner, String id, WebView view, JSONObject value)
            throws Exception {
        String action = uploadText(value, "action");
        long epoch = views.epoch(owner, view);
        if (!views.owns(owner, view) || epoch <= 0 || stopped
                || channel.current() == null || !channel.active(channel.current(), host.getUrl())
                || (!Arrays.asList("status", "cancel", "release", "clear_status", "clear_cancel").contains(action)
                && (browserPaused || manual.contains(owner)))) {
            throw new IllegalStateException("upload_owner_changed");
        }
        if (uploadCommand(owner, id, view, value)) return;
        if (!Arrays.asList("begin", "chunk", "seal", "status", "cancel", "release").contains(action)) {
            throw new UnsupportedOperationException("upload_assignment_unsupported");
        }
        final MdoBrowserUploadQueue.Request request;
        if ("begin".equals(action)) {
            uploadFields(value, "action",
                    "upload_key", "files", "navigation", "timeout_ms",
                    "document", "ref",
                    "frame_chain");
            if (Boolean.TRUE.equals(loading.get(owner)) || !dialogReady(owner, view)) {
                throw new IllegalStateException("upload_document_unavailable");
            }
            // Largest integer a JSON double holds exactly.
            if (uploadNumber(value, "navigation", 1, 9007199254740991L) != epoch) {
                throw new IllegalStateException("upload_owner_changed");
            }
            long timeout = value.has("timeout_ms")
                    ? uploadNumber(value, "timeout_ms", 1000, 120000) : 60000;
            long now = SystemClock.elapsedRealtime();
            if (now < 0 || now > Long.MAX_VALUE - timeout) {
                throw new IllegalStateException("upload_clock_invalid");
            }
            JSONArray raw = value.getJSONArray("files");
            if (raw.length() < 1 || raw.length() > 16) {
                throw new IllegalArgumentException("upload_metadata_invalid");
            }
            MdoBrowserUploadStore.Spec[] files = new MdoBrowserUploadStore.Spec[raw.length()];
            for (int i = 0; i < files.length; ++i) {
                JSONObject item = raw.getJSONObject(i);
                for (Iterator<String> keys = item.keys(); keys.hasNext();) {
                    if (!Arrays.asList("name", "size", "sha256").contains(keys.next())) {
                        throw new IllegalArgumentException("upload_field_unsupported");
                    }
                }
                files[i] = new MdoBrowserUploadStore.Spec(uploadText(item, "name"),
                        uploadNumber(item, "size", 0, MdoBrowserUploadFiles.FILE_BYTES),
                        uploadText(item, "sha256"));
            }
            request = MdoBrowserUploadQueue.Request.begin(uploadText(value, "upload_key"),
                    files, now + timeout);
        } else if ("chunk".equals(action)) {
            uploadFields(value, "action", "ticket", "navigation", "file", "offset", "base64");
            if (uploadNumber(value, "navigation", 1, 9007199254740991L) != epoch) {
                throw new IllegalStateException("upload_owner_changed");
            }
            request = MdoBrowserUploadQueue.Request.chunk(uploadText(value, "ticket"),
                    (int) uploadNumber(value, "file", 0,
                            15L),
                    uploadNumber(value, "offset", 0,
                            MdoBrowserUploadFiles.FILE_BYTES),
                    uploadText(value, "base64"));
        } else {
            uploadFields(value, "action", "ticket", "navigation", "confirmed");
            if (value.has("navigation") && uploadNumber(value, "navigation", 1, 9007199254740991L) != epoch) {
                throw new IllegalStateException("upload_owner_changed");
            }
            if ("release".equals(action) && !Boolean.TRUE.equals(value.opt("confirmed"))) {
                throw new IllegalArgumentException("upload_confirmation_required");
            }
            request = MdoBrowserUploadQueue.Request.ticket(action, uploadText(value, "ticket"));
        }
        final UploadEntry existing = uploadOwners.get(owner);
        final UploadEntry entry;
        if (existing != null && existing.view == view && existing.scope.navigation == epoch
                && existing.scope.live()) {
            entry = existing;
        } else {
            if (existing != null) existing.scope.cancel();
            entry = new UploadEntry(view, epoch, uploadData(owner, view));
            uploadOwners.put(owner, entry);
        }
        MdoBrowserChannel.Lease lease = channel.current();
        Object targetHandle = reserveUploadTarget(owner, entry, value, request);
        if (uploads == null) uploads = MdoBrowserUploadRuntime.get(activity);
        if (!uploads.submit(entry.scope, request, outcome -> {
            if (!views.owns(owner, view) || views.epoch(owner, view) != epoch
                    || uploadOwners.get(owner) != entry || !entry.scope.live()) {
                reply(lease, id, null, "upload_owner_changed"); return;
            }
            try {
                boolean targetReady = uploadTargetReady(targetHandle, outcome);
                MdoBrowserUploadStore.Snapshot snapshot = outcome.value;
                if (outcome.ok() && snapshot != null
                        && !Arrays.asList("status", "cancel", "release").contains(action)
                        && SystemClock.elapsedRealtime() >= snapshot.expires) {
                    reply(lease, id, null, "upload_expired"); return;
                }
                JSONObject result = new JSONObject()
                        .put("ok", outcome.ok()).put("staged_only", true)
                        .put("assignment_supported", targetReady)
                        .put("retained", false).put("effect_may_have_occurred", false)
                        .put("staging_may_have_changed", outcome.stagingMayHaveChanged);
                if (!outcome.ok()) {
                    JSONObject error = new JSONObject().put("code", outcome.code)
                            .put("effect_may_have_occurred", false);
                    if (outcome.cause != null) error.put("cause_code", outcome.cause);
                    result.put("error", error);
                } else if (snapshot != null) {
                    JSONArray bytes = new JSONArray();
                    for (int i = 0; i < snapshot.files.length; ++i) {
                        MdoBrowserUploadStore.Spec file = snapshot.files[i];
                        bytes.put(new JSONObject().put("name", file.name).put("size", file.size)
                                .put("sha256", file.sha256).put("received", snapshot.received[i]));
                    }
                    result.put("ticket", snapshot.ticket)
                            .put("upload_key", snapshot.key)
                            .put("state", snapshot.state)
                            .put("navigation", snapshot.navigation)
                            .put("sealed", snapshot.sealed).put("size", snapshot.size)
                            .put("files", bytes)
                            .put("cleanup_confirmed", snapshot.cleanupConfirmed);
                }
                reply(lease, id, result, null);
            } catch (JSONException | RuntimeException | OutOfMemoryError ex) {
                reply(lease, id, null, "upload_result_unconfirmed");
            }
        })) throw new IllegalStateException("upload_worker_busy");
    }

    private boolean chooserFramesAllowed(String owner, WebView view, JSONObject value) {
        if (!"frames".equals(value.opt("command")) || !chooserContinuationReady(owner, view)
                || views.inputBusy(owner, view) || !views.inputClean(owner, view)) return false;
        try {
            return MdoBrowserCdpFrameRequest.parse(value).chooserContinuation();
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private void executeFrames(String owner, String id, WebView view, JSONObject value)
            throws JSONException {
        MdoBrowserChannel.Lease lease = channel.current();
        long epoch = views.epoch(owner, view);
        try {
            if (uploadBusy(owner, view)) throw new IOException("cdp_upload_busy");
            MdoBrowserCdpFrameRequest request = MdoBrowserCdpFrameRequest.parse(value);
            MdoBrowserCdpNetworks.Navigation navigation = navigationReadProof(
                    owner, view, request.navigationRef);
            if (request.action.equals("file_clear")) {
                throw new IOException("cdp_file_clear_requires_upload_route");
            }
            if (request.effect && value.optBoolean("agent")) {
                requireProtocolPopupPreparation(owner, view);
            }
            boolean chooser = chooserReady(dialogs.get(owner));
            boolean continuation = request.chooserContinuation();
            if (!chooser && !(continuation && chooserContinuationReady(owner, view)
                    && !views.inputBusy(owner, view) && views.inputClean(owner, view))) {
                throw new IOException("cdp_chooser_scope_unavailable");
            }
            PopupPage popup = protocolPopupDocument(owner, view, "list".equals(request.action) && navigation == null);
            boolean restoring = popup != null && popup.restoring;
            MdoBrowserCdpWorker.DocumentRead restoringRead = restoring ? popup.restoringRead : null;
            MdoBrowserCdpMarker marker;
            if (popup != null) {
                if (continuation) {
                    if (!popup.marker.lease().busy()) throw new IOException("cdp_worker_binding_unavailable");
                } else if (!cdpEnvironmentCurrent(owner, view, epoch, lease)) {
                    throw new IOException("cdp_popup_page_document_unavailable");
                }
                marker = popup.marker;
            } else {
                marker = continuation ? cdpViews.existing(owner, view, epoch, lease)
                        : cdpMarker(owner, view);
            }
            MdoBrowserCdpWorker.Completion completion = result -> {
                JSONObject response;
                try {
                    if (!views.owns(owner, view) || views.epoch(owner, view) != epoch) {
                        throw new IOException("cdp_worker_cancelled");
                    }
                    if (popup != null && (popup.marker != marker || !(
                            restoring && popup.restoring
                                    && popup.current() && popup.documentCurrent())
                            && !popup.documentReady())) {
                        throw new IOException("cdp_worker_cancelled");
                    }
                    if (popup != null && !continuation && !cdpEnvironmentCurrent(owner, view, epoch, lease)) {
                        throw new IOException("cdp_worker_cancelled");
                    }
                    if (navigation != null && navigationReadProof(
                            owner, view, request.navigationRef) != navigation) {
                        throw new IOException("cdp_navigation_cancelled");
                    }
                    if (restoringRead != null && (popup.restoringRead != restoringRead
                            || (result.code == null && !restoringRead.current()))) {
                        throw new IOException("cdp_navigation_document_changed");
                    }
                    response = MdoBrowserCdpFrameRequest.response(result);
                    if (restoring) {
                        if (response.optBoolean("ok")) {
                            popup.restored(marker, response);
                        } else {
                            popup.restoreFailed(marker);
                        }
                    }
                } catch (IOException ex) {
                    try {
                        response = MdoBrowserCdpFrameRequest.failure(ex.getMessage(),
                                result.effectMayHaveOccurred);
                    } catch (JSONException failure) {
                        reply(lease, id, null, "frame_result_invalid");
                        return;
                    }
                } catch (JSONException ex) {
                    reply(lease, id, null, "frame_result_invalid");
                    return;
                }
                if (restoring && !response.optBoolean("ok")) popup.restoreFailed(marker);
                reply(lease, id, response, null);
            };
            if (popup != null) {
                if (continuation) {
                    cdpWorker.submitExisting(marker, request.timeout, request.effect, request::run, completion);
                } else if (navigation != null) {
                    cdpWorker.submitDocumentGuarded(marker, popup.network.handoff, popup.proof,
                            request.timeout, request.effect, navigation, request::run, completion);
                } else if (restoringRead != null) {
                    cdpWorker.submitDocumentGuarded(marker, popup.network.handoff, popup.proof,
                            request.timeout, false, restoringRead, request::run, completion);
                } else {
                    cdpWorker.submitDocument(marker, popup.network.handoff, popup.proof,
                            request.timeout, request.effect, request::run, completion);
                }
            } else if (navigation != null) {
                cdpWorker.submitGuarded(marker, request.timeout, request.effect,
                        navigation, request::run, completion);
            } else if (continuation) {
                cdpWorker.submitExisting(marker, request.timeout, request.effect, request::run, completion);
            } else {
                cdpWorker.submit(marker, request.timeout, request.effect, request::run, completion);
            }
        } catch (IOException ex) {
            reply(lease, id, MdoBrowserCdpFrameRequest.failure(ex.getMessage(), false), null);
        } catch (RuntimeException ex) {
            reply(lease, id, MdoBrowserCdpFrameRequest.failure("cdp_binding_owner_changed", false), null);
        }
    }

    private UploadBook uploadBook(String owner, WebView view) {
        UploadDataEntry data = uploadDataOwners.get(owner);
        if (data == null || data.view != view || !data.owner.live()) return null;
        UploadBook book = uploadBooks.get(data.owner);
        return book == null || book.view != view ? null : book;
    }

    private boolean uploadBusy(String owner, WebView view) {
        UploadBook book = uploadBook(owner, view);
        return book != null && ((book.clearing != null && !book.clearing.done)
                || (book.active != null && book.active.coordinator != null
                && !book.active.coordinator.done()));
    }

    private void cancelClear(ClearAction clear) {
        if (clear == null || clear.done) return;
        clear.cancelled = true;
        cdpWorker.cancel(clear.marker.lease());
    }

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

    private JSONObject uploadAssignmentState(String viewKey, JSONObject object) throws JSONException {
        var book = uploadBook(viewKey, views.get(viewKey));
        boolean cleanupFailed = false;
        if (book != null) for (UploadAction upload : book.tickets.values()) {
            if (upload.coordinator != null && upload.coordinator.done()) {
                var result = upload.coordinator.result();
                if (result != null && !result.cleanupConfirmed) { cleanupFailed = true; break; }
            }
        }
        boolean available = browserUseSupport().optBoolean("available");
        if (!cleanupFailed && book != null) for (ClearAction clear : book.clearKeys.values()) if (clear.done && !clear.clean) { cleanupFailed = true; break; }
        return object.put("upload_busy", uploadBusy(viewKey, views.get(viewKey))).put("upload_cleanup_failed", cleanupFailed)
            .put("upload_capability", available).put("file_input_capability", available).put("file_clear_capability", available);
    }

    private JSONObject clearReceipt(ClearAction action, boolean assignment) throws JSONException {
        JSONObject value = new JSONObject().put("ok", assignment || !action.done || action.ok)
            .put("accepted", action.done && action.ok).put("pending", !action.done).put("completed", action.done && action.ok)
            .put("cleared", action.done && action.ok).put("verified", action.done && action.ok)
            .put("upload_key", action.key).put("navigation", action.source.scope.navigation)
            .put("clear", true).put("receipt_only", true).put("assignment_ok", action.done && action.ok)
            .put("assignment_supported", true).put("dispatched", !action.done || action.dispatched)
            .put("effect_may_have_occurred", !action.done || action.dispatched)
            .put("retained", false).put("released", action.released).put("cleanup_confirmed", action.done && action.clean)
            .put("native_job_drained", action.done)
            .put("state", !action.done ? "clearing" : action.released ? "released" : action.ok ? "cleared" : "failed")
            .put("input_method", "native_file_clear");
        if (action.registered) value.put("ticket", action.ticket);
        if (action.error != null) value.put(assignment ? "assignment_error" : "error", new JSONObject()
            .put("code", action.error).put("message", !action.clean
                ? "Native file-clear cleanup was not confirmed; end this browser before further input. Its original receipt remains available"
                : action.dispatched
                ? "The original file-clear operation was not confirmed; inspect its receipt and delivered effects before an explicit new action"
                : "The native file-clear request was rejected before dispatch; inspect its original scope before another action")
            .put("effect_may_have_occurred", action.dispatched));
        return value;
    }

    private boolean clearCurrent(String viewKey, UploadBook book, ClearAction action, MdoBrowserChannel<WebMessagePort>.Lease lease) {
        return uploadBook(viewKey, book.view) == book && book.clearing == action && book.clearKeys.get(action.key) == action
            && !action.cancelled && action.source.scope.live() && uploadOwners.get(viewKey) == action.source
            && channel.current() == lease && action.channel == lease
            && uploadMarkerCurrent(viewKey, book.view, action.source.scope.navigation, lease, action.marker)
            && chooserReady(dialogs.get(viewKey)) && !views.inputBusy(viewKey, book.view)
            && views.inputClean(viewKey, book.view) && captureMutationReady(viewKey, book.view);
    }

    private boolean clearCommand(String viewKey, String id, WebView view, JSONObject object) throws Exception {
        String action = uploadText(object, "action");
        UploadBook book = uploadBook(viewKey, view);
        MdoBrowserChannel<WebMessagePort>.Lease lease = channel.current();
        if (Arrays.asList("status", "cancel", "release").contains(action)) {
            String ticket = uploadText(object, "ticket");
            ClearAction found = null;
            if (book != null) for (ClearAction item : book.clearKeys.values()) if (item.ticket.equals(ticket)) { found = item; break; }
            if (found == null) return false;
            uploadFields(object, "action", "ticket", "navigation", "confirmed");
            if (object.has("navigation") && uploadNumber(object, "navigation", 1, (1L << 53) - 1) != found.source.scope.navigation)
                throw new IllegalStateException("upload_owner_changed");
            if ("release".equals(action)) {
                if (!Boolean.TRUE.equals(object.opt("confirmed"))) throw new IllegalArgumentException("upload_confirmation_required");
                if (!found.done) throw new IllegalStateException("upload_clear_pending");
                found.released = true;
            } else if ("cancel".equals(action)) cancelClear(found);
            reply(lease, id, clearReceipt(found, true), null);
            return true;
        }
        if (!Arrays.asList("clear", "clear_status", "clear_cancel").contains(action)) return false;
        String key = uploadText(object, "upload_key");
        if (!key.matches("[a-zA-Z0-9._:-]{1,100}")) throw new IllegalArgumentException("upload_key_invalid");
        ClearAction existing = book == null ? null : book.clearKeys.get(key);
        if (!"clear".equals(action)) {
            uploadFields(object, "action", "upload_key");
            if (existing == null) {
                if (!action.equals("clear_cancel")) throw new IllegalStateException("upload_clear_missing");
                reply(lease, id, new JSONObject().put("ok", true).put("cancelled", false), null);
                return true;
            }
            if (action.equals("clear_cancel")) cancelClear(existing);
            reply(lease, id, clearReceipt(existing, true).put("cancel_requested", existing.cancelled), null);
            return true;
        }
        uploadFields(object, "action", "upload_key", "navigation", "document", "ref", "frame_chain", "timeout_ms");
        long navigation = uploadNumber(object, "navigation", 1, (1L << 53) - 1);
        var target = uploadTarget(object);
        int timeout = Math.min((int) (object.has("timeout_ms") ? uploadNumber(object, "timeout_ms", 100, 120000) : 10000), 15000);
        if (existing != null) {
            if (existing.source.scope.navigation != navigation || !sameUploadTarget(existing.target, target))
                throw new IllegalStateException("upload_clear_conflict");
            reply(lease, id, clearReceipt(existing, false), null);
            return true;
        }
        if (!browserUseSupport().optBoolean("available")) throw new UnsupportedOperationException("upload_clear_unsupported");
        if (uploadBusy(viewKey, view) || views.inputBusy(viewKey, view)) throw new IllegalStateException("upload_operation_busy");
        if (book != null) {
            for (ClearAction old : book.clearKeys.values()) if (old.done && !old.clean) throw new IllegalStateException("upload_cleanup_failed");
            for (UploadAction upload : book.tickets.values()) if (upload.coordinator != null && upload.coordinator.done()
                && upload.coordinator.result() != null && !upload.coordinator.result().cleanupConfirmed)
                throw new IllegalStateException("upload_cleanup_failed");
        }
        if (!views.inputClean(viewKey, view) || !captureMutationReady(viewKey, view))
            throw new IllegalStateException("upload_capture_busy_or_unclean");
        if (!cdpEnvironmentCurrent(viewKey, view, navigation, lease) || !chooserReady(dialogs.get(viewKey)))
            throw new IllegalStateException("upload_owner_changed");
        MdoBrowserCdpMarker marker = existingDocumentMarker(viewKey, view, navigation, lease);
        if (cdpWorker.pending(marker)) throw new IllegalStateException("upload_operation_busy");
        UploadEntry owner = uploadOwners.get(viewKey);
        if (owner == null || owner.view != view || owner.scope.navigation != navigation || !owner.scope.live()) {
            if (owner != null) { owner.scope.cancel(); cancelUploadTargets(owner); }
            owner = new UploadEntry(view, navigation, uploadData(viewKey, view));
            uploadOwners.put(viewKey, owner);
        }
        if (book == null) { book = new UploadBook(view, owner.data); uploadBooks.put(owner.data, book); }
        UploadBook live = book;
        if (live.clearKeys.size() >= MAX_UPLOAD_KEYS) throw new IllegalStateException("upload_clear_limit");
        ClearAction clear = new ClearAction(owner, target, marker, lease, key);
        try {
            live.clearing = clear;
            live.clearKeys.put(key, clear);
            clear.registered = true;
            // The completion only confirms the clear when the reported frame, document and element match the target.
            cdpWorker.submitExisting(marker, timeout, true, (binding, deadline) ->
                target.clear(binding.frames(), deadline).toString().getBytes(StandardCharsets.UTF_8), result -> {
                clear.dispatched = result.effectMayHaveOccurred; clear.error = result.code;
                clear.clean = !Arrays.asList("cdp_file_input_cleanup_failed", "cdp_worker_failed", "cdp_worker_result_invalid").contains(result.code);
                try {
                    if (result.code == null) {
                        JSONObject envelope = new JSONObject(new String(result.bytes, StandardCharsets.UTF_8));
                        JSONObject inner = envelope.optJSONObject("value"), element = inner == null ? null : inner.optJSONObject("element");
                        var pin = target.pins.chain.get(0);
                        clear.ok = Boolean.TRUE.equals(envelope.opt("ok"))
                            && pin.frame.equals(envelope.opt("frame"))
                            && pin.document.equals(envelope.opt("frame_document"))
                            && inner != null && Boolean.TRUE.equals(inner.opt("ok"))
                            && target.document.equals(inner.opt("document"))
                            && element != null && target.ref.equals(element.opt("ref"))
                            && Boolean.TRUE.equals(inner.opt("cleared")) && Boolean.TRUE.equals(inner.opt("verified"))
                            && Boolean.TRUE.equals(inner.opt("dispatched"));
                        if (!clear.ok) clear.error = "cdp_file_clear_unconfirmed";
                    }
                    if (clear.cancelled) { clear.ok = false; clear.error = "upload_clear_cancelled"; }
                    else if (!clearCurrent(viewKey, live, clear, lease)) { clear.ok = false; clear.error = "upload_owner_changed"; }
                } catch (JSONException | RuntimeException | OutOfMemoryError invalid) {
                    clear.ok = false; clear.error = "upload_result_unconfirmed";
                } finally { clear.done = true; if (live.clearing == clear) live.clearing = null; }
                try { reply(lease, id, clearReceipt(clear, false), null); }
                catch (JSONException | RuntimeException | OutOfMemoryError invalid) {
                    reply(lease, id, null, "upload_result_unconfirmed");
                }
            });
        } catch (IOException | RuntimeException | OutOfMemoryError failure) {
            clear.done = true; clear.error = failure.getMessage() != null && failure.getMessage().matches("(?:cdp_|upload_)[a-z_]{1,80}") ? failure.getMessage() : "upload_clear_unavailable";
            clear.registered = live.clearKeys.get(key) == clear; if (live.clearing == clear) live.clearing = null;
            reply(lease, id, clearReceipt(clear, false), null);
        }
        return true;
    }

    private JSONArray downloadList(String viewKey) throws JSONException {
        var entry = networkViews.get(viewKey);
        JSONArray result = new JSONArray();
        if (entry == null || entry.downloads == null) return result;
        try { for (var download : entry.downloads.list()) result.put(download.json()); }
        catch (IOException ignored) {}
        return result;
    }

    private boolean downloadControlReady(String viewKey) {
        NetworkEntry entry = networkViews.get(viewKey);
        return entry != null && entry.downloads != null && entry.ready && !entry.retired && networkCurrent(entry);
    }

    private boolean downloadPageCloseReady(String viewKey) {
        NetworkEntry entry = networkViews.get(viewKey);
        if (entry == null) return true;
        if (networkCleanupFailed || !entry.retired || !entry.protocolDrained) return false;
        if (entry.downloads == null) return true;
        try {
            if (entry.downloads.list().length != 0 || entry.downloads.retiringFiles() != 0) return false;
        } catch (IOException ignored) {
            return false;
        }
        for (var read : downloadReads.values()) if (read.entry.downloads == entry.downloads) return false;
        for (var release : downloadReleases.values()) if (release.entry.downloads == entry.downloads) return false;
        return true;
    }

    private String downloadFailure(String viewKey) {
        NetworkEntry entry = networkViews.get(viewKey);
        return entry == null || entry.downloads == null || entry.downloads.failure() == null ? "" : entry.downloads.failure();
    }

    private static long downloadInteger(JSONObject object, String name, long fallback, long min, long max) throws JSONException {
        if (!object.has(name)) return fallback;
        Object value = object.opt(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new IllegalArgumentException("download_arguments_invalid");
        long number = ((Number) value).longValue();
        if (number < min || number > max) throw new IllegalArgumentException("download_arguments_invalid");
        return number;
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
            long size = downloadInteger(params, "max_bytes", MdoBrowserCdpDownloads.MAX,
                    1, MdoBrowserDownloadFiles.FILE_BYTES);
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
            long offset = downloadInteger(params, "offset", 0, 0, MdoBrowserDownloadFiles.FILE_BYTES);
            long limit = downloadInteger(params, "limit", MdoBrowserDownloadFiles.CHUNK,
                    1, MdoBrowserDownloadFiles.CHUNK);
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
            boolean agent, long timeout) throws Exception {
        NetworkEntry entry = networkViews.get(key);
        if (entry == null || entry.view != view || (manual.contains(key) && !agent))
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
            boolean agent, long timeout) throws Exception {
        NetworkEntry entry = networkViews.get(key);
        if (entry == null || entry.view != view || (manual.contains(key) && !agent))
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
            entry.profile.block(MdoBrowserDocument.NAVIGATION, true);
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

  private static final class InitialScaleCallback
      extends WebView.VisualStateCallback {
    private final MdoBrowserLifecycle.InitialScale<WebView> original;

    InitialScaleCallback(MdoBrowserLifecycle.InitialScale<WebView> original) {
      this.original = original;
    }

    @Override
    public void onComplete(long value) {
      if (value != original.epoch) {
        original.cancel();
      }
      MdoBrowserLifecycle.InitialScale<WebView> current =
          original.complete(new MdoBrowserWebViewScale());
      if (current != null) {
        postInitialScale(current.currentView(), current);
      }
    }
  }

  private void nativeNavigationRestore(
      final NativeNavigation navigation,
      final MdoBrowserCdpSession.NavigationResult result) {
    final NetworkEntry owner = navigation.owner;
    final NavigationRequest held = navigation.reservation;
    if (navigationRequests.get(owner.key) != held
        || !views.owns(owner.key, owner.view)
        || views.epoch(owner.key, owner.view) != held.epoch
        || documents.get(owner.key) != owner.profile) {
      return;
    }
    if ((navigation.control || owner.popup != null)
        && !navigation.revoked && result.acknowledged && result.ok
        && navigation.ticket.pageCommitted()
        && navigation.ticket.pageCurrent()) {
      if (!navigation.ticket.sameDocument()) {
        cdpViews.invalidate(
            owner.key, owner.view, held.epoch, "input_cancelled");
        documentNavigation(owner.key, owner.view);
        if (!nativeNavigationScope(navigation)
            || navigation.revoked
            || !navigation.ticket.pageCurrent()
            || views.epoch(owner.key, owner.view) != held.epoch
            || documents.get(owner.key) != owner.profile) {
          nativeNavigationRevoke(navigation);
          return;
        }
        if (!views.navigation(owner.key, owner.view)) {
          nativeNavigationRevoke(navigation);
          return;
        }
        if (!nativeNavigationScope(navigation)
            || !navigation.ticket.pageCurrent()
            || documents.get(owner.key) != owner.profile) {
          nativeNavigationRevoke(navigation);
          return;
        }
        long epoch = views.epoch(owner.key, owner.view);
        owner.profile.committed();
        if (!nativeNavigationScope(navigation)
            || !navigation.ticket.pageCurrent()
            || views.epoch(owner.key, owner.view) != epoch
            || documents.get(owner.key) != owner.profile) {
          nativeNavigationRevoke(navigation);
          return;
        }
        loading.put(owner.key, Boolean.FALSE);
        errors.remove(owner.key);
        errorCodes.remove(owner.key);
      } else {
        cancelNavigationRequest(owner.key, owner.view);
        errors.remove(owner.key);
        errorCodes.remove(owner.key);
      }
      return;
    }
    boolean sameDocument = !navigation.initial
        && !navigation.control && result.acknowledged && result.ok
        && result.downloadKnown && !result.download && !result.loaderPresent;
    if (result.effectMayHaveOccurred
        && (!result.acknowledged || (result.ok
            && (!result.downloadKnown || !result.download)))
        && (!sameDocument
            || !navigation.ticket.pageCommitted()
            || !navigation.ticket.pageCurrent())) {
      return;
    }
    cancelNavigationRequest(owner.key, owner.view);
    if (owner.popup != null && owner.popup.page != null) {
      owner.popup.page.navigationRejected(navigation);
    }
    if (!navigation.revoked
        && result.acknowledged
        && !result.ok) {
      errors.put(owner.key, result.nativeError != null
          ? result.nativeError : result.code);
    }
  }

  private void nativeNavigationPoll(final NativeNavigation navigation) {
    networkHandler.removeCallbacks(navigation.watch);
    if (navigation.settled) {
      return;
    }
    if (!nativeNavigationScope(navigation)) {
      nativeNavigationRevoke(navigation);
    }
    MdoBrowserCdpSession.NavigationResult result =
        navigation.ticket == null ? null : navigation.ticket.result();
    long started = SystemClock.elapsedRealtime();
    long elapsed = started - navigation.born;
    if (result == null) {
      if (!navigation.revoked
          && (elapsed < 0L || elapsed >= navigation.timeout)) {
        nativeNavigationRevoke(navigation);
        networkRetire(navigation.owner, "cdp_navigation_timeout");
      }
      if (navigation.revoked) {
        long revoked = started - navigation.revokedAt;
        if (revoked >= 0L && revoked < 5500L) {
          if (!networkHandler.postDelayed(navigation.watch, 20L)) {
            nativeNavigationRevoke(navigation);
            networkRetire(
                navigation.owner, "cdp_navigation_scheduler_failed");
            navigation.settled = true;
          }
          return;
        }
        navigation.settled = true;
        return;
      }
      if (!networkHandler.postDelayed(navigation.watch, 20L)) {
        nativeNavigationRevoke(navigation);
        networkRetire(
            navigation.owner, "cdp_navigation_scheduler_failed");
        navigation.settled = true;
      }
      return;
    }
    if (navigation.control
        && result.acknowledged && result.ok
        && (result.downloadKnown || result.download
            || result.loaderPresent
            || navigation.action.equals("reload")
                && navigation.ticket.sameDocument())) {
      navigation.pageError = "cdp_navigation_control_reply_invalid";
      nativeNavigationRevoke(navigation);
      navigation.settled = true;
      return;
    }
    try {
      nativeNavigationRestore(navigation, result);
    } catch (RuntimeException | Error unsafe) {
      navigation.pageError = "cdp_navigation_ui_join_failed";
      nativeNavigationRevoke(navigation);
      networkRetire(
          navigation.owner, navigation.pageError);
      navigation.settled = true;
      return;
    }
    boolean sameDocument = navigation.control
        ? navigation.ticket.sameDocument()
        : !navigation.initial
            && result.downloadKnown
            && !result.download
            && !result.loaderPresent;
    boolean committed = result.acknowledged && result.ok
        && (!result.downloadKnown || !result.download)
        && (navigation.control || result.loaderPresent
            || navigation.initial || sameDocument);
    if (committed && !navigation.revoked) {
      if (sameDocument
          && views.epoch(
              navigation.owner.key, navigation.owner.view)
              != navigation.reservation.epoch) {
        navigation.pageError = "cdp_navigation_commit_revoked";
      } else if (!navigation.control && !result.loaderPresent
          && !sameDocument) {
        navigation.pageError = "cdp_navigation_commit_unproven";
      } else if (!navigation.pageJoined
          && navigation.ticket.pageCommitted()
          && !navigation.ticket.pageCurrent()) {
        navigation.pageError = "cdp_navigation_commit_revoked";
      } else if (!navigation.pageJoined
          && (!navigation.ticket.pageCommitted()
              || navigationRequests.get(
                  navigation.owner.key) == navigation.reservation)) {
        if (elapsed >= 0L && elapsed < navigation.timeout) {
          if (!networkHandler.postDelayed(navigation.watch, 20L)) {
            navigation.pageError = "cdp_navigation_commit_timeout";
            nativeNavigationRevoke(navigation);
            networkRetire(
                navigation.owner,
                "cdp_navigation_scheduler_failed");
            navigation.settled = true;
            return;
          }
          return;
        }
        navigation.pageError = "cdp_navigation_commit_timeout";
        networkRetire(
            navigation.owner, navigation.pageError);
      } else {
        navigation.pageJoined = true;
      }
    }
    if (committed
        && !navigation.revoked
        && navigation.pageError == null) {
      if (navigation.owner.popup != null) {
        PopupPage popup = navigation.owner.popup.page;
        if (popup == null) {
          navigation.pageError =
              "cdp_popup_page_document_unavailable";
        } else if (!popup.joinNavigation(navigation)) {
          if (navigation.pageError != null) {
            navigation.settled = true;
            return;
          }
          if (elapsed >= 0L && elapsed < navigation.timeout) {
            if (!networkHandler.postDelayed(
                navigation.watch, 20L)) {
              navigation.pageError =
                  "cdp_navigation_scheduler_failed";
              nativeNavigationRevoke(navigation);
              navigation.settled = true;
              return;
            }
            return;
          }
          navigation.pageError =
              "cdp_navigation_document_timeout";
          popup.restoreFailed(popup.marker);
          navigation.settled = true;
          return;
        }
      }
    }
    navigation.settled = true;
  }

  private JSONObject networkNavigationState(String key)
      throws JSONException {
    NetworkEntry entry = networkViews.get(key);
    NativeNavigation navigation =
        entry == null ? null : entry.navigation;
    if (navigation == null || navigation.ticket == null) {
      return null;
    }
    MdoBrowserCdpSession.NavigationResult result =
        navigation.ticket.result();
    JSONObject state = new JSONObject()
        .put("id", navigation.id)
        .put("phase", result == null
            ? (navigation.ticket.dispatched()
                ? "sent" : "queued")
            : result.ok ? "acknowledged" : "failed")
        .put("action", navigation.action)
        .put("receipt_kind", navigation.control
            ? "control" : "navigate")
        .put("control_supported", true)
        .put("request_association_supported", true)
        .put("request_ref",
            navigation.ticket.requestReference() == null
                ? JSONObject.NULL
                : navigation.ticket.requestReference())
        .put("request_association_error",
            navigation.ticket.requestAssociationError() == null
                ? JSONObject.NULL
                : navigation.ticket.requestAssociationError())
        .put("scope_revoked", navigation.revoked
            || navigation.owner != entry)
        .put("dispatched", navigation.ticket.dispatched())
        .put("initial", navigation.initial)
        .put("page_commit_supported", true)
        .put("same_document_supported", true)
        .put("same_document", navigation.ticket.sameDocument())
        .put("page_committed",
            navigation.ticket.pageCommitted())
        .put("page_current", navigation.ticket.pageCurrent())
        .put("page_ready", navigation.settled
            && !navigation.revoked
            && navigation.pageError == null
            && navigation.ticket.pageCurrent()
            && (entry.popup == null
                || (entry.popup.page != null
                    && entry.popup.page.navigating == navigation
                    && entry.popup.page.documentReadable())))
        .put("page_document", navigation.ticket.pageDocument()
            == null ? JSONObject.NULL
            : navigation.ticket.pageDocument())
        .put("page_error", navigation.pageError == null
            ? JSONObject.NULL : navigation.pageError);
    if (result != null) {
      state
          .put("acknowledged", result.acknowledged)
          .put("ok", result.ok)
          .put("download_known", result.downloadKnown)
          .put("download", result.download)
          .put("loader_present", result.loaderPresent)
          .put("code",
              result.code == null
                  ? JSONObject.NULL : result.code)
          .put("native_error",
              result.nativeError == null
                  ? JSONObject.NULL : result.nativeError);
    }
    return state;
  }

  private void executeNavigationCancel(
      String key,
      String id,
      WebView view,
      JSONObject body) throws JSONException {
    NetworkEntry entry = networkViews.get(key);
    NativeNavigation navigation =
        entry == null ? null : entry.navigation;
    boolean cancelled = navigation != null
        && navigation.ticket != null
        && entry.view == view
        && views.owns(key, view)
        && navigation.id.equals(body.optString("navigation_ref"))
        && channel.current()
            == navigation.owner.channelLease
        && channel.active(
            navigation.owner.channelLease, host.getUrl());
    if (cancelled) {
      nativeNavigationRevoke(navigation);
    }
    reply(id, new JSONObject()
        .put("cancelled", cancelled)
        .put("dispatched", cancelled
            && navigation.ticket.dispatched()), null);
  }

  private MdoBrowserCdpPopupNative.Created constructProtocolPopup(
      MdoBrowserCdpPopupNative broker,
      MdoBrowserCdpPopupWorker.Allocation pending,
      String popup) throws IOException {
    nativeOwnerAdmission();
    if (broker == null) {
      throw new IOException("cdp_popup_native_source_invalid");
    }
    WebView opener = broker.opener();
    String match = null;
    for (Map.Entry<String, MdoBrowserDocument> entry
        : documents.entrySet()) {
      if (views.owns(entry.getKey(), opener)
          && entry.getValue().profileAssigned()) {
        match = entry.getKey();
        break;
      }
    }
    if (match == null) {
      throw new IOException("browser_profile_source_invalid");
    }
    String source = match;
    MdoBrowserDocument sourceProfile = documents.get(source);
    MdoBrowserChannel.Lease live = channel.current();
    MdoBrowserCdpPopupNative.Created created =
        broker.construct(pending, views, popup,
            (key, target) -> {
              WebView current = views.get(key);
              if (current != null && current != target) {
                throw new IllegalStateException(
                    "popup_binding_mismatch");
              }
              NativeDestruction tombstone =
                  retireNativeDocument(key, target);
              if (nativeViewCleanupFailed
                  || (tombstone != null && tombstone.failed)) {
                throw new IllegalStateException(
                    "native_view_cleanup_failed");
              }
            });
    try {
      WebView child = created.view();
      MdoBrowserDocument target =
          prepareDocument(popup, child);
      BooleanSupplier sourceLive = () -> !stopped
          && documents.get(source) == sourceProfile
          && sourceProfile.profileAssigned()
          && views.owns(source, opener)
          && broker.current()
          && channel.current() == live
          && channel.active(live, host.getUrl());
      target.initializeInheritedProfile(
          WebView.getWebViewClassLoader(),
          sourceProfile, opener, sourceLive);
      if (!sourceLive.getAsBoolean()
          || documents.get(popup) != target
          || created.view() != child) {
        throw new IllegalStateException(
            "popup_binding_mismatch");
      }
      documentFailures.put(
          popup, "popup_world_unqualified");
      configureBrowserView(popup, child);
      if (!sourceLive.getAsBoolean()
          || documents.get(popup) != target
          || created.view() != child) {
        throw new IllegalStateException(
            "popup_binding_mismatch");
      }
      return created;
    } catch (MdoBrowserWorld.Failure unsafe) {
      try {
        created.close();
      } catch (IOException cleanup) {
        IOException failure =
            new IOException(
                "native_view_cleanup_failed",
                unsafe);
        failure.addSuppressed(cleanup);
        throw failure;
      }
      throw new IOException(unsafe.code);
    } catch (RuntimeException | Error unsafe) {
      try {
        created.close();
      } catch (IOException cleanup) {
        IllegalStateException failure =
            new IllegalStateException(
                "native_view_cleanup_failed",
                unsafe);
        failure.addSuppressed(cleanup);
        throw failure;
      }
      throw unsafe;
    }
  }

  private MdoBrowserCdpPopupNative.Promotion promoteProtocolPopup(
      String id,
      MdoBrowserCdpPopupNative broker,
      MdoBrowserCdpPopupNative.Created created,
      MdoBrowserCdpPopupNative.Child child) throws IOException {
    return transferProtocolPopup(
        id, broker, created, child, false);
  }

  private MdoBrowserCdpPopupNative.Promotion handoffProtocolPopup(
      String id,
      MdoBrowserCdpPopupNative broker,
      MdoBrowserCdpPopupNative.Created created,
      MdoBrowserCdpPopupNative.Child child) throws IOException {
    return transferProtocolPopup(
        id, broker, created, child, true);
  }

  private void activateProtocolPopup(
      MdoBrowserCdpPopupNative.Promotion promotion,
      MdoBrowserCdpPopupBroker.Handoff handoff)
      throws IOException {
    nativeOwnerAdmission();
    if (handoff == null || !handoff.owns(promotion)
        || !promotion.current()) {
      throw new IOException(
          "cdp_popup_activation_unavailable");
    }
    handoff.activate();
  }

  private MdoBrowserCdpMarker protocolDocumentMarker(
      String id,
      MdoBrowserCdpPopupNative.Promotion promotion,
      MdoBrowserCdpPopupBroker.Handoff handoff) {
    nativeOwnerAdmission();
    if (promotion == null || handoff == null
        || !handoff.owns(promotion) || !handoff.current()) {
      throw new IllegalStateException(
          "cdp_popup_document_owner_invalid");
    }
    WebView child = promotion.view();
    long epoch = views.epoch(id, child);
    if (!views.owns(id, child) || epoch <= 0L) {
      throw new IllegalStateException(
          "cdp_popup_document_owner_invalid");
    }
    return cdpViews.marker(
        id,
        child,
        epoch,
        handoff,
        () -> !stopped
            && !browserPaused
            && !pageClosed.contains(id)
            && views.owns(id, child)
            && views.epoch(id, child) == epoch
            && handoff.current());
  }

  private MdoBrowserCdpView protocolSourceAdapter(
      String id,
      MdoBrowserCdpPopupNative.Promotion promotion,
      MdoBrowserCdpPopupBroker.Handoff handoff) {
    nativeOwnerAdmission();
    if (promotion == null || handoff == null
        || !handoff.owns(promotion) || !handoff.current()) {
      throw new IllegalStateException(
          "cdp_popup_source_owner_invalid");
    }
    WebView child = promotion.view();
    if (!views.owns(id, child)) {
      throw new IllegalStateException(
          "cdp_popup_source_owner_invalid");
    }
    return MdoBrowserCdpView.network(
        child,
        view -> view == child
            && !stopped
            && !browserPaused
            && !pageClosed.contains(id)
            && views.owns(id, child)
            && handoff.current(),
        new MdoBrowserCdpMarker.DocumentQuota());
  }

  private MdoBrowserCdpPopupNative.Promotion
      transferProtocolPopup(
      String id,
      MdoBrowserCdpPopupNative broker,
      MdoBrowserCdpPopupNative.Created created,
      MdoBrowserCdpPopupNative.Child browser,
      boolean handoff) throws IOException {
    nativeOwnerAdmission();
    if (broker == null || created == null) {
      throw new IOException(
          "cdp_popup_native_promotion_unavailable");
    }
    WebView child;
    try {
      child = created.view();
    } catch (IllegalStateException ignored) {
      throw new IOException(
          "cdp_popup_native_promotion_unavailable");
    }
    if (!views.owns(id, child)
        || popupLinks.containsKey(id)) {
      throw new IOException(
          "cdp_popup_native_promotion_unavailable");
    }
    MdoBrowserCdpPopupNative.Promotion promotion =
        handoff
            ? broker.handoff(created, browser)
            : broker.promote(created, browser);
    try {
      if (promotion.view() != child
          || !views.owns(id, child)) {
        throw new IllegalStateException(
            "popup_binding_mismatch");
      }
      return promotion;
    } catch (RuntimeException | Error unsafe) {
      promotion.close();
      throw unsafe;
    }
  }

  private PopupNetwork prepareProtocolPopupNetwork(
      String key,
      MdoBrowserCdpPopupNative.Promotion promotion,
      MdoBrowserCdpPopupBroker.Handoff handoff,
      long deadline,
      ProtocolPopupNetworkReady ready,
      MdoBrowserCdpPopupPreparation.Failure failure) throws IOException {
    nativeOwnerAdmission();
    if (promotion == null || handoff == null
        || !handoff.owns(promotion) || !handoff.current()) {
      throw new IOException("cdp_popup_network_owner_unavailable");
    }
    WebView child = promotion.view();
    MdoBrowserDocument profile = documents.get(key);
    MdoBrowserChannel<WebMessagePort>.Lease lease = channel.current();
    if (!views.owns(key, child) || profile == null
        || !profile.profileAssigned() || lease == null
        || !channel.active(lease, host.getUrl())
        || networkViews.containsKey(key) || networkViews.size() >= 8) {
      throw new IOException("cdp_popup_network_owner_unavailable");
    }
    NetworkEntry entry = new NetworkEntry(
        key, child, profile, lease, null, null);
    entry.warming = false;
    entry.starting = true;
    entry.popup = new PopupNetwork(
        entry, promotion, handoff, deadline, ready, failure);
    networkViews.put(key, entry);
    entry.popup.start();
    return entry.popup;
  }

  private PopupPage prepareProtocolPopupPage(
      PopupNetwork network,
      ProtocolPopupPageReady ready,
      MdoBrowserCdpPopupPreparation.Failure failure) throws IOException {
    if (network == null || network.page != null
        || network.phase != 1 || !network.current()) {
      throw new IOException("cdp_popup_page_owner_changed");
    }
    PopupPage page = new PopupPage(network, ready, failure);
    network.page = page;
    page.start();
    return page;
  }

  static void postInitialScale(
      WebView view,
      MdoBrowserLifecycle.InitialScale<WebView> request) {
    if (request == null || !request.submit(view)) {
      return;
    }
    try {
      view.postVisualStateCallback(
          request.epoch,
          new InitialScaleCallback(request));
    } catch (RuntimeException failure) {
      request.cancel();
    }
  }

    private void configureBrowserView(
        final String key,
        final WebView view) {
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        view.getSettings().setMixedContentMode(
            WebSettings.MIXED_CONTENT_NEVER_ALLOW
        );
        view.getSettings().setSupportMultipleWindows(true);
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        bindDialogs(key, view);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onScaleChanged(
                WebView changed,
                float oldScale,
                float newScale
            ) {
                if (views.owns(key, changed)) cancelCapture(key);
                views.scaleChanged(key, changed, newScale);
            }

            @Override
            public void onPageStarted(
                WebView changed,
                String target,
                Bitmap icon) {
                if (!views.owns(key, changed)) return;
                documentNavigation(key, changed);
                if (!views.navigation(key, changed)) return;
                loading.put(key, true);
                errors.remove(key);
                errorCodes.remove(key);
                locations.put(key, target);
                networkNavigation(key, changed, target);
            }

            @Override
            public void onPageFinished(WebView changed, String target) {
                if (!views.owns(key, changed)) return;
                documentLoaded(key, changed);
                if (!networkLoaded(key, changed, target))
                    loading.put(key, false);
                MdoBrowser.postInitialScale(
                    changed,
                    views.initialScale(key, changed)
                );
            }
            @Override
            public void onReceivedError(
                WebView changed,
                WebResourceRequest request,
                WebResourceError error) {
                if (!views.owns(key, changed) || !request.isForMainFrame())
                    return;
                cancelNavigationRequest(key, changed);
                loading.put(key, false);
                errors.put(key, error.getDescription().toString());
                errorCodes.put(key, error.getErrorCode());
            }

            @Override
            public void onReceivedSslError(
                WebView changed,
                SslErrorHandler handler,
                SslError error) {
                handler.cancel();
                if (!views.owns(key, changed)) return;
                cancelNavigationRequest(key, changed);
                loading.put(key, false);
                errors.put(
                    key,
                    "TLS certificate validation failed"
                );
                errorCodes.put(key, error.getPrimaryError());
            }

            @Override
            public void onReceivedHttpError(
                WebView changed,
                WebResourceRequest request,
                WebResourceResponse response) {
                if (!views.owns(key, changed) || !request.isForMainFrame())
                    return;
                errorCodes.put(key, response.getStatusCode());
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                WebView changed,
                WebResourceRequest request) {
                final String target = request.getUrl().toString();
                if ("about:blank".equals(target)) return false;
                try {
                    MdoBrowser.url(target);
                } catch (final IllegalArgumentException ignored) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean onRenderProcessGone(
                WebView changed,
                RenderProcessGoneDetail detail) {
                if (!views.owns(key, changed)) return true;
                manual.remove(key);
                loading.put(key, false);
                errors.put(
                    key,
                    "Browser process stopped; reload to restore the page"
                );
                crashed.add(key);
                closeAndDestroyDocument(key, changed);
                return true;
            }
        });
    }

    private JSONObject browserUseSupport()
        throws JSONException {
        if (browserUseSupport != null) return browserUseSupport;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return browserUseSupport = new JSONObject()
                .put("available", false)
                .put("reason", "provider_loader_unsupported")
                .put("isolated_world_feature", false)
                .put("profile_feature", false);
        try {
            final MdoBrowserWorld.Features features =
                MdoBrowserWorld.inspect(WebView.getWebViewClassLoader());
            final String reason = features.isolatedWorld ?
                "android_adapter_incomplete" :
                "isolated_world_unsupported";
            return browserUseSupport = new JSONObject()
                .put("available", false)
                .put("reason", reason)
                .put("isolated_world_feature", features.isolatedWorld)
                .put("profile_feature", features.profiles);
        } catch (MdoBrowserWorld.Failure failed) {
            return browserUseSupport = new JSONObject()
                .put("available", false)
                .put("reason", "world_provider_unavailable")
                .put("isolated_world_feature", false)
                .put("profile_feature", false);
        }
    }

    JSONObject capabilities() throws JSONException {
        return new JSONObject()
            .put("native", true)
            .put("snapshot", true)
            .put("screenshot", true)
            .put("network_cleanup_failed", networkCleanupFailed)
            .put("network_retiring", networkRetiring())
            .put("download_retiring", downloadRetiring())
            .put(
                "native_view_cleanup_failed",
                nativeViewCleanupFailed || !MdoBrowserCdpPopupNative.creationConfirmed()
            )
            .put("native_view_retiring", nativeRetiringViews.size())
            .put(
                "native_popup_owners",
                MdoBrowserCdpPopupNative.retainedUiOwners()
            )
            .put(
                "native_popup_retirements",
                MdoBrowserCdpPopupNative.pendingRetirements()
            )
            .put(
                "native_promoted_owners",
                MdoBrowserCdpPopupNative.promotedUiOwners()
            )
            .put("input", true)
            .put("profile_isolation", false)
            .put("browser_use", browserUseSupport());
    }

    void automationAdmission(JSONObject request)
        throws JSONException {
        final String command = request.optString("command");
        if (request.optBoolean("agent") &&
            !Arrays.asList(
                "capabilities",
                "state",
                "bounds",
                "stop",
                "close",
                "takeover",
                "release",
                "capture_cancel"
            ).contains(command))
            throw new UnsupportedOperationException(
                browserUseSupport().getString("reason")
            );
        if (
            "create".equals(command)
            && (
                request.optBoolean("automation")
                || request.optBoolean("intercept_downloads")
            )
        ) throw new UnsupportedOperationException(
            browserUseSupport().getString("reason")
        );
    }

    /// Registers popup handling for this browser and returns the
    /// callbacks that open and close its windows.
    private MdoBrowserWindowTarget.Windows windowCallbacks(
        final String key,
        final WebView view) {
        if (windows.containsKey(key)) throw new IllegalStateException(
            "Popup view identity is already bound"
        );
        final Handler ui = new Handler(Looper.getMainLooper());
        final MdoBrowserPopups<WebView> core;
        core = new MdoBrowserPopups<>(
            view,
            new MdoBrowserPopups.Scheduler() {
                @Override
                public long now() {
                    return SystemClock.uptimeMillis();
                }

                @Override
                public void at(final Runnable task, final long uptime) {
                    if (!ui.postAtTime(task, uptime))
                        throw new IllegalStateException(
                            "Popup scheduler stopped"
                        );
                }

                @Override
                public void remove(final Runnable task) {
                    ui.removeCallbacks(task);
                }
            },
            popupBudget,
            () -> !stopped
                && !browserPaused
                && !pageClosed.contains(key)
                && views.owns(key, view)
                && view.isShown()
                && channel.current() != null
                && channel.active(
                    channel.current(),
                    host.getUrl()
                ),
            () -> views.epoch(key, view),
            pending -> {
                if (!views.owns(key, view)) return;
                final MdoBrowserPopups<WebView> currentWindows = windows.get(key);
                final MdoBrowserDocument current = documents.get(key);
                if (current != null) {
                    final boolean blocked = pending
                        || currentWindows != null
                            && !currentWindows.clean();
                    current.block(MdoBrowserDocument.POPUP, blocked);
                }
                if (pending) {
                    cancelCapture(key);
                    if (views.owns(key, view))
                        views.input(key, view).invalidate("popup_pending");
                }
            }
        );
        windows.put(key, core);
        return new MdoBrowserWindowTarget.Windows() {
            @Override
            public boolean create(
                final WebView opener,
                final boolean userInitiated,
                final MdoBrowserPopups.Transport<WebView> transport
            ) {
                if (opener != view || !views.owns(key, view))
                    return false;
                final boolean opened = core.open(transport, userInitiated);
                if (opened) notifyPopup(key);
                return opened;
            }

            @Override
            public void close(final WebView popup) {
                if (popup == view && views.owns(key, view)) {
                    pageClosed.add(key);
                    try {
                        networkRetire(
                            key,
                            view,
                            "network_page_closed"
                        );
                    } catch (final RuntimeException | Error failed) {
                        networkCleanupFailed = true;
                    }
                    core.close();
                    cancelDialog(key);
                    cancelCapture(key);
                    views.stop(key, view);
                    final MdoBrowserDocument document = documents.get(key);
                    if (document != null) document.block(MdoBrowserDocument.POPUP, true);
                    view.stopLoading();
                    views.visibility(key, view, false);
                    view.setVisibility(View.INVISIBLE);
                    notifyPopup(key);
                }
            }
        };
    }

    private void notifyPopup(final String key) {
        if (stopped || port == null) return;
        if (!channel.owns(channel.current(), port, host.getUrl()))
            return;
        try {
            port.postMessage(new WebMessage(new JSONObject()
                .put("channel", "mdo-browser-popup")
                .put("browser", key)
                .toString()));
        } catch (
            final RuntimeException |
            JSONException |
            OutOfMemoryError ignored
        ) {
        }
    }

    private void cancelPopup(final String key) {
        final MdoBrowserPopups<WebView> current = windows.get(key);
        if (current != null) current.cancel();
    }

    private void cancelPopups() {
        for (final MdoBrowserPopups<WebView> current :
            new ArrayList<>(windows.values()))
            current.cancel();
    }

    private JSONObject popupState(
        final String key,
        final JSONObject object) throws JSONException {
        final MdoBrowserPopups<WebView> current = windows.get(key);
        final PopupLink link = popupLinks.get(key);
        final boolean closed = pageClosed.contains(key);
        object.put("popup_capability", current != null && !pageClosed.contains(key))
            .put("popup_pending", current != null && current.busy())
            .put("popup_preparation_required", true)
            .put("popup_preparation_capability", true)
            .put("popup_preparation", popupPreparationState(key))
            .put("popup_cleanup_failed", current != null && !current.clean())
            .put(
                "popup_budget_used",
                popupBudget.used()
            )
            .put("popup_budget_limit", popupBudget.limit)
            .put(
                "close_requested",
                closed
            )
            .put(
                "closed_by_page",
                closed
                    && downloadPageCloseReady(key)
            );
        if (link != null)
            object.put("opener", link.opener).put("popup", link.id)
                .put("popup_attached", link.ready);
        return object;
    }

    private void executePopups(
        final String key,
        final String id,
        final JSONObject request)
        throws JSONException {
        final MdoBrowserPopups<WebView> current = windows.get(key);
        if (current == null) throw new IllegalStateException(
            "popup_unavailable"
        );
        if ("list".equals(request.optString("action"))) {
            final JSONArray popups = new JSONArray();
            final MdoBrowserPopups.Snapshot snapshot = current.snapshot();
            if (snapshot != null) popups.put(
                new JSONObject()
                    .put("id", snapshot.id)
                    .put("url", "about:blank")
                    .put("url_known", false)
                    .put("user_initiated", snapshot.userInitiated)
                    .put("navigation", snapshot.epoch)
            );
            reply(id, new JSONObject().put("popups", popups), null);
            return;
        }
        if (!"dismiss".equals(request.optString("action")))
            throw new IllegalArgumentException("popup_action_invalid");
        reply(
            id,
            new JSONObject().put(
                "dismissed",
                current.dismiss(request.optString("popup"))
            ),
            null
        );
    }

    private void request(JSONObject message) throws Exception {
            String id = message.optString("id");
            String command = message.optString("command");
            String identity = message.optString("browser");
            if (!"mdo-browser".equals(message.optString("channel")) || id.length() != 36) return;
            try {
                if ("capabilities".equals(command)) { reply(id, capabilities(), null); return; }
                if (identity.isEmpty() || identity.length() > 100)
                    throw new IllegalArgumentException("Invalid browser identity");
                automationAdmission(message);
                WebView existing = views.get(identity);
                if ("capture_cancel".equals(command)) { executeCaptureCancel(identity, id, message); return; }
                if ("create".equals(command)) {
                    MdoBrowserChannel<WebMessagePort>.Lease lease = channel.current();
                    boolean intercept = message.optBoolean("automation") || message.optBoolean("intercept_downloads");
                    if (existing == null && intercept && !message.optString("popup").isEmpty()) {
                        executeProtocolPopupCreate(identity, id, message);
                        return;
                    }
                    if (existing == null) nativeCreationAdmission(); else nativeOwnerAdmission();
                    if (existing != null) {
                        if (!views.owns(identity, existing))
                            throw new IllegalStateException("native_view_owner_changed");
                        if (protocolPopupCreatePending(identity))
                            throw new IllegalStateException("popup_transport_unconfirmed");
                        networkAttach(identity, existing, intercept);
                        PopupLink attached = popupLinks.get(identity);
                        if (message.has("popup") && (attached == null ||
                                attached.view != existing ||
                                !attached.id.equals(message.optString("popup")) ||
                                !attached.opener.equals(message.optString("opener")))) {
                            throw new IllegalStateException("popup_binding_mismatch");
                        }
                        if (attached != null && !attached.ready)
                            throw new IllegalStateException("popup_transport_unconfirmed");
                        bounds(existing, message);
                        reply(id, new JSONObject().put("attached", true), null);
                        return;
                    }
                    if (!MdoBrowserCdpPopupNative.creationConfirmed())
                        throw new IllegalStateException("native_popup_creation_unconfirmed");
                    String popupId = message.optString("popup"), opener = message.optString("opener");
                    MdoBrowserPopups<WebView> popup = popupId.isEmpty() ? null : windows.get(opener);
                    if (popupId.isEmpty()) {
                        if (!opener.isEmpty()) throw new IllegalArgumentException("popup_binding_mismatch");
                    } else {
                        MdoBrowserPopups.Snapshot request = popup == null ? null : popup.snapshot();
                        if (opener.equals(identity) || views.get(opener) == null ||
                                request == null || !request.id.equals(popupId))
                            throw new IllegalStateException("popup_request_unavailable");
                    }
                    views.checkNew(identity);
                    String popupUrl = popup == null ? message.optString("url", "about:blank") : "about:blank";
                    if (!"about:blank".equals(popupUrl)) popupUrl = url(popupUrl);
                    WebView view = new WebView(activity);
                    try {
                        WebView openerView = popup == null ? null : views.get(opener);
                        MdoBrowserLifecycle.Fresh<WebView> fresh = popup == null ? null :
                                views.putPopup(identity, openerView, view);
                        if (fresh == null) views.put(identity, view);
                        // Popups get no isolated document binding
                        if (popup == null) bindDocument(identity, view, intercept, lease);
                        else documentFailures.put(identity, "popup_world_unqualified");
                        if (!views.owns(identity, view) || channel.current() != lease)
                            throw new IllegalStateException("native_view_owner_changed");
                        configureBrowserView(identity, view);
                        if (!views.owns(identity, view) || channel.current() != lease)
                            throw new IllegalStateException("native_view_owner_changed");
                        crashed.remove(identity); pageClosed.remove(identity); locations.put(identity, popupUrl);
                        root.addView(view); bounds(view, message);
                        if (!views.owns(identity, view) || channel.current() != lease)
                            throw new IllegalStateException("native_view_owner_changed");
                        loading.put(identity, true);
                        if (popup != null) {
                            WebView slot = fresh.claim(openerView);
                            PopupLink boundPopup = new PopupLink(view, opener, popupId); popupLinks.put(identity, boundPopup);
                            MdoBrowserChannel<WebMessagePort>.Lease replyLease = channel.current();
                            popup.adopt(popupId, slot, (ready, result, error) -> {
                                if (!views.owns(identity, view) ||
                                        popupLinks.get(identity) != boundPopup) {
                                    reply(replyLease, id, null, "popup_binding_lost");
                                    return;
                                }
                                if (!ready) { pageClosed.add(identity); view.setVisibility(View.INVISIBLE);
                                    notifyPopup(identity); reply(replyLease, id, null, result); return; }
                                boundPopup.ready = true;
                                try { reply(replyLease, id, new JSONObject().put("created", true)
                                        .put("popup_attached", true), null); }
                                catch (JSONException completionError) {
                                    reply(replyLease, id, null, "popup_result_invalid"); }
                            });
                            return;
                        }
                        if (intercept) networkBegin(identity, view, id, popupUrl);
                        else { view.loadUrl(popupUrl);
                            reply(id, new JSONObject().put("created", true), null); }
                        return;
                    } catch (RuntimeException | JSONException | OutOfMemoryError creationError) {
                        if (!popupLinks.containsKey(identity)) {
                            try {
                                if (!closeAndDestroyDocument(identity, view))
                                    throw new IllegalStateException("native_view_cleanup_failed");
                            } catch (RuntimeException cleanupError) {
                                IllegalStateException error = new IllegalStateException(
                                        "native_view_cleanup_failed", creationError);
                                error.addSuppressed(cleanupError);
                                throw error;
                            }
                        }
                        throw creationError;
                    }
                }
                if ("close".equals(command)) { executeBrowserClose(identity, id); return; }
                if ("state".equals(command) && crashed.contains(identity)) {
                    reply(id, new JSONObject().put("url", locations.getOrDefault(identity, "about:blank"))
                            .put("loading", false).put("platform", "android-webview")
                            .put("process_failed", true).put("error", errors.get(identity)), null); return; }
                if (existing == null) throw new IllegalStateException("Browser is not ready");
                if ("navigation_cancel".equals(command)) { executeNavigationCancel(identity, id, existing, message);
                    return; }
                networkCommand(identity, existing, command, message.optBoolean("agent"));
                if ("bounds".equals(command)) { bounds(existing, message); reply(id, new JSONObject(), null); return; }
                if ("state".equals(command)) {
                    JSONObject state = new JSONObject().put("url", existing.getUrl()).put("title", existing.getTitle())
                            .put("loading", Boolean.TRUE.equals(loading.get(identity)))
                            .put("can_go_back", existing.canGoBack()).put("can_go_forward", existing.canGoForward())
                            .put("manual", manual.contains(identity)).put("visible", existing.getVisibility() == View.VISIBLE)
                            .put("platform", "android-webview").put("automation", false)
                            .put("browser_use", browserUseSupport())
                            .put("isolated_world", documentState(identity))
                            .put("frame_automation", protocolPopupFrameRouting(identity))
                            .put("navigation", views.epoch(identity, existing))
                            .put("input_busy", views.inputBusy(identity, existing))
                            .put("input_cleanup_confirmed", views.inputClean(identity, existing))
                            .put("native_scale_ready", Double.isFinite(views.scale(identity, existing)))
                            .put("frame_target_keyboard", documents.containsKey(identity))
                            .put("wheel_input", documents.containsKey(identity))
                            .put("hover_input", documents.containsKey(identity))
                            .put("download_capability", false)
                            .put("download_control_capability", downloadControlReady(identity))
                            .put("downloads", downloadList(identity))
                            .put("download_cleanup_confirmed", downloadRetiring() == 0)
                            .put("download_retiring", downloadRetiring())
                            .put("download_error", downloadFailure(identity))
                            .put("native_navigation", networkNavigationState(identity))
                            .put("native_navigation_controls_supported", true)
                            .put("initial_navigation_pending", networkInitialNavigationPending(identity))
                            .put("error_code", errorCodes.getOrDefault(identity, 0))
                            .put("error", errors.getOrDefault(identity, ""));
                    reply(id, popupState(identity, captureState(identity, state)), null); return;
                }
                if ("popups".equals(command)) { executePopups(identity, id, message); return; }
                if ("downloads".equals(command)) { executeDownloads(identity, id, existing, message); return; }
                if ("upload".equals(command)) { executeUpload(identity, id, existing, message); return; }
                if ("chooser".equals(command)) { executeChooser(identity, id, message); return; }
                if ("dialog".equals(command)) { executeDialog(identity, id, message); return; }
                if ("takeover".equals(command) || "release".equals(command)) {
                    if ("release".equals(command) && manual.contains(identity) && message.optBoolean("agent"))
                        throw new IllegalStateException("Only the user can return manual control");
                    if ("takeover".equals(command)) {
                        if (networkTakeoverRequest(identity, existing, id)) return;
                        networkTakeoverAdmission(identity, existing);
                        cdpViews.invalidate(identity, existing, views.epoch(identity, existing), "input_cancelled");
                        networkTakeover(identity, existing);
                    } else if (networkReleaseControl(identity, existing, id, message.optBoolean("agent")))
                        return;
                    manualChooser.cancel(existing);
                    MdoBrowserDocument manualDocument = documents.get(identity);
                    if (manualDocument != null) manualDocument.block(MdoBrowserDocument.MANUAL, "takeover".equals(command));
                    if ("takeover".equals(command)) {
                        cancelUpload(identity);
                        cancelPopup(identity);
                        cancelCapture(identity);
                    }
                    views.manual(identity, existing, "takeover".equals(command));
                    if ("takeover".equals(command)) manual.add(identity); else manual.remove(identity);
                    reply(id, new JSONObject().put("manual", manual.contains(identity)), null); return;
                }
                if (uploadBusy(identity, existing) && !Arrays.asList("navigate", "back", "forward",
                        "reload", "stop").contains(command))
                    throw new IllegalStateException("upload_operation_busy");
                if (!dialogReady(identity, existing) && (!Arrays.asList("navigate", "back", "forward",
                        "reload", "stop").contains(command) &&
                        !chooserFramesAllowed(identity, existing, message)))
                    throw new IllegalStateException("dialog_pending_or_unclean");
                if (manual.contains(identity) && message.optBoolean("agent") && !"snapshot".equals(command) && !"screenshot".equals(command))
                    throw new IllegalStateException("The user has taken control");
                if ("navigate".equals(command)) {
                    String explicitUrl = url(message.getString("url"));
                    if (networkNavigate(identity, existing, id, explicitUrl,
                            message.optBoolean("agent"),
                            message.optLong("timeout_ms", 30000L)))
                        return;
                    performNavigation(identity, existing, command, explicitUrl);
                } else if ("back".equals(command)) {
                    if (networkTraverse(identity, existing, id, "back",
                            message.optBoolean("agent"),
                            message.optLong("timeout_ms", 30000L)))
                        return;
                    performNavigation(identity, existing, command, null);
                } else if ("forward".equals(command)) {
                    if (networkTraverse(identity, existing, id, "forward",
                            message.optBoolean("agent"),
                            message.optLong("timeout_ms", 30000L)))
                        return;
                    performNavigation(identity, existing, command, null);
                } else if ("reload".equals(command)) {
                    if (networkTraverse(identity, existing, id, "reload",
                            message.optBoolean("agent"),
                            message.optLong("timeout_ms", 30000L)))
                        return;
                    performNavigation(identity, existing, command, null);
                } else if ("stop".equals(command)) {
                    networkStop(identity, existing); cancelPopup(identity); cancelDialog(identity);
                    cancelCapture(identity); views.stop(identity, existing);
                    MdoBrowserDocument stopDocument = documents.get(identity);
                    if (stopDocument != null) stopDocument.cancel();
                    existing.stopLoading(); cancelNavigationRequest(identity, existing);
                } else if ("popup_prepare".equals(command)) {
                    executePopupPreparation(identity, id, existing, message);
                    return;
                } else if ("frames".equals(command)) {
                    executeFrames(identity, id, existing, message);
                    return;
                } else if ("automation".equals(command)) {
                    executeDocument(identity, id, message);
                    return;
                } else if ("input".equals(command)) {
                    executeNativeInput(identity, id, existing, message);
                    return;
                } else if ("capture".equals(command)) {
                    executeNativeCapture(identity, id, existing, message);
                    return;
                } else if ("screenshot".equals(command)) {
                    int width = existing.getWidth(), height = existing.getHeight();
                    if (width <= 0 || height <= 0 || (long) width * height > 16_777_216L)
                        throw new IllegalStateException("Browser viewport is too large");
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    existing.draw(new Canvas(bitmap)); ByteArrayOutputStream output = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 65, output); bitmap.recycle();
                    reply(id, new JSONObject().put("data", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)), null);
                    return;
                } else {
                    String expression;
                    String selector = JSONObject.quote(message.optString("selector"));
                    if ("snapshot".equals(command))
                        expression = "({url:location.href,title:document.title,text:(document.body?.innerText||'').slice(0,200000),links:[...document.querySelectorAll('a[href]')].slice(0,100).map(a=>({text:a.innerText,url:a.href}))})";
                    else if ("click".equals(command)) expression = "(()=>{let e="+(message.optString("selector").isEmpty() ? "document.elementFromPoint("+message.optInt("x")+","+message.optInt("y")+")" : "document.querySelector("+selector+")")+";if(!e)throw Error('Element not found');e.click();return true})()";
                    else if ("type".equals(command)) expression = "(()=>{let e=document.querySelector("+selector+");if(!e)throw Error('Element not found');e.focus();e.value="+JSONObject.quote(message.optString("text"))+";e.dispatchEvent(new Event('input',{bubbles:true}));e.dispatchEvent(new Event('change',{bubbles:true}));return true})()";
                    else if ("scroll".equals(command)) expression = "(()=>{scrollBy("+message.optInt("x")+","+message.optInt("y")+");return true})()";
                    else if ("evaluate".equals(command)) expression = message.getString("script");
                    else throw new IllegalArgumentException("Unsupported browser command");
                    long epoch = views.epoch(identity, existing);
                    MdoBrowserChannel<WebMessagePort>.Lease lease = channel.current();
                    WebView target = existing;
                    // Wrap the script so page errors come back as an {ok,error} result
                    expression = "(()=>{try{return {ok:true,value:("+expression+")}}catch(e){return {ok:false,error:String(e.message||e)}}})()";
                    existing.evaluateJavascript(expression, result -> {
                        // The result only counts for the same view and navigation it was started on
                        if (!views.owns(identity, target) || views.epoch(identity, target) != epoch) {
                            reply(lease, id, null,
                                    "Browser document changed; execution result is unconfirmed");
                            return;
                        }
                        try {
                        JSONObject envelope = new JSONObject(result);
                        reply(lease, id, envelope,
                                envelope.optBoolean("ok") ? null
                                        : envelope.optString("error", "Browser execution failed"));
                        } catch (Exception error) {
                            reply(lease, id, null, "Browser returned an invalid result");
                        }
                    });
                    return;
                }
                reply(id, new JSONObject().put("accepted", true), null);
            } catch (Exception error) {
                reply(id, null, error.getMessage());
            }
    }

    void pause() {
        manualChooser.pause();
        browserPaused = true;
        cancelPopupControls();
        cancelPopups();
        cancelDialogs();
        blockDocuments(MdoBrowserDocument.BACKGROUND, true);
        views.background(true);
    }

    void resume() {
        manualChooser.resume();
        browserPaused = false;
        MdoBrowserCdpPopupNative.reconcileRetirements();
        views.background(false);
        blockDocuments(MdoBrowserDocument.BACKGROUND, false);
        resumePopupNetworks();
    }

    private void resumePopupNetworks() {
        for (NetworkEntry entry : new ArrayList<>(networkViews.values())) {
            if (entry.popup != null) entry.popup.watch();
        }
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

    interface ProtocolPopupNetworkReady {
        void ready(PopupNetwork network) throws IOException;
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

    interface ProtocolPopupCreated {
        void ready(MdoBrowserCdpPopupNative popupNative,
                MdoBrowserCdpPopupNative.Created created) throws IOException;
    }

    interface ProtocolPopupReady {
        void ready(MdoBrowserCdpPopupNative.Promotion promotion,
                MdoBrowserCdpPopupBroker.Handoff handoff) throws java.io.IOException;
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

    private static final class UploadAction {

        final UploadEntry source;
        final MdoBrowserCdpFileInput target;
        final MdoBrowserCdpMarker marker;
        final Object channel;
        final String key;
        MdoBrowserUploadCoordinator coordinator;
        String ticket;
        boolean released;

        UploadAction(
                UploadEntry source,
                MdoBrowserCdpFileInput target,
                MdoBrowserCdpMarker marker,
                Object channel,
                String key
        ) {
            this.source = source;
            this.target = target;
            this.marker = marker;
            this.channel = channel;
            this.key = key;
        }
    }

    private static final class PopupPageWarmup implements MdoBrowserCdpWorker.Operation {

        @Override
        public byte[] run(
                MdoBrowserCdpBinding binding,
                MdoBrowserCdpWorker.Deadline deadline
        ) throws IOException {
            return new byte[] {
                    inventoryState(binding.frames().inventory(deadline))
            };
        }

        // Returns 0 while the top frame is still loading, 1 once it is loaded with an isolated world.
        static byte inventoryState(org.json.JSONObject json) throws IOException {
            org.json.JSONArray frames = json.optJSONArray("frames");
            if (!Boolean.TRUE.equals(json.opt("ok"))
                    || frames == null
                    || frames.length() > 32) {
                throw new IOException(
                        "cdp_popup_page_inventory_invalid"
                );
            }
            org.json.JSONObject top = null;
            for (int i = 0; i < frames.length(); i++) {
                org.json.JSONObject frame =
                        frames.optJSONObject(i);
                if (frame == null) {
                    throw new IOException(
                            "cdp_popup_page_inventory_invalid"
                    );
                }
                if ("f0".equals(frame.opt("id"))) {
                    if (top != null) {
                        throw new IOException(
                                "cdp_popup_page_inventory_invalid"
                        );
                    }
                    top = frame;
                }
            }
            if (top == null
                    || !(top.opt("loading") instanceof Boolean)
                    || !(top.opt("isolated") instanceof Boolean)) {
                throw new IOException(
                        "cdp_popup_page_inventory_invalid"
                );
            }
            if (top.optBoolean("loading")) {
                return 0;
            }
            if (!top.optBoolean("isolated")) {
                throw new IOException(
                        "cdp_popup_page_world_unavailable"
                );
            }
            return 1;
        }
    }
}
