/*
 * Bridges WebView file chooser requests to the system open-document picker, keeping at most one
 * Pending request at a time and routing the activity result back to the WebView callback. Every
 * entry point must run on the main looper. Callbacks are claimed by identity, so a callback that
 * arrives again is acknowledged without opening a second picker. A reply is delivered at most once
 * because complete clears it before calling it. The value is dropped if the chooser is closed or
 * failed, the deadline has passed, or the owner check no longer holds. The static request counter
 * survives save and restore, and new pickers stop once it passes LAST.
 */
package org.bratedex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Launches the system document picker for WebView file chooser requests.
 * Request codes are process-wide and monotonic, so a result can never find
 * another instance's still-pending request.
 */
final class MdoBrowserManualChooser implements AutoCloseable {
    private static final String SAVED = "mdo.browser.manual.chooser.next";
    /**
     * 0x6000 to 0x7fff gives 8192 request codes per process. next is static, so every instance
     * draws from the same counter. Once it reaches LAST + 1, open rejects all further requests.
     */
    private static final int FIRST = 0x6000;
    private static final int LAST = 0x7fff;
    private static int next = FIRST;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak references let a repeated callback be recognized without keeping old callbacks alive.
     * claim caps the list at 128 entries.
     */
    private final ArrayList<WeakReference<ValueCallback<Uri[]>>> seen =
            new ArrayList<>();
    private boolean resumed;
    private boolean closed;
    /** Poisons the exposed handle if a framework reply cannot be proven exact. */
    private boolean failed;
    /**
     * Once set, claim refuses every new callback.
     */
    private boolean identityUncertain;
    /**
     * A strong reference to the newest callback, so known still matches it if its weak entry has
     * been cleared.
     */
    private ValueCallback<Uri[]> last;
    private Pending pending;

    private static final class Pending {
        final int code;
        WebView view;
        ValueCallback<Uri[]> reply;
        BooleanSupplier original;
        Runnable unblock;
        Runnable timer;
        final boolean multiple;
        final long deadline;
        /**
         * Set by result so a re-entrant result with the same code during delivery is consumed
         * without a second completion.
         */
        boolean handling;

        Pending(int code, WebView view, ValueCallback<Uri[]> reply,
                BooleanSupplier original, Runnable unblock, boolean multiple) {
            this.code = code;
            this.view = view;
            this.reply = reply;
            this.original = original;
            this.unblock = unblock;
            this.multiple = multiple;
            // The deadline is 120 seconds on the uptime clock, the same clock that the handler's
            // postAtTime uses.
            deadline = SystemClock.uptimeMillis()
                    + 120000L;
        }
    }

    private static final class Timeout implements Runnable {
        /**
         * Weak so a timeout still queued on the main handler does not keep the chooser alive.
         */
        final WeakReference<MdoBrowserManualChooser> owner;
        final int code;

        Timeout(MdoBrowserManualChooser owner, int code) {
            this.owner = new WeakReference<>(owner);
            this.code = code;
        }

        @Override
        public void run() {
            MdoBrowserManualChooser chooser = owner.get();
            if (chooser != null) chooser.expire(code);
        }
    }

    MdoBrowserManualChooser(Activity activity) {
        this.activity = activity;
    }

    private void ui() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Manual chooser requires UI");
        }
    }

    void restore(Bundle state) {
        ui();
        if (state == null) return;
        int saved = state.getInt(SAVED, next);
        // A saved value in [FIRST, LAST + 1] can only raise next, so codes issued before the save
        // are not reused. Anything else disables new pickers. Example: with next 0x6005, a saved
        // 0x6010 gives 0x6010, and a saved 5 gives 0x8000.
        next = saved >= FIRST && saved <= LAST + 1 ? Math.max(next, saved) : LAST + 1;
    }

    void save(Bundle state) {
        ui();
        state.putInt(SAVED, next);
    }

    void resume() {
        ui();
        resumed = true;
    }

    void pause() {
        ui();
        resumed = false;
    }

    boolean busy(WebView view) {
        ui();
        // True only while this view's reply is still undelivered.
        return pending != null && pending.view == view && pending.reply != null;
    }

    /** True when a new picker may be started. */
    boolean ready() {
        ui();
        return !closed && !failed && pending == null;
    }

    boolean clean() {
        ui();
        return !failed;
    }

    boolean awaitingResult() {
        ui();
        // complete never clears pending. After cancel, invalidate, a timeout or a failure after
        // launch, the slot stays occupied with a null reply until result sees the matching code.
        // Meanwhile ready stays false and this reports true.
        return pending != null && pending.reply == null;
    }

    private boolean known(ValueCallback<Uri[]> callback) {
        // Scans newest first and prunes cleared references along the way.
        if (last == callback) return true;
        for (int i = seen.size() - 1; i >= 0; i--) {
            ValueCallback<Uri[]> previous = seen.get(i).get();
            if (previous == null) seen.remove(i);
            else if (previous == callback) return true;
        }
        return false;
    }

    private boolean claim(ValueCallback<Uri[]> callback) {
        if (identityUncertain) return false;
        // Reaching 128 remembered callbacks poisons the chooser instead of risking a repeated
        // callback going unrecognized.
        if (seen.size() >= 128) {
            failed = true;
            identityUncertain = true;
            return false;
        }
        last = callback;
        // If storing the reference runs out of memory, the callback is still treated as claimed,
        // but failed makes open reject it.
        try {
            seen.add(new WeakReference<>(callback));
        } catch (OutOfMemoryError error) {
            failed = true;
            identityUncertain = true;
        }
        return true;
    }

    private void complete(Pending request, Uri[] value) {
        // All fields are captured and cleared before any outside code runs, so re-entrant calls
        // see the request as finished and cannot deliver twice.
        ValueCallback<Uri[]> reply = request.reply;
        Runnable unblock = request.unblock;
        BooleanSupplier original = request.original;
        request.reply = null;
        request.view = null;
        request.original = null;
        request.unblock = null;
        if (request.timer != null) {
            try { handler.removeCallbacks(request.timer); } catch (RuntimeException | OutOfMemoryError e) { }
            request.timer = null;
        }
        // unblock runs before the reply. If it throws, the chooser is poisoned and the reply
        // receives null.
        if (unblock != null) {
            try { unblock.run(); } catch (RuntimeException | OutOfMemoryError error) {
                failed = true;
                value = null;
            }
        }
        try {
            // A non-null value survives only while the chooser is open and unpoisoned, the
            // deadline has not passed and the owner check still holds. If that check throws, the
            // value is replaced with null.
            if (value != null && (closed || failed
                    || SystemClock.uptimeMillis() >= request.deadline
                    || original == null || !original.getAsBoolean())) value = null;
        } catch (RuntimeException | OutOfMemoryError error) {
            value = null;
        }
        if (reply != null) {
            try { reply.onReceiveValue(value); }
            catch (RuntimeException | OutOfMemoryError error) { failed = true; }
        }
    }

    private boolean valid(Pending request) {
        return !closed && !failed && request.reply != null
                && SystemClock.uptimeMillis() < request.deadline
                && request.original != null && request.original.getAsBoolean();
    }

    /**
     * Timer callback: re-arms until the deadline has passed, then cancels the
     * pending request.
     */
    private void expire(int code) {
        ui();
        Pending request = pending;
        // Ignores stale timers whose code no longer matches, and requests that were already
        // answered.
        if (request == null || request.code != code || request.reply == null) return;
        try {
            // A timer that fires before the deadline is re-posted for the deadline. If posting
            // fails, the chooser is poisoned and the request is cancelled now.
            if (SystemClock.uptimeMillis() < request.deadline) {
                if (!handler.postAtTime(request.timer, request.deadline)) {
                    failed = true;
                } else return;
            }
        } catch (RuntimeException | OutOfMemoryError error) { failed = true; }
        complete(request, null);
    }

    void cancel(WebView view) {
        ui();
        if (pending != null && pending.view == view) complete(pending, null);
    }

    void invalidate() {
        ui();
        if (pending != null) complete(pending, null);
    }

    boolean open(WebView view, ValueCallback<Uri[]> callback,
                 WebChromeClient.FileChooserParams params,
                 BooleanSupplier original, Runnable beforeStart,
                 Runnable unblock) {
        ui();
        if (view == null || callback == null) return false;
        // A callback seen before is reported as handled and is not answered again.
        if (known(callback)) return true;
        // Returning false without claiming leaves the callback to the caller. From here on the
        // callback is claimed, so every exit answers it and returns true.
        if (params == null || !claim(callback)) return false;
        if (closed || failed || !resumed || pending != null || next > LAST) {
            reject(callback);
            return true;
        }
        Pending started = null;
        boolean dispatched = false;
        try {
            if (!original.getAsBoolean()) {
                reject(callback);
                return true;
            }
            String[] acceptTypes;
            int mode = params.getMode();
            if (mode != FileChooserParams.MODE_OPEN
                    && mode != FileChooserParams.MODE_OPEN_MULTIPLE) {
                reject(callback);
                return true;
            }
            acceptTypes = params.getAcceptTypes();
            // More than 16 accept types is rejected outright. An entry over 256 characters throws,
            // and the catch below rejects it.
            if (acceptTypes != null && acceptTypes.length > 16) {
                reject(callback);
                return true;
            }
            LinkedHashSet<String> mimeTypes = new LinkedHashSet<>();
            if (acceptTypes != null) for (String item : acceptTypes) {
                if (item != null && item.length() > 256) {
                    throw new IllegalArgumentException("Chooser metadata too large");
                }
                if (item == null || item.trim().isEmpty()) continue;
                String mime = item.trim().toLowerCase(Locale.ROOT);
                if (mime.length() > 128 || !mime.matches(
                        "(?:[a-z0-9!#$&^_.+-]+|\\*)/(?:[a-z0-9!#$&^_.+-]+|\\*)")) {
                    mimeTypes.clear();
                    mimeTypes.add("*/*");
                    break;
                }
                mimeTypes.add(mime);
            }
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mimeTypes.size() == 1 ? mimeTypes.iterator().next()
                            : "*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                            mode == FileChooserParams.MODE_OPEN_MULTIPLE);
            if (mimeTypes.size() > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES,
                    mimeTypes.toArray(new String[0]));
            // The request code is consumed here even if the launch fails later.
            started = new Pending(next++, view, callback, original, unblock,
                    mode == FileChooserParams.MODE_OPEN_MULTIPLE);
            started.timer = new Timeout(this, started.code);
            pending = started;
            // beforeStart runs with pending already set; valid then rechecks that nothing closed,
            // poisoned or answered the request meanwhile.
            beforeStart.run();
            if (!valid(started)) throw new IllegalStateException("Manual chooser owner changed");
            if (!handler.postAtTime(started.timer, started.deadline)) {
                throw new IllegalStateException("Manual chooser scheduler stopped");
            }
            // Set before the launch. If startActivityForResult throws something other than
            // ActivityNotFoundException, the picker may still have started, so pending is kept to
            // absorb a late result.
            dispatched = true;
            activity.startActivityForResult(intent, started.code);
            return true;
        } catch (ActivityNotFoundException error) {
            if (started != null) {
                // The reply was already delivered, for example from inside beforeStart, so there
                // is nothing left to answer.
                if (started.reply == null) return true;
                if (pending == started) {
                    pending = null;
                    complete(started, null);
                    return true;
                }
                // Another request has taken the slot. The reference is dropped here and the
                // callback is answered directly.
                started.reply = null;
            }
            reject(callback);
            return true;
        } catch (RuntimeException | OutOfMemoryError error) {
            if (started != null) {
                if (started.reply == null) return true;
                if (pending == started) {
                    if (!dispatched) pending = null;
                    complete(started, null);
                    return true;
                }
                started.reply = null;
            }
            reject(callback);
            return true;
        }
    }

    /**
     * Entry point for WebChromeClient file chooser requests. Returns null for
     * chooser modes this class does not handle.
     */
    Boolean openHost(WebView view, ValueCallback<Uri[]> callback,
                     WebChromeClient.FileChooserParams params,
                     BooleanSupplier original) {
        ui();
        if (view == null || callback == null) return Boolean.FALSE;
        if (known(callback)) return Boolean.TRUE;
        if (params == null) return Boolean.FALSE;
        try {
            int mode = params.getMode();
            // null tells the caller that other chooser modes are left for it to handle.
            if (mode != FileChooserParams.MODE_OPEN
                    && mode != FileChooserParams.MODE_OPEN_MULTIPLE) return null;
        } catch (RuntimeException | OutOfMemoryError error) { /* open() rejects */ }
        // Empty hooks: host-driven requests need no preparation or unblocking step.
        return open(view, callback, params, original, () -> { }, () -> { });
    }

    private void reject(ValueCallback<Uri[]> callback) {
        try { callback.onReceiveValue(null); }
        catch (RuntimeException | OutOfMemoryError error) { failed = true; }
    }

    boolean result(int requestCode, int resultCode, Intent data) {
        ui();
        // Codes outside the range belong to other callers. A code inside the range with no
        // matching pending request is still consumed.
        if (requestCode < FIRST || requestCode > LAST) return false;
        if (pending == null
                || pending.code != requestCode || pending.handling) return true;
        Pending handled = pending;
        handled.handling = true;
        Uri[] value = null;
        try {
            // Validity is checked both before and after reading, so a request closed or expired
            // during the read gets null.
            if (valid(handled)) {
                value = MdoBrowserPickerUris.read(
                        activity, resultCode, data, handled.multiple);
                if (!valid(handled)) value = null;
            }
        } catch (RuntimeException | OutOfMemoryError error) {
            // Fall through so the request is still completed.
        } finally {
            // Clearing in finally frees the slot even when reading throws.
            if (pending == handled) pending = null;
        }
        complete(handled, value);
        return true;
    }

    /** Terminal: cancels any pending picker and refuses new ones. */
    @Override
    public void close() {
        ui();
        if (closed) return;
        // Marks the chooser closed before invalidating, so complete drops any value it would
        // otherwise deliver.
        closed = true;
        resumed = false;
        invalidate();
    }
}
