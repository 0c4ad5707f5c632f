package org.bratedex.android;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowser {
    private static final class PopupLink {
        final WebView view;
        final String opener;
        final String id;
        boolean ready;

        PopupLink(final WebView view, final String opener, final String id) {
            this.view = view;
            this.opener = opener;
            this.id = id;
        }
    }

    private boolean browserPaused;
    private JSONObject browserUseSupport;
    private boolean nativeViewCleanupFailed;
    private boolean networkCleanupFailed;
    private WebMessagePort port;
    private boolean stopped;
    private final MdoBrowserChannel<WebMessagePort> channel =
        new MdoBrowserChannel<>();
    private final Set<String> manual = new HashSet<>();
    private final Set<WebView> nativeRetiringViews;
    private final Map<String, Boolean> loading = new HashMap<>();
    private final Map<String, String> errors = new HashMap<>();
    private final Map<String, Integer> errorCodes = new HashMap<>();
    private final Set<String> crashed = new HashSet<>();
    private final Map<String, String> locations = new HashMap<>();

    private final Map<String, MdoBrowserDocument> documents;
    private final Map<String, MdoBrowserPopups<WebView>> windows;
    private final Map<String, PopupLink> popupLinks;
    private final Set<String> pageClosed;
    private final MdoBrowserPopups.Budget popupBudget;
    private final WebView host;
    private final MdoBrowserLifecycle<WebView> views;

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
                final boolean owned = views.owns(key, changed);
                if (owned) cancelCapture(key);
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
                    current.block(32, blocked);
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
                    if (document != null) document.block(32, true);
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

}
