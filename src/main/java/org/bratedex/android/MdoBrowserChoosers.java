/*
 * Tracks at most one pending intercepted file-chooser request for one view, on the thread that
 * built it. Each callback token is claimed once into a weakly held list so duplicates are
 * recognised. open turns a claimed token into the active Pending with a 120-second deadline and an
 * Expiry timer, and finish answers it through Response.cancel. snapshot, ready and cancel(id)
 * first re-check the active request against ownership, navigation and deadline. The listener hears
 * blocked while a request is active or a failure has latched, and that failure stays until
 * viewDestroyed resets everything after close.
 */
package org.bratedex.android;

import android.webkit.WebChromeClient.FileChooserParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

final class MdoBrowserChoosers implements AutoCloseable {
    /**
     * The only way this class answers a request; finish and reject call it.
     */
    interface Response { void cancel(); }

    /**
     * now and the times passed to at must share one time base, since deadlines are computed from
     * now.
     */
    interface Scheduler {
        long now();
        void at(Runnable operation, long uptimeMillis);
        void remove(Runnable operation);
    }

    interface Listener { void blocked(boolean blocked); }

    /**
     * cancelable turns false once finish has started sending, or once a failed response left the
     * request unclean.
     */
    static final class Snapshot {
        final String id;
        final int mode;
        final boolean multiple;
        final boolean directory;
        final boolean capture;
        final long navigation;
        final List<String> accept;
        final boolean cancelable;

        Snapshot(Pending pending) {
            id = pending.id;
            mode = pending.mode;
            multiple = mode == FileChooserParams.MODE_OPEN_MULTIPLE;
            directory = mode == FileChooserParams.MODE_OPEN_FOLDER;
            capture = pending.capture;
            navigation = pending.navigation;
            accept = pending.accept;
            cancelable = !pending.sending && !pending.unclean;
        }
    }

    /**
     * effectMayHaveOccurred is true once Response.cancel was called. cleanupConfirmed is false
     * while the failure flag is set.
     */
    static final class Result {
        final boolean ok;
        final String code;
        final boolean effectMayHaveOccurred;
        final boolean cleanupConfirmed;

        Result(boolean ok, String code, boolean effectMayHaveOccurred, boolean cleanupConfirmed) {
            this.ok = ok;
            this.code = code;
            this.effectMayHaveOccurred = effectMayHaveOccurred;
            this.cleanupConfirmed = cleanupConfirmed;
        }
    }

    /**
     * Holds the owner weakly so a posted timer does not keep the tracker alive. It carries only
     * the id, and expire ignores ids that are no longer active.
     */
    private static final class Expiry implements Runnable {
        final WeakReference<MdoBrowserChoosers> owner;
        final String id;

        Expiry(MdoBrowserChoosers chooser, String id) {
            owner = new WeakReference<>(chooser);
            this.id = id;
        }

        @Override
        public void run() {
            MdoBrowserChoosers selected = owner.get();
            if (selected != null) selected.expire(id);
        }
    }

    private static final class Pending {
        final Object token;
        final String id;
        final Response response;
        final int mode;
        final boolean capture;
        final long navigation;
        final long deadline;
        final List<String> accept;
        /**
         * Set right after construction in open, then used to post and remove the expiry.
         */
        Runnable timer;
        /**
         * sending is true while Response.cancel runs, which blocks re-entrant finishes. unclean
         * marks a request whose cancel threw; it then stays active and cannot be finished again.
         */
        boolean sending;
        boolean unclean;

        Pending(Object token, Response response, int mode, String[] accept, boolean capture,
                long navigation, long deadline) {
            this.token = token;
            this.response = response;
            this.mode = mode;
            this.capture = capture;
            this.navigation = navigation;
            this.deadline = deadline;
            // Random id, so cancel(id) and Expiry match only this request.
            id = "chooser-" + UUID.randomUUID();
            List<String> copy = new ArrayList<>();
            if (accept != null) {
                if (accept.length > 16) throw new IllegalArgumentException("chooser_metadata_invalid");
                for (String item : accept) {
                    if (item == null) continue;
                    item = item.trim();
                    if (!typeFits(item)) throw new IllegalArgumentException("chooser_metadata_invalid");
                    if (!item.isEmpty() && !copy.contains(item)) copy.add(item);
                }
            }
            this.accept = Collections.unmodifiableList(copy);
        }
    }

    /**
     * Allows at most 256 UTF-16 units and at most 256 UTF-8 bytes, with no control characters, DEL
     * or unpaired surrogates. Example: 100 copies of U+00E9 take 200 bytes and pass, while 129
     * copies take 258 and fail.
     */
    private static boolean typeFits(String value) {
        if (value.length() > 256) return false;
        int bytes = 0;
        for (int i = 0; i < value.length(); ) {
            int code = value.codePointAt(i);
            if (code < 0x20 || code == 0x7f || code >= 0xd800 && code <= 0xdfff) return false;
            bytes += code < 0x80 ? 1 : code < 0x800 ? 2 : code < 0x10000 ? 3 : 4;
            if (bytes > 256) return false;
            i += Character.charCount(code);
        }
        return true;
    }
    /**
     * Thread that constructed the tracker; every non-private entry point checks against it.
     */
    private final Thread thread = Thread.currentThread();
    private final Object view;
    private final Scheduler scheduler;
    private final BooleanSupplier owned;
    private final LongSupplier navigation;
    private final Listener listener;
    /**
     * Weak references to every claimed token, capped at 128 before the tracker fails. Cleared
     * entries are pruned inside known.
     */
    private final List<WeakReference<Object>> seen = new ArrayList<>();
    private Pending active;
    /**
     * Most recently claimed token, held strongly so it stays known even if adding it to seen
     * failed.
     */
    private Object last;
    private boolean enabled;
    private boolean closed;
    private boolean destroyed;
    private boolean failed;
    private boolean blocked;

    MdoBrowserChoosers(Object view, Scheduler scheduler, BooleanSupplier owned,
            LongSupplier navigation, Listener listener) {
        if (view == null || scheduler == null || owned == null || navigation == null
                || listener == null) throw new IllegalArgumentException("Missing native chooser binding");
        this.view = view;
        this.scheduler = scheduler;
        this.owned = owned;
        this.navigation = navigation;
        this.listener = listener;
    }

    private void thread() {
        if (Thread.currentThread() != thread) throw new IllegalStateException("Choosers require their owning UI thread");
    }

    boolean known(Object token) {
        thread();
        // After teardown nothing is known, so old callbacks are not treated as handled.
        if (token == null || destroyed) return false;
        if (last == token || active != null && active.token == token) return true;
        // Scans backwards so removing a cleared entry does not skip the next one.
        for (int i = seen.size() - 1; i >= 0; i--) {
            Object stored = seen.get(i).get();
            if (stored == null) seen.remove(i);
            else if (stored == token) return true;
        }
        return false;
    }

    /**
     * Notifies only when the value changes. If the listener throws, the failure latches and
     * blocked stays true with no further notification.
     */
    private void block() {
        boolean next = !destroyed && (failed || active != null);
        if (blocked == next) return;
        blocked = next;
        try { listener.blocked(next); }
        catch (RuntimeException | OutOfMemoryError failure) {
            if (!destroyed) { failed = true; blocked = true; }
        }
    }

    private boolean claim(Object token) {
        if (known(token)) return false;
        // At 128 tracked tokens the tracker fails instead of growing, so claim returns false and
        // intercepting turns false.
        if (seen.size() >= 128) { failed = true; block(); return false; }
        // last is set before the add, so an add that runs out of memory still leaves the token
        // known, and claim still returns true.
        last = token;
        try { seen.add(new WeakReference<>(token)); }
        catch (OutOfMemoryError failure) { failed = true; block(); }
        return true;
    }

    boolean intercepting() { thread(); return enabled && !closed && !destroyed && !failed; }

    /**
     * Turning interception off, or asking for it while closed, destroyed or failed, finishes any
     * active request.
     */
    void interception(boolean value) {
        thread();
        enabled = value && !closed && !destroyed && !failed;
        if (!enabled) cancel();
    }

    /**
     * Answers a request that never became active. A throwing cancel latches the failure unless the
     * view is destroyed.
     */
    private void reject(Response response) {
        try { response.cancel(); }
        catch (RuntimeException | OutOfMemoryError failure) {
            if (!destroyed) { failed = true; block(); }
        }
    }

    /**
     * Claims a token only while intercepting, so the caller can answer it once itself.
     */
    boolean rejectOnce(Object token) {
        thread();
        return token != null && !known(token) && intercepting() && claim(token);
    }

    /**
     * Claims for the manual route, which applies only while interception is disabled and the
     * tracker is open and not failed.
     */
    boolean claimManual(Object token) {
        thread();
        return token != null && !closed && !destroyed && !enabled && !failed && !known(token) && claim(token);
    }

    /**
     * Claims whatever the interception, closed or failed state, as long as the view is not
     * destroyed.
     */
    boolean claimPrivate(Object token) {
        thread();
        return token != null && !destroyed && !known(token) && claim(token);
    }

    void rejectionFailed() {
        thread();
        if (!destroyed) { failed = true; block(); }
    }

    /**
     * Returns true for a known token, and false when the token cannot be claimed, so the caller
     * still owns the callback. After a claim it always returns true: the request becomes active,
     * is answered through reject, or is dropped if the view is destroyed during the supplier
     * calls.
     */
    boolean open(Object token, Response response, int mode, String[] accept, boolean capture) {
        thread();
        if (known(token)) return true;
        if (token == null || response == null || !intercepting() || !claim(token)) return false;
        Pending pending = null; boolean scheduled = false;
        try {
            // The suppliers can call back into this tracker, so destroyed is rechecked right after
            // them.
            long report = navigation.getAsLong(); long now = scheduler.now(); boolean current = owned.getAsBoolean();
            if (destroyed) return true;
            // Example: now = 1000 gives deadline 121000, and the upper bound on now keeps that sum
            // from overflowing. mode must lie between MODE_OPEN and MODE_SAVE.
            if (failed || closed || !enabled || active != null || !current || report <= 0L
                    || now < 0L || now > Long.MAX_VALUE - 120_000L
                    || mode < FileChooserParams.MODE_OPEN || mode > FileChooserParams.MODE_SAVE) { reject(response); return true; }
            pending = new Pending(token, response, mode, accept, capture, report, now + 120_000L);
            pending.timer = new Expiry(this, pending.id);
            // active is set before block so the listener sees the request. scheduled then tells
            // the catch to finish it rather than reject it.
            active = pending;
            scheduled = true;
            block();
            // The listener may have finished, closed or torn down during block, and then nothing
            // more is done.
            if (active != pending || closed || destroyed) return true;
            if (failed) { finish(pending); return true; }
            scheduler.at(pending.timer, pending.deadline);
            // Covers a clock that reached the deadline before the timer was posted.
            if (active == pending && scheduler.now() >= pending.deadline) finish(pending);
            return true;
        } catch (RuntimeException | OutOfMemoryError failure) {
            if (!scheduled) { if (!destroyed) reject(response); }
            else if (active == pending) finish(pending);
            return true;
        }
    }

    private void remove(Pending pending) {
        try { scheduler.remove(pending.timer); }
        catch (RuntimeException | OutOfMemoryError ignored) { }
    }

    /**
     * cleanupConfirmed reports whether the failure flag is clear.
     */
    private Result refused(String code) { return new Result(false, code, false, !failed); }

    /**
     * Answers the active request once. On success the request is cleared and block reports the
     * change. If Response.cancel throws before teardown, the request stays active but unclean, and
     * the tracker fails and stays blocked.
     */
    private Result finish(Pending pending) {
        if (active != pending || pending.sending || pending.unclean) return refused("chooser_not_pending");
        pending.sending = true;
        remove(pending);
        try { pending.response.cancel(); }
        catch (RuntimeException | OutOfMemoryError failure) {
            // During teardown a throwing cancel is reported as uncertain, with nothing left to
            // clean.
            if (destroyed) return new Result(false, "chooser_response_uncertain", true, true);
            pending.sending = false;
            pending.unclean = true;
            failed = true;
            block();
            return new Result(false, "chooser_response_uncertain", true, false);
        }
        // Checked again because the response may have re-entered and replaced active.
        if (active == pending) active = null;
        block();
        return new Result(!failed, failed ? "chooser_cleanup_failed" : null, true, !failed);
    }

    /**
     * Runs from the timer on the owning thread. A wake-up before the deadline reposts the timer;
     * if that repost throws, the request is finished anyway.
     */
    private void expire(String id) {
        thread();
        Pending pending = active;
        if (pending == null || !pending.id.equals(id) || pending.sending || pending.unclean) return;
        try {
            if (scheduler.now() < pending.deadline) { scheduler.at(pending.timer, pending.deadline); return; }
        } catch (RuntimeException | OutOfMemoryError failure) { }
        finish(pending);
    }

    /**
     * Finishes the active request when interception stopped, ownership was lost, the navigation
     * value changed since open, or the deadline passed. A throw from any of these checks also
     * finishes it.
     */
    private void current() {
        Pending pending = active;
        if (pending == null || pending.sending || pending.unclean) return;
        try {
            if (!intercepting() || !owned.getAsBoolean() || navigation.getAsLong() != pending.navigation
                    || scheduler.now() >= pending.deadline) { finish(pending); return; }
        } catch (RuntimeException | OutOfMemoryError failure) {
            finish(pending); return;
        }
    }

    /**
     * Each re-checks the active request first, so a stale request is finished before it is
     * reported.
     */
    Snapshot snapshot() { thread(); current(); return active == null ? null : new Snapshot(active); }
    boolean clean() { thread(); return !failed; }
    boolean ready() { thread(); current(); return !failed && active == null; }

    Result cancel(String id) {
        thread();
        current();
        Pending pending = active;
        if (pending == null || id == null || !pending.id.equals(id)) return refused("chooser_not_pending");
        return finish(pending);
    }

    /**
     * Finishes any active request without an id check; interception and close use it.
     */
    void cancel() { thread(); if (active != null) finish(active); }

    /**
     * Permanent, since closed is never reset and intercepting stays false afterwards.
     */
    @Override
    public void close() { thread(); enabled = false; closed = true; cancel(); }

    /**
     * Requires close on this same view first. The timer is removed without calling the response,
     * tracking is cleared and the failure flag reset, and block reports unblocked because
     * destroyed forces it false.
     */
    void viewDestroyed(Object target) {
        thread();
        if (!closed || target != view) throw new IllegalStateException("Close the exact chooser view before teardown");
        if (destroyed) return;
        destroyed = true;
        if (active != null) remove(active);
        active = null;
        last = null;
        seen.clear();
        failed = false;
        block();
    }
}
