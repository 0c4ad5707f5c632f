/*
 * Runs up to eight network bindings, one per lease, each held in a Slot. start queues a slot's run
 * on the executor. That run binds a connection through the Connector, enables responses and waits
 * for pending controls, then marks the slot READY and posts a ready Result to the UI thread. From
 * then on, a single pump task on the same executor calls turn, which services one READY or CLOSING
 * slot per pass in round-robin order and requeues itself while work remains. Navigations admitted
 * onto a READY slot, and the popup worker, are driven by that same pump. Entry points check for
 * the UI thread, and slot state crosses threads through the gate lock, atomics and volatiles.
 */
package org.bratedex.android;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class MdoBrowserCdpNetworks implements AutoCloseable {
    /**
     * Binds a connection for the marker within the given budget. Slot.run passes its own event
     * method as the sink, so protocol events from the binding arrive in Slot.event.
     */
    interface Connector {
        MdoBrowserCdpBinding.Network bind(
                MdoBrowserCdpMarker marker,
                int remainingMilliseconds,
                MdoBrowserCdpSession.Events events
        ) throws IOException;
    }

    /**
     * Listener supplied to start. event receives forwarded protocol events, turn runs at the start
     * of every service pass, and navigationAllowed decides whether a navigation not yet sent may
     * go out; false ends it with cdp_navigation_download_pending.
     */
    interface Events {
        void event(
                MdoBrowserCdpBinding.Network network,
                String method,
                String sessionId,
                JSONObject params
        ) throws IOException;

        default boolean navigationAllowed() {
            return true;
        }

        default void turn(MdoBrowserCdpBinding.Network network) throws IOException {}
    }

    /**
     * Invoked on the UI thread from Slot.deliver: at most once with a ready result and at most
     * once with a terminal one.
     */
    interface Completion {
        void done(Result result);
    }

    /**
     * One URL navigation or history traversal. The first outcome recorded through finish wins,
     * because outcome uses compareAndSet. It is not sent when created but later, from service on
     * the pump thread. clock is non-null only for instances built by attached; those are driven
     * through bindAttached and serviceAttached rather than by a slot.
     */
    static final class Navigation implements MdoBrowserCdpWorker.Guard {
        /**
         * Shared fixed outcomes. The second argument is the effect flag that dispatched reports:
         * only CLOSED_SENT says the request may have taken effect.
         */
        private static final MdoBrowserCdpSession.NavigationResult CANCELLED =
                MdoBrowserCdpSession.navigationFailure("cdp_navigation_cancelled", false);
        private static final MdoBrowserCdpSession.NavigationResult TIMED_OUT =
                MdoBrowserCdpSession.navigationFailure("cdp_navigation_timeout", false);
        private static final MdoBrowserCdpSession.NavigationResult CLOSED_UNSENT =
                MdoBrowserCdpSession.navigationFailure("cdp_navigation_connection_closed", false);
        private static final MdoBrowserCdpSession.NavigationResult CLOSED_SENT =
                MdoBrowserCdpSession.navigationFailure("cdp_navigation_connection_closed", true);

        /**
         * Null for a URL navigation; otherwise one of back, forward or reload, with url null.
         */
        private final String action;
        private final int timeout;
        /**
         * Clock reading at creation; the timeout is counted from it.
         */
        private final long bornMilliseconds;
        /**
         * Null for navigations created by navigate and traverse, whose service calls receive the
         * networks' clock as a parameter instead.
         */
        private final java.util.function.LongSupplier clock;
        private final AtomicReference<MdoBrowserCdpSession.NavigationResult> outcome =
                new AtomicReference<>();
        /**
         * Cleared once it is sent or abandoned, so it can be sent at most once.
         */
        private String url;
        /**
         * Request handle, set once navigateRoot or traverseRoot returns; other threads read it
         * without the lock.
         */
        private volatile MdoBrowserCdpBinding.Network.Navigation source;
        /**
         * Set under the lock just before sending. From then on, cancel can no longer finish as
         * CANCELLED.
         */
        private volatile boolean issued;
        private volatile boolean cancelled;
        /**
         * Origin the network reports after sending; the first non-null value is kept.
         */
        private volatile MdoBrowserCdpNetworkFrames.Origin committed;
        /**
         * The only network that serviceAttached accepts, fixed by the first bindAttached.
         */
        private MdoBrowserCdpBinding.Network attached;

        private Navigation(
                String url,
                String action,
                int timeout,
                long bornMilliseconds
        ) {
            this(url, action, timeout, bornMilliseconds, null);
        }

        /**
         * Merges the checks of navigate and traverse: timeout 100 to 600000 ms, and either a valid
         * URL with no action, or one of the three actions with url null. For example, action
         * "reload" with a non-null url is rejected. Creation time comes from the given clock,
         * which is also kept.
         */
        static Navigation attached(
                String url,
                String action,
                int timeout,
                java.util.function.LongSupplier clock
        ) throws IOException {
            // && binds tighter than ||, so the condition splits into a URL-case test and an
            // action-case test.
            if (clock == null || timeout < 100 || timeout > 600_000
                    || action == null && !MdoBrowserCdpSession.navigationUrl(url)
                    || action != null && (!java.util.Arrays.asList(
                    "back", "forward", "reload"
            ).contains(action) || url != null)) {
                throw new IOException("cdp_navigation_arguments_invalid");
            }
            return new Navigation(
                    url,
                    action,
                    timeout,
                    clock.getAsLong(),
                    clock
            );
        }

        private Navigation(
                String url,
                String action,
                int timeout,
                long bornMilliseconds,
                java.util.function.LongSupplier clock
        ) {
            this.url = url;
            this.action = action;
            this.timeout = timeout;
            this.bornMilliseconds = bornMilliseconds;
            this.clock = clock;
        }

        /**
         * Copies the source's result into outcome when one exists. An outcome set earlier, such as
         * CANCELLED or TIMED_OUT, stays, because finish only fills an empty outcome.
         */
        MdoBrowserCdpSession.NavigationResult result() {
            MdoBrowserCdpBinding.Network.Navigation navigation = source;
            if (navigation != null && navigation.result() != null) {
                finish(navigation.result());
            }
            return outcome.get();
        }

        /**
         * Before any outcome exists, this reports whether the request was issued. Afterwards it
         * follows the outcome's effect flag, so CANCELLED reads false and CLOSED_SENT reads true.
         */
        boolean dispatched() {
            MdoBrowserCdpSession.NavigationResult result = result();
            return result == null ? issued : result.effectMayHaveOccurred;
        }

        boolean pageCommitted() {
            return committed != null;
        }

        String requestReference() {
            MdoBrowserCdpBinding.Network.Navigation navigation = source;
            return navigation == null ? null : navigation.requestReference();
        }

        String requestAssociationError() {
            MdoBrowserCdpBinding.Network.Navigation navigation = source;
            return navigation == null ? null : navigation.requestAssociationError();
        }

        boolean sameDocument() {
            MdoBrowserCdpBinding.Network.Navigation navigation = source;
            return navigation != null && navigation.sameDocument();
        }

        boolean pageCurrent() {
            MdoBrowserCdpNetworkFrames.Origin origin = committed;
            return origin != null && origin.current();
        }

        String pageDocument() {
            MdoBrowserCdpNetworkFrames.Origin origin = committed;
            return origin == null ? null : origin.document;
        }

        /**
         * Guard check. It requires a sent request with a committed origin that is still current,
         * and lets the source verify the document against the binding within the deadline.
         * Cancellation and currency are checked again afterwards, because either can change during
         * that call.
         */
        @Override
        public void check(
                MdoBrowserCdpBinding binding,
                MdoBrowserCdpWorker.Deadline deadline
        ) throws IOException {
            MdoBrowserCdpBinding.Network.Navigation navigation = source;
            if (cancelled) throw new IOException("cdp_navigation_cancelled");
            if (navigation == null || !pageCurrent()) {
                throw new IOException("cdp_navigation_document_unproven");
            }
            navigation.checkDocument(binding, deadline);
            if (cancelled) throw new IOException("cdp_navigation_cancelled");
            if (!pageCurrent()) {
                throw new IOException("cdp_navigation_document_changed");
            }
        }

        /**
         * Before the request is issued, this drops the URL and finishes as CANCELLED, so service
         * will never send it. After issue, only attached navigations pass the cancel on to the
         * source. A slot-owned navigation then just stops recording a committed origin, and check
         * fails.
         */
        synchronized void cancel() {
            cancelled = true;
            if (!issued) {
                url = null;
                finish(CANCELLED);
                return;
            }
            if (clock != null && source != null) {
                source.cancelAttached();
            }
        }

        /**
         * First value wins; later calls are ignored.
         */
        private void finish(MdoBrowserCdpSession.NavigationResult value) {
            outcome.compareAndSet(null, value);
        }

        /**
         * Once anything has been sent, a source exists or an outcome is set, navigationAllowed is
         * no longer consulted. A download that begins after sending therefore cannot turn this
         * into a download_pending failure.
         */
        private void service(
                MdoBrowserCdpBinding.Network network,
                Events events,
                java.util.function.LongSupplier clock,
                boolean retiring
        ) throws IOException {
            service(
                    network,
                    source != null || result() != null || issued
                            || events.navigationAllowed(),
                    clock,
                    retiring
            );
        }

        /**
         * Runs on the pump thread. After sending, it refreshes the outcome and records the
         * committed origin once. Before sending, it decides under the lock between cancel or
         * retire, timeout, download pending and send; it claims the URL and sets issued there. The
         * network call itself runs outside the lock, so cancel is not blocked behind it.
         */
        private void service(
                MdoBrowserCdpBinding.Network network,
                boolean navigationAllowed,
                java.util.function.LongSupplier clock,
                boolean retiring
        ) throws IOException {
            MdoBrowserCdpBinding.Network.Navigation navigation = source;
            if (navigation != null) {
                result();
                if (!cancelled && committed == null) {
                    committed = network.navigationOrigin(navigation);
                }
                return;
            }
            // Unlocked fast path. The check is repeated under the lock, and again after reading
            // the clock, because admissionFailed and the source can set an outcome without holding
            // this lock.
            if (result() != null || issued) return;
            String value;
            int remaining;
            synchronized (this) {
                if (result() != null || issued) return;
                long now = clock.getAsLong();
                if (result() != null || issued) return;
                long elapsed = now - bornMilliseconds;
                // With issued still false, cancel finishes as CANCELLED.
                if (cancelled || retiring) {
                    cancel();
                    return;
                }
                // Sending needs at least 100 ms of budget left, and a clock that ran backwards
                // counts as a timeout. Example: timeout 1000 and elapsed 950 gives 950 > 900, so
                // TIMED_OUT; elapsed 400 instead passes 600 to the network.
                if (elapsed < 0 || elapsed > timeout - 100) {
                    url = null;
                    finish(TIMED_OUT);
                    return;
                }
                if (!navigationAllowed) {
                    url = null;
                    finish(MdoBrowserCdpSession.navigationFailure(
                            "cdp_navigation_download_pending",
                            false
                    ));
                    return;
                }
                value = url;
                url = null;
                issued = true;
                remaining = (int) (timeout - elapsed);
            }
            try {
                source = action == null
                        ? network.navigateRoot(value, remaining)
                        : network.traverseRoot(action, remaining);
                // A cancel that ran between setting issued and setting source found no source, so
                // for attached navigations it is replayed here.
                if (this.clock != null && cancelled) source.cancelAttached();
                result();
            } catch (MdoBrowserCdpPopupSource.Retired retired) {
                finish(CLOSED_UNSENT);
            } catch (MdoBrowserCdpSession.Failure failure) {
                finish(MdoBrowserCdpSession.navigationFailure(
                        failure.getMessage(),
                        failure.effectMayHaveOccurred
                ));
            } catch (IOException | RuntimeException | Error ignored) {
                finish(MdoBrowserCdpSession.navigationFailure(
                        "cdp_navigation_dispatch_failed",
                        true
                ));
            }
        }

        /**
         * Binds an attached navigation to one network. The first call records it and a repeat with
         * the same network passes; a different network, a null one, or a slot-owned navigation
         * fails.
         */
        synchronized void bindAttached(
                MdoBrowserCdpBinding.Network network
        ) throws IOException {
            if (clock == null || network == null || attached != null && attached != network) {
                throw new IOException("cdp_navigation_owner_changed");
            }
            attached = network;
        }

        /**
         * Runs one service step and reports whether it changed issued, the identity of the
         * outcome, or the committed origin. Example: the first call on a fresh navigation within
         * its time flips issued to true and returns true.
         */
        boolean serviceAttached(
                MdoBrowserCdpBinding.Network network,
                boolean navigationAllowed,
                boolean retiring
        ) throws IOException {
            if (clock == null || attached != network) {
                throw new IOException("cdp_navigation_owner_changed");
            }
            boolean dispatched = issued;
            MdoBrowserCdpSession.NavigationResult result = result();
            MdoBrowserCdpNetworkFrames.Origin origin = committed;
            service(
                    network,
                    navigationAllowed,
                    clock,
                    retiring
            );
            return dispatched != issued || result != result()
                    || origin != committed;
        }

        /**
         * Records a failure without the lock, using issued as the effect flag; it is ignored if an
         * outcome already exists.
         */
        void admissionFailed(String code) {
            finish(MdoBrowserCdpSession.navigationFailure(code, issued));
        }

        /**
         * Called when the slot's connection closes. The closed outcome is sent or not-sent
         * according to issued.
         */
        synchronized void disconnected() {
            url = null;
            if (result() == null) {
                finish(issued ? CLOSED_SENT : CLOSED_UNSENT);
            }
        }
    }

    /**
     * Snapshot passed to Completion. When ready is true the slot is READY and code is null;
     * otherwise it is terminal and carries the code. cleanupConfirmed is true only on terminal
     * results without a cleanup failure.
     */
    static final class Result {
        final boolean ready;
        final String code;
        final boolean enabledMayHaveOccurred;
        final boolean cleanupConfirmed;
        final boolean responsesDisabled;

        Result(
                boolean ready,
                String code,
                boolean enabledMayHaveOccurred,
                boolean cleanupConfirmed,
                boolean responsesDisabled
        ) {
            this.ready = ready;
            this.code = code;
            this.enabledMayHaveOccurred = enabledMayHaveOccurred;
            this.cleanupConfirmed = cleanupConfirmed;
            this.responsesDisabled = responsesDisabled;
        }
    }

    /**
     * LIMIT caps both concurrent slots and the round-robin width. Stages run QUEUED, STARTING,
     * READY; then CLOSING while native cleanup is in progress, and TERMINAL. drop can move an
     * unstarted QUEUED slot straight to TERMINAL.
     */
    private static final int LIMIT = 8;
    private static final int QUEUED = 0;
    private static final int STARTING = 1;
    private static final int READY = 2;
    private static final int TERMINAL = 3;
    private static final int CLOSING = 4;

    private final MdoBrowserCdpWorker.Ui ui;
    private final Connector connector;
    private final java.util.function.LongSupplier clock;
    private final java.util.concurrent.ThreadPoolExecutor executor;
    private final Runnable unavailable;
    /**
     * Guards the slots array and cursor; each slot's own fields use the slot monitor, atomics or
     * volatiles.
     */
    private final Object gate = new Object();
    private final Slot[] slots = new Slot[LIMIT];
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Keeps at most one pump queued on the executor.
     */
    private final AtomicBoolean pumpQueued = new AtomicBoolean();
    private final MdoBrowserCdpPopupWorker popups;
    /**
     * Clears the flag first, so work scheduled during turn can queue a fresh pump. schedule
     * afterwards requeues it while any slot or popup still needs servicing.
     */
    private final Runnable pump = () -> {
        pumpQueued.set(false);
        if (closed.get()) return;
        turn();
        schedule();
    };
    private int cursor;
    /**
     * Set for the duration of turn, so a nested call on the same thread returns at once.
     */
    private boolean servicing;
    /**
     * Set by ownerTerminated; pending queries then poll CLOSING slots themselves.
     */
    private volatile boolean ownerExited;

    MdoBrowserCdpNetworks(
            MdoBrowserCdpWorker.Ui ui,
            Connector connector,
            java.util.function.LongSupplier clock,
            java.util.concurrent.ThreadPoolExecutor executor,
            Runnable unavailable
    ) {
        this(ui, connector, clock, executor, unavailable,
                MdoBrowserCdpPopupBroker::new);
    }

    /**
     * Must be built on the UI thread. The popup worker shares the executor, clock and unavailable
     * callback and uses schedule as its wake-up, so the one pump drives popups too.
     */
    MdoBrowserCdpNetworks(
            MdoBrowserCdpWorker.Ui ui,
            Connector connector,
            java.util.function.LongSupplier clock,
            java.util.concurrent.ThreadPoolExecutor executor,
            Runnable unavailable,
            MdoBrowserCdpPopupWorker.Factory popupFactory
    ) {
        if (ui == null
                || connector == null
                || clock == null
                || executor == null
                || unavailable == null
                || !ui.onThread()) {
            throw new IllegalArgumentException("Network owners require their UI worker");
        }
        this.ui = ui;
        this.connector = connector;
        this.clock = clock;
        this.executor = executor;
        this.unavailable = unavailable;
        popups = new MdoBrowserCdpPopupWorker(
                ui,
                executor,
                this::popupSource,
                popupFactory,
                clock,
                this::schedule,
                unavailable
        );
    }

    /**
     * Returns the connection of the slot holding this exact lease, provided it is READY, neither
     * cancelled nor retiring, and the lease is current. Otherwise it fails with
     * cdp_popup_opener_unavailable.
     */
    private MdoBrowserCdpBinding.Network popupSource(
            MdoBrowserCdpMarker.Lease lease
    ) throws IOException {
        synchronized (gate) {
            for (Slot slot : slots) {
                if (slot != null
                        && slot.lease == lease
                        && slot.stage == READY
                        && !slot.cancelled.get()
                        && !slot.retiring.get()
                        && lease.current()
                        && slot.connection != null) {
                    return slot.connection;
                }
            }
        }
        throw new IOException("cdp_popup_opener_unavailable");
    }

    MdoBrowserCdpPopupWorker.Request startPopups(
            MdoBrowserCdpMarker.Lease lease,
            int remainingMilliseconds,
            MdoBrowserCdpPopupWorker.Events events
    ) throws IOException {
        return startPopups(lease, remainingMilliseconds, events, null);
    }

    MdoBrowserCdpPopupWorker.Request startPopups(
            MdoBrowserCdpMarker.Lease lease,
            int remainingMilliseconds,
            MdoBrowserCdpPopupWorker.Events events,
            MdoBrowserCdpPopupNative native_
    ) throws IOException {
        thread();
        if (lease == null
                || !lease.current()
                || !lease.physicalNetwork()) {
            throw new IOException("cdp_popup_prepare_arguments_invalid");
        }
        // The result is discarded; this only fails early when no usable opener exists.
        popupSource(lease);
        return popups.start(
                lease,
                remainingMilliseconds,
                events,
                native_
        );
    }

    int popupPending() {
        return popups.pending();
    }

    MdoBrowserCdpPopupWorker.Request startAttachedPopups(
            MdoBrowserCdpPopupNative native_,
            MdoBrowserCdpPopupBroker.Handoff handoff,
            MdoBrowserCdpPopupNative.Source source,
            int remaining,
            MdoBrowserCdpPopupWorker.Events events
    ) throws IOException {
        thread();
        if (closed.get()) throw new IOException("cdp_worker_closed");
        return popups.startAttached(
                native_,
                handoff,
                source,
                remaining,
                events
        );
    }

    MdoBrowserCdpBinding bindPopupDocument(
            MdoBrowserCdpPopupBroker.Handoff handoff,
            MdoBrowserCdpPopupNative.Document document,
            MdoBrowserCdpMarker marker,
            int remaining
    ) throws IOException {
        return popups.bindDocument(handoff, document, marker, remaining);
    }

    MdoBrowserCdpBinding bindPopupSource(
            MdoBrowserCdpPopupBroker.Handoff handoff,
            MdoBrowserCdpPopupNative.Source source,
            MdoBrowserCdpMarker marker,
            int remaining
    ) throws IOException {
        return popups.bindSource(handoff, source, marker, remaining);
    }

    private void thread() {
        if (!ui.onThread()) {
            throw new IllegalStateException("Network owner dispatch requires its UI thread");
        }
    }

    /**
     * Lets through only codes that match the pattern, so arbitrary exception messages never reach
     * a Result. Example: cdp_network_start_timeout passes unchanged; a message with spaces or
     * digits becomes cdp_network_worker_failed.
     */
    private static String safe(String value) {
        return value != null && value.matches("(?:cdp|download_frame)_[a-z_]{1,80}")
                ? value
                : "cdp_network_worker_failed";
    }

    /**
     * UI thread only. The timeout of 100 to 15000 ms covers binding and enabling. A second slot
     * for the same lease fails with cdp_network_owner_busy, and a ninth concurrent slot fails with
     * cdp_network_owner_limit.
     */
    void start(
            MdoBrowserCdpMarker marker,
            int timeoutMilliseconds,
            Events events,
            Completion completion
    ) throws IOException {
        thread();
        if (closed.get()) throw new IOException("cdp_worker_closed");
        if (marker == null
                || !marker.lease().current()
                || !marker.lease().physicalNetwork()
                || events == null
                || completion == null
                || timeoutMilliseconds < 100
                || timeoutMilliseconds > 15_000) {
            throw new IOException("cdp_network_arguments_invalid");
        }
        Slot slot = new Slot(marker, timeoutMilliseconds, events, completion);
        synchronized (gate) {
            // The scan always covers every entry so duplicates are found; empty ends as the last
            // free index.
            int empty = -1;
            for (int index = 0; index < LIMIT; index++) {
                if (slots[index] != null && slots[index].lease == slot.lease) {
                    throw new IOException("cdp_network_owner_busy");
                }
                if (slots[index] == null) empty = index;
            }
            if (empty < 0) throw new IOException("cdp_network_owner_limit");
            slots[empty] = slot;
        }
        try {
            executor.execute(slot);
        } catch (RuntimeException | Error failure) {
            slot.drop();
            remove(slot);
            if (failure instanceof java.util.concurrent.RejectedExecutionException) {
                throw new IOException("cdp_worker_unavailable");
            }
            throw failure;
        }
    }

    private void remove(Slot slot) {
        synchronized (gate) {
            for (int index = 0; index < LIMIT; index++) {
                if (slots[index] == slot) {
                    slots[index] = null;
                    return;
                }
            }
        }
    }

    /**
     * Marks the slot cancelled and closes its marker and connection. If the unstarted run was
     * still queued, removing it means no thread will ever finish the slot, so it is finished here.
     * Otherwise the running startup, which checks cancellation, or the pump finishes it.
     */
    void cancel(MdoBrowserCdpMarker.Lease lease) {
        thread();
        Slot target = null;
        synchronized (gate) {
            for (Slot slot : slots) {
                if (slot != null && slot.lease == lease) {
                    target = slot;
                    break;
                }
            }
        }
        if (target == null) return;
        target.cancel();
        if (executor.remove(target)) {
            target.finish("cdp_network_cancelled");
        } else {
            schedule();
        }
    }

    /**
     * A slot not yet READY cannot drain, so it is cancelled instead. A READY slot is flagged and
     * left to turn, which cancels transfers, waits for them to drain, disables responses and
     * finishes with cdp_network_retired within the retirement budget.
     */
    void retire(MdoBrowserCdpMarker.Lease lease) {
        thread();
        Slot target = null;
        synchronized (gate) {
            for (Slot slot : slots) {
                if (slot != null && slot.lease == lease) {
                    target = slot;
                    break;
                }
            }
        }
        if (target == null) return;
        if (target.stage != READY) {
            cancel(lease);
            return;
        }
        target.retire();
        schedule();
    }

    /**
     * Validates the URL and a timeout of 100 to 600000 ms, then attaches a slot-owned navigation.
     * The send happens later, on the pump.
     */
    Navigation navigate(
            MdoBrowserCdpMarker.Lease lease,
            String url,
            int timeoutMilliseconds
    ) throws IOException {
        thread();
        if (closed.get()) throw new IOException("cdp_worker_closed");
        if (!MdoBrowserCdpSession.navigationUrl(url)
                || timeoutMilliseconds < 100 || timeoutMilliseconds > 600_000) {
            throw new IOException("cdp_navigation_arguments_invalid");
        }
        return admit(lease, new Navigation(
                url,
                null,
                timeoutMilliseconds,
                clock.getAsLong()
        ));
    }

    Navigation traverse(
            MdoBrowserCdpMarker.Lease lease,
            String action,
            int timeoutMilliseconds
    ) throws IOException {
        thread();
        if (closed.get()) throw new IOException("cdp_worker_closed");
        if (!java.util.Arrays.asList(
                "back", "forward", "reload"
        ).contains(action)
                || timeoutMilliseconds < 100
                || timeoutMilliseconds > 600_000) {
            throw new IOException("cdp_navigation_arguments_invalid");
        }
        return admit(lease, new Navigation(
                null,
                action,
                timeoutMilliseconds,
                clock.getAsLong()
        ));
    }

    /**
     * Under the gate, requires the lease's slot to be READY, not retiring or cancelled, with the
     * lease current. A previous navigation may be replaced only after it has an outcome. schedule
     * then wakes the pump to send it.
     */
    private Navigation admit(
            MdoBrowserCdpMarker.Lease lease,
            Navigation navigation
    ) throws IOException {
        synchronized (gate) {
            Slot target = null;
            for (Slot slot : slots) {
                if (slot != null && slot.lease == lease) {
                    target = slot;
                    break;
                }
            }
            if (target == null
                    || target.stage != READY
                    || target.retiring.get()
                    || target.cancelled.get()
                    || !lease.current()) {
                throw new IOException("cdp_network_owner_unavailable");
            }
            if (target.navigation != null
                    && target.navigation.result() == null) {
                throw new IOException("cdp_navigation_pending");
            }
            target.navigation = navigation;
        }
        schedule();
        return navigation;
    }

    /**
     * After ownerTerminated, closed is set and the pump returns at once. Pending queries therefore
     * advance CLOSING slots here, and a slot whose cleanup has ended can leave the table.
     */
    private void reconcileExited() {
        if (!ownerExited) return;
        for (int index = 0; index < LIMIT; index++) {
            Slot slot;
            synchronized (gate) {
                slot = slots[index];
            }
            if (slot != null) slot.observeClose();
        }
    }

    /**
     * Counts every occupied entry, including CLOSING slots and slots whose terminal result is
     * still undelivered.
     */
    int pending() {
        thread();
        reconcileExited();
        synchronized (gate) {
            int count = 0;
            for (Slot slot : slots) {
                if (slot != null) count++;
            }
            return count;
        }
    }

    boolean pending(MdoBrowserCdpMarker.Lease lease) {
        thread();
        reconcileExited();
        synchronized (gate) {
            for (Slot slot : slots) {
                if (slot != null && slot.lease == lease) return true;
            }
        }
        return false;
    }

    /**
     * Queues the pump only if popup work or a READY or CLOSING slot exists, and only if no pump is
     * already queued. If the executor refuses, everything is closed and unavailable runs.
     */
    private void schedule() {
        if (closed.get()) return;
        boolean pending = popups.needed();
        synchronized (gate) {
            for (Slot slot : slots) {
                if (slot != null && (slot.stage == READY
                        || slot.stage == CLOSING)) {
                    pending = true;
                    break;
                }
            }
        }
        if (!pending || !pumpQueued.compareAndSet(false, true)) return;
        try {
            executor.execute(pump);
        } catch (RuntimeException | Error failure) {
            pumpQueued.set(false);
            closeAll();
            unavailable.run();
        }
    }

    /**
     * One pass: a popup turn, then at most one slot. A CLOSING slot retries finish and a cancelled
     * one finishes. Otherwise, only while the network is idle, the slot is serviced and polled,
     * and a retiring slot finishes once its transfers drain.
     */
    void turn() {
        if (closed.get() || servicing) return;
        servicing = true;
        try {
            popups.turn();
            Slot slot = null;
            // Round-robin over the slots so one busy owner cannot starve the others.
            synchronized (gate) {
                for (int offset = 0; offset < LIMIT; offset++) {
                    // cursor moves past the chosen index, so the next pass starts after it.
                    // Example: cursor 7 picks index 7, becomes 8 and is folded back to 0.
                    int index = cursor++ % LIMIT;
                    if (slots[index] != null && (slots[index].stage == READY
                            || slots[index].stage == CLOSING)) {
                        slot = slots[index];
                        break;
                    }
                }
                cursor %= LIMIT;
            }
            if (slot == null) return;
            try {
                if (slot.stage == CLOSING) {
                    slot.finish(slot.terminalCode);
                    // Still CLOSING means cleanup is in progress; the short sleep keeps the
                    // requeued pump from spinning.
                    if (slot.stage == CLOSING) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    return;
                }
                if (slot.cancelled.get() || !slot.lease.current()) {
                    slot.finish("cdp_network_cancelled");
                    return;
                }
                MdoBrowserCdpBinding.Network network = slot.connection;
                if (network == null) throw new IOException("cdp_network_binding_invalid");
                // A busy network is left for a later pass.
                if (!network.idle()) return;
                if (slot.retiring.get()) {
                    // Called first so that an overrun retirement throws
                    // cdp_network_retirement_timeout and finishes the slot.
                    slot.retirementRemaining();
                    if (!slot.retirementStarted) {
                        network.cancelTransfers();
                        slot.retirementStarted = true;
                    }
                }
                // Service and body handling run both before and after the poll, so events the poll
                // delivers are handled in the same pass.
                slot.service(network);
                network.serviceBodies(100);
                network.poll(20, 250);
                if (!network.idle()) return;
                slot.service(network);
                network.serviceBodies(100);
                if (slot.retiring.get() && network.transfersDrained()) {
                    network.disableResponses(slot.retirementRemaining());
                    // Each drain is bounded by the retirement budget, whose overrun throws and so
                    // ends the loop.
                    while (network.pendingControls() != 0) {
                        network.drainDisabledControls(
                                20,
                                slot.retirementRemaining()
                        );
                    }
                    slot.finish("cdp_network_retired");
                }
            } catch (IOException failure) {
                slot.finish(safe(failure.getMessage()));
            } catch (RuntimeException | Error failure) {
                slot.finish("cdp_network_worker_failed");
            }
        } finally {
            servicing = false;
        }
    }

    /**
     * Runs once, through the compareAndSet. Drops every slot, which cancels it and suppresses any
     * further Result, then withdraws a queued pump.
     */
    private void closeAll() {
        if (!closed.compareAndSet(false, true)) return;
        popups.close();
        for (int index = 0; index < LIMIT; index++) {
            Slot slot;
            synchronized (gate) {
                slot = slots[index];
            }
            if (slot != null) slot.drop();
        }
        executor.remove(pump);
        pumpQueued.set(false);
    }

    @Override
    public void close() {
        thread();
        closeAll();
    }

    /**
     * Same as close, without the UI-thread check.
     */
    void closeWorker() {
        closeAll();
    }

    /**
     * After closing, finishes each remaining slot so it moves toward TERMINAL. Slots still
     * cleaning up stay CLOSING, because schedule no longer runs once closed; ownerExited lets
     * pending complete them later.
     */
    void ownerTerminated() {
        closeAll();
        popups.ownerTerminated();
        for (int index = 0; index < LIMIT; index++) {
            Slot slot;
            synchronized (gate) {
                slot = slots[index];
            }
            if (slot != null) slot.finish("cdp_network_cancelled");
        }
        ownerExited = true;
    }

    /**
     * Startup Runnable for one lease, then per-lease state for the pump. events and completion are
     * nulled once the terminal result is handled or the slot is dropped, and event and service
     * treat that as cancellation.
     */
    private final class Slot implements Runnable {
        final MdoBrowserCdpMarker.Lease lease;
        final int timeout;
        final long born;
        final AtomicBoolean cancelled = new AtomicBoolean();
        final Runnable delivery = this::deliver;
        final AtomicBoolean retiring = new AtomicBoolean();
        /**
         * Held weakly; if the marker is gone before run, startup ends as cancelled.
         */
        final WeakReference<MdoBrowserCdpMarker> marker;
        private Events events;
        private Completion completion;
        volatile int stage = QUEUED;
        volatile MdoBrowserCdpBinding.Network connection;
        volatile boolean enabledMayHaveOccurred;
        volatile boolean cleanupFailed;
        volatile Navigation navigation;
        /**
         * Time CLOSING began; cleanup may run up to 5000 ms from it.
         */
        long closingBorn;
        long retirementBorn;
        boolean retirementStarted;
        volatile String terminalCode;
        /**
         * posted means a delivery is queued on the UI thread and delivering means a callback is
         * running. The two delivered flags allow each kind of result at most once.
         */
        private boolean posted;
        private boolean delivering;
        private boolean terminalDelivered;
        private boolean readyDelivered;

        Slot(
                MdoBrowserCdpMarker activeMarker,
                int timeoutMilliseconds,
                Events eventListener,
                Completion completionListener
        ) {
            marker = new WeakReference<>(activeMarker);
            lease = activeMarker.lease();
            timeout = timeoutMilliseconds;
            events = eventListener;
            completion = completionListener;
            born = clock.getAsLong();
        }

        synchronized void retire() {
            if (retiring.get()) return;
            retirementBorn = clock.getAsLong();
            retiring.set(true);
        }

        /**
         * Allows 5000 ms from retire, handed out in steps of at most 250 ms. It fails past 4990 ms
         * or when the clock runs backwards. Example: 4900 ms elapsed gives min(250, 100) = 100.
         */
        int retirementRemaining() throws IOException {
            long elapsed = clock.getAsLong() - retirementBorn;
            if (elapsed < 0 || elapsed > 4_990) {
                throw new IOException("cdp_network_retirement_timeout");
            }
            return (int) Math.min(250, 5_000 - elapsed);
        }

        /**
         * Startup budget from born, capped at 5000 ms per step; reserve demands a margin. Example:
         * timeout 3000 and elapsed 2950 with reserve 100 gives 2950 > 2900, so
         * cdp_network_start_timeout; with reserve 10 it returns 50.
         */
        private int remaining(int reserve) throws IOException {
            if (closed.get() || cancelled.get() || !lease.current()) {
                throw new IOException("cdp_network_cancelled");
            }
            long elapsed = clock.getAsLong() - born;
            if (elapsed < 0 || elapsed > timeout - reserve) {
                throw new IOException("cdp_network_start_timeout");
            }
            return (int) Math.min(5_000, timeout - elapsed);
        }

        /**
         * Event sink handed to the binding. Before connection is assigned, during bind, Fetch
         * events are rejected and others dropped. Cancellation is checked before and after the
         * listener, because it can change during the callback.
         */
        private void event(
                String method,
                String sessionId,
                JSONObject params
        ) throws IOException {
            if (closed.get() || cancelled.get() || !lease.current()) {
                throw new IOException("cdp_network_cancelled");
            }
            MdoBrowserCdpBinding.Network network = connection;
            if (network == null) {
                if (method.startsWith("Fetch.")) {
                    throw new IOException("cdp_network_bootstrap_event_invalid");
                }
                return;
            }
            Events active;
            synchronized (this) {
                active = events;
            }
            if (active == null) throw new IOException("cdp_network_cancelled");
            // A retiring owner lets paused requests through instead of handing them on.
            if (retiring.get() && "Fetch.requestPaused".equals(method)) {
                network.continuePausedRequest();
            } else {
                active.event(network, method, sessionId, params);
            }
            if (closed.get() || cancelled.get() || !lease.current()) {
                throw new IOException("cdp_network_cancelled");
            }
        }

        /**
         * Runs the listener's turn, then the navigation's service with the retiring flag, so a
         * retiring slot cancels a navigation not yet sent.
         */
        private void service(MdoBrowserCdpBinding.Network network) throws IOException {
            if (closed.get() || cancelled.get() || !lease.current()) {
                throw new IOException("cdp_network_cancelled");
            }
            Events active;
            synchronized (this) {
                active = events;
            }
            if (active == null) throw new IOException("cdp_network_cancelled");
            active.turn(network);
            Navigation active_navigation = navigation;
            if (active_navigation != null) {
                active_navigation.service(
                        network,
                        active,
                        clock,
                        retiring.get()
                );
            }
            if (closed.get() || cancelled.get() || !lease.current()) {
                throw new IOException("cdp_network_cancelled");
            }
        }

        /**
         * enabledMayHaveOccurred is set before the enable call, so a failure during it still
         * reports a possible effect. The slot waits out pending controls and checks time once more
         * before becoming READY, posting the ready result and waking the pump.
         */
        @Override
        public void run() {
            stage = STARTING;
            String code = null;
            try {
                MdoBrowserCdpMarker active = marker.get();
                if (active == null) throw new IOException("cdp_network_cancelled");
                connection = connector.bind(active, remaining(100), this::event);
                if (connection == null) throw new IOException("cdp_network_binding_invalid");
                int enableBudget = remaining(10);
                enabledMayHaveOccurred = true;
                connection.enableResponses(enableBudget);
                while (connection.pendingControls() != 0) {
                    int budget = remaining(10);
                    connection.poll(Math.min(20, budget), budget);
                }
                remaining(10);
                stage = READY;
                post();
                schedule();
            } catch (MdoBrowserCdpSession.Failure protocol) {
                // "Method not found": the enable command was never applied.
                if (protocol.protocolCode == -32601) {
                    enabledMayHaveOccurred = false;
                }
                code = safe(protocol.getMessage());
            } catch (IOException failure) {
                code = safe(failure.getMessage());
            } catch (RuntimeException | Error failure) {
                code = "cdp_network_worker_failed";
            } finally {
                // The connection's own view of whether responses took effect overrides the flag.
                if (connection != null && !connection.responsesMayHaveOccurred()) {
                    enabledMayHaveOccurred = false;
                }
                // A startup that succeeded while the networks were closing still ends as
                // cancelled.
                if (code != null) finish(code);
                else if (closed.get()) finish("cdp_network_cancelled");
            }
        }

        /**
         * Closes the connection, and records a cleanup failure if close throws or the cleanup
         * state is neither 1 nor 2. It then tells the navigation the connection is gone. finish
         * calls this again on every retry from CLOSING.
         */
        private void closeNative() {
            MdoBrowserCdpBinding.Network active = connection;
            if (active != null) {
                try {
                    active.close();
                } catch (RuntimeException | Error ignored) {
                    cleanupFailed = true;
                }
            }
            if (active != null) {
                int state = active.cleanupState();
                if (state != 1 && state != 2) {
                    cleanupFailed = true;
                }
            }
            Navigation active_navigation = navigation;
            if (active_navigation != null) active_navigation.disconnected();
        }

        /**
         * Closes the marker, or invalidates the lease if the marker has been collected, then
         * closes the native side.
         */
        void cancel() {
            cancelled.set(true);
            MdoBrowserCdpMarker active = marker.get();
            try {
                if (active != null) active.close();
                else lease.invalidate();
            } catch (RuntimeException | Error ignored) {
                cleanupFailed = true;
            }
            closeNative();
        }

        /**
         * Once TERMINAL, only tries release. The code becomes cdp_network_cancelled when the slot
         * is cancelled or the lease is stale. While cleanup is in progress the slot stays CLOSING
         * and relies on the pump to call again. After 5000 ms, or with an unknown state, cleanup
         * is marked failed; the slot then turns TERMINAL, posts its terminal result and tries
         * release.
         */
        void finish(String code) {
            if (stage == TERMINAL) {
                release();
                return;
            }
            closeNative();
            terminalCode = cancelled.get() || !lease.current()
                    ? "cdp_network_cancelled"
                    : code;
            // Cleanup state 1 is still in progress, 2 is done.
            int state = connection == null
                    ? 2
                    : connection.cleanupState();
            // Example: the first call at t=100 sets closingBorn to 100. A call at t=5100 gives
            // elapsed 5000, which is not below 5000, so the slot ends with cleanupFailed.
            if (state == 1) {
                long millis = clock.getAsLong();
                if (stage != CLOSING) {
                    closingBorn = millis;
                    stage = CLOSING;
                }
                long elapsed = millis - closingBorn;
                if (elapsed >= 0
                        && elapsed < 5_000) {
                    schedule();
                    return;
                }
                cleanupFailed = true;
            } else if (state != 2) {
                cleanupFailed = true;
            }
            stage = TERMINAL;
            post();
            release();
        }

        /**
         * The CLOSING step of finish without posting, used after the owner exited, when drop has
         * already suppressed delivery.
         */
        void observeClose() {
            if (stage != CLOSING || connection == null) return;
            int state = connection.cleanupState();
            if (state == 1) return;
            if (state != 2) {
                cleanupFailed = true;
            }
            stage = TERMINAL;
            release();
        }

        /**
         * Keeps at most one delivery queued. It is skipped while a callback runs, because deliver
         * reposts from its finally block. If the UI refuses the post, all networks close and
         * unavailable runs.
         */
        private void post() {
            synchronized (this) {
                if (posted || delivering || terminalDelivered
                        || completion == null || closed.get()) return;
                posted = true;
            }
            boolean accepted;
            try {
                accepted = ui.post(delivery);
            } catch (RuntimeException | Error failure) {
                accepted = false;
            }
            if (!accepted) {
                closeAll();
                unavailable.run();
            }
        }

        /**
         * Runs on the UI thread. A ready result goes out only while the slot is READY, live and
         * not yet reported; the terminal result goes out once and then releases the listeners. The
         * callback runs outside the monitor. A callback that throws cancels the slot and
         * suppresses any further delivery.
         */
        private void deliver() {
            thread();
            Completion active;
            Result result;
            synchronized (this) {
                posted = false;
                if (terminalDelivered || completion == null || closed.get()) return;
                boolean terminal = stage == TERMINAL;
                if (!terminal && (cancelled.get() || !lease.current()
                        || stage != READY || readyDelivered)) return;
                delivering = true;
                active = completion;
                if (terminal) {
                    terminalDelivered = true;
                    completion = null;
                    events = null;
                } else {
                    readyDelivered = true;
                }
                result = new Result(
                        !terminal,
                        terminal ? terminalCode : null,
                        enabledMayHaveOccurred,
                        terminal && !cleanupFailed,
                        connection != null && connection.responsesDisabled()
                );
            }
            try {
                active.done(result);
            } catch (RuntimeException | Error ignored) {
                cancel();
                synchronized (this) {
                    completion = null;
                    events = null;
                    terminalDelivered = true;
                }
            } finally {
                synchronized (this) {
                    delivering = false;
                }
                if (stage == TERMINAL) {
                    release();
                    // The slot turned terminal while the ready callback ran, when post was
                    // skipped, so the terminal result is posted now.
                    if (!terminalDelivered) post();
                } else if (cancelled.get()) {
                    schedule();
                }
            }
        }

        /**
         * Frees the table entry only after the terminal result is handled and cleanup succeeded.
         * After a failed cleanup the entry stays, so start refuses that lease and pending keeps
         * counting it.
         */
        private void release() {
            synchronized (this) {
                if (stage != TERMINAL || !terminalDelivered || cleanupFailed) return;
            }
            remove(this);
        }

        /**
         * Silent teardown: cancels, marks the result handled so no Result is delivered, and
         * withdraws a queued delivery. A slot that never started is taken off the executor and
         * made TERMINAL directly.
         */
        void drop() {
            cancel();
            synchronized (this) {
                completion = null;
                events = null;
                terminalDelivered = true;
            }
            try {
                ui.remove(delivery);
            } catch (RuntimeException | Error ignored) {
            }
            if (stage == QUEUED && executor.remove(this)) {
                stage = TERMINAL;
            }
            release();
        }
    }
}
