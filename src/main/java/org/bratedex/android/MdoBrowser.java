package org.bratedex.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.FrameLayout;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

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
        new MdoBrowserPopups.Budget(8);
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
        blockDocuments(1, true);
        if (port != null) {
            port.close();
        }
        WebMessagePort[] ports = host.createWebMessageChannel();
        port = ports[0];
        MdoBrowserChannel.Lease lease = channel.attach(origin, port);
        blockDocuments(1, false);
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
        blockDocuments(1, true);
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

    private void networkCommand(String key, WebView view, String action, boolean document) {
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
                    && (document || !manual.contains(key))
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
                    && (document || Arrays.asList(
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
                document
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
                if (document) {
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

}
