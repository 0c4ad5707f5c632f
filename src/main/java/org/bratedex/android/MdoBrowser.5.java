package org.bratedex.android;
import android.util.Base64;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowser {
    private final Set<String> manual = new HashSet<>();
    private final MdoBrowserChannel<WebMessagePort> channel = new MdoBrowserChannel<>();
    private final Map<String, NetworkEntry> networkViews = new HashMap<>();
    private final MdoBrowserCdpWorker cdpWorker;
    private final Map<String, PopupPreparation> protocolPopupPreparations;
    private final Map<String, CaptureEntry> captures;
    private final Map<String, MdoBrowserDialogTarget> dialogs;
    private final Map<String, MdoBrowserPopups<WebView>> windows;
    private final Set<String> pageClosed;
    private final WebView host;
    private final MdoBrowserLifecycle<WebView> views;
    private boolean browserPaused;
    private boolean stopped;

    private static final class CaptureIdentity { String document; }
    private static final class CaptureEntry {
        final WebView view;
        final MdoBrowserCaptureTarget target;
        final CaptureIdentity identity;
        final MdoBrowserCapture capture;
        String requestKey;

        CaptureEntry(WebView view, MdoBrowserCaptureTarget target, CaptureIdentity identity) {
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
}
