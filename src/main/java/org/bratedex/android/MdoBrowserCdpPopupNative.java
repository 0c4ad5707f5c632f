/*
 * Tracks native popup WebViews opened from one protocol-driven opener view, from claiming a popup
 * scope through constructing, adopting, promoting and finally destroying each child. An instance
 * is bound to its opener, its MdoBrowserPopups owner and the opener's physical lease. claim()
 * opens a scope with a seven-slot UiOwned book, construct() fills that book with Created children,
 * adopt() and child() hand them to the core, and promote() moves a consumed child into the static
 * PROMOTED table as an independently owned Promotion. UiRetention entries in the static UI_OWNERS
 * table keep the scope's protocol UI retained until every child is gone and the core reports no
 * obligations. Retirement and CloseGate let a session wire wait for that settlement before it
 * cancels. Nearly every entry point must run on the main looper, and reconcileRetirements() is the
 * tick that delivers queued retirements.
 */
package org.bratedex.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

final class MdoBrowserCdpPopupNative {
    /**
     * Process-wide flag that nothing in this class ever clears. Any unconfirmed cleanup, failed
     * cancellation or failed proof close sets it. Once set, creationConfirmed() is false, so
     * claim() and construct() refuse, and every current() check that includes it fails for all
     * sources, promotions and children.
     */
    private static final AtomicBoolean CREATION_UNCERTAIN = new AtomicBoolean();
    /**
     * Eight global slots of retained UI owners. They are filled by retainUiOwner() and emptied
     * only when UiRetention.sweep() releases its scope. A ninth concurrent retention fails with
     * cdp_popup_native_owner_limit.
     */
    private static final UiRetention[] UI_OWNERS = new UiRetention[8];
    /**
     * Caller-supplied destroyer for a child view. Created.close() uses it when no host Destruction
     * was registered, and adopt() refuses a child that has none.
     */
    interface Disposal {
        void destroy(String key, WebView view);
    }

    /**
     * Barrier bound to one session wire and its cancellation. It collects up to eight Retirements.
     * close() requests quiescence from each one that is still unsettled, and settled() runs the
     * cancellation exactly once, after every collected retirement reports nativeSettled.
     */
    static final class CloseGate
        implements MdoBrowserCdpSession.CloseBarrier {
        private final Retirement[] owners = new Retirement[8];
        /**
         * Held weakly, so a collected wire makes close() fail its identity check with
         * IllegalStateException.
         */
        private WeakReference<MdoBrowserCdpSession.Wire> wire =
            new WeakReference<>(null);
        private MdoBrowserCdpSession.WireCancellation cancellation;
        /**
         * stopping is set once by close(), attempted keeps the cancellation to a single run, and
         * complete or failed records how that run ended.
         */
        private boolean stopping, attempted, complete, failed;

        @Override public synchronized void bind(
            MdoBrowserCdpSession.Wire wire,
            MdoBrowserCdpSession.WireCancellation cancellation)
            throws IOException {
            // Binding is single-use. A second bind finds cancellation non-null and throws. After a
            // completed run, cancellation is null again, but stopping is still true, so the gate
            // still refuses a new bind.
            if (stopping || this.cancellation != null
                || wire == null || cancellation == null) {
                throw new IOException(
                    "cdp_popup_close_scope_invalid");
            }
            this.wire = new WeakReference<>(wire);
            this.cancellation = cancellation;
        }

        synchronized void add(Retirement retirement)
            throws IOException {
            if (stopping || retirement == null) {
                throw new IOException(
                    "cdp_popup_close_scope_invalid");
            }
            // Picks the last slot that is empty or holds an already settled retirement, so settled
            // entries are overwritten. A retirement already in the table returns early, which
            // makes repeated add() calls harmless.
            int slot = -1;
            for (int i = 0; i < owners.length; i++) {
                Retirement owner = owners[i];
                if (owner == retirement) return;
                if (owner == null || owner.nativeSettled.get()) {
                    slot = i;
                }
            }
            if (slot < 0) {
                throw new IOException(
                    "cdp_popup_close_owner_limit");
            }
            // A retirement may join only one gate. The compare-and-set fails if any gate already
            // claimed it, so a retirement whose old slot was overwritten cannot be re-added later.
            if (!retirement.closeGate.compareAndSet(null, this)) {
                throw new IOException(
                    "cdp_popup_close_scope_invalid");
            }
            owners[slot] = retirement;
        }

        /**
         * The wire is checked before the stopping early return, so even a repeated close must name
         * the bound wire.
         */
        @Override public void close(MdoBrowserCdpSession.Wire owner) {
            synchronized (this) {
                MdoBrowserCdpSession.Wire current = wire.get();
                if (owner == null || current != owner) {
                    throw new IllegalStateException(
                        "Native popup transport changed");
                }
                if (stopping) return;
                stopping = true;
                // Quiescence flags are raised under the gate's monitor. The callbacks below run
                // after that monitor is released, so callback code never runs while this gate is
                // locked.
                for (Retirement retirement : owners) {
                    if (retirement != null
                        && !retirement.nativeSettled.get()) {
                        retirement.quiesceRequested
                            .set(true);
                    }
                }
            }
            for (Retirement retirement : owners) {
                if (retirement != null
                    && !retirement.nativeSettled.get()) {
                    retirement.notifyQuiescence();
                }
            }
            // Covers a gate with no unsettled retirements, including an empty one: the
            // cancellation then runs right away instead of waiting for a Retirement to call back.
            settled();
        }

        /**
         * Reached from close() and from Retirement.settleDependencies(), possibly more than once.
         * The checks and the attempted flag are read under the lock, so only the first caller that
         * sees stopping with every owner settled runs the cancellation. It runs outside the lock,
         * and a thrown failure marks the gate failed and sets the global uncertainty flag.
         */
        void settled() {
            MdoBrowserCdpSession.WireCancellation owner;
            synchronized (this) {
                if (!stopping || attempted) return;
                for (Retirement retirement : owners) {
                    if (retirement != null
                        && !retirement.nativeSettled.get()) return;
                }
                attempted = true;
                owner = cancellation;
            }
            try {
                owner.close();
                synchronized (this) {
                    complete = true;
                    cancellation = null;
                }
            } catch (RuntimeException
                | Error ignored) {
                synchronized (this) { failed = true; }
                CREATION_UNCERTAIN.set(true);
            }
        }

        /**
         * True from close() until the cancellation has been attempted, whatever its outcome.
         */
        synchronized boolean pending() {
            return stopping && !attempted;
        }

        synchronized boolean complete() { return complete; }

        synchronized boolean failed() { return failed; }

        /**
         * Only a bound, not yet stopping, not failed gate accepts new promotions.
         * Promotion.current() also requires this, so closing the gate ends every promotion under
         * it.
         */
        synchronized boolean accepting() {
            return cancellation != null && !stopping && !failed;
        }
    }

    /**
     * Per-UiRetention record of two independent requests: a release retirement (request/delivered)
     * and a quiescence request raised by CloseGate (quiesceRequested/quiesceDelivered). Both are
     * carried out by deliver() on the UI thread. It also pins up to seven promotions and becomes
     * nativeSettled once its owner has settled and no promotion remains.
     */
    static final class Retirement {
        /**
         * The owner is held weakly. The scope is copied here, so belongsTo() and Child.belongsTo()
         * compare against the scope the retention was created for, even after the source claims a
         * new one.
         */
        private final WeakReference<UiRetention> owner;
        private final MdoBrowserPopups.Scope scope;
        private final AtomicBoolean requested = new AtomicBoolean();
        /**
         * Written only by the first request(). deliver() passes it to finish(), and
         * acknowledgeDestroyedSource() requires it to be true.
         */
        private boolean releaseAllowed;
        private final AtomicBoolean delivered = new AtomicBoolean();
        private final AtomicBoolean quiesceRequested =
            new AtomicBoolean();
        private final AtomicBoolean quiesceDelivered =
            new AtomicBoolean();
        private WeakReference<Runnable> notification =
            new WeakReference<>(null);
        private WeakReference<Runnable> quiescenceNotification =
            new WeakReference<>(null);
        private final AtomicBoolean nativeSettled =
            new AtomicBoolean();
        private final AtomicReference<CloseGate> closeGate =
            new AtomicReference<>();
        private final AtomicBoolean ownerSettled =
            new AtomicBoolean();
        private final Promotion[] promotions =
            new Promotion[7];

        private Retirement(UiRetention owner) {
            this.owner = new WeakReference<>(owner);
            scope = owner.scope;
        }

        /**
         * The first request wins. A later call with a different release flag is ignored, because
         * requested is already set.
         */
        synchronized void request(boolean release) {
            if (requested.get()) return;
            releaseAllowed = release;
            requested.set(true);
        }

        /**
         * True while either request has been raised but not yet carried out. pendingRetirements()
         * counts retentions for which this holds.
         */
        boolean pending() {
            return (requested.get()
                && !delivered.get())
                || (quiesceRequested.get()
                    && !quiesceDelivered.get());
        }

        /**
         * A retirement stops being current as soon as either request is raised, so
         * retainPromotion() refuses new promotions from that point.
         */
        boolean current() {
            return creationConfirmed()
                && !requested.get()
                && !quiesceRequested.get()
                && scope.current();
        }

        boolean quiescenceRequested() {
            return quiesceRequested.get();
        }

        boolean quiescenceDelivered() {
            return quiesceDelivered.get();
        }

        boolean belongsTo(MdoBrowserCdpPopupNative candidate) {
            return candidate != null && candidate.scope == scope;
        }

        /**
         * Only one delivery callback may be bound, and only before a release is requested or
         * delivered. The callback is held weakly, so the caller must keep its own strong reference
         * or the notification can be lost.
         */
        void onDelivered(Runnable callback) {
            thread();
            if (callback == null || requested.get()
                || delivered.get()
                || notification.get() != null) {
                throw new IllegalStateException(
                    "Native retirement notification is already bound");
            }
            notification = new WeakReference<>(callback);
        }

        /**
         * Single binding, refused once quiescence has been requested. Unlike the delivery
         * callback, this reference is never cleared after it runs.
         */
        void onQuiescence(Runnable callback) {
            thread();
            if (callback == null
                || quiesceRequested.get()
                || quiescenceNotification.get() != null) {
                throw new IllegalStateException(
                    "Native quiescence notification is already bound");
            }
            quiescenceNotification =
                new WeakReference<>(callback);
        }

        /**
         * Called by CloseGate.close(), which has no thread check. The callback's failures are
         * swallowed. Each pinned promotion then gets notifyClose(), whose closer posts the actual
         * Created.close() to the main looper.
         */
        private void notifyQuiescence() {
            Runnable callback =
                quiescenceNotification.get();
            if (callback != null) {
                try { callback.run(); }
                catch (RuntimeException
                    | Error ignored) { }
            }
            synchronized (this) {
                for (Promotion promotion : promotions) {
                    if (promotion != null) {
                        promotion.notifyClose();
                    }
                }
            }
        }

        /**
         * A promotion can be pinned only while the retirement is current, its owner has not
         * settled, and it already belongs to an accepting CloseGate. A retirement never added to a
         * gate therefore cannot promote.
         */
        private synchronized void retainPromotion(
            Promotion promotion) throws IOException {
            CloseGate gate = closeGate.get();
            if (!current() || ownerSettled.get() || gate == null
                || !gate.accepting()) {
                throw new IOException(
                    "cdp_popup_native_promotion_unavailable");
            }
            for (int i = 0; i < promotions.length; i++) {
                if (promotions[i] == null) {
                    promotions[i] = promotion;
                    return;
                }
            }
            throw new IOException(
                "cdp_popup_native_promotion_limit");
        }

        /**
         * After the slot is freed, settleDependencies() may complete settlement if the owner had
         * already settled while this promotion kept it open.
         */
        private void releasePromotion(Promotion promotion) {
            synchronized (this) {
                for (int i = 0; i < promotions.length; i++) {
                    if (promotions[i] == promotion) {
                        promotions[i] = null;
                        break;
                    }
                }
            }
            settleDependencies();
        }

        /**
         * nativeSettled flips at most once, under this retirement's lock. The gate is notified
         * after the lock is released, so the gate's own lock is never taken while this one is
         * held.
         */
        private void settleDependencies() {
            synchronized (this) {
                if (!ownerSettled.get()) return;
                for (Promotion promotion : promotions) {
                    if (promotion != null) return;
                }
                if (!nativeSettled.compareAndSet(false, true)) {
                    return;
                }
            }
            CloseGate gate = closeGate.get();
            if (gate != null) gate.settled();
        }

        /**
         * Called by UiRetention.sweep() once the book is empty and no obligations remain, or by
         * deliver() when the owner is already gone.
         */
        private void settled() {
            ownerSettled.set(true);
            settleDependencies();
        }

        /**
         * The first failure reason wins, and it is recorded only if the source still holds this
         * retirement's scope, so a newer claim is never marked failed by an older retirement.
         */
        private void failed(UiRetention retention) {
            CREATION_UNCERTAIN.set(true);
            if (retention.source.scope == retention.scope
                && retention.source.failure == null) {
                retention.source.failure =
                    "cdp_popup_native_retirement_unconfirmed";
            }
        }

        /**
         * The reference is cleared before the callback runs, so a delivery callback fires at most
         * once even if deliver() is reached again.
         */
        private void notifyDelivered() {
            Runnable callback = notification.get();
            notification.clear();
            if (callback != null) {
                try { callback.run(); }
                catch (RuntimeException
                    | Error ignored) { }
            }
        }

        /**
         * Retires the protocol UI for this scope. While the source still holds the same scope,
         * source.reject() closes the children and requests the stop. If the source has moved to
         * another claim, this closes the book's children directly and throws when any close failed
         * or the core still reports obligations for the old scope.
         */
        void rejectOriginal() throws IOException {
            thread();
            UiRetention retention = owner.get();
            if (retention == null || retention.released) {
                return;
            }
            retention.core.retireProtocolUi(
                retention.scope);
            if (retention.source.scope
                == retention.scope) {
                retention.source.reject();
                return;
            }
            boolean complete = true;
            for (Created created : retention.book
                .constructions) {
                if (created != null) {
                    try { created.close(); }
                    catch (IOException ignored) {
                        complete = false;
                    }
                }
            }
            if (!complete
                || retention.core.protocolHasObligations(
                retention.scope)) {
                throw new IOException(
                    "cdp_popup_native_scope_changed");
            }
        }

        /**
         * Reconciles this retirement's promotions first, then runs the quiescence phase and the
         * release phase. Each phase is guarded by a compare-and-set, so repeated ticks from
         * reconcileRetirements() carry out each one at most once.
         */
        void deliver() {
            thread();
            reconcilePromoted(this);
            if (quiesceRequested.get()
                && quiesceDelivered.compareAndSet(
                false, true)) {
                UiRetention retention = owner.get();
                if (retention == null
                    || retention.released) {
                    // With no live owner there is nothing to reject, so the owner is treated as
                    // settled at once. This lets the gate proceed.
                    settled();
                } else {
                    try {
                        rejectOriginal();
                        // sweep() now runs even without ending, because quiesceDelivered has just
                        // become true.
                        retention.sweep();
                    } catch (IOException
                        | RuntimeException
                        | Error ignored) {
                        failed(retention);
                    }
                }
            }
            if (!requested.get()
                || !delivered.compareAndSet(
                false, true)) {
                return;
            }
            UiRetention retention = owner.get();
            if (retention == null
                || retention.released) {
                notifyDelivered();
                return;
            }
            try {
                // If quiescence already rejected the original, a second rejection is skipped.
                if (!quiesceDelivered.get()) {
                    rejectOriginal();
                }
                // Finishing is limited to the same scope, so finish() never acts on a claim made
                // after this retirement was created.
                if (retention.source.scope
                    == retention.scope) {
                    retention.source.finish(
                        releaseAllowed);
                }
            } catch (IOException
                | RuntimeException
                | Error ignored) {
                failed(retention);
            } finally {
                // The nested finally runs the delivery callback even if ending() throws.
                try { retention.ending(); }
                finally { notifyDelivered(); }
            }
        }
    }

    /**
     * One-shot ticket that hands a promotion's native view to human control. It is valid for 5000
     * ms from construction, measured on the elapsedRealtime clock, and moves prepared (0) to
     * started (1) to committed (2), with 3 for any cancel or failure. Every method must run on the
     * main looper.
     */
    static final class HumanControl
        implements AutoCloseable {
        /**
         * The same Runnable instance is posted and later removed, so removeCallbacks() cancels
         * exactly this ticket's timer.
         */
        private final Runnable expiry = this::expire;
        private final Promotion owner;
        private final MdoBrowserCdpPopupBroker.Handoff original;
        private final WeakReference<WebView> view;
        private final long born;
        // 0 prepared, 1 started, 2 committed, 3 cancelled or failed
        private int state;
        private String failure;

        private HumanControl(Promotion owner,
            MdoBrowserCdpPopupBroker.Handoff original,
            WebView view) {
            this.owner = owner;
            this.original = original;
            this.view = new WeakReference<>(view);
            this.born = SystemClock.elapsedRealtime();
        }

        /**
         * Age must fall in [0, 5000). For example, a ticket born at 10000 ms is timely at 14999 ms
         * and expired at 15000 ms. A negative age also counts as expired.
         */
        private boolean timely() {
            long age = SystemClock.elapsedRealtime()
                - born;
            return age >= 0
                && age < 5000L;
        }

        private void removeTimer() {
            try {
                PROMOTION_UI.removeCallbacks(expiry);
            } catch (RuntimeException
                | Error ignored) { }
        }

        /**
         * The checks depend on state. A prepared ticket needs the promotion in transfer state 4
         * and both promotion and handoff current. A started ticket needs transfer state 1 and a
         * draining handoff, because start() retired the handoff's authority and cleared live,
         * which makes Promotion.current() false.
         */
        boolean current() {
            thread();
            WebView value = view.get();
            return state < 2 && timely()
                && owner.humanControl == this
                && original.owns(owner)
                && value != null
                && owner.nativeOwner
                .ownsControl(value)
                && (state == 0
                ? owner.humanTransfer.get() == 4
                && owner.current()
                && original.current()
                : owner.humanTransfer.get() == 1
                && original.draining());
        }

        boolean started() {
            thread();
            return state == 1;
        }

        boolean committed() {
            thread();
            return state == 2;
        }

        String failure() {
            thread();
            return failure;
        }

        /**
         * Run by the posted timer, by reconcilePromoted() and by start(). It cancels only a ticket
         * that has not committed and has passed its window.
         */
        void expire() {
            thread();
            if (state < 2 && !timely()) {
                cancel("cdp_popup_human_control_expired");
            }
        }

        /**
         * Calling expire() first makes a stale ticket fail with the expiry reason instead of an
         * ownership reason. A second start reports the earlier failure if there is one, and
         * otherwise reports a replay.
         */
        void start() throws IOException {
            thread();
            expire();
            if (state != 0) {
                throw new IOException(
                    failure == null
                        ? "cdp_popup_human_control_replayed"
                        : failure);
            }
            if (!current()) {
                cancel("cdp_popup_human_owner_invalid");
                throw new IOException(failure);
            }
            // After these steps, live is false and transfer is 1. That keeps
            // Promotion.notifyClose() quiet, so the owning Created is not torn down while the
            // human takeover is in flight.
            owner.humanTransfer.set(1);
            state = 1;
            original.retireAuthority();
            owner.live.set(false);
        }

        /**
         * Ready only when the native owner still returns the same view. A RuntimeException from
         * view() counts as not ready rather than as a failure.
         */
        boolean ready() {
            thread();
            if (state != 1 || !current()) return false;
            try {
                return owner.nativeOwner.view()
                    == view.get();
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        /**
         * Errors are checked in order: not started or replayed, then expired, then ownership lost,
         * each of the last two cancelling the ticket. A view that is not yet ready throws
         * cdp_popup_human_cleanup_pending without cancelling, so the caller can commit again
         * within the window.
         */
        void commit() throws IOException {
            thread();
            if (state != 1) {
                throw new IOException(
                    failure != null ? failure
                        : state >= 2
                        ? "cdp_popup_human_control_replayed"
                        : "cdp_popup_human_control_not_started");
            }
            if (!timely()) {
                cancel("cdp_popup_human_control_expired");
                throw new IOException(failure);
            }
            if (!current()) {
                cancel("cdp_popup_human_owner_invalid");
                throw new IOException(failure);
            }
            if (!ready()) {
                throw new IOException(
                    "cdp_popup_human_cleanup_pending");
            }
            // The state becomes terminal before takeControl(), so a failure leaves the ticket
            // unusable. It moves to committed only after the native owner accepts.
            state = 3;
            removeTimer();
            try {
                owner.nativeOwner.takeControl();
                owner.humanTransfer.set(2);
                state = 2;
            } catch (RuntimeException
                | Error ignored) {
                owner.humanTransfer.set(3);
                failure =
                    "cdp_popup_human_takeover_failed";
                throw new IOException(failure);
            } finally {
                owner.humanControl = null;
                owner.live.set(false);
                view.clear();
                owner.notifyClose();
            }
        }

        /**
         * A no-op once committed or already cancelled. Cancelling a prepared ticket resets
         * transfer to 0 so the promotion may prepare again. Cancelling a started one marks the
         * transfer failed and retires the handoff, because start() already gave up its authority.
         */
        private void cancel(String reason) {
            thread();
            if (state >= 2) return;
            boolean started = state == 1;
            state = 3;
            failure = reason;
            removeTimer();
            view.clear();
            if (owner.humanControl == this) {
                owner.humanControl = null;
                owner.humanTransfer.set(
                    started ? 3 : 0);
                if (started) {
                    original.retireAuthority();
                    owner.live.set(false);
                    owner.notifyClose();
                }
            }
        }

        @Override public void close() {
            cancel("cdp_popup_human_control_cancelled");
        }
    }

    /**
     * A native child that outlived its opener's claim. It is owned through an independent
     * lifecycle handle and pinned in its parent Retirement. It stays current while live, not ended
     * or failed, not human-owned, and while the parent's CloseGate accepts. Closing it asks the
     * owning Created, through closer, to close on the UI thread.
     */
    static final class Promotion
        implements AutoCloseable {
        private final AtomicBoolean live =
            new AtomicBoolean(true);
        private final AtomicBoolean ended =
            new AtomicBoolean();
        private final AtomicBoolean failed =
            new AtomicBoolean();
        // 0 none, 4 prepared, 1 started, 2 transferred, 3 failed
        private final AtomicInteger humanTransfer =
            new AtomicInteger();
        private HumanControl humanControl;
        private final MdoBrowserLifecycle
            .Independent<WebView> nativeOwner;
        private final Retirement parent;
        private final Object proofIdentity;
        /**
         * Weak because the owning Created keeps the strong reference in its promotionNotify field.
         */
        private final WeakReference<Runnable> closer;

        private Promotion(
            MdoBrowserLifecycle.Independent<WebView>
                nativeOwner,
            Retirement parent, Object identity,
            Runnable closer) {
            this.nativeOwner = nativeOwner;
            this.parent = parent;
            proofIdentity = identity;
            this.closer = new WeakReference<>(closer);
        }

        boolean current() {
            CloseGate gate = parent.closeGate.get();
            return creationConfirmed() && live.get()
                && !ended.get() && !failed.get()
                && !nativeOwner.humanOwned()
                && nativeOwner.current() && gate != null
                && gate.accepting();
        }

        /**
         * Compares the Child proof identity captured at promotion time, so only the proof used for
         * this promotion matches.
         */
        boolean matches(Child child) {
            return child != null
                && child.identity == proofIdentity;
        }

        /**
         * Document owners are for leases not on the physical network, and Source owners (below)
         * are for leases on it. Each attaches a fresh identity object to the lease, and a false
         * attach() rejects the request.
         */
        Document document(MdoBrowserCdpMarker marker)
            throws IOException {
            thread();
            if (!current() || marker == null
                || marker.lease().physicalNetwork()
                || !marker.ownsNative(view())) {
                throw new IOException(
                    "cdp_popup_document_owner_invalid");
            }
            Document owner = new Document(this,
                marker.lease());
            if (!owner.lease.attach(owner.identity)) {
                throw new IOException(
                    "cdp_popup_document_owner_invalid");
            }
            return owner;
        }

        Source source(MdoBrowserCdpMarker marker)
            throws IOException {
            thread();
            if (!current() || marker == null
                || !marker.lease().physicalNetwork()
                || !marker.ownsNative(view())) {
                throw new IOException(
                    "cdp_popup_source_owner_invalid");
            }
            Source owner = new Source(this,
                marker.lease());
            if (!owner.lease.attach(owner.identity)) {
                throw new IOException(
                    "cdp_popup_source_owner_invalid");
            }
            return owner;
        }

        boolean ended() { return ended.get(); }

        boolean failed() { return failed.get(); }

        boolean nativeDestroyed() {
            return nativeOwner.destroyed();
        }

        boolean humanTransferred() {
            return humanTransfer.get() == 2;
        }

        private boolean humanPending() {
            return humanTransfer.get() == 1;
        }

        /**
         * Transfer state 0 means no ticket has been prepared yet. A prepared, started or finished
         * transfer makes the promotion ineligible.
         */
        boolean controlEligible(
            MdoBrowserCdpPopupBroker.Handoff handoff,
            WebView view) {
            thread();
            return handoff != null && handoff.owns(this)
                && handoff.current() && current()
                && nativeOwner.ownsControl(view)
                && humanTransfer.get() == 0;
        }

        /**
         * The expiry timer is posted before transfer state 4 is claimed, so a prepared ticket
         * always has a timer. If another ticket won the compare-and-set, this one's timer is
         * removed before the replay error is thrown.
         */
        HumanControl prepareControl(
            MdoBrowserCdpPopupBroker.Handoff handoff,
            WebView view) throws IOException {
            thread();
            if (!controlEligible(handoff, view)) {
                throw new IOException(
                    "cdp_popup_human_owner_invalid");
            }
            HumanControl control = new HumanControl(
                this, handoff, view);
            boolean posted;
            try {
                posted = PROMOTION_UI.postDelayed(
                    control.expiry,
                    5000L);
            } catch (RuntimeException
                | Error ignored) {
                throw new IOException(
                    "cdp_popup_human_timer_"
                        + "unavailable");
            }
            if (!posted) {
                throw new IOException(
                    "cdp_popup_human_timer_"
                        + "unavailable");
            }
            if (!humanTransfer.compareAndSet(0, 4)) {
                control.removeTimer();
                throw new IOException(
                    "cdp_popup_human_control_replayed");
            }
            humanControl = control;
            return control;
        }

        /**
         * Prepares, starts and commits in one main-looper call. The first view() probe turns its
         * RuntimeException into an IOException. The final close() cancels only an uncommitted
         * ticket, because cancel() returns once the state reaches 2.
         */
        void takeControl(
            MdoBrowserCdpPopupBroker.Handoff handoff)
            throws IOException {
            thread();
            if (handoff == null
                || !handoff.owns(this)
                || !handoff.current()
                || !current()) {
                throw new IOException(
                    "cdp_popup_human_owner_invalid");
            }
            try {
                nativeOwner.view();
            } catch (RuntimeException ignored) {
                throw new IOException(
                    "cdp_popup_human_owner_invalid");
            }
            HumanControl control = prepareControl(
                handoff, nativeOwner.view());
            try {
                control.start();
                control.commit();
            } finally {
                control.close();
            }
        }

        /**
         * Throws IllegalStateException rather than IOException, unlike the other ownership checks
         * here.
         */
        WebView view() {
            thread();
            if (!current()) {
                throw new IllegalStateException(
                    "cdp_popup_native_promotion_"
                        + "unavailable");
            }
            return nativeOwner.view();
        }

        /**
         * Suppressed while a human transfer is started, so the closer cannot destroy a view that
         * is being handed over. commit() and cancel() call this again once the transfer is
         * settled.
         */
        private void notifyClose() {
            if (humanPending()) return;
            Runnable callback = closer.get();
            if (callback != null) {
                try { callback.run(); }
                catch (RuntimeException
                    | Error ignored) { }
            }
        }

        /**
         * Clearing live makes current() false at once. The real Created.close() happens later, on
         * the UI thread, through the posted closer.
         */
        @Override public void close() {
            live.set(false);
            notifyClose();
        }
    }

    static boolean creationConfirmed() {
        return !CREATION_UNCERTAIN.get();
    }

    static int retainedUiOwners() {
        thread();
        int count = 0;
        for (UiRetention retention : UI_OWNERS) {
            if (retention != null) count++;
        }
        return count;
    }

    /**
     * Counts retentions with a raised but undelivered request, which is work the next
     * reconcileRetirements() tick will carry out.
     */
    static int pendingRetirements() {
        thread();
        int count = 0;
        for (UiRetention retention : UI_OWNERS) {
            if (retention != null
                && retention.retirement.pending()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Main-looper handler for human-control expiry timers and for the posted Created.close() of
     * promotions.
     */
    private static final Handler PROMOTION_UI =
        new Handler(Looper.getMainLooper());
    /**
     * Eight global slots of promoted children. Created.promote() fills one and Created.finished()
     * clears it.
     */
    private static final Created[] PROMOTED =
        new Created[8];

    static int promotedUiOwners() {
        thread();
        int count = 0;
        for (Created created : PROMOTED) {
            if (created != null) count++;
        }
        return count;
    }

    /**
     * A null owner reconciles every promoted child, otherwise only those under that retirement.
     * Stale human tickets expire first. A child is then closed if its promotion is no longer live
     * or its parent asked for quiescence, and that close may still wait while a human transfer is
     * pending.
     */
    private static void reconcilePromoted(
        Retirement owner) {
        for (Created created : PROMOTED) {
            if (created == null
                || created.promotion == null
                || owner != null
                && created.promotion.parent != owner) {
                continue;
            }
            HumanControl control = created.promotion
                .humanControl;
            if (control != null) control.expire();
            if (!created.promotion.live.get()
                || created.promotion.parent
                .quiescenceRequested()) {
                try { created.close(); }
                catch (IOException ignored) { }
            }
        }
    }

    /**
     * The periodic UI-thread tick. For-each rereads each array element, so retentions that sweep()
     * removes during delivery are simply seen as null.
     */
    static void reconcileRetirements() {
        thread();
        for (UiRetention retention : UI_OWNERS) {
            if (retention != null) {
                retention.retirement.deliver();
            }
        }
        reconcilePromoted(null);
    }

    /**
     * Retentions handle opener and child destruction themselves. Promoted children are closed here
     * only once their construction confirms the view is destroyed.
     */
    static void viewDestroyed(WebView view) {
        thread();
        for (UiRetention retention : UI_OWNERS) {
            if (retention != null) {
                retention.destroyed(view);
            }
        }
        for (Created created : PROMOTED) {
            if (created != null && created.view == view
                && created.construction.destroyed()) {
                try { created.close(); }
                catch (IOException ignored) { }
            }
        }
    }

    /**
     * A view may be destroyed only when it is no retention's opener with outstanding obligations,
     * and no sent construction on it is still waiting for its adoption to be consumed natively.
     * Promoted children have left the books and are not checked.
     */
    private static boolean destructionAllowed(
        WebView view) {
        if (view == null) return false;
        for (UiRetention retention : UI_OWNERS) {
            if (retention == null) continue;
            if (retention.source.view.get() == view
                && retention.core.protocolHasObligations(
                retention.scope)) {
                return false;
            }
            for (Created created : retention.book
                .constructions) {
                if (created == null
                    || created.view != view) {
                    continue;
                }
                if (created.sent
                    && (created.adoption == null
                    || !created.adoption
                    .nativeConsumed())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Records the destruction on every unfinished construction, promotion and retained opener that
     * uses the view, keeping any earlier registration, and marks each one not live. An opener is
     * also marked ending and has its protocol UI retired. The return value says whether anything
     * matched.
     */
    static boolean registerDestruction(WebView view,
        Destruction destruction) {
        thread();
        if (view == null || destruction == null) {
            throw new IllegalArgumentException(
                "Native destruction requires its exact "
                    + "UI owner");
        }
        boolean any = false;
        for (UiRetention retention : UI_OWNERS) {
            if (retention == null) continue;
            for (Created created : retention.book
                .constructions) {
                if (created == null
                    || created.view != view
                    || created.done) {
                    continue;
                }
                if (created.hostDestruction == null) {
                    created.hostDestruction =
                        destruction;
                }
                created.live.set(false);
                any = true;
            }
            if (retention.source.view.get()
                == view) {
                if (retention.rootDestruction == null) {
                    retention.rootDestruction =
                        destruction;
                }
                retention.ending = true;
                retention.core.retireProtocolUi(
                    retention.scope);
                any = true;
            }
        }
        for (Created created : PROMOTED) {
            if (created == null || created.view != view
                || created.done) {
                continue;
            }
            if (created.hostDestruction == null) {
                created.hostDestruction = destruction;
            }
            created.promotion.live.set(false);
            any = true;
        }
        return any;
    }

    /**
     * Runs the registered destruction for each match. closing is true only while close() is on the
     * stack, so a call that arrives during close destroys directly when allowed, and otherwise
     * close() is called and routes through hostDestruction. A matching opener is rejected if still
     * on its scope and then swept.
     */
    static void activateDestruction(WebView view,
        Destruction destruction) throws IOException {
        thread();
        for (UiRetention retention : UI_OWNERS) {
            if (retention == null) continue;
            for (Created created : retention.book
                .constructions) {
                if (created == null
                    || created.view != view
                    || created.hostDestruction
                    != destruction) {
                    continue;
                }
                if (created.closing) {
                    if (!destruction.failed()
                        && destruction.ready()
                        && destructionAllowed(view)) {
                        destruction.destroy();
                    }
                } else {
                    created.close();
                }
            }
            if (retention.source.view.get() == view
                && retention.rootDestruction
                == destruction) {
                if (retention.source.scope
                    == retention.scope) {
                    retention.source.reject();
                }
                retention.sweep();
            }
        }
        for (Created created : PROMOTED) {
            if (created == null || created.view != view
                || created.hostDestruction
                != destruction) {
                continue;
            }
            if (created.closing) {
                if (!destruction.failed()
                    && destruction.ready()
                    && destructionAllowed(view)) {
                    destruction.destroy();
                }
            } else {
                created.close();
            }
        }
    }

    private final WeakReference<WebView> view;
    private final WeakReference<MdoBrowserPopups<WebView>> owner;
    private final WeakReference<MdoBrowserCdpView> adapter;
    /**
     * Fixed at construction; claim() accepts only this exact lease and only while it is current.
     */
    private final MdoBrowserCdpMarker.Lease lease;
    /**
     * Volatile because live() reads it without the UI-thread check.
     */
    private volatile MdoBrowserPopups.Scope scope;
    private boolean claimed;
    private boolean released;
    /**
     * Reset by each claim(). Until reject() starts, a recorded failure or lost creation
     * confirmation keeps rejectionPending() true.
     */
    private final AtomicBoolean rejectStarted =
        new AtomicBoolean();
    private volatile MdoBrowserPopups.Stop stop;
    private volatile String failure;
    private WeakReference<UiOwned> uiOwned =
        new WeakReference<>(null);
    private WeakReference<UiRetention> retention =
        new WeakReference<>(null);
    /**
     * These three counters are non-zero while a child close, a reject or a consumption wait is in
     * progress. rejectionPending() reports true meanwhile, so released() and confirmed() stay
     * false.
     */
    private final AtomicInteger disposing =
        new AtomicInteger();
    private final AtomicInteger rejecting =
        new AtomicInteger();
    private final AtomicInteger retiring =
        new AtomicInteger();
    /**
     * Set when the opener view is destroyed while still claimed. acknowledgeDestroyedSource()
     * completes the release once that retirement has delivered and settled.
     */
    private Retirement destroyedSource;

    MdoBrowserCdpPopupNative(
        MdoBrowserCdpView adapter, WebView origin,
        MdoBrowserPopups<WebView> owner)
        throws IOException {
        thread();
        if (adapter == null || owner == null
            || !owner.protocolSource(origin)
            || !adapter.popupCurrent(origin)) {
            throw new IOException(
                "cdp_popup_native_source_invalid");
        }
        lease = adapter.physicalLease(origin);
        this.view = new WeakReference<>(origin);
        this.owner = new WeakReference<>(owner);
        this.adapter = new WeakReference<>(adapter);
    }

    /**
     * Compares loopers, so any thread other than the main one throws IllegalStateException.
     */
    private static void thread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(
                "Native popup source requires its UI owner");
        }
    }

    MdoBrowserCdpMarker.Lease lease() { return lease; }

    /**
     * Promotion clears the child's owner reference, so a second promote of the same child fails
     * this check.
     */
    Promotion promote(Created created,
        Child proof) throws IOException {
        thread();
        if (created == null
            || created.owner.get() != this) {
            throw new IOException(
                "cdp_popup_native_promotion_"
                    + "unavailable");
        }
        return created.promote(proof);
    }

    /**
     * Same as promote(), except that the proof's broker handoff reserves the new Promotion and
     * commits it.
     */
    Promotion handoff(Created created,
        Child proof) throws IOException {
        thread();
        if (created == null
            || created.owner.get() != this
            || proof == null
            || proof.handoff() == null) {
            throw new IOException(
                "cdp_popup_handoff_unavailable");
        }
        return created.promote(proof, proof.handoff());
    }

    /**
     * Only the retention made for the current scope is returned. A released or older one throws.
     */
    Retirement retirement() throws IOException {
        thread();
        UiRetention holder = retention.get();
        if (holder == null || holder.released
            || holder.scope != scope) {
            throw new IOException(
                "cdp_popup_native_source_invalid");
        }
        return holder.retirement;
    }

    /**
     * Idempotent for the current scope. It needs a current claim and the book created by claim().
     * retainProtocolUi() runs before the holder is published, and both the source and the book get
     * the same weak link, so sweep() can clear them when it releases.
     */
    void retainUiOwner() throws IOException {
        thread();
        UiRetention existing = retention.get();
        if (existing != null && !existing.released
            && existing.scope == scope) {
            return;
        }
        MdoBrowserPopups<WebView> popups =
            owner.get();
        UiOwned book = uiOwned.get();
        if (!current() || popups == null
            || book == null) {
            throw new IOException(
                "cdp_popup_native_source_invalid");
        }
        int slot = -1;
        for (int i = 0; i < UI_OWNERS.length; i++) {
            if (UI_OWNERS[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            throw new IOException(
                "cdp_popup_native_owner_limit");
        }
        UiRetention holder = new UiRetention(this,
            popups, scope, book);
        WeakReference<UiRetention> link =
            new WeakReference<>(holder);
        popups.retainProtocolUi(scope);
        UI_OWNERS[slot] = holder;
        retention = link;
        book.retention = link;
    }

    /**
     * Order matters: creation must be confirmed and the lease must be this source's current lease.
     * A claim that was already released is finished first so it can be reused, and a claim that is
     * still active reports busy.
     */
    void claim(MdoBrowserCdpMarker.Lease physical)
        throws IOException {
        thread();
        if (!creationConfirmed()) {
            throw new IOException(
                "cdp_popup_native_creation_"
                    + "unconfirmed");
        }
        if (physical != lease || !lease.current()) {
            throw new IOException(
                "cdp_popup_native_source_invalid");
        }
        if (claimed && released) finish(true);
        if (claimed) {
            throw new IOException(
                "cdp_popup_native_source_busy");
        }
        WebView web = view.get();
        MdoBrowserPopups<WebView> popups =
            owner.get();
        MdoBrowserCdpView cdp = adapter.get();
        if (web == null || popups == null
            || cdp == null
            || !cdp.popupCurrent(web)) {
            throw new IOException(
                "cdp_popup_native_source_invalid");
        }
        // If attaching the UI book fails, the just-claimed scope is abandoned, so a failed claim
        // leaves no scope open in the core.
        UiOwned book = new UiOwned();
        try {
            scope = popups.claimProtocol(web,
                () -> cdp.popupCurrent(web));
            popups.attachProtocolUi(scope, book);
            uiOwned = new WeakReference<>(book);
        } catch (RuntimeException
            | OutOfMemoryError e) {
            if (scope != null) {
                try { popups.abandonProtocol(scope); }
                catch (RuntimeException
                    | OutOfMemoryError ignored) { }
            }
            scope = null;
            throw new IOException(
                "cdp_popup_native_source_busy");
        }
        // State is reset only after the scope and book are in place.
        rejectStarted.set(false);
        claimed = true;
        released = false;
        destroyedSource = null;
    }

    /**
     * Only a claim with no stop and no failure can be abandoned, and only if the core agrees. The
     * retention is then ended so its sweep can release the UI.
     */
    void abandon() {
        thread();
        MdoBrowserPopups<WebView> popups =
            owner.get();
        if (stop != null || failure != null
            || scope == null || popups == null
            || !popups.abandonProtocol(scope)) {
            return;
        }
        UiRetention holder = retention.get();
        claimed = false;
        scope = null;
        if (holder != null) holder.ending();
    }

    boolean current() {
        thread();
        MdoBrowserPopups<WebView> popups =
            owner.get();
        return failure == null
            && creationConfirmed() && claimed
            && popups != null
            && popups.protocolCurrent(scope);
    }

    boolean ready() {
        thread();
        MdoBrowserPopups<WebView> popups =
            owner.get();
        return current() && popups != null
            && popups.readyProtocol(scope);
    }

    WebView opener() throws IOException {
        thread();
        WebView source = view.get();
        if (source == null || !current()) {
            throw new IOException(
                "cdp_popup_native_source_invalid");
        }
        return source;
    }

    /**
     * Needs no UI thread: it reads only volatile or atomic state and asks the scope itself rather
     * than the core.
     */
    boolean live() {
        MdoBrowserPopups.Scope owned = scope;
        return failure == null
            && creationConfirmed()
            && owned != null && owned.current();
    }

    MdoBrowserPopups.Pending pending() {
        thread();
        MdoBrowserPopups<WebView> popups =
            owner.get();
        if (!claimed || popups == null) return null;
        return popups.pendingProtocol(scope);
    }

    /**
     * Disposal may also be attached later through attachDisposal(), but adopt() refuses a child
     * without one.
     */
    Created construct(
        MdoBrowserCdpPopupWorker.Allocation
            allocation,
        MdoBrowserLifecycle<WebView> registry,
        String key) throws IOException {
        return construct(allocation, registry,
            key, null);
    }

    Created construct(
        MdoBrowserCdpPopupWorker.Allocation
            allocation,
        MdoBrowserLifecycle<WebView> registry,
        String key,
        Disposal disposal) throws IOException {
        // The core's pending request must be the very object the allocation was made for, compared
        // by identity.
        thread();
        WebView source = view.get();
        if (!creationConfirmed()
            || allocation == null
            || registry == null
            || source == null
            || !current()
            || pending()
            != allocation.pending) {
            throw new IOException(
                "cdp_popup_native_allocation_"
                    + "unavailable");
        }
        UiOwned book = uiOwned.get();
        if (book == null) {
            throw new IOException(
                "cdp_popup_native_allocation_"
                    + "unavailable");
        }
        // Entries whose construction reports destroyed are dropped while scanning, and the last
        // free slot of the seven is taken.
        int slot = -1;
        for (int i = 0;
            i < book.constructions.length; i++) {
            Created created =
                book.constructions[i];
            if (created != null
                && created.construction != null
                && created.construction.destroyed()) {
                book.constructions[i] = null;
            }
            if (book.constructions[i] == null) {
                slot = i;
            }
        }
        if (slot < 0) {
            throw new IOException(
                "cdp_popup_native_child_limit");
        }
        // The context is read before any reservation, from the opener view the new child is built
        // with.
        Context context = source.getContext();
        Created created = new Created(this, book,
            registry, key, allocation, disposal);
        try {
            created.construction =
                registry.reservePopup(key, source);
        } catch (RuntimeException e) {
            throw new IOException(
                "cdp_popup_native_child_unavailable");
        }
        // If the allocation was taken by another source, the reservation is cancelled before it
        // starts, so no WebView is built.
        if (!allocation.claim(this)) {
            created.construction.cancelBeforeStart();
            throw new IOException(
                "cdp_popup_native_allocation_"
                    + "unavailable");
        }
        // The child is stored before start(), so close() in the catch below can find it and clear
        // its slot through finished().
        book.constructions[slot] = created;
        try {
            created.construction.start();
            created.view = new WebView(context);
            created.birth =
                registry.putPopup(
                    created.construction,
                    created.view);
            // Building and registering the view calls out to other code, so the claim and
            // allocation are checked again before the child is returned.
            if (!current()
                || !allocation.current()
                || pending()
                != allocation.pending) {
                throw new IllegalStateException(
                    "cdp_popup_native_allocation_"
                        + "unavailable");
            }
            return created;
        } catch (RuntimeException
            | Error failed) {
            String reason;
            try {
                created.close();
                reason =
                    "cdp_popup_native_construct_"
                        + "failed";
            } catch (IOException cleanup) {
                reason = cleanup.getMessage();
            }
            if (scope == created.scope) reject();
            throw new IOException(reason);
        }
    }

    /**
     * On success the adoption is prepared against the opener view, sent is set before sending, and
     * the same adoption is returned. From then on close() waits for native consumption instead of
     * destroying at once.
     */
    MdoBrowserPopups.Adoption adopt(
        Created child) {
        thread();
        if (child == null
            || child.owner.get() != this
            || child.allocation == null
            || !child.allocation.current()) {
            throw new IllegalStateException(
                "popup_request_unavailable");
        }
        if (child.disposal == null) {
            throw new IllegalStateException(
                "cdp_popup_native_disposal_"
                    + "required");
        }
        if (child.done || !child.live.get()
            || child.sent || scope != child.scope
            || !current()) {
            throw new IllegalStateException(
                "popup_request_unavailable");
        }
        MdoBrowserPopups<WebView> popups =
            owner.get();
        if (!claimed || popups == null
            || popups.pendingProtocol(scope)
            != child.allocation.pending) {
            throw new IllegalStateException(
                "popup_request_unavailable");
        }
        child.adoption =
            popups.prepareProtocolAdoption(scope,
                child.allocation.pending,
                child.birth.claim(view.get()));
        child.sent = true;
        popups.sendProtocolAdoption(scope,
            child.adoption);
        return child.adoption;
    }

    /**
     * True only for an unpromoted, live, unfinished child of this source's current scope.
     */
    boolean owns(Created child) {
        thread();
        return child != null
            && child.owner.get() == this
            && child.scope == scope
            && !child.done && child.live.get()
            && child.promotion == null
            && current();
    }

    boolean adoptable(Created child) {
        thread();
        return owns(child) && !child.sent
            && child.allocation != null
            && child.allocation.current()
            && pending()
            == child.allocation.pending;
    }

    /**
     * Registers a one-shot consumption listener on a child this source still owns.
     */
    Consumption consume(Created child,
        MdoBrowserPopups.Adoption adoption,
        ConsumptionEvents events)
        throws IOException {
        thread();
        if (!owns(child)) {
            throw new IOException(
                "cdp_popup_native_consumption_"
                    + "unavailable");
        }
        return child.whenConsumed(adoption,
            events);
    }

    /**
     * Adopts a birth that did not come from construct(). The same pending-identity check applies.
     */
    MdoBrowserPopups.Adoption adopt(
        MdoBrowserPopups.Pending pending,
        MdoBrowserLifecycle.Fresh<WebView> birth) {
        thread();
        MdoBrowserPopups<WebView> popups =
            owner.get();
        if (!current() || popups == null
            || pending == null
            || popups.pendingProtocol(scope)
            != pending
            || !pending.current()
            || birth == null) {
            throw new IllegalStateException(
                "popup_request_unavailable");
        }
        return popups.adoptProtocol(scope,
            pending, birth.claim(view.get()));
    }

    Child child(MdoBrowserPopups.Adoption adoption,
        MdoBrowserLifecycle.Fresh<WebView> birth,
        MdoBrowserCdpView childAdapter)
        throws IOException {
        return child(adoption, birth, childAdapter,
            null, null);
    }

    /**
     * For constructed children: the child must have been sent with exactly this adoption, and its
     * live flag is shared with the resulting proof.
     */
    Child child(MdoBrowserPopups.Adoption adoption,
        Created construction,
        MdoBrowserCdpView childAdapter)
        throws IOException {
        thread();
        if (construction == null
            || construction.owner.get() != this
            || construction.done
            || !construction.live.get()
            || !construction.sent
            || construction.adoption != adoption
            || !construction.allocation.current()) {
            throw new IOException(
                "cdp_popup_native_child_invalid");
        }
        return child(adoption,
            construction.birth, childAdapter,
            construction.allocation,
            construction.live);
    }

    /**
     * A child whose physical lease is busy is refused. The proof is built before claimAdopted(),
     * and any RuntimeException or OutOfMemoryError is reported as cdp_popup_native_child_invalid.
     */
    private Child child(MdoBrowserPopups.Adoption adoption,
        MdoBrowserLifecycle.Fresh<WebView> birth,
        MdoBrowserCdpView childAdapter,
        MdoBrowserCdpPopupWorker.Allocation allocation,
        AtomicBoolean live) throws IOException {
        thread();
        try {
            MdoBrowserPopups<WebView> popups =
                owner.get();
            WebView web = birth == null ? null
                : birth.attached(view.get());
            if (!current() || popups == null
                || childAdapter == null
                || !childAdapter.popupCurrent(web)) {
                throw new IOException(
                    "cdp_popup_native_child_invalid");
            }
            if (childAdapter.physicalLease(web).busy()) {
                throw new IOException(
                    "cdp_popup_native_child_invalid");
            }
            Child proof = new Child(scope,
                lease, childAdapter.marker(), birth,
                allocation, live);
            if (!popups.claimAdopted(scope,
                adoption, web)) {
                throw new IOException(
                    "cdp_popup_native_child_invalid");
            }
            return proof;
        } catch (RuntimeException
            | OutOfMemoryError e) {
            throw new IOException(
                "cdp_popup_native_child_invalid");
        }
    }

    /**
     * Every child is closed first, whether or not a stop follows. An existing stop ends the work
     * there. A lost opener or claim records cdp_popup_native_source_lost. Otherwise the first
     * sent, non-human-owned adoption that the core still counts as sent is handed to
     * stopForProtocol() as the container.
     */
    void reject() {
        thread();
        rejecting.incrementAndGet();
        rejectStarted.set(true);
        try {
            UiOwned book = uiOwned.get();
            if (book != null) {
                for (Created created :
                    book.constructions) {
                    if (created != null) {
                        try { created.close(); }
                        catch (IOException
                            ignored) { }
                    }
                }
            }
            if (stop != null) return;
            WebView source = view.get();
            MdoBrowserPopups<WebView> popups =
                owner.get();
            if (!claimed || source == null
                || popups == null
                || !popups.original(source)) {
                failure =
                    "cdp_popup_native_source_lost";
                return;
            }
            MdoBrowserPopups.Adoption container =
                null;
            if (book != null) {
                for (Created created :
                    book.constructions) {
                    if (created != null
                        && created.sent
                        && (created.birth == null
                        || !created.birth
                        .humanOwned())
                        && popups.sentProtocolAdoption(
                        scope,
                        created.adoption)) {
                        container =
                            created.adoption;
                        break;
                    }
                }
            }
            try {
                stop =
                    popups.stopForProtocol(
                        scope, container);
            } catch (RuntimeException
                | OutOfMemoryError e) {
                failure =
                    "cdp_popup_native_rejection_"
                        + "unconfirmed";
            }
        } finally {
            rejecting.decrementAndGet();
        }
    }

    /**
     * For example, right after claim() with creation uncertainty already set, rejectStarted is
     * false, so this stays true until reject() runs. It also stays true while any child close,
     * reject or consumption wait is in progress, or while the stop itself is pending.
     */
    boolean rejectionPending() {
        MdoBrowserPopups.Stop pending = stop;
        return disposing.get() != 0
            || rejecting.get() != 0
            || retiring.get() != 0
            || (!rejectStarted.get()
            && (failure != null
            || !creationConfirmed()))
            || (pending != null
            && pending.pending());
    }

    boolean confirmed() {
        MdoBrowserPopups.Stop owned = stop;
        return failure == null
            && !rejectionPending()
            && owned != null
            && owned.confirmed();
    }

    /**
     * Completes the release of a claim whose opener was destroyed. It happens only when that
     * retirement requested release, delivered it, allowed release, has settled natively, and no
     * failure was recorded.
     */
    private void acknowledgeDestroyedSource() {
        Retirement pending = destroyedSource;
        if (pending != null
            && pending.scope == scope
            && pending.requested.get()
            && pending.delivered.get()
            && pending.releaseAllowed
            && pending.nativeSettled.get()
            && failure == null) {
            released = true;
            claimed = false;
            scope = null;
            stop = null;
            destroyedSource = null;
        }
    }

    boolean released() {
        thread();
        acknowledgeDestroyedSource();
        return released && !claimed
            && scope == null && stop == null
            && failure == null
            && !rejectionPending();
    }

    /**
     * A recorded failure wins. A stop that is pending or confirmed reports none, the core's
     * already-adopted stop failure maps to cdp_popup_native_already_adopted, and any other stop
     * failure becomes cdp_popup_native_rejection_unconfirmed.
     */
    String failure() {
        String owned = failure;
        if (owned != null) return owned;
        MdoBrowserPopups.Stop pending = stop;
        if (pending == null) return null;
        if (pending.pending()
            || pending.confirmed()) {
            return null;
        }
        if ("popup_native_already_adopted"
            .equals(pending.failure())) {
            return "cdp_popup_native_already_"
                + "adopted";
        }
        return "cdp_popup_native_rejection_"
            + "unconfirmed";
    }

    /**
     * Ends the current retention in all cases. With closeAllowed the source is marked released. A
     * claim without a stop is abandoned. A claim with a stop is cleared only after it is confirmed
     * and the stop agrees to release, so otherwise the state is left for a later finish.
     */
    void finish(boolean closeAllowed) {
        thread();
        UiRetention holder = retention.get();
        if (holder != null
            && holder.scope == scope) {
            holder.ending();
        }
        if (!closeAllowed) return;
        released = true;
        acknowledgeDestroyedSource();
        if (!claimed && scope == null
            && stop == null) {
            return;
        }
        MdoBrowserPopups.Stop pending = stop;
        if (pending == null) {
            abandon();
            return;
        }
        if (!confirmed()
            || !pending.release()) {
            return;
        }
        claimed = false;
        stop = null;
        scope = null;
        destroyedSource = null;
    }

    /**
     * Per-claim book of up to seven children. The core calls consumed() when an adoption is
     * consumed and drained() to prompt a sweep, and each consumed() failure is ignored so every
     * child is notified.
     */
    private static final class UiOwned
        implements MdoBrowserPopups.ProtocolUi {
        final Created[] constructions =
            new Created[7];
        WeakReference<UiRetention> retention =
            new WeakReference<>(null);

        @Override public void consumed(
            MdoBrowserPopups.Adoption container) {
            for (Created created : constructions) {
                if (created == null) continue;
                try { created.consumed(container); }
                catch (IOException ignored) { }
            }
        }

        @Override public void drained() {
            UiRetention holder = retention.get();
            if (holder != null) holder.sweep();
        }
    }

    /**
     * Keeps one scope's protocol UI retained in the core until the scope is swept. ending means
     * the retention may release, sweeping keeps sweep() from re-entering, and rootDestruction is
     * the host destruction registered for the opener view.
     */
    private static final class UiRetention {
        final MdoBrowserCdpPopupNative source;
        final MdoBrowserPopups<WebView> core;
        final MdoBrowserPopups.Scope scope;
        final UiOwned book;
        final Retirement retirement;
        boolean ending, released;
        boolean sweeping;
        Destruction rootDestruction;
        boolean rootFailed;

        UiRetention(
            MdoBrowserCdpPopupNative source,
            MdoBrowserPopups<WebView> core,
            MdoBrowserPopups.Scope scope,
            UiOwned book) {
            this.source = source;
            this.core = core;
            this.scope = scope;
            this.book = book;
            retirement = new Retirement(this);
        }

        void ending() {
            ending = true;
            sweep();
        }

        /**
         * When the opener itself was destroyed, the retention ends. If the source is still on this
         * scope it is rejected and remembers this retirement for acknowledgement, otherwise the
         * book's children are closed directly. Children whose own views are confirmed destroyed
         * are closed afterwards.
         */
        void destroyed(WebView destroyed) {
            if (released) return;
            if (source.view.get() == destroyed) {
                ending = true;
                if (source.scope == scope) {
                    source.destroyedSource =
                        retirement;
                    source.reject();
                } else {
                    for (Created created :
                        book.constructions) {
                        if (created == null) continue;
                        try { created.close(); }
                        catch (IOException
                            ignored) { }
                    }
                }
            }
            for (Created created :
                book.constructions) {
                if (created == null
                    || created.view != destroyed
                    || created.construction
                    == null
                    || !created.construction
                    .destroyed()) {
                    continue;
                }
                try { created.close(); }
                catch (IOException ignored) { }
            }
            sweep();
        }

        /**
         * Runs only once ending or quiescence has been delivered. The sweeping guard matters
         * because closing a child calls finished(), then drained(), then this method again. Each
         * pass closes destroyed children, waits for the core's obligations, runs the opener's
         * destruction, and waits for an empty book.
         */
        void sweep() {
            if (released || (!ending
                && !retirement.quiesceDelivered.get())
                || sweeping) {
                return;
            }
            sweeping = true;
            try {
                for (Created created : book
                    .constructions) {
                    if (created != null
                        && created.construction != null
                        && created.construction
                        .destroyed()) {
                        try { created.close(); }
                        catch (IOException ignored) { }
                    }
                }
                if (core.protocolHasObligations(scope)) {
                    return;
                }
                if (rootDestruction != null) {
                    // A failed opener destruction is terminal: rootFailed stays set, so later
                    // sweeps return here and the retention is never released.
                    if (rootDestruction.failed()) {
                        rootFailed = true;
                        CREATION_UNCERTAIN.set(true);
                        if (source.failure == null) {
                            source.failure =
                                "cdp_popup_native_"
                                    + "owner_cleanup_"
                                    + "unconfirmed";
                        }
                        return;
                    }
                    if (rootFailed
                        || !rootDestruction.ready()
                        || !destructionAllowed(
                        source.view.get())) {
                        return;
                    }
                    try {
                        rootDestruction.destroy();
                        rootDestruction = null;
                    } catch (RuntimeException
                        | Error failed) {
                        rootFailed = true;
                        CREATION_UNCERTAIN.set(true);
                        if (source.failure == null) {
                            source.failure =
                                "cdp_popup_native_"
                                    + "owner_cleanup_"
                                    + "unconfirmed";
                        }
                        return;
                    }
                }
                for (Created created : book
                    .constructions) {
                    if (created != null) return;
                }
                // Settlement is reported even when the retention is only quiescing, so the
                // CloseGate can cancel while the UI stays retained until ending.
                retirement.settled();
                if (!ending) return;
                // Only after release is the UI_OWNERS slot cleared and the weak links unhooked, so
                // retainUiOwner() can create a fresh retention for a later scope.
                core.releaseProtocolUi(scope);
                released = true;
                for (int i = 0; i < UI_OWNERS.length; i++) {
                    if (UI_OWNERS[i] == this) UI_OWNERS[i] = null;
                }
                if (book.retention.get() == this) {
                    book.retention.clear();
                }
                if (source.retention.get() == this) {
                    source.retention.clear();
                }
            } finally { sweeping = false; }
        }
    }

    /**
     * One native child built by construct(). It is sent when its adoption goes out, closing only
     * while close() runs, and done after finished(). While it waits for native consumption it
     * counts in the source's retiring counter. After promotion it leaves the book, drops its
     * source links and lives in PROMOTED until closed.
     */
    static final class Created
        implements AutoCloseable {
        private final WeakReference<
            MdoBrowserCdpPopupNative> owner;
        private final WeakReference<UiOwned> book;
        private final
            MdoBrowserLifecycle<WebView>
            registry;
        private final MdoBrowserPopups.Scope scope;
        private final String key;
        private MdoBrowserCdpPopupWorker
            .Allocation allocation;
        private Disposal disposal;
        private WebView view;
        private MdoBrowserLifecycle.Fresh<WebView>
            birth;
        private
            MdoBrowserLifecycle.Construction<WebView>
            construction;
        private MdoBrowserPopups.Adoption adoption;
        private boolean sent, done, closing,
            retirementRequested,
            awaitingConsumption,
            consumptionObserved,
            consumptionRegistered,
            cleanupFailed;
        private final AtomicBoolean live =
            new AtomicBoolean(true);
        private WeakReference<Consumption>
            consumption =
                new WeakReference<>(null);
        private Destruction hostDestruction;
        /**
         * Ensures at most one close is queued on the main looper, however often the promotion
         * calls its closer.
         */
        private final AtomicBoolean promotionPosted =
            new AtomicBoolean();
        /**
         * The flag is cleared before closing, so a close that decides to wait can be requested
         * again by a later notification.
         */
        private final Runnable promotionClose =
            () -> {
                promotionPosted.set(false);
                try { close(); }
                catch (IOException ignored) { }
            };
        // May run off the UI thread, so closing is posted back to it
        private final Runnable promotionNotify =
            () -> {
                if (!promotionPosted.compareAndSet(
                    false, true)) {
                    return;
                }
                try {
                    if (!PROMOTION_UI.post(
                        promotionClose)) {
                        promotionPosted.set(false);
                    }
                } catch (RuntimeException
                    | Error failed) {
                    promotionPosted.set(false);
                }
            };
        private Promotion promotion;

        private Created(
            MdoBrowserCdpPopupNative owner,
            UiOwned book,
            MdoBrowserLifecycle<WebView> registry,
            String key,
            MdoBrowserCdpPopupWorker.Allocation
                allocation,
            Disposal disposal) {
            this.owner =
                new WeakReference<>(owner);
            this.book = new WeakReference<>(book);
            this.registry = registry;
            this.key = key;
            this.allocation = allocation;
            this.disposal = disposal;
            scope = owner.scope;
        }

        /**
         * Allowed only once, and only before the adoption is sent, while the source and allocation
         * are current.
         */
        void attachDisposal(Disposal disposal) {
            thread();
            MdoBrowserCdpPopupNative source =
                owner.get();
            if (disposal == null
                || this.disposal != null
                || sent
                || done
                || source == null
                || !source.current()
                || !allocation.current()) {
                throw new IllegalStateException(
                    "cdp_popup_native_child_invalid");
            }
            this.disposal = disposal;
        }

        WebView view() {
            thread();
            if (disposal == null) {
                throw new IllegalStateException(
                    "cdp_popup_native_disposal_"
                        + "required");
            }
            MdoBrowserCdpPopupNative source =
                owner.get();
            if (done || !live.get()
                || view == null || birth == null
                || !birth.current()
                || !allocation.current()
                || source == null
                || !source.current()) {
                throw new IllegalStateException(
                    "cdp_popup_native_child_invalid");
            }
            return view;
        }

        private void cancelConsumption() {
            Consumption current =
                consumption.get();
            if (current != null) {
                current.close();
            }
        }

        /**
         * A promoted child is freed from PROMOTED, ends its promotion once, and drops any queued
         * close. An unpromoted child leaves its book and prompts the retention to sweep.
         */
        private void finished() {
            cancelConsumption();
            done = true;
            if (promotion != null) {
                promotion.live.set(false);
                if (promotion.ended.compareAndSet(
                    false, true)) {
                    promotion.parent
                        .releasePromotion(
                            promotion);
                }
                for (int i = 0;
                    i < PROMOTED.length; i++) {
                    if (PROMOTED[i] == this) {
                        PROMOTED[i] = null;
                    }
                }
                try { PROMOTION_UI.removeCallbacks(
                    promotionClose); }
                catch (RuntimeException
                    | Error ignored) { }
                return;
            }
            UiOwned holder = book.get();
            if (holder == null) return;
            for (int i = 0;
                i < holder.constructions.length;
                i++) {
                if (holder.constructions[i] == this) {
                    holder.constructions[i] = null;
                    break;
                }
            }
            holder.drained();
        }

        /**
         * Rejects the source only if the child is unpromoted, the source is still on the child's
         * scope and not already rejecting, and its pending request is still this child's
         * allocation. The rejecting check stops reject() from recursing through close().
         */
        private void cancelOwner() {
            if (promotion != null) return;
            MdoBrowserCdpPopupNative source =
                owner.get();
            if (source == null
                || source.scope != scope
                || source.rejecting.get() != 0
                || source.pending()
                != allocation.pending) {
                return;
            }
            source.reject();
        }

        /**
         * retirementRequested makes consumed() call close() again. The retiring counter rises at
         * most once per wait.
         */
        private void awaitConsumption() {
            retirementRequested = true;
            if (awaitingConsumption) return;
            awaitingConsumption = true;
            MdoBrowserCdpPopupNative source =
                owner.get();
            if (promotion == null
                && source != null) {
                source.retiring
                    .incrementAndGet();
            }
        }

        /**
         * Signals for other adoptions are ignored. A child whose close was waiting on consumption
         * closes now, otherwise any registered listener is told.
         */
        private void consumed(
            MdoBrowserPopups.Adoption container)
            throws IOException {
            if (container != adoption) return;
            consumptionObserved = true;
            if (retirementRequested) {
                close();
                return;
            }
            Consumption pending =
                consumption.get();
            if (pending != null) {
                pending.deliver();
            }
        }

        /**
         * One registration per child. If consumption was already observed, the listener is
         * delivered to immediately.
         */
        private Consumption whenConsumed(
            MdoBrowserPopups.Adoption container,
            ConsumptionEvents sink)
            throws IOException {
            thread();
            if (consumptionRegistered) {
                throw new IOException(
                    "cdp_popup_native_consumption_"
                        + "replayed");
            }
            if (sink == null || container == null
                || container != adoption
                || !sent || done
                || !live.get()
                || retirementRequested) {
                throw new IOException(
                    "cdp_popup_native_consumption_"
                        + "unavailable");
            }
            Consumption next =
                new Consumption(this, container,
                    sink);
            consumptionRegistered = true;
            consumption.clear();
            consumption =
                new WeakReference<>(next);
            if (consumptionObserved) {
                next.deliver();
            }
            return next;
        }

        private void clearConsumptionWait() {
            if (!awaitingConsumption) return;
            awaitingConsumption = false;
            MdoBrowserCdpPopupNative source =
                owner.get();
            if (promotion == null
                && source != null) {
                source.retiring
                    .decrementAndGet();
            }
        }

        /**
         * Reported only for adoptions already dispatched and only for unpromoted children, since
         * promotion clears the source link.
         */
        private void acknowledgeDestruction() {
            if (promotion != null) return;
            MdoBrowserCdpPopupNative source =
                owner.get();
            MdoBrowserPopups<WebView> popups =
                source == null ? null
                    : source.owner.get();
            if (adoption != null
                && adoption.dispatched()
                && popups != null) {
                popups.nativeChildDestroyed(
                    adoption, view);
            }
        }

        private Promotion promote(Child proof)
            throws IOException {
            return promote(proof, null);
        }

        /**
         * Requires an untouched, sent child whose adoption the core consumed natively and whose
         * proof matches birth, allocation and retirement with a successful result. The retirement
         * comes from source.retirement(), which throws unless retainUiOwner() ran for this scope.
         */
        private Promotion promote(Child proof,
            MdoBrowserCdpPopupBroker.Handoff pending)
            throws IOException {
            thread();
            MdoBrowserCdpPopupNative source =
                owner.get();
            UiOwned holder = book.get();
            Retirement retirement = source == null
                ? null : source.retirement();
            if (done || closing
                || cleanupFailed
                || awaitingConsumption
                || retirementRequested
                || promotion != null
                || disposal == null
                || source == null
                || holder == null
                || source.scope != scope
                || !source.current()
                || !sent
                || adoption == null
                || !adoption.ok()
                || !adoption.nativeConsumed()
                || proof == null
                || proof.birth != birth
                || proof.allocation != allocation
                || !proof.current()
                || !proof.belongsTo(retirement)
                || proof.proof() == null
                || !proof.proof().ok) {
                throw new IOException(
                    "cdp_popup_native_promotion_"
                        + "unavailable");
            }
            int slot = -1;
            for (int i = 0; i < PROMOTED.length; i++) {
                if (PROMOTED[i] == null) {
                    slot = i;
                    break;
                }
            }
            if (slot < 0) {
                throw new IOException(
                    "cdp_popup_native_promotion_"
                        + "limit");
            }
            MdoBrowserLifecycle.Independent<WebView>
                independent =
                registry.prepareIndependent(birth,
                    source.view.get(), view);
            Promotion next = new Promotion(
                independent, retirement,
                proof.proofIdentity(),
                promotionNotify);
            // The promotion is pinned before the registry commit. On failure the handoff is closed
            // and the pin released, so the retirement can still settle.
            retirement.retainPromotion(next);
            try {
                if (pending != null) {
                    pending.reserve(proof, next);
                }
                registry.commitIndependent(
                    independent, source.view.get(),
                    view);
            } catch (IOException
                | RuntimeException
                | Error failed) {
                if (pending != null) pending.close();
                retirement.releasePromotion(next);
                throw failed;
            }
            MdoBrowserCdpPopupWorker.Allocation
                owned = allocation;
            // Ownership moves here: the child becomes promoted, leaves the book and forgets its
            // source, book and allocation. drained() then lets the old scope sweep without it.
            promotion = next;
            PROMOTED[slot] = this;
            live.set(false);
            for (int i = 0;
                i < holder.constructions.length;
                i++) {
                if (holder.constructions[i] == this) {
                    holder.constructions[i] = null;
                    break;
                }
            }
            allocation = null;
            owner.clear();
            book.clear();
            holder.drained();
            if (pending != null) {
                pending.commit(next);
            }
            // A plain promotion needs the allocation still current, a handoff only its scope.
            // Failing that, or if the new promotion is not current, the promotion is closed and
            // the call throws.
            boolean currentOwner = pending == null
                ? owned.current()
                : owned.scopeCurrent();
            if (!currentOwner || !next.current()) {
                if (pending != null) pending.close();
                next.close();
                throw new IOException(
                    "cdp_popup_native_promotion_"
                        + "cancelled");
            }
            // A failed proof close marks the promotion failed and sets global uncertainty, because
            // the proof's lease may still be held.
            try {
                proof.close();
            } catch (RuntimeException
                | Error failed) {
                next.failed.set(true);
                CREATION_UNCERTAIN.set(true);
                next.close();
                throw failed;
            }
            return next;
        }

        /**
         * Steps run in order, each able to stop early and wait for a later close. A pending human
         * transfer waits. A human-owned view is released without being destroyed. Sent but
         * unconsumed children and host destructions that are not ready or allowed wait. Already
         * destroyed views are only acknowledged. A recorded cleanup failure throws until
         * retryCleanup().
         */
        @Override public void close()
            throws IOException {
            thread();
            if (done || closing) return;
            if (promotion != null
                && promotion.humanPending()
                && hostDestruction == null) {
                return;
            }
            cancelConsumption();
            live.set(false);
            // An adoption that was never dispatched is treated as unsent, so the child does not
            // wait for a consumption that cannot come.
            if (sent && (adoption == null
                || !adoption.dispatched())) {
                sent = false;
            }
            if (birth != null
                && birth.humanOwned()
                && hostDestruction == null) {
                if (sent
                    && (adoption == null
                    || !adoption
                    .nativeConsumed())) {
                    retirementRequested = true;
                    return;
                }
                clearConsumptionWait();
                finished();
                cancelOwner();
                return;
            }
            if (sent && (adoption == null
                || !adoption.nativeConsumed())) {
                awaitConsumption();
                return;
            }
            if (hostDestruction != null
                && !hostDestruction.failed()
                && (!hostDestruction.ready()
                || !destructionAllowed(view))) {
                awaitConsumption();
                return;
            }
            if (construction != null
                && construction.destroyed()) {
                clearConsumptionWait();
                acknowledgeDestruction();
                finished();
                if (!sent) cancelOwner();
                return;
            }
            if (cleanupFailed) {
                throw new IOException(
                    view != null
                        ? "cdp_popup_native_child_"
                            + "cleanup_"
                            + "unconfirmed"
                        : "cdp_popup_native_"
                            + "constructor_"
                            + "unconfirmed");
            }
            // From here the child counts as disposing on its source, so rejectionPending() holds
            // while destruction runs.
            closing = true;
            MdoBrowserCdpPopupNative source =
                promotion == null
                ? owner.get() : null;
            if (source != null) {
                source.disposing.incrementAndGet();
            }
            try {
                clearConsumptionWait();
                if (construction == null) {
                    finished();
                    cancelOwner();
                    return;
                }
                if (!construction.started()) {
                    construction
                        .cancelBeforeStart();
                    finished();
                    cancelOwner();
                    return;
                }
                if (construction.destroyed()) {
                    finished();
                    cancelOwner();
                    return;
                }
                if (view == null) {
                    throw new IOException(
                        "cdp_popup_native_"
                            + "constructor_"
                            + "unconfirmed");
                }
                // A registered host destruction takes priority over the child's Disposal, which
                // takes priority over removing it from the registry and destroying it directly.
                if (hostDestruction != null) {
                    if (hostDestruction.failed()) {
                        throw new IOException(
                            "cdp_popup_native_"
                                + "child_cleanup_"
                                + "unconfirmed");
                    }
                    hostDestruction.destroy();
                } else if (disposal != null) {
                    disposal.destroy(key, view);
                } else {
                    if (registry.owns(
                        key, view)) {
                        registry.remove(key);
                    }
                    view.destroy();
                    registry.viewDestroyed(view);
                }
                // Destruction must be confirmed by the construction or by the registry. A host
                // destruction that is not yet ready or allowed waits again, and anything else
                // counts as unconfirmed.
                if (!construction.destroyed()
                    && !registry.nativeDestroyed(view)) {
                    if (hostDestruction != null
                        && !hostDestruction.failed()
                        && (!hostDestruction.ready()
                        || !destructionAllowed(view))) {
                        awaitConsumption();
                        return;
                    }
                    throw new IOException(
                        "cdp_popup_native_"
                            + "child_cleanup_"
                            + "unconfirmed");
                }
                acknowledgeDestruction();
                finished();
                cancelOwner();
            } catch (IOException
                | RuntimeException
                | Error failed) {
                String reason = view != null
                    ? "cdp_popup_native_child_"
                        + "cleanup_unconfirmed"
                    : "cdp_popup_native_"
                        + "constructor_"
                        + "unconfirmed";
                cleanupFailed = true;
                CREATION_UNCERTAIN.set(true);
                if (promotion != null) {
                    promotion.failed.set(true);
                }
                if (source == null && promotion == null) {
                    source = owner.get();
                }
                if (source != null) {
                    if (source.failure == null) {
                        source.failure = reason;
                    }
                    MdoBrowserPopups<WebView>
                        popups = source.owner.get();
                    if (popups != null
                        && adoption != null) {
                        popups.failChildRetirement(
                            adoption);
                    }
                }
                cancelOwner();
                throw new IOException(reason);
            } finally {
                closing = false;
                if (source != null) {
                    source.disposing
                        .decrementAndGet();
                }
            }
        }

        /**
         * A construction that started but produced no view cannot be retried.
         */
        void retryCleanup() throws IOException {
            thread();
            if (view == null && construction != null
                && construction.started()) {
                throw new IOException(
                    "cdp_popup_native_"
                        + "constructor_"
                        + "unconfirmed");
            }
            cleanupFailed = false;
            close();
        }
    }

    /**
     * Owner of a document attachment on a non-physical-network lease. It is current only while its
     * promotion is current and the lease still belongs to this identity.
     */
    static final class Document {
        private final Object identity =
            new Object();
        private final Promotion owner;
        final MdoBrowserCdpMarker.Lease lease;

        private Document(Promotion owner,
            MdoBrowserCdpMarker.Lease lease) {
            this.owner = owner;
            this.lease = lease;
        }

        boolean current() {
            return owner.current()
                && lease.current()
                && lease.belongsToAttachment(
                identity);
        }

        boolean matches(Promotion candidate) {
            return owner == candidate;
        }
    }

    /**
     * Like Document, but for a lease that must stay on the physical network.
     */
    static final class Source {
        private final Object identity = new Object();
        private final Promotion owner;
        final MdoBrowserCdpMarker.Lease lease;

        private Source(Promotion owner,
            MdoBrowserCdpMarker.Lease lease) {
            this.owner = owner;
            this.lease = lease;
        }

        boolean current() {
            return owner.current()
                && lease.physicalNetwork()
                && lease.current()
                && lease.belongsToAttachment(identity);
        }

        boolean matches(Promotion candidate) {
            return owner == candidate;
        }
    }

    /**
     * Host-side destroyer for a view. ready() and destructionAllowed() gate destroy(), and
     * failed() makes cleanup unconfirmed.
     */
    interface Destruction {
        boolean ready();

        default boolean failed() { return false; }
        void destroy();
    }

    interface ConsumptionEvents {
        void consumed(
            MdoBrowserPopups.Adoption adoption);

        void failed(String failure);
    }

    /**
     * One-shot listener for a child's native consumption. Its state goes from waiting (0) to
     * delivered (1), closed (2) or failed (3), and it is held only weakly by its child.
     */
    static final class Consumption
        implements AutoCloseable {
        private int state;
        private final WeakReference<Created>
            owner;
        private final MdoBrowserPopups.Adoption
            original;
        private ConsumptionEvents events;

        private Consumption(Created owner,
            MdoBrowserPopups.Adoption original,
            ConsumptionEvents events) {
            this.owner = new WeakReference<>(owner);
            this.original = original;
            this.events = events;
        }

        /**
         * True only while the child is live, unretiring, still on the same adoption and the source
         * is current on the child's scope.
         */
        boolean current() {
            thread();
            Created created = owner.get();
            MdoBrowserCdpPopupNative source =
                created == null ? null
                    : created.owner.get();
            return state == 0
                && created != null
                && !created.done
                && created.live.get()
                && !created.retirementRequested
                && created.adoption == original
                && source != null
                && source.scope == created.scope
                && source.current();
        }

        boolean delivered() {
            thread();
            return state == 1;
        }

        private void unbind() {
            Created owned = owner.get();
            if (owned != null
                && owned.consumption.get() == this) {
                owned.consumption.clear();
            }
            owner.clear();
        }

        /**
         * Runs once, only after consumption was observed. The result is decided and the listener
         * unbound before the callback runs. A throwing consumed() callback turns into state 3 and
         * a failed() callback.
         */
        private void deliver() {
            thread();
            Created owned = owner.get();
            if (state != 0 || owned == null
                || !owned.consumptionObserved) {
                return;
            }
            boolean succeeded = current()
                && original.nativeConsumed()
                && original.ok();
            ConsumptionEvents target = events;
            events = null;
            state = succeeded ? 1 : 3;
            unbind();
            if (target == null) return;
            if (succeeded) {
                try {
                    target.consumed(original);
                } catch (RuntimeException
                    | Error failure) {
                    state = 3;
                    try {
                        target.failed(
                            "cdp_popup_native_"
                                + "consumption_"
                                + "callback_failed");
                    } catch (RuntimeException
                        | Error ignored) { }
                }
                return;
            }
            try {
                target.failed(
                    "cdp_popup_native_"
                        + "consumption_"
                        + "unavailable");
            } catch (RuntimeException
                | Error ignored) { }
        }

        /**
         * A waiting consumption becomes closed. A delivered or failed state is kept.
         */
        @Override public void close() {
            thread();
            if (state == 0) state = 2;
            events = null;
            unbind();
        }
    }

    /**
     * Proof that an adopted child view belongs to a source scope and opener lease. It is queued
     * with enqueue(), attempted once with claim(), and holds one ControlResult. Closing it retires
     * the proof and releases its marker.
     */
    static final class Child
        implements AutoCloseable {
        private final Object identity =
            new Object();
        private final
            MdoBrowserPopups.Scope source;
        private volatile MdoBrowserCdpMarker.Lease
            opener;
        private final WeakReference<
            MdoBrowserCdpMarker> marker;
        private final MdoBrowserCdpMarker.Lease lease;
        private final MdoBrowserLifecycle.Fresh<WebView>
            birth;
        private final AtomicBoolean queued =
            new AtomicBoolean();
        private final AtomicBoolean attempted =
            new AtomicBoolean();
        private final AtomicBoolean live =
            new AtomicBoolean(true);
        private final AtomicBoolean constructionLive;
        private final AtomicReference<
            MdoBrowserCdpSession.ControlResult>
            proof = new AtomicReference<>();
        private volatile MdoBrowserCdpPopupWorker
            .Allocation allocation;
        private volatile
            MdoBrowserCdpPopupBroker.Handoff
            handoff;

        boolean matchesProof(Object candidate) {
            return candidate == identity;
        }

        Object proofIdentity() { return identity; }

        /**
         * A handoff may be prepared only once per proof.
         */
        void prepareHandoff(
            MdoBrowserCdpPopupBroker.Handoff owner) {
            if (handoff != null) {
                throw new IllegalStateException(
                    "cdp_popup_handoff_replayed");
            }
            handoff = owner;
        }

        MdoBrowserCdpPopupBroker.Handoff handoff() {
            return handoff;
        }

        private Child(
            MdoBrowserPopups.Scope source,
            MdoBrowserCdpMarker.Lease opener,
            MdoBrowserCdpMarker marker,
            MdoBrowserLifecycle.Fresh<WebView> birth,
            MdoBrowserCdpPopupWorker.Allocation
                allocation,
            AtomicBoolean construction) {
            this.source = source;
            this.opener = opener;
            this.marker = new WeakReference<>(marker);
            this.lease = marker.lease();
            this.birth = birth;
            this.allocation = allocation;
            constructionLive = construction;
        }

        /**
         * Also follows the shared construction live flag, so closing the Created invalidates the
         * proof. A null allocation is treated as no constraint.
         */
        boolean current() {
            MdoBrowserCdpMarker.Lease
                currentOpener = opener;
            MdoBrowserCdpPopupWorker.Allocation
                currentAllocation = allocation;
            return creationConfirmed() && live.get()
                && (constructionLive == null
                || constructionLive.get())
                && birth.current()
                && source.current()
                && currentOpener != null
                && currentOpener.current()
                && lease.current()
                && (currentAllocation == null
                || currentAllocation.current());
        }

        boolean allocated() {
            return allocation != null;
        }

        boolean includes(
            MdoBrowserCdpPopupBroker.Candidate hit) {
            MdoBrowserCdpPopupWorker.Allocation
                owner = allocation;
            return owner != null
                && owner.includes(hit);
        }

        boolean nativeDestroyed() {
            return birth.destroyed();
        }

        boolean belongsTo(
            MdoBrowserCdpMarker.Lease exact) {
            return exact != null
                && opener == exact;
        }

        boolean belongsTo(Retirement retirement) {
            return retirement != null
                && source == retirement.scope;
        }

        boolean ownedBy(
            MdoBrowserCdpPopupBroker.Registration
                owner) {
            MdoBrowserCdpMarker.Lease exact =
                opener;
            return owner != null && exact != null
                && owner.owns(exact);
        }

        MdoBrowserCdpMarker marker() {
            return marker.get();
        }

        /**
         * Queues at most once, and only while current.
         */
        boolean enqueue() {
            return current()
                && queued.compareAndSet(false, true);
        }

        /**
         * Succeeds once, after enqueue(), while the proof is still current.
         */
        boolean claim() {
            return current() && queued.get()
                && attempted.compareAndSet(
                false, true);
        }

        MdoBrowserCdpSession.ControlResult proof() {
            return proof.get();
        }

        /**
         * The first result is kept. Later calls, including the one made by close(), are ignored.
         */
        void finish(boolean ok, String message,
            int code, boolean sent) {
            proof.compareAndSet(null,
                new MdoBrowserCdpSession
                    .ControlResult(ok, message,
                    code, sent));
        }

        /**
         * Records a failed result only if none was set yet. It closes the marker if it is still
         * reachable, and otherwise invalidates the captured lease directly.
         */
        @Override public void close() {
            live.set(false);
            opener = null;
            allocation = null;
            finish(false,
                "cdp_popup_native_child_retired",
                0, attempted.get());
            MdoBrowserCdpMarker owner =
                marker.get();
            if (owner != null) owner.close();
            else lease.invalidate();
        }
    }
}
