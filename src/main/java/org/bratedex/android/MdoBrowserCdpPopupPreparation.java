/*
 * Coordinates a popup preparation on the Android main thread while a worker moves it through the
 * phases new, starting, ready, retiring and terminal. It also tracks three kinds of outstanding
 * native deliveries: a single allocation, up to seven child proofs and up to seven adoptions.
 * Callers register a wait with a success callback, a failure callback and a deadline of 1 to 3000
 * ms. Each wait is tried at once where possible, and otherwise a 50 ms handler tick rechecks it
 * until it succeeds, fails, times out or the preparation closes. Worker events arrive through a
 * weakly held forwarder; they change the phase, run a queued action once ready, or retire
 * everything. Lost ownership, proof or adoption timeouts and callback failures close the whole
 * preparation, which fails every remaining wait and reports loss at most once.
 */
package org.bratedex.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * UI-thread lifetime and phase adapter for CDP-owned popups. Pending
 * allocation, proof and adoption deliveries are watched by a main-thread
 * timer until they complete, fail or time out.
 */
final class MdoBrowserCdpPopupPreparation implements
        AutoCloseable {
    /**
     * Phase values. They index the names returned by phase(), so their order and 0-to-4 range must
     * match that array.
     */
    private static final int NEW = 0;

    private static final int STARTING = 1;

    private static final int READY = 2;

    private static final int RETIRING = 3;

    private static final int TERMINAL = 4;

    /**
     * Native popup source. Its current() state takes part in ownership checks, and it performs
     * adoption and consumption.
     */
    private final MdoBrowserCdpPopupNative source;

    /**
     * Consulted together with the source in owned(). A false answer at any check closes the
     * preparation with the owner-changed code.
     */
    private final BooleanSupplier owner;

    /**
     * Told once, and only if the preparation was ever ready, when it closes or the worker reports
     * a terminal result.
     */
    private final Lost lost;

    /**
     * Bound to the main looper, so the delivery timer runs on the same thread that thread()
     * demands.
     */
    private final Handler handler =
            new Handler(Looper.getMainLooper());

    /**
     * Index-aligned with proofs: slot i holds the child whose proof is awaited and proofs[i] holds
     * its wait, so both are set and cleared together. Seven slots cap concurrent proofs.
     */
    private final MdoBrowserCdpPopupNative.Child[] children =
            new MdoBrowserCdpPopupNative.Child[
            7];

    private final ProofWait[] proofs =
            new ProofWait[
            7];

    /**
     * Up to seven adoption waits at once. A null slot is free, and the wait object's identity is
     * what active() checks.
     */
    private final AdoptionWait[] adoptions =
            new AdoptionWait[
            7];

    /**
     * A single shared Runnable, so removeCallbacks(watch) cancels exactly the tick that
     * postDelayed queued.
     */
    private final Runnable watch = this::tick;

    /**
     * Worker request returned by start. It stays null until start succeeds; while null, close ends
     * the preparation at terminal straight away and settled falls back to the source's liveness.
     */
    private MdoBrowserCdpPopupWorker
            .Request request;

    /**
     * The single outstanding allocation wait. It is cleared before any of its callbacks run, so
     * failPending cannot report it twice.
     */
    private AllocationWait allocation;

    /**
     * True only while the allocation success callback runs. A reentrant allocate is then refused
     * as busy, and nativeTurnSettled reports false.
     */
    private boolean allocating;

    /**
     * True while a tick is posted; stops schedule from queueing a second one.
     */
    private boolean watching;

    /**
     * Set on the first move to READY. Loss is reported only for preparations that got that far.
     */
    private boolean everReady;

    /**
     * Guards notifyLost so that loss is reported at most once.
     */
    private boolean notified;

    /**
     * Changed only by start, state and close.
     */
    private int phase = NEW;

    /**
     * First failure code recorded. Close keeps an existing code, while a terminal worker result
     * may replace a generic one.
     */
    private String code;

    /**
     * Action queued by await while starting, run by runPending once ready.
     */
    private Pending pending;

    /**
     * True while a queued action runs, so a nested await is rejected as busy.
     */
    private boolean running;

    /**
     * The pending request most recently handed to an allocation callback. Allocate rejects that
     * same object again as a replay.
     */
    private MdoBrowserPopups.Pending allocated;

    MdoBrowserCdpPopupPreparation(
            MdoBrowserCdpPopupNative source,
            BooleanSupplier owner,
            Lost lost) {
        // The thread check comes before the argument checks, so an off-thread call fails with
        // IllegalStateException even when its arguments are valid.
        thread();
        if (source == null
                || owner == null
                || lost == null) {
            throw new IllegalArgumentException(
                    "Missing original popup "
                            + "preparation owner");
        }
        this.source = source;
        this.owner = owner;
        this.lost = lost;
    }

    /**
     * Guards every entry point and event handler. All state here is unsynchronised and may be
     * touched only from the main looper.
     */
    private static void thread() {
        if (Looper.myLooper()
                != Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "Popup preparation requires "
                            + "its original UI");
        }
    }

    /**
     * True only when the owner supplier and source.current() both hold. A throw from either counts
     * as lost ownership rather than escaping to the caller.
     */
    private boolean owned() {
        try {
            return owner.getAsBoolean()
                    && source.current();
        } catch (RuntimeException failure) {
            return false;
        } catch (Error failure) {
            return false;
        }
    }

    /**
     * Unattached start: passes no opener or source proof, so the private start calls
     * prepareNativePopups.
     */
    void start(
            MdoBrowserCdpWorker worker,
            int timeoutMs)
            throws IOException {
        start(
                worker,
                timeoutMs,
                null,
                null);
    }

    /**
     * Requires both the opener handoff and the source proof. A missing one is refused before any
     * phase change, so a rejected call leaves the preparation still startable.
     */
    void startAttached(
            MdoBrowserCdpWorker worker,
            int timeoutMs,
            MdoBrowserCdpPopupBroker.Handoff
                    opener,
            MdoBrowserCdpPopupNative.Source
                    sourceProof)
            throws IOException {
        if (opener == null
                || sourceProof == null) {
            throw new IOException(
                    "cdp_popup_attached_"
                            + "opener_invalid");
        }
        start(
                worker,
                timeoutMs,
                opener,
                sourceProof);
    }

    private void start(
            MdoBrowserCdpWorker worker,
            int timeoutMs,
            MdoBrowserCdpPopupBroker.Handoff
                    opener,
            MdoBrowserCdpPopupNative.Source
                    sourceProof)
            throws IOException {
        thread();
        // Only the first start can run. A second call, or a null worker, is reported as a replay.
        if (phase != NEW
                || worker == null) {
            throw new IOException(
                    "cdp_popup_preparation_"
                            + "replayed");
        }
        // The phase moves to STARTING before the owner check, so even a start that fails cannot be
        // retried.
        phase = STARTING;
        try {
            if (!owner.getAsBoolean()) {
                throw new IOException(
                        "cdp_popup_"
                                + "preparation_owner_"
                                + "changed");
            }
            // Each branch hands the worker a fresh Forward that reaches this object only weakly.
            // If the call throws, request stays null.
            request = opener == null
                    ? worker
                    .prepareNativePopups(
                            source,
                            timeoutMs,
                            new Forward(this))
                    : worker
                    .prepareAttachedNativePopups(
                            source,
                            opener,
                            sourceProof,
                            timeoutMs,
                            new Forward(this));
        } catch (IOException
                | RuntimeException
                | Error failure) {
            // A failed start ends terminal at once without notifying loss, because everReady is
            // still false. IOException messages pass through safe, other throwables get the
            // generic code, and the original is rethrown.
            phase = TERMINAL;
            code = failure instanceof IOException
                    ? safe(failure.getMessage())
                    : "cdp_popup_"
                    + "preparation_failed";
            throw failure;
        }
    }

    /**
     * Accepts only "cdp_" followed by 1 to 80 lowercase letters or underscores.
     * "cdp_popup_native_request_changed" passes; null, "timeout" and "cdp_x1" all become
     * "cdp_popup_preparation_failed".
     */
    private static String safe(String value) {
        return value != null
                && value.matches(
                "cdp_[a-z_]{1,80}")
                ? value
                : "cdp_popup_preparation_failed";
    }

    /**
     * Turns a timeout of 1 to 3000 ms into an absolute elapsedRealtime deadline: 500 ms requested
     * at 10000 gives 10500. Values outside that range, including 0 and negatives, are rejected.
     */
    private static long deadline(int timeout)
            throws IOException {
        if (timeout < 1
                || timeout
                > 3000) {
            throw new IOException(
                    "cdp_popup_delivery_"
                            + "arguments_invalid");
        }
        return SystemClock.elapsedRealtime()
                + timeout;
    }

    /**
     * Calls a failure receiver and swallows whatever it throws, so one failing receiver cannot
     * stop failPending from telling the remaining waits.
     */
    private static void failed(
            Failure receiver,
            String value,
            boolean delivered) {
        try {
            receiver.failed(value, delivered);
        } catch (RuntimeException failure) {
        } catch (Error failure) {
        }
    }

    /**
     * The request id must be 1 to 160 characters long and match the source's current pending
     * request. Checks run in order: arguments, timeout range, busy, phase and ownership, then
     * request identity.
     */
    void allocate(
            String pendingId,
            int timeoutMillis,
            Allocated immediate,
            Failure failure)
            throws IOException {
        thread();
        if (immediate == null
                || failure == null
                || pendingId == null
                || pendingId.isEmpty()
                || pendingId.length() > 160) {
            throw new IOException(
                    "cdp_popup_delivery_"
                            + "arguments_invalid");
        }
        long deadline = deadline(timeoutMillis);
        // A queued wait, or a success callback still running, makes another allocation busy.
        if (allocation != null
                || allocating) {
            throw new IOException(
                    "cdp_popup_native_"
                            + "allocation_busy");
        }
        if (phase != READY
                || !owned()
                || request == null) {
            throw new IOException(
                    "cdp_popup_native_"
                            + "allocation_"
                            + "unavailable");
        }
        // The source's pending request must still be current and carry the caller's id; otherwise
        // the caller is working from a stale request.
        MdoBrowserPopups.Pending current =
                source.pending();
        if (current == null
                || !current.current()
                || !current.id.equals(pendingId)) {
            throw new IOException(
                    "cdp_popup_native_"
                            + "request_changed");
        }
        // Compared by identity: the same pending object cannot be allocated twice, though a new
        // object with the same id can.
        if (current == allocated) {
            throw new IOException(
                    "cdp_popup_native_"
                            + "allocation_replayed");
        }
        allocation = new AllocationWait(
                current,
                deadline,
                immediate,
                failure);
        // One immediate attempt. Schedule posts the tick only if the wait is still outstanding
        // afterwards.
        drainAllocation();
        schedule();
    }

    /**
     * Tries the outstanding allocation once; called from allocate, from each tick and after each
     * confirmed protection. Lost ownership closes everything, while a timeout or a changed request
     * fails only this wait and leaves the preparation open.
     */
    private void drainAllocation() {
        AllocationWait wait = allocation;
        if (wait == null) {
            return;
        }
        if (phase != READY
                || !owned()) {
            close(
                    "cdp_popup_"
                            + "preparation_"
                            + "owner_changed");
            return;
        }
        // The deadline is checked before the worker is called, so a wait past its deadline fails
        // even if the capture would now be ready.
        if (SystemClock.elapsedRealtime()
                >= wait.deadline) {
            allocation = null;
            failed(
                    wait.failure,
                    "cdp_popup_native_"
                            + "allocation_"
                            + "timed_out",
                    false);
            return;
        }
        if (source.pending() != wait.pending
                || !wait.pending.current()) {
            allocation = null;
            failed(
                    wait.failure,
                    "cdp_popup_native_"
                            + "request_changed",
                    false);
            return;
        }
        final MdoBrowserCdpPopupWorker
                .Allocation capture;
        try {
            capture = request.allocateNative(
                    source);
        } catch (IOException failure) {
            // Capture not yet available: keep waiting for the next tick.
            if (("cdp_popup_native_"
                    + "capture_pending")
                    .equals(failure.getMessage())
                    || ("cdp_popup_"
                    + "interception_required")
                    .equals(failure.getMessage())) {
                return;
            }
            // Any other IOException fails just this allocation with its filtered message; the
            // preparation stays usable.
            allocation = null;
            failed(
                    wait.failure,
                    safe(failure.getMessage()),
                    false);
            return;
        } catch (RuntimeException failure) {
            // Unchecked throwables from the worker close the preparation. Allocation is already
            // null, so the explicit failed call is this wait's only report.
            allocation = null;
            close(
                    "cdp_popup_preparation_"
                            + "failed");
            failed(
                    wait.failure,
                    "cdp_popup_preparation_"
                            + "failed",
                    false);
            return;
        } catch (Error failure) {
            allocation = null;
            close(
                    "cdp_popup_preparation_"
                            + "failed");
            failed(
                    wait.failure,
                    "cdp_popup_preparation_"
                            + "failed",
                    false);
            return;
        }
        // A capture for a different pending request than the one this wait was made for closes the
        // whole preparation, not just this wait.
        if (capture.pending != wait.pending) {
            allocation = null;
            close(
                    "cdp_popup_native_"
                            + "request_changed");
            failed(
                    wait.failure,
                    "cdp_popup_native_"
                            + "request_changed",
                    false);
            return;
        }
        // The wait is cleared and the request recorded before the callback. A throwing callback
        // therefore cannot be retried for the same request, and failPending will not report the
        // wait again.
        allocation = null;
        allocated = wait.pending;
        allocating = true;
        try {
            wait.ready.ready(
                    source,
                    capture);
        } catch (IOException failure) {
            // When the callback throws, delivered is true because the capture has already reached
            // it.
            close(
                    "cdp_popup_native_"
                            + "allocation_"
                            + "callback_failed");
            failed(
                    wait.failure,
                    "cdp_popup_native_"
                            + "allocation_"
                            + "callback_failed",
                    true);
        } catch (RuntimeException failure) {
            close(
                    "cdp_popup_native_"
                            + "allocation_"
                            + "callback_failed");
            failed(
                    wait.failure,
                    "cdp_popup_native_"
                            + "allocation_"
                            + "callback_failed",
                    true);
        } catch (Error failure) {
            close(
                    "cdp_popup_native_"
                            + "allocation_"
                            + "callback_failed");
            failed(
                    wait.failure,
                    "cdp_popup_native_"
                            + "allocation_"
                            + "callback_failed",
                    true);
        } finally {
            // Reset in finally, so a later allocation is possible whatever the callback did.
            allocating = false;
        }
    }

    /**
     * Registers an adoption of a created child, asks the source to adopt it and subscribes to its
     * consumption events; success arrives later through nativeConsumed. Up to seven adoptions can
     * be outstanding, and the same child object cannot be queued twice.
     */
    void adopt(
            MdoBrowserCdpPopupNative.Created
                    child,
            int timeoutMillis,
            Consumed immediate,
            Failure failure)
            throws IOException {
        thread();
        if (child == null
                || immediate == null
                || failure == null) {
            throw new IOException(
                    "cdp_popup_delivery_"
                            + "arguments_invalid");
        }
        long deadline = deadline(timeoutMillis);
        if (phase != READY
                || !owned()) {
            throw new IOException(
                    "cdp_popup_native_"
                            + "adoption_"
                            + "unavailable");
        }
        int free = -1;
        // One pass both rejects a duplicate child and remembers a free slot. When several slots
        // are free, the last one found is used.
        for (int i = 0; i < adoptions.length; i++) {
            AdoptionWait wait = adoptions[i];
            if (wait != null
                    && wait.child == child) {
                throw new IOException(
                        "cdp_popup_native_"
                                + "adoption_"
                                + "replayed");
            }
            if (adoptions[i] == null) {
                free = i;
            }
        }
        if (free < 0) {
            throw new IOException(
                    "cdp_popup_native_"
                            + "adoption_"
                            + "limit");
        }
        // Checked only after the replay and limit checks, so those errors take precedence.
        if (!source.adoptable(child)) {
            throw new IOException(
                    "cdp_popup_native_"
                            + "adoption_"
                            + "unavailable");
        }
        AdoptionWait wait = new AdoptionWait(
                child,
                deadline,
                immediate,
                failure);
        // The wait is stored before source.adopt runs, so events delivered during that call
        // already find it active.
        adoptions[free] = wait;
        try {
            wait.receipt = source.adopt(child);
            // Source calls may close the preparation or finish the wait reentrantly, clearing the
            // slot. active() is rechecked after each call before going further.
            if (!active(wait)) {
                return;
            }
            MdoBrowserCdpPopupNative
                    .Consumption
                    subscription =
                    source.consume(
                            child,
                            wait.receipt,
                            new MdoBrowserCdpPopupNative
                                    .ConsumptionEvents()
                            {
                                @Override
                                public void consumed(
                                        MdoBrowserPopups
                                                .Adoption
                                                receipt)
                                {
                                    nativeConsumed(
                                            wait,
                                            receipt);
                                }

                                @Override
                                public void failed(
                                        String
                                                value)
                                {
                                    // A consumption failure for a wait that is still tracked
                                    // closes the whole preparation with the reported value, which
                                    // close filters through safe.
                                    if (active(
                                            wait)) {
                                        close(
                                                value);
                                    }
                                }
                            });
            // If the wait finished or was cleared while consume ran, wait.subscription was still
            // null when removeAdoption ran. The new subscription is closed here instead.
            if (active(wait)) {
                wait.subscription =
                        subscription;
            } else {
                subscription.close();
            }
        } catch (IOException error) {
            // On a failure still tied to this wait, the wait is removed first so the close below
            // does not report it. Its receiver then hears "adoption unconfirmed" with delivered
            // true.
            if (active(wait)) {
                removeAdoption(wait);
                close(
                        "cdp_popup_native_"
                                + "adoption_"
                                + "unconfirmed");
                failed(
                        failure,
                        "cdp_popup_native_"
                                + "adoption_"
                                + "unconfirmed",
                        true);
            }
        } catch (RuntimeException error) {
            if (active(wait)) {
                removeAdoption(wait);
                close(
                        "cdp_popup_native_"
                                + "adoption_"
                                + "unconfirmed");
                failed(
                        failure,
                        "cdp_popup_native_"
                                + "adoption_"
                                + "unconfirmed",
                        true);
            }
        } catch (Error error) {
            if (active(wait)) {
                removeAdoption(wait);
                close(
                        "cdp_popup_native_"
                                + "adoption_"
                                + "unconfirmed");
                failed(
                        failure,
                        "cdp_popup_native_"
                                + "adoption_"
                                + "unconfirmed",
                        true);
            }
        }
        // Starts the tick for the new wait, or stops it if the wait has already ended.
        schedule();
    }

    /**
     * Identity search over the adoption slots. A wait is active from registration until
     * removeAdoption or failPending clears it.
     */
    private boolean active(AdoptionWait target) {
        for (AdoptionWait wait : adoptions) {
            if (wait == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Frees the wait's slot and closes its consumption subscription, if one was attached.
     */
    private void removeAdoption(
            AdoptionWait target) {
        for (int i = 0;
             i < adoptions.length;
             i++) {
            if (adoptions[i] == target) {
                adoptions[i] = null;
            }
        }
        if (target.subscription != null) {
            target.subscription.close();
        }
    }

    /**
     * Handles a consumption event for one adoption wait and ignores events for waits no longer
     * tracked. Any mismatch closes the whole preparation rather than failing just this wait.
     */
    private void nativeConsumed(
            AdoptionWait wait,
            MdoBrowserPopups.Adoption receipt) {
        thread();
        if (!active(wait)) {
            return;
        }
        if (phase != READY
                || !owned()) {
            close(
                    "cdp_popup_"
                            + "preparation_"
                            + "owner_changed");
            return;
        }
        if (SystemClock.elapsedRealtime()
                >= wait.deadline) {
            close(
                    "cdp_popup_native_"
                            + "consumption_"
                            + "timed_out");
            return;
        }
        // The receipt must be the same object source.adopt returned, report ok and confirm native
        // consumption.
        if (receipt != wait.receipt
                || !receipt.ok()
                || !receipt
                .nativeConsumed()) {
            close(
                    "cdp_popup_native_"
                            + "adoption_"
                            + "unconfirmed");
            return;
        }
        // The wait is removed and the timer updated before the callback. Failure handling in close
        // then leaves this wait alone, and the tick stops if nothing else is waiting.
        removeAdoption(wait);
        schedule();
        try {
            wait.ready.ready(
                    source,
                    wait.child,
                    receipt);
        } catch (IOException failure) {
            close(
                    "cdp_popup_native_"
                            + "consumption_"
                            + "callback_failed");
            failed(
                    wait.failure,
                    "cdp_popup_native_"
                            + "consumption_"
                            + "callback_failed",
                    true);
        } catch (RuntimeException failure) {
            close(
                    "cdp_popup_native_"
                            + "consumption_"
                            + "callback_failed");
            failed(
                    wait.failure,
                    "cdp_popup_native_"
                            + "consumption_"
                            + "callback_failed",
                    true);
        } catch (Error failure) {
            close(
                    "cdp_popup_native_"
                            + "consumption_"
                            + "callback_failed");
            failed(
                    wait.failure,
                    "cdp_popup_native_"
                            + "consumption_"
                            + "callback_failed",
                    true);
        }
    }

    /**
     * Registers a wait for a child's native proof and asks the worker for it; the result arrives
     * through nativeProof. Up to seven proofs can be outstanding, with each child object allowed
     * once at a time.
     */
    void prove(
            MdoBrowserCdpPopupNative.Child child,
            int timeoutMillis,
            Proven proven,
            Failure failure)
            throws IOException {
        thread();
        if (child == null
                || proven == null
                || failure == null) {
            throw new IOException(
                    "cdp_popup_delivery_"
                            + "arguments_invalid");
        }
        long deadline = deadline(timeoutMillis);
        if (phase != READY
                || !owned()
                || request == null) {
            throw new IOException(
                    "cdp_popup_native_"
                            + "proof_"
                            + "unavailable");
        }
        int free = -1;
        for (int i = 0;
             i < children.length;
             i++) {
            if (children[i] == child) {
                throw new IOException(
                        "cdp_popup_native_"
                                + "proof_"
                                + "replayed");
            }
            if (children[i] == null) {
                free = i;
            }
        }
        if (free < 0) {
            throw new IOException(
                    "cdp_popup_native_"
                            + "proof_limit");
        }
        ProofWait wait = new ProofWait(
                deadline,
                proven,
                failure);
        // The slot is reserved before proveNative, so a proof delivered during that call can
        // already find its child.
        children[free] = child;
        proofs[free] = wait;
        try {
            // A false answer is reported as a replay. Like any throw from the worker, it frees the
            // reserved slot before being rethrown, so no wait is left behind.
            if (!request.proveNative(child)) {
                throw new IOException(
                        "cdp_popup_native_"
                                + "proof_"
                                + "replayed");
            }
        } catch (IOException
                | RuntimeException
                | Error error) {
            children[free] = null;
            proofs[free] = null;
            throw error;
        }
        schedule();
    }

    /**
     * Matches the child to its slot by identity and ignores unknown children. Lost ownership,
     * timeout, or a missing or failed proof closes the whole preparation; a failed proof's own
     * code is used when safe accepts it.
     */
    private void nativeProof(
            MdoBrowserCdpPopupNative.Child child) {
        thread();
        int slot = -1;
        for (int i = 0;
             i < children.length;
             i++) {
            if (children[i] == child) {
                slot = i;
            }
        }
        if (slot < 0) {
            return;
        }
        ProofWait wait = proofs[slot];
        if (phase != READY
                || !owned()) {
            close(
                    "cdp_popup_"
                            + "preparation_"
                            + "owner_changed");
            return;
        }
        if (SystemClock.elapsedRealtime()
                >= wait.deadline) {
            close(
                    "cdp_popup_native_"
                            + "proof_"
                            + "delivery_"
                            + "timed_out");
            return;
        }
        MdoBrowserCdpSession
                .ControlResult proof = child.proof();
        if (proof == null
                || !proof.ok) {
            close(
                    proof == null
                            ? "cdp_popup_"
                            + "native_proof_"
                            + "invalid"
                            : safe(proof.code));
            return;
        }
        // The slot is cleared and the timer updated before the callback, for the same reasons as
        // in nativeConsumed.
        children[slot] = null;
        proofs[slot] = null;
        schedule();
        try {
            wait.ready.ready(child);
        } catch (IOException failure) {
            close(
                    "cdp_popup_native_"
                            + "proof_"
                            + "callback_"
                            + "failed");
            failed(
                    wait.failure,
                    "cdp_popup_native_"
                            + "proof_"
                            + "callback_"
                            + "failed",
                    true);
        } catch (RuntimeException failure) {
            close(
                    "cdp_popup_native_"
                            + "proof_"
                            + "callback_"
                            + "failed");
            failed(
                    wait.failure,
                    "cdp_popup_native_"
                            + "proof_"
                            + "callback_"
                            + "failed",
                    true);
        } catch (Error failure) {
            close(
                    "cdp_popup_native_"
                            + "proof_"
                            + "callback_"
                            + "failed");
            failed(
                    wait.failure,
                    "cdp_popup_native_"
                            + "proof_"
                            + "callback_"
                            + "failed",
                    true);
        }
    }

    /**
     * Keeps one 50 ms tick posted while any allocation, proof or adoption wait exists, and removes
     * it once none remain. The tick does not repeat by itself; each run calls schedule again to
     * post the next.
     */
    private void schedule() {
        boolean needed =
                allocation != null;
        for (ProofWait wait : proofs) {
            needed |= wait != null;
        }
        for (AdoptionWait wait
                : adoptions) {
            needed |= wait != null;
        }
        if (!needed) {
            if (watching) {
                handler.removeCallbacks(
                        watch);
                watching = false;
            }
            return;
        }
        if (watching) {
            return;
        }
        watching = true;
        try {
            // postDelayed returns false when the message cannot be queued, for example while the
            // looper is quitting. The waits could then never time out, so the preparation closes.
            if (!handler.postDelayed(
                    watch, 50L)) {
                watching = false;
                close(
                        "cdp_popup_native_"
                                + "delivery_"
                                + "timer_"
                                + "unavailable");
            }
        } catch (RuntimeException failure) {
            watching = false;
            close(
                    "cdp_popup_native_"
                            + "delivery_"
                            + "timer_"
                            + "unavailable");
        } catch (Error failure) {
            watching = false;
            close(
                    "cdp_popup_native_"
                            + "delivery_"
                            + "timer_"
                            + "unavailable");
        }
    }

    /**
     * Runs on the main looper 50 ms after schedule posted it.
     */
    private void tick() {
        thread();
        // Cleared first because the posted tick has now been consumed. Without this, schedule
        // would think a tick was still queued and never post another.
        watching = false;
        if (phase != READY
                || !owned()) {
            close(
                    "cdp_popup_"
                            + "preparation_"
                            + "owner_changed");
            return;
        }
        long now =
                SystemClock.elapsedRealtime();
        // Any expired proof or adoption closes the whole preparation and fails all other waits
        // too. The first expiry found decides the reason.
        for (ProofWait wait : proofs) {
            if (wait != null
                    && now >= wait.deadline) {
                close(
                        "cdp_popup_native_"
                                + "proof_"
                                + "delivery_"
                                + "timed_out");
                return;
            }
        }
        for (AdoptionWait wait
                : adoptions) {
            if (wait == null) {
                continue;
            }
            if (now >= wait.deadline) {
                close(
                        "cdp_popup_native_"
                                + "consumption_"
                                + "timed_out");
                return;
            }
            // A subscription that is no longer current can never report consumption, so the
            // preparation closes now instead of at the deadline.
            if (wait.subscription != null
                    && !wait.subscription
                    .current()) {
                close(
                        "cdp_popup_native_"
                                + "consumption_"
                                + "retired");
                return;
            }
        }
        // The allocation is retried after the other checks; schedule then posts the next tick if
        // waits remain.
        drainAllocation();
        schedule();
    }

    /**
     * Runs one action once the preparation is ready: at once when READY, or after the worker's
     * ready event when STARTING. Only one action can be queued or running at a time.
     */
    void await(
            Runnable effect,
            Failure failure)
            throws IOException {
        thread();
        if (effect == null
                || failure == null) {
            throw new IOException(
                    "cdp_arguments_invalid");
        }
        if (pending != null
                || running) {
            throw new IOException(
                    "cdp_popup_"
                            + "preparation_"
                            + "busy");
        }
        // In NEW, RETIRING or TERMINAL, the failure receiver is called directly with delivered
        // false and the recorded code (or a retiring code if none is set), and nothing is queued.
        if (phase != STARTING
                && phase != READY) {
            failure.failed(
                    code == null
                            ? "cdp_popup_"
                            + "preparation_"
                            + "retiring"
                            : code,
                    false);
            return;
        }
        pending = new Pending(
                effect,
                failure);
        if (phase == READY) {
            runPending();
        }
    }

    /**
     * Runs the queued action if ownership still holds. Otherwise close fails the action through
     * failPending.
     */
    private void runPending() {
        if (pending == null) {
            return;
        }
        if (!owned()) {
            close(
                    "cdp_popup_"
                            + "preparation_"
                            + "owner_changed");
            return;
        }
        // Pending is cleared and running set before the action starts, so a reentrant await is
        // rejected as busy and the same action never runs twice.
        final Pending current = pending;
        pending = null;
        running = true;
        try {
            current.effect.run();
        } catch (RuntimeException failure) {
            close(
                    "cdp_popup_action_failed");
            current.failure.failed(
                    "cdp_popup_action_failed",
                    true);
        } catch (Error failure) {
            close(
                    "cdp_popup_action_failed");
            current.failure.failed(
                    "cdp_popup_action_failed",
                    true);
        } finally {
            running = false;
        }
    }

    // Worker phase updates: a terminal result retires the preparation, a
    // ready result completes startup and runs any waiting action.
    private void state(
            MdoBrowserCdpPopupWorker.Result value) {
        thread();
        // The current code is replaced when none is recorded, even by a null worker code. It is
        // also replaced when it is one of the three generic codes and the worker code is present
        // and does not end in "_cancelled". So after an owner-changed close, a worker code ending
        // in "_cancelled" leaves the owner-changed code in place.
        if (value.terminal) {
            phase = TERMINAL;
            if (code == null
                    || Arrays.asList(
                    "cdp_popup_"
                            + "preparation_"
                            + "owner_"
                            + "changed",
                    "cdp_popup_"
                            + "preparation_"
                            + "failed",
                    "cdp_popup_protection_"
                            + "unavailable")
                    .contains(code)
                    && value.code != null
                    && !value.code.endsWith(
                    "_cancelled")) {
                code = value.code;
            }
            // Fails any remaining waits with the resulting code, or with a cancelled code when
            // neither side supplied one.
            failPending(
                    code == null
                            ? "cdp_popup_"
                            + "preparation_"
                            + "cancelled"
                            : code);
            notifyLost();
            return;
        }
        // Ready is honoured only from STARTING and ignored in any other phase. Ownership is
        // rechecked before the phase changes.
        if (value.ready
                && phase == STARTING) {
            if (!owned()) {
                close(
                        "cdp_popup_"
                                + "preparation_"
                                + "owner_"
                                + "changed");
                return;
            }
            phase = READY;
            everReady = true;
            runPending();
        }
    }

    /**
     * Requests protection for a popup candidate while ready and owned. If the request throws, the
     * preparation closes with the generic failure code.
     */
    private void candidate(
            MdoBrowserCdpPopupBroker.Candidate
                    value) {
        thread();
        if (phase != READY
                || !owned()) {
            close(
                    "cdp_popup_"
                            + "preparation_"
                            + "owner_changed");
            return;
        }
        try {
            value.requestProtection();
        } catch (IOException
                | RuntimeException
                | Error failure) {
            close(
                    "cdp_popup_"
                            + "preparation_"
                            + "failed");
        }
    }

    /**
     * A missing or failed protection result closes the preparation. A successful one retries an
     * outstanding allocation at once instead of waiting for the next tick.
     */
    private void protection(
            MdoBrowserCdpPopupBroker.Candidate
                    value) {
        thread();
        MdoBrowserCdpSession.ControlResult
                result = value.protection();
        if (result == null
                || !result.ok) {
            close(
                    "cdp_popup_protection_"
                            + "unavailable");
            return;
        }
        drainAllocation();
        schedule();
    }

    /**
     * Detaches every outstanding item and stops the timer before calling any receiver, so
     * reentrant callbacks find nothing left to fail. The queued action and the allocation report
     * delivered false; proofs and adoptions report true, and adoption subscriptions are closed.
     */
    private void failPending(String value) {
        Pending current = pending;
        pending = null;
        AllocationWait lost = allocation;
        allocation = null;
        if (watching) {
            handler.removeCallbacks(watch);
            watching = false;
        }
        if (current != null) {
            failed(
                    current.failure,
                    value,
                    false);
        }
        if (lost != null) {
            failed(
                    lost.failure,
                    value,
                    false);
        }
        for (int i = 0;
             i < proofs.length;
             i++) {
            ProofWait wait = proofs[i];
            children[i] = null;
            proofs[i] = null;
            if (wait != null) {
                failed(
                        wait.failure,
                        value,
                        true);
            }
        }
        for (int i = 0;
             i < adoptions.length;
             i++) {
            AdoptionWait wait = adoptions[i];
            adoptions[i] = null;
            if (wait != null) {
                if (wait.subscription
                        != null) {
                    wait.subscription.close();
                }
                failed(
                        wait.failure,
                        value,
                        true);
            }
        }
    }

    /**
     * Loss is reported only for a preparation that reached READY, and only once.
     */
    private void notifyLost() {
        if (!everReady
                || notified) {
            return;
        }
        notified = true;
        lost.lost(
                code == null
                        ? "cdp_popup_"
                        + "preparation_"
                        + "retired"
                        : code);
    }

    /**
     * Returns the source's current pending request while ready. It checks source.current() but not
     * the owner supplier.
     */
    MdoBrowserPopups.Pending originalNativePending() {
        thread();
        if (phase != READY
                || !source.current()) {
            return null;
        }
        MdoBrowserPopups.Pending request =
                source.pending();
        return request != null
                && request.current()
                ? request
                : null;
    }

    /**
     * True only when the preparation is ready, the source is current with no pending request, and
     * no allocation, action, proof or adoption is outstanding or running.
     */
    boolean nativeTurnSettled() {
        thread();
        if (phase != READY
                || !source.current()
                || source.pending() != null
                || allocation != null
                || allocating
                || pending != null
                || running) {
            return false;
        }
        for (ProofWait wait : proofs) {
            if (wait != null) {
                return false;
            }
        }
        for (AdoptionWait wait
                : adoptions) {
            if (wait != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Besides answering, closes a ready preparation whose ownership has lapsed, so the answer is
     * then false.
     */
    boolean ready() {
        thread();
        if (phase == READY
                && !owned()) {
            close(
                    "cdp_popup_"
                            + "preparation_"
                            + "owner_changed");
        }
        return phase == READY;
    }

    /**
     * Terminal alone is not enough. With a request, the worker's result must report the source
     * released and the source must agree; without one, the source must no longer be live.
     */
    boolean settled() {
        thread();
        if (phase != TERMINAL) {
            return false;
        }
        if (request == null) {
            return !source.live();
        }
        return request.result() != null
                && request.result()
                .sourceReleased
                && source.released();
    }

    /**
     * Maps the phase to its name; STARTING is reported as "preparing".
     */
    String phase() {
        thread();
        return new String[] {
                "new",
                "preparing",
                "ready",
                "retiring",
                "terminal"}[phase];
    }

    String failure() {
        thread();
        return code;
    }

    /**
     * Ignored once terminal. It keeps the first recorded code (filtered by safe), moves to
     * RETIRING and asks the request to close. From there only a terminal result in state() makes
     * the phase TERMINAL; with no request it becomes terminal at once. A call during RETIRING
     * repeats the request close and the failure pass.
     */
    void close(String reason) {
        thread();
        if (phase == TERMINAL) {
            return;
        }
        if (code == null) {
            code = safe(reason);
        }
        phase = RETIRING;
        if (request != null) {
            request.close();
        } else {
            phase = TERMINAL;
        }
        failPending(code);
        notifyLost();
    }

    /**
     * Closing through AutoCloseable records a cancelled code, unless a code is already set.
     */
    @Override
    public void close() {
        close(
                "cdp_popup_preparation_"
                        + "cancelled");
    }

    /**
     * Told once, with the failure code or a retired code, when a preparation that had been ready
     * is lost.
     */
    interface Lost {
        void lost(String reason);
    }

    /**
     * Receives the capture for an allocation. If it throws, the preparation closes and the wait's
     * failure receiver is told with delivered true.
     */
    interface Allocated {
        void ready(
                MdoBrowserCdpPopupNative
                        source,
                MdoBrowserCdpPopupWorker
                        .Allocation
                        allocation)
                throws IOException;
    }

    /**
     * Receives the adopted child and its confirmed receipt. A throw is handled as in Allocated.
     */
    interface Consumed {
        void ready(
                MdoBrowserCdpPopupNative
                        source,
                MdoBrowserCdpPopupNative
                        .Created child,
                MdoBrowserPopups.Adoption
                        receipt)
                throws IOException;
    }

    /**
     * Receives a child whose proof succeeded. A throw closes the preparation and reports delivered
     * true.
     */
    interface Proven {
        void ready(
                MdoBrowserCdpPopupNative
                        .Child child)
                throws IOException;
    }

    /**
     * Receives a cdp_ failure code and a delivered flag. When called through failed(), anything it
     * throws is swallowed; await and runPending call it directly.
     */
    interface Failure {
        void failed(
                String reason,
                boolean delivered);
    }

    /**
     * Worker event sink that holds the preparation only weakly, so the worker's reference does not
     * keep it reachable. Once the preparation is collected, events are dropped; otherwise each one
     * goes to the method of the same name.
     */
    private static final class Forward implements
            MdoBrowserCdpPopupWorker.Events {
        private final WeakReference<
                MdoBrowserCdpPopupPreparation>
                owned;

        Forward(
                MdoBrowserCdpPopupPreparation
                        value) {
            owned = new WeakReference<>(value);
        }

        @Override
        public void state(
                MdoBrowserCdpPopupWorker
                        .Result value) {
            MdoBrowserCdpPopupPreparation
                    current = owned.get();
            if (current != null) {
                current.state(value);
            }
        }

        @Override
        public void candidate(
                MdoBrowserCdpPopupBroker
                        .Candidate
                        value) {
            MdoBrowserCdpPopupPreparation
                    current = owned.get();
            if (current != null) {
                current.candidate(value);
            }
        }

        @Override
        public void protection(
                MdoBrowserCdpPopupBroker
                        .Candidate value) {
            MdoBrowserCdpPopupPreparation
                    current = owned.get();
            if (current != null) {
                current.protection(
                        value);
            }
        }

        @Override
        public void nativeProof(
                MdoBrowserCdpPopupNative
                        .Child child) {
            MdoBrowserCdpPopupPreparation
                    current = owned.get();
            if (current != null) {
                current.nativeProof(child);
            }
        }
    }

    /**
     * An action queued by await, together with its failure receiver.
     */
    private static final class Pending {
        final Runnable effect;

        final Failure failure;

        Pending(
                Runnable effect,
                Failure failure) {
            this.effect = effect;
            this.failure = failure;
        }
    }

    /**
     * Deadline and callbacks for one proof. The child itself is kept in the matching children
     * slot.
     */
    private static final class ProofWait {
        final long deadline;

        final Proven ready;

        final Failure failure;

        ProofWait(
                long deadline,
                Proven ready,
                Failure failure) {
            this.deadline = deadline;
            this.ready = ready;
            this.failure = failure;
        }
    }

    /**
     * The pending request the allocation must match by identity, plus its deadline and callbacks.
     */
    private static final class
            AllocationWait {
        final MdoBrowserPopups.Pending
                pending;

        final long deadline;

        final Allocated ready;

        final Failure failure;

        AllocationWait(
                MdoBrowserPopups.Pending
                        pending,
                long deadline,
                Allocated ready,
                Failure failure) {
            this.pending = pending;
            this.deadline = deadline;
            this.ready = ready;
            this.failure = failure;
        }
    }

    /**
     * Adoption wait. Its identity is what active() and removeAdoption compare, and its child is
     * what the replay check compares.
     */
    private static final class
            AdoptionWait {
        final MdoBrowserCdpPopupNative
                .Created child;

        final long deadline;

        final Consumed ready;

        final Failure failure;

        /**
         * The object source.adopt returned; nativeConsumed accepts only this exact receipt.
         */
        MdoBrowserPopups.Adoption
                receipt;

        /**
         * Null until consume returns. The tick closes the preparation early once it is no longer
         * current.
         */
        MdoBrowserCdpPopupNative
                .Consumption subscription;

        AdoptionWait(
                MdoBrowserCdpPopupNative
                        .Created child,
                long deadline,
                Consumed ready,
                Failure failure) {
            this.child = child;
            this.deadline = deadline;
            this.ready = ready;
            this.failure = failure;
        }
    }
}
