package org.bratedex.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowser {
    private final Activity activity;
    private final FrameLayout root;
    private final MdoBrowserLifecycle<WebView> views;
    private final Map<String, MdoBrowserDocument> documents;
    private final Map<String, String> documentFailures;
    private final MdoBrowserCdpRegistry<WebView> cdpViews;
    private final Set<String> manual = new HashSet<>();
    private final Map<String, Boolean> loading = new HashMap<>();
    private final Map<String, String> errors = new HashMap<>();
    private final Map<String, Integer> errorCodes = new HashMap<>();
    private final Set<String> crashed = new HashSet<>();
    private final Map<String, String> locations = new HashMap<>();
    private final MdoBrowserChannel<WebMessagePort> channel = new MdoBrowserChannel<>();
    private final Map<String, MdoBrowserPopups<WebView>> windows;
    private final Set<String> pageClosed;
    private final MdoBrowserManualChooser manualChooser;
    private JSONObject browserUseSupport;

    private static final class PopupLink {
        final WebView view;
        final String opener;
        final String id;
        boolean ready;

        PopupLink(WebView view, String opener, String id) {
            this.view = view;
            this.opener = opener;
            this.id = id;
        }
    }

    private final Map<String, PopupLink> popupLinks;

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
                    if (manualDocument != null) manualDocument.block(4, "takeover".equals(command));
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

}
