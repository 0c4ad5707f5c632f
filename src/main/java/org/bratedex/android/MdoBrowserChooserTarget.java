/*
 * Routes file-chooser requests from one WebView to one of three handlers: a private picker when it
 * accepts the requested types, the intercepting chooser tracker while interception is on, or an
 * optional manual opener otherwise. These requests must arrive on the main thread. The tracker
 * records each callback it has claimed, so a repeated delivery of the same callback returns true
 * without reopening anything. The catch paths use that record to decide whether this class must
 * still send a null result itself. Both schedulers post to a main-looper handler, and teardown
 * must call close before viewDestroyed.
 */
package org.bratedex.android;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

final class MdoBrowserChooserTarget extends MdoBrowserWindowTarget {
    /**
     * Fallback used only while interception is off. The value from open is what onShowFileChooser
     * returns, and cancel runs on close.
     */
    interface Manual { boolean open(ValueCallback<Uri[]> callback, FileChooserParams params); void cancel(); }
    final MdoBrowserChoosers choosers;
    final MdoBrowserPrivatePicker privatePicker;
    private final Manual manual;

    /**
     * Builds a target with no manual fallback, so requests that arrive while interception is off
     * return false.
     */
    MdoBrowserChooserTarget(WebView view, BooleanSupplier owned, LongSupplier navigation, MdoBrowserDialogs.Listener listener, LongConsumer cancelled, MdoBrowserWindowTarget.Windows windows, MdoBrowserChoosers.Listener chooserListener) {
        this(view, owned, navigation, listener, cancelled, windows, chooserListener, null);
    }

    MdoBrowserChooserTarget(WebView view, BooleanSupplier owned, LongSupplier navigation, MdoBrowserDialogs.Listener listener, LongConsumer cancelled, MdoBrowserWindowTarget.Windows windows, MdoBrowserChoosers.Listener chooserListener, Manual manual) {
        super(view, owned, navigation, listener, cancelled, windows); this.manual = manual;
        // Both schedulers post to the main looper, the thread onShowFileChooser requires. A
        // rejected post throws, so the caller's failure path runs instead of leaving a timer that
        // never fires.
        Handler handler = new Handler(Looper.getMainLooper());
        choosers = new MdoBrowserChoosers(view, new MdoBrowserChoosers.Scheduler() {
            public long now() { return SystemClock.uptimeMillis(); }
            public void at(Runnable runnable, long time) { if (!handler.postAtTime(runnable, time)) throw new IllegalStateException("Chooser scheduler stopped"); }
            public void remove(Runnable runnable) { handler.removeCallbacks(runnable); }
        }, owned, navigation, chooserListener);
        privatePicker = new MdoBrowserPrivatePicker(view, choosers, new MdoBrowserPrivatePicker.Scheduler() {
            public long now() { return SystemClock.elapsedRealtime(); }
            // Deadlines are in elapsed-realtime; convert the remaining delay onto the handler's uptime clock.
            public void at(Runnable runnable, long elapsed) { long delay = Math.max(0L, elapsed - SystemClock.elapsedRealtime()); long due = SystemClock.uptimeMillis(); if (due < 0L || due > Long.MAX_VALUE - delay || !handler.postAtTime(runnable, due + delay)) throw new IllegalStateException("Private picker scheduler stopped"); }
            public void remove(Runnable runnable) { handler.removeCallbacks(runnable); }
        }, owned, navigation);
    }

    public boolean onShowFileChooser(WebView source, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Returning false leaves the callback unused, so foreign views, null callbacks and
        // off-thread calls get no answer here.
        if (source != view || callback == null || Looper.myLooper() != Looper.getMainLooper()) return false;
        // A tracked callback was handled before, so it gets true without a second answer. Without
        // params, only a pending private picker leads to an answer, through rejectPrivate.
        if (choosers.known(callback)) return true; if (params == null) return privatePicker.pending() ? rejectPrivate(callback) : false;
        // reply is kept outside the try so the catch can reuse it for rejectMetadata. A failure
        // that leaves the callback untracked and no private picker pending falls through to the
        // routes below.
        MdoBrowserPrivatePickerReply reply = null; try {
            String[] accept = params.getAcceptTypes();
            if (privatePicker.handles(accept)) { reply = new MdoBrowserPrivatePickerReply(view.getContext(), callback); return privatePicker.open(source, callback, reply, params.getMode(), accept, params.isCaptureEnabled()); }
        } catch (RuntimeException | OutOfMemoryError failed) { if (choosers.known(callback)) { privatePicker.metadataFailed(); return true; } if (privatePicker.pending()) return reply != null ? privatePicker.rejectMetadata(view, callback, reply) : rejectPrivate(callback); }
        if (!choosers.intercepting()) {
            // The manual route applies only while interception is off. claimManual records the
            // callback, so a repeat delivery stops at the known check above.
            if (manual == null || !choosers.claimManual(callback)) return false;
            try { return manual.open(callback, params); }
            catch (RuntimeException | OutOfMemoryError failed) { try { callback.onReceiveValue(null); } catch (RuntimeException | OutOfMemoryError ignored) { choosers.rejectionFailed(); } return true; }
        }
        // The response sends null to the callback whenever the tracker cancels, expires or rejects
        // the request.
        try { return choosers.open(callback, () -> callback.onReceiveValue(null), params.getMode(), params.getAcceptTypes(), params.isCaptureEnabled()); }
        catch (RuntimeException | OutOfMemoryError failed) {
            // If open threw after claiming the callback, the tracker owns it. Otherwise rejectOnce
            // claims it now so the null answer is sent once, and false is returned when
            // interception has stopped.
            if (choosers.known(callback)) return true;
            if (!choosers.rejectOnce(callback)) return false;
            try { callback.onReceiveValue(null); } catch (RuntimeException | OutOfMemoryError ignored) { choosers.rejectionFailed(); }
            return true;
        }
    }

    /**
     * Answers a callback while a private picker is pending. If that rejection throws, the tracker
     * is marked failed, and the callback is answered directly only when claimPrivate records it as
     * new. metadataFailed runs on every path of the catch.
     */
    private boolean rejectPrivate(ValueCallback<Uri[]> callback) {
        try { return privatePicker.rejectMetadata(view, callback, new MdoBrowserPrivatePickerReply(view.getContext(), callback)); }
        catch (RuntimeException | OutOfMemoryError failed) { choosers.rejectionFailed(); if (choosers.known(callback)) { privatePicker.metadataFailed(); return true; } if (!choosers.claimPrivate(callback)) { privatePicker.metadataFailed(); return false; } try { callback.onReceiveValue(null); } catch (RuntimeException | OutOfMemoryError ignored) { choosers.rejectionFailed(); } privatePicker.metadataFailed(); return true; }
    }
    /**
     * Closes the private picker, manual opener, tracker and window target in that order. The
     * tracker's close must precede viewDestroyed.
     */
    public void close() { privatePicker.close(); if (manual != null) manual.cancel(); choosers.close(); super.close(); }
    /**
     * Needs close first, since the tracker's viewDestroyed throws for an unclosed or different
     * view.
     */
    void viewDestroyed() { privatePicker.viewDestroyed(view); choosers.viewDestroyed(view); super.viewDestroyed(); }
}
