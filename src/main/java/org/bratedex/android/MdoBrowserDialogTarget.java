/*
 * Receives JavaScript alert, confirm, prompt and beforeunload requests for one WebView and hands
 * each to a MdoBrowserDialogs tracker. With each request goes a response that confirms or cancels
 * the page's JsResult. The tracker's scheduler posts on the main looper using uptime. When a
 * beforeunload is declined, the navigation value read as the dialog arrived goes to the
 * cancellation consumer. close and viewDestroyed only forward to the tracker.
 */
package org.bratedex.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

class MdoBrowserDialogTarget extends WebChromeClient implements AutoCloseable {
    final WebView view;
    final MdoBrowserDialogs dialogs;
    private final LongSupplier navigation;
    private final LongConsumer beforeUnloadCancelled;

    MdoBrowserDialogTarget(
            WebView selected,
            BooleanSupplier ownership,
            LongSupplier activeNavigation,
            MdoBrowserDialogs.Listener listener) {
        // Uses a consumer that ignores beforeunload cancellations.
        this(selected, ownership, activeNavigation, listener, ignored -> { });
    }

    MdoBrowserDialogTarget(
            WebView selected,
            BooleanSupplier ownership,
            LongSupplier activeNavigation,
            MdoBrowserDialogs.Listener listener,
            LongConsumer cancelledBeforeUnload) {
        view = selected;
        navigation = activeNavigation;
        beforeUnloadCancelled = cancelledBeforeUnload;
        // A rejected post throws instead of leaving a timer that never runs.
        Handler handler = new Handler(Looper.getMainLooper());
        dialogs = new MdoBrowserDialogs(selected, new MdoBrowserDialogs.Scheduler() {
            @Override
            public long now() {
                return SystemClock.uptimeMillis();
            }

            @Override
            public void at(Runnable operation, long uptimeMillis) {
                if (!handler.postAtTime(operation, uptimeMillis)) {
                    throw new IllegalStateException("Dialog scheduler stopped");
                }
            }

            @Override
            public void remove(Runnable operation) {
                handler.removeCallbacks(operation);
            }
        }, ownership, activeNavigation, listener);
    }

    private boolean receive(WebView source, String type, String url, String message,
            String value, JsResult result) {
        // Returning false leaves dialogs from other views to default handling. A null result has
        // nothing to answer, so it counts as handled.
        if (source != view) return false;
        if (result == null) return true;
        try {
            // Read before opening, so the consumer gets the navigation value from when the dialog
            // arrived even if it changed before the user answered.
            long reported = navigation.getAsLong();
            dialogs.open(result, (accepted, text) -> {
                // Prompts confirm with the entered text, and other dialogs confirm with no value.
                // Example: a declined beforeunload calls cancel, then reports the stored
                // navigation value.
                if (!accepted) result.cancel();
                else if (result instanceof JsPromptResult)
                    ((JsPromptResult) result).confirm(text);
                else result.confirm();
                if (!accepted && "beforeunload".equals(type))
                    beforeUnloadCancelled.accept(reported);
            }, type, url, message, value);
        } catch (OutOfMemoryError failure) {
            // Only out-of-memory errors are caught here. If rejectOnce claims the result, the
            // failure is recorded and the page's dialog is cancelled, and a throwing cancel is
            // recorded again.
            if (dialogs.rejectOnce(result)) {
                dialogs.rejectionFailed();
                try { result.cancel(); }
                catch (RuntimeException | OutOfMemoryError secondary) {
                    dialogs.rejectionFailed();
                }
            }
        }
        // A dialog from this view that gets this far counts as handled, including one rejected
        // after a failure.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView source, String url, String message, JsResult result) {
        return receive(source, "alert", url, message, null, result);
    }

    @Override
    public boolean onJsConfirm(WebView source, String url, String message, JsResult result) {
        return receive(source, "confirm", url, message, null, result);
    }

    @Override
    public boolean onJsPrompt(WebView source, String url, String message, String value,
            JsPromptResult result) {
        return receive(source, "prompt", url, message, value, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView source, String url, String message, JsResult result) {
        return receive(source, "beforeunload", url, message, null, result);
    }

    @Override
    public void close() {
        dialogs.close();
    }

    void viewDestroyed() {
        dialogs.viewDestroyed(view);
    }
}
