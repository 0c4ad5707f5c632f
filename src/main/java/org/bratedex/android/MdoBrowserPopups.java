/*
 * Manages at most one popup request at a time for a single opener view. Admission depends on a
 * caller-supplied budget, the opener's ownership and the navigation epoch, and a timer drives each
 * request to one reported outcome. open admits a request and starts a 15 s adoption deadline. The
 * child is handed over by adopt for plain requests, or by pendingProtocol, prepareProtocolAdoption
 * and sendProtocolAdoption for requests opened under a claimed protocol Scope. Every handover,
 * refusals included, goes through send, and the Transport's callback reaches consumed, which
 * clears the entry and reports to the Completion, any Stop and the protocol UI. State is
 * unsynchronized and confined to the constructing thread, which the controller's entry points
 * check.
 */
package org.bratedex.android;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** UI-thread owner for one bounded popup adoption lifecycle per opener. */
final class MdoBrowserPopups<T> implements AutoCloseable {
    /**
     * Upper bound for a Budget limit, so one budget can admit at most eight popups at once.
     */
    static final int MAX_OPEN = 8;
    /**
     * Deadline from open until the child or a refusal is sent; an entry opened at now 1000 expires
     * at 16000.
     */
    private static final long ADOPTION_MS = 15000L;
    /**
     * Deadline after send for the transport's callback; sending at 3000 moves expires from 16000
     * to 8000.
     */
    private static final long NATIVE_CONSUMPTION_MS = 5000L;

    /**
     * Called with true when an entry is admitted and with false when consumed clears it or the
     * opener is destroyed; a throwing listener sets faulted instead of propagating.
     */
    interface Listener { void blocked(boolean blocked); }
    /**
     * Receives the one outcome of an entry, with a null code on success; mayReachGuest is false
     * only when the transport threw while sending a refusal or the opener was destroyed before
     * anything was sent.
     */
    interface Completion { void complete(boolean ok, String code, boolean mayReachGuest); }
    /**
     * consumed is reported only for a natively consumed adoption belonging to the scope in place
     * when the callback arrived; drained follows each entry that consumed clears while a UI is
     * attached.
     */
    interface ProtocolUi { void consumed(Adoption adoption); default void drained() {} }
    /**
     * at may run a task before its deadline, so expire compares now with the stored deadline and
     * reschedules; remove cancels a queued task before a new deadline replaces it.
     */
    interface Scheduler { long now(); void at(Runnable task, long deadline); void remove(Runnable task); }
    /**
     * token is compared by reference so a repeated open for the same transport is accepted; send
     * gets the child or null for a refusal, and the Runnable must later run on the owning thread
     * to reach consumed.
     */
    interface Transport<T> { Object token(); void send(T child, Runnable consumed); }

    /**
     * Admission counter; each successful take in open is paired with one release, in consumed or
     * in the normal viewDestroyed path.
     */
    static final class Budget {
        final int limit; private int used;
        Budget(int limit) {
            // Limits outside 1..MAX_OPEN, such as 0 or 9, are rejected at construction.
            if (limit < 1 || limit > MAX_OPEN) throw new IllegalArgumentException("Invalid popup budget");
            this.limit = limit;
        }
        /**
         * With limit 2 and used 2, take returns false and open refuses the popup without changing
         * the count.
         */
        private boolean take() { if (used >= limit) return false; used++; return true; }
        /**
         * Throws rather than going negative, which would mean a release without a matching take.
         */
        private void release() { if (used <= 0) throw new IllegalStateException("Popup budget underflow"); used--; }

        /** Count of admitted popup proposals. */
        int used() { return used; }
    }

    /**
     * Immutable identity of one entry: a random UUID id, the navigation epoch at open and whether
     * the user initiated it.
     */
    static final class Snapshot { final String id; final long epoch; final boolean userInitiated;
        Snapshot(String id, long epoch, boolean userInitiated) {
            this.id = id; this.epoch = epoch; this.userInitiated = userInitiated;
        }
    }

    /** Scope-bound claim on one popup proposal. */
    static final class Pending {
        private final Scope scope;
        /**
         * Cleared when the entry is sent or the opener destroyed; never set back to true.
         */
        private final AtomicBoolean live = new AtomicBoolean(true);

        final String id; final long epoch; final boolean userInitiated;
        private Pending(Scope scope, Snapshot snapshot) {
            this.scope = scope; this.id = snapshot.id;
            this.epoch = snapshot.epoch; this.userInitiated = snapshot.userInitiated;
        }
        /**
         * Both flags only move from true to false, so once this returns false it stays false.
         */
        boolean current() { return live.get() && scope.current(); }
    }

    /** Adoption of a child view for a pending protocol request. */
    static final class Adoption {
        /**
         * The child is held weakly, so sendProtocolAdoption must check that it is still reachable
         * before sending it.
         */
        private final Pending original; private final WeakReference<Object> child;
        /**
         * 0 while pending, 1 after a successful outcome, 2 after a failed one.
         */
        private final AtomicInteger state = new AtomicInteger();
        /**
         * consumed becomes true only when the transport called back for a real child that
         * sendProtocolAdoption dispatched.
         */
        private volatile String code; private volatile boolean consumed;
        private volatile boolean childDestroyed, dispatched;
        /**
         * One-shot flag for claimAdopted, read and written only on the owning thread.
         */
        private boolean childClaimed;
        private <C> Adoption(Pending original, C child) {
            this.original = original;
            this.child = new WeakReference<>(child);
        }
        /** True until the terminal outcome has been recorded. */
        boolean pending() { return state.get() == 0; }
        boolean ok() { return state.get() == 1; }
        boolean nativeConsumed() { return consumed; }
        /** True once the child has been handed to the transport. */
        boolean dispatched() { return dispatched; }
        /**
         * Null while pending and after success.
         */
        String failure() { return code; }
        /** Whether the adoption may have reached the transport. */
        boolean mayHaveOccurred() { return dispatched; }
        /** Records the terminal outcome only once. */
        private void finish(boolean ok, String failure) {
            if (state.get() != 0) return;
            code = failure;
            state.compareAndSet(0, ok ? 1 : 2);
        }
    }

    /**
     * Result of a stop request, with state 0 pending, 1 confirmed and 2 failed; a non-null
     * retirement is the adoption whose child must be both consumed and destroyed before the stop
     * confirms.
     */
    static final class Stop {
        private final Scope scope;
        private final Adoption retirement;
        private final AtomicInteger state = new AtomicInteger();
        /**
         * Held weakly so release still succeeds, by returning true, once the controller has been
         * collected.
         */
        private final WeakReference<MdoBrowserPopups<?>> owner;
        private volatile String code;

        private Stop(MdoBrowserPopups<?> owner, Scope scope, Adoption retirement) {
            this.owner = new WeakReference<>(owner); this.scope = scope; this.retirement = retirement;
        }
        private Stop(MdoBrowserPopups<?> owner, Scope scope) { this(owner, scope, null); }
        boolean pending() { return state.get() == 0; }
        boolean confirmed() { return state.get() == 1; }
        /**
         * Without a recorded code, failure reports the unconfirmed native rejection.
         */
        String failure() { return code == null ? "popup_native_rejection_unconfirmed" : code; }
        /**
         * Delegates to releaseStop, which checks the owning thread and whether this stop may end
         * the stopping state.
         */
        boolean release() {
            MdoBrowserPopups<?> current = owner.get();
            return current == null || current.releaseStop(this);
        }
        private void confirm() { state.compareAndSet(0, 1); }
        private void fail(String failure) {
            code = failure;
            state.compareAndSet(0, 2);
        }
    }

    /** Liveness token for one claimed protocol domain at a navigation epoch. */
    static final class Scope {
        /**
         * protocolCurrent compares this with the calling controller, so a scope from another
         * instance is never current.
         */
        private final WeakReference<MdoBrowserPopups<?>> owner;
        private final AtomicBoolean live = new AtomicBoolean(true);
        private final long epoch;
        /**
         * Set by readyProtocol; open attaches a new entry to the scope only after it is ready, and
         * otherwise refuses.
         */
        private boolean ready;
        private Scope(MdoBrowserPopups<?> owner, long epoch) {
            this.owner = new WeakReference<>(owner);
            this.epoch = epoch;
        }
        boolean current() { return live.get(); }
    }

    /**
     * Record of one claim: owned is the claimant's ownership check, consulted by protocolOwner
     * next to the controller's own; uiAttachment is set at most once, and retained changes how
     * viewDestroyed treats a pending entry.
     */
    private final class Protocol {
        final Scope scope; final BooleanSupplier owned;
        ProtocolUi uiAttachment; boolean retained;
        Protocol(Scope scope, BooleanSupplier owned) {
            this.scope = scope; this.owned = owned;
        }
    }

    private final class Entry {
        final Transport<T> transport;
        final Snapshot snapshot;
        final Pending pending;
        final Runnable timer, consumedTimer;
        Completion completion;
        /**
         * invalidated forbids a successful outcome, timedOut marks a missed consumption deadline,
         * and adopted records that a real child rather than a refusal was sent.
         */
        boolean sent, invalidated, timedOut, adopted;
        long expires; Adoption adoption; Stop stop;

        Entry(Transport<T> transport, long epoch, boolean userInitiated, Scope scope) {
            this.transport = transport;
            snapshot = new Snapshot(UUID.randomUUID().toString(), epoch, userInitiated);
            // Only entries opened under a ready, current scope carry a Pending; unscoped entries
            // use adopt instead.
            pending = scope == null ? null : new Pending(scope, snapshot);
            expires = scheduler.now() + ADOPTION_MS;
            WeakReference<MdoBrowserPopups<T>> weak = new WeakReference<>(MdoBrowserPopups.this);
            String id = snapshot.id;
            // Both tasks capture only a weak reference and the id, so a queued task does not keep
            // the controller reachable and a stale task whose id no longer matches is ignored.
            timer = () -> {
                MdoBrowserPopups<T> current = weak.get();
                if (current != null) current.expire(id);
            };
            consumedTimer = () -> {
                MdoBrowserPopups<T> current = weak.get();
                if (current != null) current.consumed(id);
            };
        }
    }

    /**
     * The constructing thread becomes the only thread allowed to call the controller.
     */
    private final Thread owner = Thread.currentThread();
    private final T opener;
    private final Scheduler scheduler;
    private final Budget budget;
    private final BooleanSupplier owned;
    private final LongSupplier navigation;
    private final Listener listener;
    private Entry entry;
    private Protocol protocol;
    private Stop protocolStop;
    /**
     * closed and destroyed are never reset, faulted is cleared only by viewDestroyed, and
     * protocolStopping lasts from a stop request until releaseStop.
     */
    private boolean protocolStopping, destroyed, closed, faulted;

    MdoBrowserPopups(
            T opener, Scheduler scheduler, Budget budget,
            BooleanSupplier owned, LongSupplier navigation, Listener listener
    ) {
        if (opener == null || scheduler == null || budget == null || owned == null
                || navigation == null || listener == null)
            throw new IllegalArgumentException("Missing popup binding");
        this.opener = opener; this.scheduler = scheduler; this.budget = budget;
        this.owned = owned; this.navigation = navigation; this.listener = listener;
    }

    private void thread() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Popup requires its owning UI thread");
    }

    /**
     * A throwing supplier marks the controller faulted and the entry stale; scoped entries
     * additionally need their protocol still current.
     */
    private boolean current(Entry value) {
        try {
            if (closed || destroyed || !owned.getAsBoolean() || navigation.getAsLong() != value.snapshot.epoch) return false;
            return value.pending == null || protocolCurrent(value.pending.scope);
        } catch (RuntimeException | OutOfMemoryError failure) { faulted = true; return false; }
    }

    private void blocked(boolean value) { try { listener.blocked(value); } catch (RuntimeException | OutOfMemoryError failure) { faulted = true; } }

    /**
     * Returns true whenever an entry exists for this transport, even one rejected at once; false
     * means nothing was admitted and no budget was taken.
     */
    boolean open(Transport<T> transport, boolean userInitiated) {
        thread();
        if (transport == null) return false;
        // A repeat call for the in-flight transport succeeds without creating a second entry.
        if (entry != null && entry.transport.token() == transport.token()) return true;
        if (closed || destroyed || faulted || protocolStopping || entry != null || !owned.getAsBoolean()) return false;
        long epoch = navigation.getAsLong();
        // A non-positive epoch means no usable navigation, so nothing is opened.
        if (epoch <= 0L) return false;
        Scope scope = null;
        if (protocol != null) {
            boolean current = protocolOwner(protocol.scope);
            // protocolOwner may have set faulted because a supplier threw.
            if (faulted) return false;
            if (current) {
                scope = protocol.scope;
                // An owned protocol whose scope is retired or not yet ready refuses the popup
                // rather than letting it open unscoped.
                if (!scope.current() || !scope.ready) return false;
            } else {
                // The protocol lost ownership: retire its scope and open without one.
                protocol.scope.live.set(false);
            }
        }
        Entry value;
        // The constructor reads the clock and a random UUID; failure here returns before the
        // budget is touched.
        try { value = new Entry(transport, epoch, userInitiated, scope); }
        catch (RuntimeException | OutOfMemoryError failure) { return false; }
        if (!budget.take()) return false;
        entry = value; blocked(true);
        // Once the entry is installed a scheduling failure cannot undo admission, so the entry is
        // refused through reject and open still reports true.
        try { scheduler.at(value.timer, value.expires); }
        catch (RuntimeException | OutOfMemoryError failure) { faulted = true; reject(value); return true; }
        // Rechecked after the listener callback, which may have faulted or changed ownership; a
        // stale entry is refused immediately.
        if (faulted || !current(value)) reject(value);
        return true;
    }

    Snapshot snapshot() {
        thread();
        if (entry == null) return null;
        // Lazily refuses an unsent entry that has gone stale or passed its deadline, for example
        // at now 16000 with expires 16000.
        if (!entry.sent && (!current(entry) || scheduler.now() >= entry.expires)) reject(entry);
        // Returns null once sent, so a sent entry cannot be adopted or offered twice.
        return entry == null || entry.sent ? null : entry.snapshot;
    }

    void adopt(String id, T child, Completion completion) {
        thread();
        Snapshot snapshot = snapshot();
        // Only unscoped entries are adopted here; entries carrying a Pending must go through the
        // protocol methods.
        if (child == null || child == opener || snapshot == null
                || !snapshot.id.equals(id) || completion == null || entry.pending != null)
            throw new IllegalStateException("popup_request_unavailable");
        entry.completion = completion; send(entry, child);
    }

    boolean dismiss(String id) {
        thread();
        // Returns false for an unknown id or an entry already sent; otherwise sends a refusal.
        if (entry == null || !entry.snapshot.id.equals(id) || entry.sent) return false;
        reject(entry); return true;
    }

    private void reject(Entry value) {
        // A refusal is a send with a null child, so the entry still holds its budget and waits for
        // the consumed callback.
        if (entry != value || value.sent) return;
        value.invalidated = true; send(value, null);
    }

    private void send(Entry value, T child) {
        // Clearing the Pending stops the protocol from preparing or sending another child for this
        // entry.
        value.sent = true; value.adopted = child != null;
        if (value.pending != null) value.pending.live.set(false);
        // The new deadline replaces the adoption deadline, so the timer now measures the wait for
        // the callback.
        value.expires = scheduler.now() + NATIVE_CONSUMPTION_MS;
        // Replace the adoption deadline with the consumption deadline.
        try { scheduler.remove(value.timer); scheduler.at(value.timer, value.expires); }
        catch (RuntimeException | OutOfMemoryError failure) { faulted = true; }
        // consumedTimer is the callback the transport runs to reach consumed with this entry's id.
        try { value.transport.send(child, value.consumedTimer); }
        catch (RuntimeException | OutOfMemoryError failure) {
            // The transport may have delivered before it threw, so the outcome stays unconfirmed.
            faulted = true;
            if (value.stop != null) value.stop.fail("popup_transport_unconfirmed");
            // The entry is not removed here; only consumed or viewDestroyed clears it and releases
            // the budget.
            finish(value, false, "popup_transport_unconfirmed", child != null);
        }
    }

    private void finish(Entry value, boolean ok, String code, boolean mayReachGuest) {
        // The adoption records only its first outcome, so later finish calls leave it unchanged.
        if (value.adoption != null) value.adoption.finish(ok, code);
        Completion current = value.completion;
        // The completion is invoked at most once.
        value.completion = null;
        if (current != null) try {
            current.complete(ok, code, mayReachGuest);
        } catch (RuntimeException | OutOfMemoryError completionFailure) { faulted = true; }
    }

    private void consumed(String id) {
        thread();
        Entry value = entry;
        // Callbacks for another id or for an unsent entry are ignored.
        if (value == null || !value.snapshot.id.equals(id) || !value.sent) return;
        // Captured before any callback runs, so UI notifications go to the protocol present when
        // consumption arrived.
        Protocol scoped = protocol;
        // Refusals and unscoped children never mark an adoption natively consumed.
        if (value.adopted && value.adoption != null && value.adoption.dispatched)
            value.adoption.consumed = true;
        // A late callback, such as at 8200 with expires 8000, marks the entry timed out and
        // faulted, giving the code popup_transport_unconfirmed.
        try { if (scheduler.now() >= value.expires) { value.timedOut = true; faulted = true; } }
        catch (RuntimeException | OutOfMemoryError failure) { value.timedOut = true; faulted = true; }
        if (entry != value) return;
        // Success needs no invalidation, no timeout, a still-current entry and no fault so far.
        boolean current = !value.invalidated && !value.timedOut && current(value) && !faulted;
        // Cleared and released before any callback, so listeners and completions may open a new
        // entry.
        entry = null; budget.release();
        try { scheduler.remove(value.timer); }
        catch (RuntimeException | OutOfMemoryError failure) { faulted = true; current = false; }
        blocked(false);
        boolean ok = current && !faulted;
        // A refusal confirms the stop; a matching retirement waits in confirmRetirement for the
        // child's destruction; any other adopted child or any fault fails it.
        if (value.stop != null) {
            if (value.timedOut || faulted) value.stop.fail("popup_native_rejection_unconfirmed");
            else if (value.stop.retirement != null && value.stop.retirement == value.adoption
                    && value.adopted) confirmRetirement(value.stop);
            else if (!value.adopted) value.stop.confirm();
            else value.stop.fail("popup_native_rejection_unconfirmed");
        }
        // mayReachGuest is true because the transport accepted the send before calling back.
        finish(value, ok, ok ? null : value.timedOut ? "popup_transport_unconfirmed" : "popup_source_changed", true);
        // Report the consumed adoption only to the UI of the protocol scope it was made in.
        if (value.adoption != null && value.adoption.nativeConsumed() && scoped != null
                && scoped.scope == value.adoption.original.scope && scoped.uiAttachment != null) {
            try { scoped.uiAttachment.consumed(value.adoption); }
            catch (RuntimeException | OutOfMemoryError failure) {
                faulted = true;
                if (value.stop != null) value.stop.fail("popup_native_rejection_unconfirmed");
            }
        }
        // Tell the attached UI that the entry has drained.
        if (scoped != null && scoped.uiAttachment != null) {
            try { scoped.uiAttachment.drained(); }
            catch (RuntimeException | OutOfMemoryError failure) {
                faulted = true;
                if (value.stop != null) value.stop.fail("popup_native_rejection_unconfirmed");
            }
        }
    }

    private void expire(String id) {
        thread();
        Entry value = entry;
        if (value == null || !value.snapshot.id.equals(id)) return;
        // For example a task run at 7000 with expires 8000 is queued again for 8000.
        if (scheduler.now() < value.expires) {
            // The timer fired early; reschedule it for the deadline.
            try { scheduler.at(value.timer, value.expires); }
            catch (RuntimeException | OutOfMemoryError failure) { faulted = true; reject(value); }
        } else if (!value.sent) reject(value);
        else {
            // A sent entry without a callback by its deadline fails but stays installed, still
            // holding the budget, until consumed or viewDestroyed removes it.
            value.timedOut = true; faulted = true;
            if (value.stop != null) value.stop.fail("popup_transport_unconfirmed");
            finish(value, false, "popup_transport_unconfirmed", true);
        }
    }

    /**
     * True only for the opener itself while the controller is usable and not stopping.
     */
    boolean protocolSource(T view) { thread(); return view == opener && !closed && !destroyed && !faulted && !protocolStopping; }
    boolean original(T view) { thread(); return view == opener; }

    /** Claims the per-opener protocol domain for the current navigation. */
    Scope claimProtocol(T view, BooleanSupplier owned) {
        thread();
        // A protocol can be claimed only when none exists and no popup is in flight.
        if (!protocolSource(view) || protocol != null || entry != null || owned == null)
            throw new IllegalStateException("popup_native_scope_unavailable");
        long epoch = navigation.getAsLong();
        // Both ownership checks must pass now; the supplied one is stored and rechecked by
        // protocolOwner on later calls.
        if (epoch <= 0L || !this.owned.getAsBoolean() || !owned.getAsBoolean())
            throw new IllegalStateException("popup_source_changed");
        Scope scope = new Scope(this, epoch);
        protocol = new Protocol(scope, owned); return scope;
    }

    void attachProtocolUi(Scope scope, ProtocolUi uiAttachment) {
        thread();
        // A UI may be attached once per protocol, and only while its scope is current.
        if (uiAttachment == null || !protocolCurrent(scope) || protocol.uiAttachment != null)
            throw new IllegalStateException("popup_native_scope_unavailable");
        protocol.uiAttachment = uiAttachment;
    }

    /** Marks the attached UI as retained, so view destruction keeps a pending obligation. */
    void retainProtocolUi(Scope scope) {
        thread();
        // Retention needs an attached UI and can be set once until released.
        if (closed || destroyed || protocol == null || protocol.scope != scope || !scope.current()
                || protocol.uiAttachment == null || protocol.retained)
            throw new IllegalStateException("popup_native_scope_unavailable");
        protocol.retained = true;
    }

    /** Whether the current entry is pending on this scope. */
    boolean protocolHasObligations(Scope scope) {
        thread();
        return entry != null && entry.pending != null && entry.pending.scope == scope;
    }

    void retireProtocolUi(Scope scope) {
        thread();
        // Retires the scope but keeps the protocol record, so claimProtocol keeps refusing until
        // abandonProtocol, releaseStop or releaseProtocolUi drops it.
        if (protocol != null && protocol.scope == scope) scope.live.set(false);
    }

    /** Drops the retention; once closed and idle, the protocol is dropped too. */
    void releaseProtocolUi(Scope scope) {
        thread();
        if (protocol != null && protocol.scope == scope) {
            protocol.retained = false;
            // After close the protocol is dropped once no entry remains; otherwise it stays for
            // the entry still in flight.
            if (closed && entry == null) { scope.live.set(false); protocol = null; }
        }
    }

    boolean protocolCurrent(Scope scope) {
        thread();
        // Cheap identity and liveness checks come first; losing ownership then retires the scope
        // for good.
        if (scope == null || scope.owner.get() != this || protocol == null || protocol.scope != scope
                || !scope.current()) return false;
        boolean current = protocolOwner(scope);
        if (!current) scope.live.set(false);
        return current;
    }

    private boolean protocolOwner(Scope scope) {
        try {
            // Reads this.protocol.owned, so callers check that a protocol exists first.
            return !closed && !destroyed && !faulted && owned.getAsBoolean()
                    && navigation.getAsLong() == scope.epoch && protocol.owned.getAsBoolean();
        } catch (RuntimeException | OutOfMemoryError failure) { faulted = true; return false; }
    }

    /** Marks a current scope as ready to receive pending requests. */
    boolean readyProtocol(Scope scope) {
        thread();
        if (!protocolCurrent(scope)) return false;
        scope.ready = true; return true;
    }

    /** Drops the protocol unless a stop or a pending entry still holds it. */
    boolean abandonProtocol(Scope scope) {
        thread();
        if (scope == null || protocol == null || protocol.scope != scope || protocolStop != null) return false;
        // A pending entry on this scope keeps the protocol in place.
        if (entry != null && entry.pending != null && entry.pending.scope == scope) return false;
        scope.live.set(false); protocol = null; return true;
    }

    Pending pendingProtocol(Scope scope) {
        thread();
        // Calls snapshot, which may refuse a stale entry as a side effect and then return null.
        return protocolCurrent(scope) && scope.ready && snapshot() != null
                && entry.pending != null && entry.pending.scope == scope ? entry.pending : null;
    }

    Adoption adoptProtocol(Scope scope, Pending original, T child) {
        // Prepares and sends in one step, throwing if either step is refused.
        Adoption adoption = prepareProtocolAdoption(scope, original, child);
        sendProtocolAdoption(scope, adoption); return adoption;
    }

    /** Binds a child to the pending request before it is sent. */
    Adoption prepareProtocolAdoption(Scope scope, Pending original, T child) {
        thread();
        Pending current = pendingProtocol(scope);
        // Only the current Pending of this scope may be adopted, and each entry accepts one
        // adoption.
        if (original == null || original != current || !original.current() || child == null
                || child == opener || entry.adoption != null)
            throw new IllegalStateException("popup_request_unavailable");
        Adoption adoption = new Adoption(original, child); entry.adoption = adoption; return adoption;
    }

    /** Sends the prepared child for the pending request. */
    void sendProtocolAdoption(Scope scope, Adoption adoption) {
        thread();
        Pending current = pendingProtocol(scope);
        // The child is only weakly held and may already be gone; fail closed in that case.
        Object child = adoption == null ? null : adoption.child.get();
        if (adoption == null || current != adoption.original || !current.current()
                || entry.adoption != adoption || adoption.dispatched || child == null
                || child == opener) throw new IllegalStateException("popup_request_unavailable");
        // Set before send so consumed can mark the child natively consumed and a second send is
        // refused.
        adoption.dispatched = true;
        // The child was stored from prepareProtocolAdoption's T parameter, so casting it back is
        // consistent.
        send(entry, (T) child);
    }

    boolean sentProtocolAdoption(Scope scope, Adoption adoption) {
        thread();
        // True only while the sent adoption is still the installed entry of this scope.
        return scope != null && protocol != null && protocol.scope == scope
                && adoption != null && adoption.original.scope == scope
                && entry != null && entry.adoption == adoption && entry.sent && entry.adopted
                && adoption.dispatched;
    }

    /** Records that the adopted child was destroyed; may confirm a waiting retirement stop. */
    void nativeChildDestroyed(Adoption adoption, T child) {
        thread();
        // Checks child identity through the weak reference; reporting destruction of an
        // undispatched child throws.
        if (child == null || !adoptedTo(adoption, child) || !adoption.dispatched)
            throw new IllegalStateException("popup_child_owner_lost");
        adoption.childDestroyed = true;
        // Consumption and destruction can arrive in either order; each path calls
        // confirmRetirement, which confirms only once both are recorded.
        if (protocolStop != null && protocolStop.retirement == adoption) confirmRetirement(protocolStop);
    }

    void failChildRetirement(Adoption adoption) {
        thread();
        if (protocolStop != null && protocolStop.retirement == adoption)
            protocolStop.fail("popup_native_child_cleanup_unconfirmed");
    }

    /** Fails on a fault or destruction; otherwise confirms once the child was consumed and destroyed. */
    private void confirmRetirement(Stop stop) {
        // Without a fault the stop stays pending until both conditions hold.
        if (faulted || destroyed) stop.fail("popup_native_rejection_unconfirmed");
        else if (stop.retirement != null && stop.retirement.nativeConsumed()
                && stop.retirement.childDestroyed) stop.confirm();
    }

    boolean adoptedTo(Adoption adoption, T child) {
        thread();
        // A collected child never matches a non-null argument.
        return adoption != null && adoption.original.scope.owner.get() == this && adoption.child.get() == child;
    }

    /** Claims a successfully consumed adopted child, at most once. */
    boolean claimAdopted(Scope scope, Adoption adoption, T child) {
        thread();
        if (!protocolCurrent(scope) || adoption == null || adoption.original.scope != scope
                || !adoption.ok() || !adoption.nativeConsumed() || !adoptedTo(adoption, child)
                || adoption.childClaimed) return false;
        // A second claim of the same adoption returns false.
        adoption.childClaimed = true; return true;
    }

    Stop stopForProtocol(Scope scope) { return stopForProtocol(scope, null); }

    Stop stopForProtocol(Scope scope, Adoption retirement) {
        thread();
        if (scope == null || protocol == null || protocol.scope != scope || protocolStop != null)
            throw new IllegalStateException("popup_native_scope_unavailable");
        // A retirement must be the child already sent for this scope.
        if (retirement != null && !sentProtocolAdoption(scope, retirement))
            throw new IllegalStateException("popup_native_scope_unavailable");
        // Ownership is read before the scope is retired, because retiring it would make
        // protocolCurrent false.
        boolean current = protocolOwner(scope);
        scope.live.set(false);
        boolean pending = entry != null && entry.pending != null && entry.pending.scope == scope;
        // Keep new requests refused while the stop is outstanding.
        protocolStopping = current || pending; Stop value = new Stop(this, scope, retirement); protocolStop = value;
        // Faults and destruction fail the stop immediately.
        if (faulted || destroyed) { value.fail("popup_native_rejection_unconfirmed"); return value; }
        // With nothing pending on this scope the stop confirms at once.
        if (!pending) { value.confirm(); return value; }
        stopEntry(entry, value); return value;
    }

    /** Stops popup admission while no protocol is claimed. */
    Stop stopForProtocol() {
        thread();
        // This variant applies only while no protocol is claimed and no other stop is outstanding.
        if (protocolStopping || protocol != null) throw new IllegalStateException("popup_native_stop_busy");
        protocolStopping = true; Stop value = new Stop(this, null); protocolStop = value;
        Entry current = entry;
        // An unscoped stop covers whatever entry is in flight, scoped or not.
        if (faulted || destroyed) value.fail("popup_native_rejection_unconfirmed");
        else if (current == null) value.confirm();
        else stopEntry(current, value);
        return value;
    }

    private void stopEntry(Entry value, Stop stop) {
        // Stored on the entry so send, expire and consumed can resolve it later.
        value.stop = stop;
        // A real child already sent cannot be refused; only a matching retirement can still
        // confirm.
        if (value.sent && value.adopted) {
            if (stop.retirement != null && stop.retirement == value.adoption) confirmRetirement(stop);
            else stop.fail("popup_native_already_adopted");
            return;
        }
        // Invalidation forbids a successful outcome; a refusal already sent is left to its
        // callback, which confirms the stop.
        value.invalidated = true;
        if (!value.sent) reject(value);
    }

    private boolean releaseStop(Stop value) {
        thread();
        // Only the outstanding confirmed stop releases, and not while an entry it covers is still
        // installed.
        if (protocolStop != value || !value.confirmed() || entry != null && (
                value.scope == null || entry.pending != null && entry.pending.scope == value.scope))
            return false;
        if (value.scope != null) {
            // Only the protocol this stop was made for may be released.
            if (protocol == null) { if (!destroyed) return false; }
            else if (protocol.scope != value.scope) return false;
            else protocol = null;
        }
        // Clearing the stop reopens admission in open and claimProtocol.
        protocolStop = null; protocolStopping = false; return true;
    }

    void cancel() {
        thread();
        // The scope is retired while the protocol record stays.
        if (protocol != null) protocol.scope.live.set(false);
        Entry current = entry;
        if (current == null) return;
        // A sent entry keeps waiting for its callback but can no longer succeed.
        current.invalidated = true;
        if (!current.sent) reject(current);
    }

    boolean clean() { thread(); return !faulted; }
    boolean busy() { thread(); return entry != null; }

    @Override public void close() {
        thread();
        // Repeated calls are ignored.
        if (closed) return;
        closed = true;
        if (protocol != null) protocol.scope.live.set(false);
        cancel();
    }

    /** Releases timer, budget, blocking and entry references for the destroyed opener. */
    void viewDestroyed(T view) {
        thread();
        // Destruction of any other view, or a second report, is ignored.
        if (view != opener || destroyed) return;
        destroyed = true; closed = true;
        // With retained UI and a pending obligation, the entry is kept and only failed here.
        if (protocol != null && protocol.retained && protocolHasObligations(protocol.scope)) {
            // The entry keeps its budget and timer, so a later callback still clears it and
            // notifies the retained UI through the protocol left in place.
            protocol.scope.live.set(false); entry.invalidated = true; entry.pending.live.set(false);
            if (protocolStop != null) protocolStop.fail("popup_source_destroyed");
            Entry current = entry; finish(current, false, "popup_source_destroyed", current.sent);
            blocked(false); return;
        }
        // Otherwise everything is dropped at once; a later transport callback finds no entry and
        // is ignored.
        Entry current = entry; entry = null;
        Protocol retired = protocol;
        if (retired != null) { retired.scope.live.set(false); protocol = null; }
        if (protocolStop != null) protocolStop.fail("popup_source_destroyed");
        if (current != null) {
            if (current.pending != null) current.pending.live.set(false);
            budget.release();
            // Timer removal errors are ignored because the controller is being torn down.
            try { scheduler.remove(current.timer); } catch (RuntimeException | OutOfMemoryError ignored) {}
            finish(current, false, "popup_source_destroyed", current.sent);
        }
        // faulted is cleared here, so clean reports true after destruction.
        faulted = false; blocked(false);
    }
}
