/*
 * Admits popup preparation jobs on a UI thread, runs their setup on an executor, and drives one
 * shared broker from repeated turn calls. start validates the lease and timeout, takes one of
 * eight slots per distinct lease, optionally claims a native popup source, and submits a Job.
 * Job.run resolves a network, creates or reuses the broker, registers, arms it and marks the job
 * READY. turn then pulls broker candidates into each ready job, starts at most one protection or
 * native proof per pass, and walks cancelled jobs through CANCELLING or NATIVE_CANCELLING to
 * TERMINAL. Results and queued items reach Events only through deliver, posted to the UI thread.
 * The operating flag keeps turn and Job.run from using the broker at the same time, and a broker
 * failure ends every started job through failAll.
 */
package org.bratedex.android;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

final class MdoBrowserCdpPopupWorker {
    /**
     * Supplies the network a non-attached job registers with; Job.run calls it on the executor,
     * between two budget checks.
     */
    interface Source {
        MdoBrowserCdpBinding.Network resolve(MdoBrowserCdpMarker.Lease lease) throws IOException;
    }

    /**
     * Called from Job.run only while no broker exists and the job is not attached; the supplied
     * check reports false once this worker is closed.
     */
    interface Factory {
        MdoBrowserCdpPopupBroker create(BooleanSupplier ownerActive, LongSupplier elapsedMs);
    }

    /**
     * Receives callbacks only from deliver on the UI thread; state gets the ready result at most
     * once and the terminal result once, and the default methods let a listener ignore protection
     * outcomes and native proofs.
     */
    interface Events {
        void state(Result result);
        void candidate(MdoBrowserCdpPopupBroker.Candidate candidate);
        default void protection(MdoBrowserCdpPopupBroker.Candidate candidate) {}
        default void nativeProof(MdoBrowserCdpPopupNative.Child child) {}
    }

    /**
     * Job stages: QUEUED until run starts, STARTING during setup, READY once registered and armed,
     * CANCELLING after the registration is released, NATIVE_CANCELLING while the native side is
     * asked to stop, TERMINAL after finish.
     */
    private static final int QUEUED = 0;
    private static final int STARTING = 1;
    private static final int READY = 2;
    private static final int CANCELLING = 3;
    private static final int NATIVE_CANCELLING = 4;
    private static final int TERMINAL = 5;

    /**
     * Guards only the jobs slot array; per-job state is guarded by each Job's own monitor.
     */
    private final Object gate = new Object();
    private final MdoBrowserCdpWorker.Ui ui;
    private final ThreadPoolExecutor executor;
    private final Source source;
    private final Factory factory;
    private final LongSupplier clock;
    private final Runnable wake;
    private final Runnable unavailable;
    /**
     * Fixed slot table, so at most eight jobs are admitted at once; a slot is freed only by
     * remove, which for a finished job happens after its last delivery.
     */
    private final Job[] jobs = new Job[8];
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Counts admitted jobs not yet finished: incremented in start, decremented once per job in
     * finish or when the executor rejects it; needed reads it to decide whether turns are still
     * required.
     */
    private final AtomicInteger active = new AtomicInteger();
    /**
     * Single shared broker, created by the first non-attached Job.run and cleared once it is
     * disarmed with cleanup confirmed.
     */
    private volatile MdoBrowserCdpPopupBroker broker;
    /**
     * Held by turn or Job.run while they use the broker; a Job.run that finds it taken fails its
     * job instead of waiting.
     */
    private final AtomicBoolean operating = new AtomicBoolean();
    /**
     * Set by failAll when broker cleanup is not confirmed; from then on each Job.run fails with
     * this code before resolving anything.
     */
    private String poisoned;

    MdoBrowserCdpPopupWorker(MdoBrowserCdpWorker.Ui ui, ThreadPoolExecutor executor, Source source,
                             Factory factory, LongSupplier clock, Runnable wake, Runnable unavailable) {
        // Every collaborator is required, and construction must already be on the UI thread that
        // ui reports.
        if (ui == null || executor == null || source == null || factory == null || clock == null ||
                wake == null || unavailable == null || !ui.onThread()) {
            throw new IllegalArgumentException("Popup dispatch requires its UI owner");
        }
        this.ui = ui;
        this.executor = executor;
        this.source = source;
        this.factory = factory;
        this.clock = clock;
        this.wake = wake;
        this.unavailable = unavailable;
    }

    private void thread() {
        if (!ui.onThread()) throw new IllegalStateException("Popup admission requires its UI thread");
    }

    /**
     * Lets through only codes made of cdp_ followed by 1 to 80 lowercase letters or underscores,
     * so arbitrary exception text is replaced; for example cdp_popup_prepare_timeout passes, while
     * null or Connection reset becomes cdp_popup_worker_failed.
     */
    private static String safe(String message) {
        return message != null && message.matches("cdp_[a-z_]{1,80}") ?
                message : "cdp_popup_worker_failed";
    }

    Request start(MdoBrowserCdpMarker.Lease lease, int timeoutMs, Events events) throws IOException {
        return start(lease, timeoutMs, events, null);
    }

    /**
     * Native start without an attached parent; popupSource may be null for a plain job.
     */
    Request start(MdoBrowserCdpMarker.Lease lease, int timeoutMs, Events events,
                  MdoBrowserCdpPopupNative popupSource) throws IOException {
        return start(lease, timeoutMs, events, popupSource, null, null);
    }

    /**
     * Uses the popup source's lease and requires a current parent handoff that owns a current
     * proof on that same lease. An attached job never resolves a network or creates a broker, so a
     * broker must already exist from an earlier job.
     */
    Request startAttached(MdoBrowserCdpPopupNative popupSource,
                          MdoBrowserCdpPopupBroker.Handoff parent,
                          MdoBrowserCdpPopupNative.Source parentProof,
                          int timeoutMs, Events events) throws IOException {
        thread();
        if (popupSource == null || parent == null || parentProof == null ||
                popupSource.lease() != parentProof.lease || !parent.current() ||
                !parent.owns(parentProof) || !parentProof.current()) {
            throw new IOException("cdp_popup_attached_opener_invalid");
        }
        return start(popupSource.lease(), timeoutMs, events, popupSource, parent, parentProof);
    }

    private Request start(MdoBrowserCdpMarker.Lease lease, int timeoutMs, Events events,
                          MdoBrowserCdpPopupNative popupSource,
                          MdoBrowserCdpPopupBroker.Handoff parent,
                          MdoBrowserCdpPopupNative.Source parentProof) throws IOException {
        thread();
        if (closed.get()) throw new IOException("cdp_worker_closed");
        // timeoutMs must lie between 100 and 15000 inclusive, and the lease must be current and on
        // a physical network.
        if (lease == null || !lease.current() || !lease.physicalNetwork() || events == null ||
                timeoutMs < 100 || timeoutMs > 15000) {
            throw new IOException("cdp_popup_prepare_arguments_invalid");
        }
        // The Job is built here on the UI thread, which fixes the Request's owner thread and
        // starts the timeout clock before the slot search.
        Job job = new Job(lease, timeoutMs, events, popupSource, parent, parentProof);
        synchronized (gate) {
            // free ends as the last empty slot, but the loop keeps scanning every slot so a second
            // job on the same lease is refused even when it sits after a free slot.
            int free = -1;
            for (int i = 0; i < jobs.length; i++) {
                if (jobs[i] != null && jobs[i].lease == lease) {
                    throw new IOException("cdp_popup_prepare_busy");
                }
                if (jobs[i] == null) free = i;
            }
            if (free < 0) throw new IOException("cdp_popup_prepare_limit");
            // A native source is claimed for this lease and its retirement hooked to this job
            // before the slot is taken; if any of these steps throws, the source is abandoned and
            // the slot stays empty.
            if (popupSource != null) {
                popupSource.claim(lease);
                try {
                    popupSource.retainUiOwner();
                    job.retirement = popupSource.retirement();
                    job.request.retirement = job.retirement;
                    job.retirement.onDelivered(job.retirementDelivered);
                    job.retirement.onQuiescence(job.nativeQuiescence);
                } catch (IOException | RuntimeException | Error failure) {
                    popupSource.abandon();
                    throw failure;
                }
            }
            jobs[free] = job;
            active.incrementAndGet();
        }
        // Submission happens outside gate; if the executor refuses or throws, the slot and count
        // are rolled back and the native claim abandoned, and a rejection surfaces as
        // cdp_worker_unavailable.
        try {
            executor.execute(job);
        } catch (RejectedExecutionException failure) {
            remove(job);
            active.decrementAndGet();
            if (popupSource != null) popupSource.abandon();
            throw new IOException("cdp_worker_unavailable");
        } catch (RuntimeException | Error failure) {
            remove(job);
            active.decrementAndGet();
            if (popupSource != null) popupSource.abandon();
            throw failure;
        }
        return job.request;
    }

    /**
     * Frees the slot holding this exact job by identity; does nothing if it was already freed.
     */
    private void remove(Job job) {
        synchronized (gate) {
            for (int i = 0; i < jobs.length; i++) {
                if (jobs[i] == job) {
                    jobs[i] = null;
                    return;
                }
            }
        }
    }

    /**
     * Copy taken under gate so turn, failAll and close can iterate while other threads add or
     * remove jobs.
     */
    private List<Job> snapshot() {
        synchronized (gate) {
            List<Job> result = new ArrayList<>();
            for (Job job : jobs) if (job != null) result.add(job);
            return result;
        }
    }

    /**
     * True while the worker is open and either some job is unfinished or the broker is still
     * armed, even after every job ended.
     */
    boolean needed() {
        MdoBrowserCdpPopupBroker current = broker;
        return !closed.get() &&
                (active.get() != 0 || current != null && current.armed());
    }

    /**
     * Forwards only while the worker is open and the broker armed; broker is read once into a
     * local so the check and the call use the same instance.
     */
    MdoBrowserCdpBinding bindDocument(MdoBrowserCdpPopupBroker.Handoff parent,
                                      MdoBrowserCdpPopupNative.Document document,
                                      MdoBrowserCdpMarker expected,
                                      int timeoutMs) throws IOException {
        MdoBrowserCdpPopupBroker current = broker;
        if (closed.get() || current == null || !current.armed()) {
            throw new IOException("cdp_popup_broker_closed");
        }
        return current.bindDocument(parent, document, expected, timeoutMs);
    }

    /**
     * Same guard as bindDocument, for a native source instead of a document.
     */
    MdoBrowserCdpBinding bindSource(MdoBrowserCdpPopupBroker.Handoff parent,
                                     MdoBrowserCdpPopupNative.Source source,
                                     MdoBrowserCdpMarker expected,
                                     int timeoutMs) throws IOException {
        MdoBrowserCdpPopupBroker current = broker;
        if (closed.get() || current == null || !current.armed()) {
            throw new IOException("cdp_popup_broker_closed");
        }
        return current.bindSource(parent, source, expected, timeoutMs);
    }

    /**
     * Counts occupied slots, which includes TERMINAL jobs still waiting for their final delivery,
     * unlike active.
     */
    int pending() {
        thread();
        synchronized (gate) {
            int result = 0;
            for (Job job : jobs) if (job != null) result++;
            return result;
        }
    }

    /**
     * No broker counts as cleaned up.
     */
    private boolean clean() {
        MdoBrowserCdpPopupBroker current = broker;
        return current == null || current.cleanupConfirmed();
    }

    private boolean enabled() {
        MdoBrowserCdpPopupBroker current = broker;
        return current != null && current.enabledMayHaveOccurred();
    }

    /**
     * Ends every started job after a broker failure: they are cancelled and native jobs flagged
     * for cancel, the shared broker is closed, and each is finished with the filtered code. QUEUED
     * jobs are skipped and still run later.
     */
    private void failAll(String code) {
        List<Job> list = snapshot();
        for (Job job : list) {
            if (job.stage == QUEUED || job.stage == TERMINAL) continue;
            job.request.cancelled.set(true);
            if (job.nativeSource != null && job.registration != null) {
                job.nativeCancelRequested = true;
            }
        }
        MdoBrowserCdpPopupBroker current = broker;
        if (current != null) {
            current.close();
        }
        boolean clean = clean();
        // If closing did not confirm cleanup, the broker reference is kept and later Job.run calls
        // fail with this poison code.
        if (!clean) poisoned = "cdp_popup_cleanup_unconfirmed";
        for (Job job : list) {
            if (job.stage == QUEUED || job.stage == TERMINAL) continue;
            // A source counts as released when cleanup is confirmed or the job never registered;
            // for example an unconfirmed cleanup with a live registration finishes with
            // sourceReleased false.
            job.finish(safe(code), clean || job.registration == null, clean);
        }
        if (clean) broker = null;
    }

    /**
     * One broker pass, skipped when closed, not needed, or when another turn or Job.run holds
     * operating. Fresh snapshots are swept three times: cancel stale READY jobs, settle
     * NATIVE_CANCELLING jobs, then pump the broker and hand candidates, protection outcomes and
     * native proofs to READY jobs. Any IOException or other throwable ends in failAll with a
     * filtered code.
     */
    void turn() {
        if (closed.get() || !needed() || !operating.compareAndSet(false, true)) return;
        try {
            MdoBrowserCdpPopupBroker current = broker;
            // Without a broker, ready and cancelling jobs are finished with sourceReleased false
            // and cleanup true.
            if (current == null) {
                for (Job job : snapshot()) {
                    if (job.stage == READY || job.stage == CANCELLING ||
                            job.stage == NATIVE_CANCELLING) {
                        job.finish("cdp_popup_worker_failed", false, true);
                    }
                }
                return;
            }
            for (Job job : snapshot()) {
                if (job.stage != READY) continue;
                // A READY job is stale when cancelled, when its parent or lease lapsed, or when
                // its native source is no longer live or its retirement no longer current.
                if (job.request.cancelled.get() || !job.request.parentCurrent() ||
                        !job.lease.current() || job.nativeSource != null &&
                                (!job.nativeSource.live() || job.retirement == null ||
                                        !job.retirement.current())) {
                    // Native jobs must wait for the native side, so they enter NATIVE_CANCELLING
                    // instead of releasing now.
                    if (job.nativeSource != null) {
                        job.beginNativeCancel();
                        continue;
                    }
                    // A non-native job may drop its registration only when no pending broker
                    // candidate may belong to it; otherwise the whole pass fails through failAll.
                    boolean quiescenceRequired = false;
                    for (MdoBrowserCdpPopupBroker.Candidate pending : current.pending()) {
                        if (pending.mayBelongTo(job.registration)) {
                            quiescenceRequired = true;
                            break;
                        }
                    }
                    if (quiescenceRequired) throw new IOException("cdp_popup_native_cancel_required");
                    job.releaseRegistration();
                }
            }
            // Releases a NATIVE_CANCELLING job's registration once its retirement still belongs to
            // the source, no rejection is pending, the source confirmed and no pending candidate
            // may belong to the registration; a native failure, a changed scope or the time limit
            // fails every job.
            settle: for (Job job : snapshot()) {
                if (job.stage != NATIVE_CANCELLING) continue;
                if (job.retirement == null || !job.retirement.belongsTo(job.nativeSource)) {
                    throw new IOException("cdp_popup_native_scope_changed");
                }
                // Example: cancelBorn 10000 and a clock of 15000 gives 5000, which already counts
                // as a timeout; a clock that went backwards fails too.
                long elapsed = clock.getAsLong() - job.cancelBorn;
                if (elapsed < 0 || elapsed >= 5000) {
                    throw new IOException("cdp_popup_native_cancel_timeout");
                }
                if (job.nativeSource.rejectionPending()) continue;
                String nativeFailure = job.nativeSource.failure();
                if (nativeFailure != null) throw new IOException(nativeFailure);
                if (!job.nativeSource.confirmed()) continue;
                for (MdoBrowserCdpPopupBroker.Candidate pending : current.pending()) {
                    // A candidate still tied to the registration defers release to a later turn
                    // through the labelled continue.
                    if (pending.mayBelongTo(job.registration)) continue settle;
                }
                job.releaseRegistration();
            }
            // Pumped only while armed, after the cancellation sweeps and before candidates are
            // read, so this pass sees what the pump produced.
            if (current.armed()) current.turn(10, 250);
            // Shared across all jobs in this pass: at most one protect call or one native proof
            // starts per turn, and only when the broker is idle.
            boolean protectionIssued = false;
            for (Job job : snapshot()) {
                // CANCELLING jobs already released their registration, so they finish here with
                // their cancel code and sourceReleased true.
                if (job.stage == CANCELLING) {
                    job.finish(job.cancelCode, true, current.cleanupConfirmed());
                    continue;
                }
                if (job.stage != READY) continue;
                // A READY job with a disarmed broker fails the whole pass.
                if (!current.armed()) throw new IOException("cdp_popup_broker_closed");
                for (MdoBrowserCdpPopupBroker.Candidate candidate : current.pending()) {
                    if (!candidate.mayBelongTo(job.registration)) continue;
                    // notified keeps each candidate id captured and offered once per job although
                    // pending is reread every turn; capture can throw cdp_popup_candidate_limit,
                    // which fails the pass.
                    if (job.notified.add(candidate.id)) {
                        job.request.capture(job.registration, candidate);
                        job.offer(candidate);
                    }
                    // Protection starts only for requested, unanswered candidates of uncancelled
                    // jobs; a job without a native source has it refused outright.
                    if (candidate.protectionRequested() && candidate.protection() == null &&
                            !job.request.cancelled.get()) {
                        if (job.nativeSource == null) {
                            current.refuseProtection(candidate,
                                    "cdp_popup_native_source_required");
                        } else if (!protectionIssued && current.idle()) {
                            current.protect(candidate, 250);
                            protectionIssued = true;
                        }
                    }
                    MdoBrowserCdpSession.ControlResult protection = candidate.protection();
                    // Each protection outcome is offered once per candidate id; a failed outcome
                    // on a native job moves the job to native cancel with the protection's code
                    // and stops scanning its candidates.
                    if (protection != null && job.protectionNotified.add(candidate.id)) {
                        job.offerProtection(candidate);
                        if (!protection.ok && job.nativeSource != null) {
                            job.cancelCode = protection.code;
                            job.request.cancelled.set(true);
                            job.beginNativeCancel();
                            break;
                        }
                    }
                }
                // A queued native proof is taken only when no protection or proof started this
                // pass; a non-native job cannot prove, so its child is finished with a failure
                // right away.
                if (!protectionIssued && !job.request.cancelled.get() && current.idle()) {
                    MdoBrowserCdpPopupNative.Child child = job.request.takeNative();
                    if (child != null) {
                        if (job.nativeSource == null) {
                            child.finish(false, "cdp_popup_native_source_required", 0, false);
                        } else {
                            try {
                                // The proof runs against the job's registration with timeout
                                // argument 1500 and the request's live scope; on failure the child
                                // is finished with a filtered code before the exception fails the
                                // pass.
                                current.proveNative(job.registration, child, 1500,
                                        job.request.proofScope());
                            } catch (IOException failure) {
                                child.finish(false, safe(failure.getMessage()), 0, true);
                                throw failure;
                            } catch (RuntimeException | Error failure) {
                                child.finish(false, "cdp_popup_native_proof_failed", 0, true);
                                throw failure;
                            }
                        }
                        // The child is offered to the listener in the refused case as well, and
                        // protectionIssued blocks any further proof or protection this pass.
                        job.offerNative(child);
                        protectionIssued = true;
                    }
                }
            }
            // Dropping a disarmed, cleaned broker lets the next job's run create a fresh one.
            if (!current.armed() && current.cleanupConfirmed()) broker = null;
        } catch (IOException failure) {
            failAll(safe(failure.getMessage()));
        } catch (RuntimeException | Error failure) {
            failAll("cdp_popup_worker_failed");
        } finally {
            operating.set(false);
        }
    }

    /**
     * Runs once: cancels every job, pulls queued ones from the executor queue, flags started
     * native jobs, closes the broker and each registration, then finishes all jobs with
     * cdp_worker_closed.
     */
    void close() {
        if (!closed.compareAndSet(false, true)) return;
        List<Job> list = snapshot();
        for (Job job : list) {
            job.request.cancelled.set(true);
            executor.remove(job);
            if (job.nativeSource != null && job.stage != QUEUED && job.stage != TERMINAL) {
                job.nativeCancelRequested = true;
            }
        }
        MdoBrowserCdpPopupBroker current = broker;
        if (current != null) {
            current.close();
        }
        for (Job job : list) {
            MdoBrowserCdpPopupBroker.Registration registration = job.registration;
            if (registration != null) registration.close();
            // sourceReleased is reported only for jobs with no registration that are not in
            // STARTING, since a STARTING job may still be registering on the executor.
            job.finish("cdp_worker_closed", registration == null && job.stage != STARTING, clean());
        }
    }

    /**
     * After close, TERMINAL jobs get one more delivery and any others are forced to finish, so the
     * jobs table can drain.
     */
    void ownerTerminated() {
        close();
        for (Job job : snapshot()) {
            if (job.stage == TERMINAL) {
                // Repost so the final delivery can remove the job.
                job.post();
            } else {
                job.finish("cdp_worker_closed", false, clean());
            }
        }
    }

    /**
     * One preparation: setup runs on the executor through run, later stage changes come from turn,
     * and queued notifications leave through post and deliver on the UI thread. Stage and delivery
     * flags change under the Job's own monitor.
     */
    private final class Job implements Runnable {
        final MdoBrowserCdpMarker.Lease lease;
        final MdoBrowserCdpPopupNative nativeSource;
        final int timeout;
        final long born;
        final Request request;
        /**
         * Candidate ids already captured and offered, so rereading broker pending lists does not
         * duplicate them.
         */
        final Set<String> notified = new HashSet<>();
        /**
         * Candidates waiting for the next delivery, at most seven; deliver drains it.
         */
        final ArrayDeque<MdoBrowserCdpPopupBroker.Candidate> candidates =
                new ArrayDeque<>();
        /**
         * Candidate ids whose protection outcome was already offered, and the outcomes waiting for
         * delivery.
         */
        final Set<String> protectionNotified = new HashSet<>();
        final ArrayDeque<MdoBrowserCdpPopupBroker.Candidate> protections =
                new ArrayDeque<>();
        final ArrayDeque<MdoBrowserCdpPopupNative.Child> nativeProofs =
                new ArrayDeque<>();
        /**
         * Stable callback objects registered with the retirement in start.
         */
        final Runnable nativeQuiescence = this::quiesceNative;
        final Runnable retirementDelivered = this::retirementDelivered;
        private MdoBrowserCdpPopupNative.Retirement retirement;
        volatile MdoBrowserCdpPopupBroker.Registration registration;
        /**
         * Default code for a cancelled job; a failed protection replaces it with its own code.
         */
        String cancelCode = "cdp_popup_prepare_cancelled";
        /**
         * Clock reading taken by beginNativeCancel, measured against the 5000 limit in turn.
         */
        long cancelBorn;
        /**
         * Listener; set to null once the terminal result is delivered or the UI refuses a post,
         * after which only pending retirement work keeps deliveries going.
         */
        private Events events;
        /**
         * posted coalesces posts into one outstanding delivery, delivering blocks reentry,
         * readyDelivered limits the ready result to one delivery, terminalDelivered ends
         * deliveries, and nativeStopDelivered makes the original-popup rejection happen once.
         */
        private boolean posted;
        private boolean delivering;
        private boolean readyDelivered;
        private boolean terminalDelivered;
        private boolean nativeStopDelivered;
        /**
         * Set from several threads to ask deliver to run the native rejection step.
         */
        volatile boolean nativeCancelRequested;
        final Runnable delivery = this::deliver;
        /**
         * Read without the Job monitor by turn, failAll and close; every write happens under it.
         */
        volatile int stage = QUEUED;

        Job(MdoBrowserCdpMarker.Lease lease, int timeout, Events events,
            MdoBrowserCdpPopupNative nativeSource,
            MdoBrowserCdpPopupBroker.Handoff parent,
            MdoBrowserCdpPopupNative.Source parentProof) {
            this.lease = lease;
            this.timeout = timeout;
            this.events = events;
            this.nativeSource = nativeSource;
            // The timeout is measured from admission, so time spent queued on the executor counts
            // against it.
            born = clock.getAsLong();
            request = new Request(() -> wake.run(), lease, nativeSource, parent, parentProof);
        }

        /**
         * Retirement callback asking for quiescence: it cancels the request, flags native cancel,
         * schedules a delivery that runs the retirement step, and wakes the worker.
         */
        private void quiesceNative() {
            request.cancelled.set(true);
            nativeCancelRequested = true;
            post();
            wake.run();
        }

        /**
         * Retirement callback after its final delivery; it frees the slot only for a TERMINAL job
         * whose listener is gone and that is neither mid-delivery nor already delivered, and drops
         * any pending delivery runnable from the UI queue.
         */
        private void retirementDelivered() {
            thread();
            synchronized (this) {
                if (stage != TERMINAL || events != null || delivering || terminalDelivered) return;
                terminalDelivered = true;
            }
            try {
                ui.remove(delivery);
            } catch (RuntimeException | Error cleanupFailure) {
                // terminalDelivered already prevents a replayed delivery.
            }
            remove(this);
        }

        /**
         * Moves any non-terminal job to NATIVE_CANCELLING, stamps cancelBorn for the turn time
         * limit, and posts so deliver can run the native rejection step.
         */
        void beginNativeCancel() {
            synchronized (this) {
                if (stage == TERMINAL) return;
                request.cancelled.set(true);
                cancelBorn = clock.getAsLong();
                stage = NATIVE_CANCELLING;
                nativeCancelRequested = true;
            }
            post();
        }

        /**
         * Closes and clears the registration and moves to CANCELLING, so the next turn finishes
         * the job; it needs a non-null registration, and each caller reaches it only after
         * registering.
         */
        void releaseRegistration() {
            synchronized (this) {
                if (stage == TERMINAL) return;
                registration.close();
                registration = null;
                stage = CANCELLING;
            }
        }

        /**
         * Returns the remaining budget, capped at 5000, after checking the job is still wanted;
         * for example timeout 2000 with 1500 elapsed gives 500, timeout 15000 with 100 elapsed
         * gives 5000, and 1991 elapsed on 2000 passes the margin of 10 and throws
         * cdp_popup_prepare_timeout.
         */
        private int remaining() throws IOException {
            if (closed.get() || request.cancelled.get() || !request.parentCurrent() ||
                    !lease.current() ||
                    (retirement != null && !retirement.current())) {
                // A lost precondition also marks the request cancelled, so turn and deliver treat
                // the job as cancelled.
                request.cancelled.set(true);
                throw new IOException("cdp_popup_prepare_cancelled");
            }
            long elapsed = clock.getAsLong() - born;
            if (elapsed < 0 || elapsed > timeout - 10L) {
                throw new IOException("cdp_popup_prepare_timeout");
            }
            return (int) Math.min(5000L, timeout - elapsed);
        }

        /**
         * Setup on the executor: it stamps STARTING unless the job already finished, takes
         * operating, checks the budget around the network resolve, creates the broker if none
         * exists and the job is not attached, registers, arms with the remaining budget, then
         * publishes a ready Result under the monitor and posts it.
         */
        @Override
        public void run() {
            synchronized (this) {
                if (stage == TERMINAL) return;
                stage = STARTING;
            }
            // Setup never waits for a turn in progress; the job fails instead.
            if (!operating.compareAndSet(false, true)) {
                finish("cdp_popup_worker_failed", true, clean());
                return;
            }
            try {
                remaining();
                if (poisoned != null) throw new IOException(poisoned);
                MdoBrowserCdpBinding.Network resolved = request.parent == null
                        ? source.resolve(lease) : null;
                remaining();
                if (broker == null && request.parent == null) {
                    broker = factory.create(() -> !closed.get(), clock);
                    if (broker != null) broker.guardNativeClose();
                }
                if (broker == null) throw new IOException("cdp_popup_broker_connection_invalid");
                // A native job's retirement is handed to the broker before registering.
                if (retirement != null) broker.retainNative(retirement);
                registration = request.parent == null ? broker.register(resolved) :
                        broker.registerAttached(request.parent, request.parentProof);
                // The first job to arm uses its own remaining budget; later jobs reuse the armed
                // broker.
                if (!broker.armed()) broker.arm(remaining());
                remaining();
                // If finish ran meanwhile, the ready result must not overwrite the terminal one.
                synchronized (this) {
                    if (stage == TERMINAL) return;
                    stage = READY;
                    request.result.set(new Result(true, false, null, enabled(), false, false));
                }
                post();
            } catch (IOException failure) {
                // A failure after registering that stems from cancellation or lease loss takes the
                // orderly cancel path instead of failing every job; native jobs wait through
                // NATIVE_CANCELLING.
                if (registration != null && broker != null && broker.armed() &&
                        (!lease.current() || request.cancelled.get())) {
                    if (nativeSource != null) {
                        beginNativeCancel();
                        return;
                    }
                    releaseRegistration();
                    return;
                }
                // Before registration only this job is affected; after it, the shared broker state
                // is suspect and all started jobs fail.
                if (registration == null) {
                    finish(safe(failure.getMessage()), true, clean());
                } else {
                    failAll(safe(failure.getMessage()));
                }
            } catch (RuntimeException | Error failure) {
                failAll("cdp_popup_worker_failed");
            } finally {
                // operating is released before waking, so the woken turn can take it.
                operating.set(false);
                wake.run();
            }
        }

        /**
         * Queues a candidate for the next delivery; an eighth queued item cancels the request
         * instead of growing the queue, and nothing is queued once the job left READY or was
         * cancelled.
         */
        void offer(MdoBrowserCdpPopupBroker.Candidate candidate) {
            synchronized (this) {
                if (stage != READY || request.cancelled.get()) return;
                if (candidates.size() >= 7) {
                    request.cancelled.set(true);
                    return;
                }
                candidates.add(candidate);
            }
            post();
        }

        /**
         * Same bound and stage rules as offer, for protection outcomes.
         */
        void offerProtection(MdoBrowserCdpPopupBroker.Candidate candidate) {
            synchronized (this) {
                if (stage != READY || request.cancelled.get()) return;
                if (protections.size() >= 7) {
                    request.cancelled.set(true);
                    return;
                }
                protections.add(candidate);
            }
            post();
        }

        /**
         * Same bound and stage rules as offer, for native children to prove.
         */
        void offerNative(MdoBrowserCdpPopupNative.Child child) {
            synchronized (this) {
                if (stage != READY || request.cancelled.get()) return;
                if (nativeProofs.size() >= 7) {
                    request.cancelled.set(true);
                    return;
                }
                nativeProofs.add(child);
            }
            post();
        }

        /**
         * Ends the job once; later calls return early, so active drops exactly once per finished
         * job. A closed worker overrides the code with cdp_worker_closed, queued items are
         * discarded, the retirement learns whether the source was released, and the terminal
         * Result is published before posting.
         */
        void finish(String code, boolean sourceReleased, boolean cleanup) {
            synchronized (this) {
                if (stage == TERMINAL) return;
                String safeCode = closed.get() ? "cdp_worker_closed" : code;
                stage = TERMINAL;
                candidates.clear();
                protections.clear();
                nativeProofs.clear();
                if (retirement != null) retirement.request(sourceReleased);
                request.terminal(new Result(false, true, safeCode, enabled(),
                        sourceReleased, cleanup));
                active.decrementAndGet();
            }
            post();
        }

        /**
         * Schedules at most one outstanding delivery. If the UI refuses or throws, the listener is
         * dropped, the request cancelled, a finished job without pending retirement frees its
         * slot, and unavailable is run.
         */
        private void post() {
            synchronized (this) {
                // Without events, a pending retirement still needs one delivery.
                if (events == null && (retirement == null || !retirement.pending())) {
                    if (stage == TERMINAL) remove(this);
                    return;
                }
                if (posted || delivering || terminalDelivered) return;
                posted = true;
            }
            boolean accepted = false;
            try {
                // A false return from ui.post is handled the same as a thrown failure.
                accepted = ui.post(delivery);
            } catch (RuntimeException | Error failure) {
                accepted = false;
            }
            if (!accepted) {
                synchronized (this) {
                    posted = false;
                    events = null;
                }
                request.cancelled.set(true);
                if (stage == TERMINAL && (retirement == null || !retirement.pending())) {
                    remove(this);
                }
                unavailable.run();
            }
        }

        /**
         * Runs on the UI thread. Under the monitor it picks what to hand out: the terminal result
         * alone, nothing for a stale job, or the drained queues plus the ready result on first
         * delivery only. Outside the monitor it rechecks native and parent state, runs retirement
         * steps, calls the listener, and then reposts while work remains or frees the slot after
         * the terminal delivery.
         */
        private void deliver() {
            thread();
            List<MdoBrowserCdpPopupBroker.Candidate> candidateCopy;
            List<MdoBrowserCdpPopupBroker.Candidate> protectionCopy;
            List<MdoBrowserCdpPopupNative.Child> nativeCopy;
            Events current;
            Result result;
            synchronized (this) {
                posted = false;
                // posted is cleared first so a post made during this delivery schedules another
                // one.
                if (delivering || terminalDelivered) return;
                if (events == null && (retirement == null || !retirement.pending())) return;
                delivering = true;
                current = events;
                result = request.result.get();
                if (result != null && result.terminal) {
                    // The terminal notification supersedes every queued item.
                    terminalDelivered = true;
                    candidateCopy = new ArrayList<>();
                    protectionCopy = new ArrayList<>();
                    nativeCopy = new ArrayList<>();
                } else if (stage != READY || request.cancelled.get() || !lease.current()) {
                    candidateCopy = new ArrayList<>();
                    protectionCopy = new ArrayList<>();
                    nativeCopy = new ArrayList<>();
                    candidates.clear();
                    protections.clear();
                    nativeProofs.clear();
                    result = null;
                } else {
                    candidateCopy = new ArrayList<>(candidates);
                    candidates.clear();
                    protectionCopy = new ArrayList<>(protections);
                    protections.clear();
                    nativeCopy = new ArrayList<>(nativeProofs);
                    nativeProofs.clear();
                    // Example: the first delivery after READY carries the ready result plus any
                    // items; a later one carrying only new candidates has result null.
                    if (!readyDelivered) {
                        readyDelivered = true;
                    } else {
                        result = null;
                    }
                }
            }
            try {
                // Before a native job's ready result goes out, its retirement and source must
                // still match and be ready; otherwise the job is cancelled, the worker woken and
                // the ready result withheld.
                if (nativeSource != null && result != null && result.ready &&
                        !request.cancelled.get() && stage == READY) {
                    if (retirement == null || !retirement.current() ||
                            !retirement.belongsTo(nativeSource) || !nativeSource.ready()) {
                        request.cancelled.set(true);
                        wake.run();
                        result = null;
                    }
                }
                // Parent and native source are rechecked on every delivery while READY, cancelling
                // the job once either lapses.
                if (stage == READY) {
                    if (!request.parentCurrent()) {
                        request.cancelled.set(true);
                        wake.run();
                    } else if (nativeSource != null) {
                        if (retirement == null || !retirement.belongsTo(nativeSource) ||
                                !nativeSource.current()) {
                            request.cancelled.set(true);
                            wake.run();
                        }
                    }
                }
                // The retirement is delivered with the terminal result or when it asks for
                // quiescence; otherwise a requested native cancel rejects the original popup once.
                if (retirement != null &&
                        ((result != null && result.terminal) ||
                                retirement.quiescenceRequested())) {
                    retirement.deliver();
                    if (retirement.quiescenceDelivered()) nativeStopDelivered = true;
                } else if (nativeCancelRequested && !nativeStopDelivered &&
                        retirement != null) {
                    nativeStopDelivered = true;
                    retirement.rejectOriginal();
                    wake.run();
                }
                // A terminal result goes to any present listener; a ready result only while the
                // job is uncancelled, on a current lease and READY.
                if (result != null && (result.terminal || !request.cancelled.get() &&
                        lease.current() && stage == READY) && current != null) {
                    current.state(result);
                }
                // Queued items are dropped once the request is cancelled or
                // its lease is no longer current.
                for (MdoBrowserCdpPopupBroker.Candidate candidate : candidateCopy) {
                    // Each candidate must also still be current itself.
                    if (!request.cancelled.get() && lease.current() && candidate.current()) {
                        current.candidate(candidate);
                    }
                }
                for (MdoBrowserCdpPopupBroker.Candidate candidate : protectionCopy) {
                    if (!request.cancelled.get() && lease.current() && candidate.current()) {
                        current.protection(candidate);
                    }
                }
                for (MdoBrowserCdpPopupNative.Child child : nativeCopy) {
                    if (!request.cancelled.get() && lease.current() && child.current()) {
                        current.nativeProof(child);
                    }
                }
            } catch (IOException | RuntimeException | Error failure) {
                // Any delivery failure cancels the request.
                request.cancelled.set(true);
                wake.run();
            } finally {
                // terminalDelivered drops the listener; otherwise a repost follows for items
                // queued during the callbacks or a native stop still owed.
                boolean repost = false;
                synchronized (this) {
                    delivering = false;
                    if (terminalDelivered) events = null;
                    result = request.result.get();
                    repost = result != null && result.terminal ||
                            !candidates.isEmpty() || !protections.isEmpty() ||
                            !nativeProofs.isEmpty();
                    if (nativeCancelRequested && !nativeStopDelivered) repost = true;
                }
                // The slot is freed here once the terminal delivery ran.
                if (terminalDelivered) remove(this);
                else if (repost) post();
            }
        }
    }

    /**
     * Immutable snapshot handed to Events.state: a ready result has ready true and no code, while
     * a terminal one carries the filtered code and whether the source was released and process
     * cleanup confirmed.
     */
    static final class Result {
        final boolean ready;
        final boolean terminal;
        final String code;
        /**
         * Read from the broker at the moment the Result is built.
         */
        final boolean processMayHaveBeenEnabled;
        final boolean sourceReleased;
        final boolean processCleanupConfirmed;

        private Result(boolean ready, boolean terminal, String code,
                       boolean processMayHaveBeenEnabled, boolean sourceReleased,
                       boolean processCleanupConfirmed) {
            this.ready = ready;
            this.terminal = terminal;
            this.code = code;
            this.processMayHaveBeenEnabled = processMayHaveBeenEnabled;
            this.sourceReleased = sourceReleased;
            this.processCleanupConfirmed = processCleanupConfirmed;
        }
    }

    /**
     * Single-use grant tying a native pending popup to the protected, unbound candidates captured
     * for one registration; claim succeeds at most once.
     */
    static final class Allocation {
        private final AtomicBoolean claimed = new AtomicBoolean();
        /**
         * Held weakly; claim compares identity against it.
         */
        private final WeakReference<MdoBrowserCdpPopupNative> owner;
        private final MdoBrowserCdpMarker.Lease lease;
        final MdoBrowserPopups.Pending pending;
        private final MdoBrowserCdpPopupBroker.Registration registration;
        private final MdoBrowserCdpPopupBroker.Candidate[] targets;
        private final BooleanSupplier scope;

        private Allocation(MdoBrowserCdpPopupNative owner,
                           MdoBrowserCdpMarker.Lease lease,
                           MdoBrowserPopups.Pending pending,
                           MdoBrowserCdpPopupBroker.Registration registration,
                           List<MdoBrowserCdpPopupBroker.Candidate> targets,
                           BooleanSupplier scope) {
            this.owner = new WeakReference<>(owner);
            this.lease = lease;
            this.pending = pending;
            this.registration = registration;
            // Copied into an array, so later changes to the captured list do not alter the
            // targets.
            this.targets = targets.toArray(new MdoBrowserCdpPopupBroker.Candidate[0]);
            this.scope = scope;
        }

        boolean scopeCurrent() {
            return scope.getAsBoolean() && registration.current();
        }

        /**
         * True while the scope holds and at least one target is still current and tied to the
         * registration.
         */
        boolean current() {
            if (!scopeCurrent()) return false;
            for (MdoBrowserCdpPopupBroker.Candidate target : targets) {
                if (target.current() && target.mayBelongTo(registration)) return true;
            }
            return false;
        }

        /**
         * The compareAndSet runs last, so a failed check never consumes the claim, and any call
         * after a successful claim fails because claimed is already true.
         */
        boolean claim(MdoBrowserCdpPopupNative nativeSource) {
            return owner.get() == nativeSource && nativeSource.lease() == lease &&
                    pending.current() && current() && claimed.compareAndSet(false, true);
        }

        /**
         * Matches by identity, not equality.
         */
        boolean includes(MdoBrowserCdpPopupBroker.Candidate candidate) {
            for (MdoBrowserCdpPopupBroker.Candidate target : targets) {
                if (target == candidate) return true;
            }
            return false;
        }
    }

    /**
     * Caller's handle on a job, shared with the worker threads: cancelled and result are atomic,
     * while the capture list, native queue and allocation change only inside synchronized methods.
     */
    static final class Request implements AutoCloseable {
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final AtomicReference<Result> result = new AtomicReference<>();
        private final MdoBrowserCdpMarker.Lease lease;
        private final WeakReference<MdoBrowserCdpPopupNative> nativeSource;
        private final MdoBrowserCdpPopupBroker.Handoff parent;
        private final MdoBrowserCdpPopupNative.Source parentProof;
        /**
         * Thread that ran start; allocateNative refuses any other thread.
         */
        private final Thread uiOwner = Thread.currentThread();
        /**
         * Candidates recorded by turn for the latest registration, pruned and capped at seven.
         */
        private final List<MdoBrowserCdpPopupBroker.Candidate> captured =
                new ArrayList<>();
        private final ArrayDeque<MdoBrowserCdpPopupNative.Child> nativeQueue =
                new ArrayDeque<>();
        private MdoBrowserCdpPopupBroker.Registration captureOwner;
        private MdoBrowserCdpPopupNative.Retirement retirement;
        private Allocation allocation;
        /**
         * Cleared by terminal, so a late proveNative or close no longer wakes the worker.
         */
        private volatile Runnable wake;

        private Request(Runnable wake, MdoBrowserCdpMarker.Lease lease,
                        MdoBrowserCdpPopupNative nativeSource,
                        MdoBrowserCdpPopupBroker.Handoff parent,
                        MdoBrowserCdpPopupNative.Source parentProof) {
            this.wake = wake;
            this.lease = lease;
            this.nativeSource = new WeakReference<>(nativeSource);
            this.parent = parent;
            this.parentProof = parentProof;
        }

        /**
         * True for a request with no parent; otherwise the handoff must be current and own a proof
         * that is itself current.
         */
        private boolean parentCurrent() {
            return parent == null || parent.current() && parent.owns(parentProof) &&
                    parentProof.current();
        }

        /**
         * On the UI owner thread, builds or returns the allocation for the source's current
         * pending popup. The request must be ready and live, and the retirement must belong to
         * this source. For a new pending object every current, unbound captured candidate of the
         * capture owner must carry a successful protection, and at least one must exist.
         */
        synchronized Allocation allocateNative(MdoBrowserCdpPopupNative source)
                throws IOException {
            if (Thread.currentThread() != uiOwner) {
                throw new IOException("cdp_requires_ui_thread");
            }
            Result current = result.get();
            if (source == null || nativeSource.get() != source ||
                    source.lease() != lease || !parentCurrent() || cancelled.get() ||
                    current == null || !current.ready || current.terminal ||
                    retirement == null || !retirement.current() ||
                    !retirement.belongsTo(source) || !source.current()) {
                throw new IOException("cdp_popup_native_allocation_unavailable");
            }
            MdoBrowserPopups.Pending nativePending = source.pending();
            if (nativePending == null || !nativePending.current()) {
                throw new IOException("cdp_popup_native_allocation_unavailable");
            }
            // Example: two calls for the same pending before a claim return the same Allocation;
            // after the claim the next call throws cdp_popup_native_allocation_replayed.
            if (allocation != null && allocation.pending == nativePending) {
                if (allocation.claimed.get()) {
                    throw new IOException("cdp_popup_native_allocation_replayed");
                }
                if (!allocation.current()) {
                    throw new IOException("cdp_popup_native_allocation_unavailable");
                }
                return allocation;
            }
            List<MdoBrowserCdpPopupBroker.Candidate> targets = new ArrayList<>();
            for (MdoBrowserCdpPopupBroker.Candidate candidate : captured) {
                if (!candidate.current() || !candidate.mayBelongTo(captureOwner) ||
                        !candidate.unbound()) {
                    continue;
                }
                MdoBrowserCdpSession.ControlResult protection =
                        candidate.protection();
                if (protection == null || !protection.ok) {
                    // Every current unbound child must be successfully protected.
                    throw new IOException("cdp_popup_interception_required");
                }
                targets.add(candidate);
            }
            // No eligible target, or no capture yet, is reported as capture pending rather than as
            // an interception failure.
            if (targets.isEmpty() || captureOwner == null) {
                throw new IOException("cdp_popup_native_capture_pending");
            }
            // The allocation's scope is a proofScope check, so it lapses together with the
            // request.
            allocation = new Allocation(source, lease, nativePending, captureOwner,
                    targets, proofScope());
            return allocation;
        }

        /**
         * Called from turn: drops stale or foreign entries first, then refuses an eighth; for
         * example seven current entries for the same registration make the next capture throw
         * cdp_popup_candidate_limit.
         */
        private synchronized void capture(
                MdoBrowserCdpPopupBroker.Registration registration,
                MdoBrowserCdpPopupBroker.Candidate candidate) throws IOException {
            captured.removeIf(existing ->
                    !existing.current() || !existing.mayBelongTo(registration));
            if (captured.size() >= 7) {
                throw new IOException("cdp_popup_candidate_limit");
            }
            // The latest registration becomes capture owner, and entries for other registrations
            // are pruned on the next capture.
            captureOwner = registration;
            captured.add(candidate);
        }

        Result result() {
            return result.get();
        }

        /**
         * Queues a native child for turn to prove. The child must be current, allocated and tied
         * to this lease and retirement while the request is ready; the queue holds at most seven,
         * and a child that refuses to enqueue gives false without waking the worker.
         */
        synchronized boolean proveNative(MdoBrowserCdpPopupNative.Child child)
                throws IOException {
            Result current = result.get();
            if (cancelled.get() || !parentCurrent() || current == null || !current.ready ||
                    current.terminal || retirement == null || !retirement.current() ||
                    child == null || !child.current() || !child.belongsTo(lease) ||
                    !child.belongsTo(retirement) || !child.allocated()) {
                throw new IOException("cdp_popup_native_proof_unavailable");
            }
            if (nativeQueue.size() >= 7) {
                throw new IOException("cdp_popup_native_proof_limit");
            }
            if (!child.enqueue()) return false;
            nativeQueue.add(child);
            Runnable callback = wake;
            if (callback != null) callback.run();
            return true;
        }

        /**
         * Hands turn one queued child at a time.
         */
        private synchronized MdoBrowserCdpPopupNative.Child takeNative() {
            return nativeQueue.poll();
        }

        /**
         * Publishes the terminal result and drops capture and allocation state; each still-queued
         * child is finished with cdp_popup_prepare_cancelled.
         */
        private synchronized void terminal(Result value) {
            result.set(value);
            wake = null;
            captured.clear();
            captureOwner = null;
            allocation = null;
            MdoBrowserCdpPopupNative.Child child;
            while ((child = nativeQueue.poll()) != null) {
                child.finish(false, "cdp_popup_prepare_cancelled", 0, false);
            }
        }

        /**
         * Builds a check over values captured now, including the current retirement, that stays
         * true only while the request is uncancelled, lease and parent are current and the result
         * is ready but not terminal.
         */
        private BooleanSupplier proofScope() {
            AtomicBoolean currentCancelled = cancelled;
            AtomicReference<Result> state = result;
            MdoBrowserCdpMarker.Lease currentLease = lease;
            MdoBrowserCdpPopupNative.Retirement currentRetirement = retirement;
            MdoBrowserCdpPopupBroker.Handoff currentParent = parent;
            MdoBrowserCdpPopupNative.Source currentParentProof = parentProof;
            return () -> {
                Result current = state.get();
                return !currentCancelled.get() && currentLease.current() &&
                        (currentParent == null ||
                                currentParent.current() &&
                                        currentParent.owns(currentParentProof) &&
                                        currentParentProof.current()) &&
                        (currentRetirement == null || currentRetirement.current()) &&
                        current != null && current.ready && !current.terminal;
            };
        }

        /**
         * Closing a finished request does nothing; otherwise the flag is set and the worker woken,
         * so the next turn cancels the job.
         */
        @Override
        public void close() {
            Result current = result.get();
            if (current != null && current.terminal) return;
            cancelled.set(true);
            Runnable callback = wake;
            if (callback != null) callback.run();
        }
    }
}
