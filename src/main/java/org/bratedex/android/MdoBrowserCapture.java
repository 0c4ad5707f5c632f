/*
 * Runs one off-screen capture at a time on its owning UI thread, moving a job through five phases:
 * a guard check (0), a wait for visual readiness (1), drawing a raster (2), encoding it on a
 * worker (3), and a second guard check (4) before the bytes go to the caller's Complete callback.
 * A Budget, which may be shared, hands out Tokens that limit how many captures hold resources.
 * Each Job's Lease owns its token and returns it only when no readiness wait, encode or reply
 * validation is outstanding. Late callbacks reach the capture through the Lease's weak reference
 * and are matched by phase and ticket, so stale ones are dropped. The watchdog, the deadline and a
 * snapshot comparison can end a job at any step, and a raster cleanup failure poisons the instance
 * against further captures.
 */
package org.bratedex.android;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owner-thread lifecycle for one bounded off-screen capture.
 * Mutable state is confined to the owning UI thread. Page readiness,
 * rasterization and bounded encoding each complete at most once; only
 * validated replies cross the worker/lease boundary.
 */
final class MdoBrowserCapture implements AutoCloseable {
    /**
     * Owner-thread timing source for deadlines and the watchdog; it also delivers worker replies
     * back to the owner through post.
     */
    interface Scheduler {
        long now();

        /** Must fail before queuing a task that can no longer run. */
        void post(Runnable task, long delayMilliseconds);

        /**
         * Schedules the watchdog at an absolute time derived from now(); if the watchdog runs
         * before the deadline, it schedules itself again.
         */
        void at(Runnable task, long whenMilliseconds);

        /**
         * Cancels the watchdog when a job finishes; if this throws, an otherwise successful finish
         * becomes capture_timer_unavailable.
         */
        void remove(Runnable task);
    }

    /**
     * Runs the encode step off the owner thread; if execute throws, the queued work is discarded
     * and the job ends with capture_worker_unavailable.
     */
    interface Worker {
        /** Must not synchronously run the task or invoke an owner callback. */
        void execute(Runnable task);

        default void remove(Runnable task) {
            // Only called for tasks already discarded before they started.
        }
    }

    interface Target {
        /**
         * Compared with the plan's snapshot before a token is claimed and again at every check, so
         * any change in document, navigation, size, scroll or scale fails the job with
         * capture_changed.
         */
        Snapshot snapshot();

        /** Schedules visual-readiness confirmation without invoking it. */
        void ready(Runnable callback);

        /**
         * Called on the owner thread in phase 2; a null return is treated as a draw failure.
         */
        Raster draw(Plan plan);
    }

    interface Raster extends AutoCloseable {
        /**
         * Runs on the capture worker. Implementations reject bytes
         * above the budget and may throw {@link Limit} before materializing them.
         */
        byte[] encode(String format, int maximumBytes);

        @Override
        void close();
    }

    /**
     * Phase gate consulted before readiness (phase 0) and again before bytes are returned (phase
     * 4); it receives the milliseconds left before the deadline.
     */
    interface Guard {
        /** Called on the owner thread; must invoke the checked callback on the owner thread. */
        void check(long remainingMilliseconds, Checked checked);
    }

    interface Checked {
        /**
         * A null failure lets the job proceed. A non-null code ends the job and is kept only if it
         * is lowercase snake case of at most 64 characters; otherwise it becomes
         * capture_guard_failed.
         */
        void complete(String failure);
    }

    interface Complete {
        /** Called once on the owner thread after the lease has been abandoned. */
        void complete(Result result);
    }

    /**
     * Counts leases that still hold resources, between one and eight at once. Claim and release
     * are synchronized because tokens are released from both the worker and the owner thread.
     */
    static final class Budget {
        private final int maximum;
        private int pending;

        Budget(int maximum) {
            if (maximum < 1 || maximum > 8) {
                throw new IllegalArgumentException("Invalid capture budget");
            }
            this.maximum = maximum;
        }

        /**
         * Returns null instead of blocking when every slot is taken; capture() turns this into
         * capture_resource_limit.
         */
        synchronized Token claim() {
            if (pending == maximum) {
                return null;
            }
            Token token = new Token(this);
            pending++;
            return token;
        }

        synchronized int pending() {
            return pending;
        }

        /**
         * Reached only through a Token, which drops its reference after the first call, so each
         * claimed slot is given back at most once.
         */
        private synchronized void release() {
            if (pending < 1) {
                throw new IllegalStateException("Capture budget underflow");
            }
            pending--;
        }
    }

    /**
     * Single-use handle on one budget slot; calling release again does nothing.
     */
    private static final class Token {
        private Budget budget;

        Token(Budget budget) {
            this.budget = budget;
        }

        synchronized void release() {
            Budget owner = budget;
            if (owner != null) {
                owner.release();
                budget = null;
            }
        }
    }

    static final class Snapshot {
        final String document;
        final long navigation;
        final int width;
        final int height;
        final int scrollX;
        final int scrollY;
        final double scale;

        Snapshot(String document, long navigation, int width, int height,
            int scrollX, int scrollY, double scale) {
            // The document id must be the literal prefix fd- followed by five hyphen-separated hex
            // groups of 8, 4, 4, 4 and 12 digits. Sizes must lie in 1..16384 pixels and scale in
            // (0, 32].
            if (document == null
                || !document.matches(
                "fd-[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-"
                    + "[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
                || navigation < 1 || width < 1 || height < 1
                || width > 16384 || height > 16384
                || !Double.isFinite(scale) || scale <= 0 || scale > 32) {
                throw new IllegalArgumentException("Invalid native capture snapshot");
            }
            this.document = document;
            this.navigation = navigation;
            this.width = width;
            this.height = height;
            this.scrollX = scrollX;
            this.scrollY = scrollY;
            this.scale = scale;
        }

        /**
         * Exact field-by-field match; because scale is compared with Double.compare, 0.0 and -0.0
         * count as different.
         */
        boolean same(Snapshot other) {
            return other != null
                && document.equals(other.document)
                && navigation == other.navigation
                && width == other.width
                && height == other.height
                && scrollX == other.scrollX
                && scrollY == other.scrollY
                && Double.compare(scale, other.scale) == 0;
        }
    }

    /**
     * Validated request for one capture: a source rectangle in snapshot units, an output size
     * derived from it, an encoding format, and the byte and time limits.
     */
    static final class Plan {
        final Snapshot snapshot;

        final double x;
        final double y;
        final double width;
        final double height;
        final int outputWidth;
        final int outputHeight;
        final String format;
        final int maximumBytes;
        final long timeout;

        Plan(Snapshot snapshot, double x, double y, double width, double height,
            double requestedScale, String format, int maximumBytes, long timeout) {
            // The rectangle may extend up to 32 units past each edge of the snapshot. Format must
            // be png or jpeg, maximumBytes at most 262144, and timeout 1..10000 ms.
            if (snapshot == null
                || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(width) || !Double.isFinite(height)
                || width <= 0 || height <= 0
                || x < -32 || y < -32
                || x + width > snapshot.width + 32
                || y + height > snapshot.height + 32
                || !Double.isFinite(requestedScale)
                || requestedScale <= 0 || requestedScale > 1
                || !("png".equals(format) || "jpeg".equals(format))
                || maximumBytes < 1 || maximumBytes > 262144
                || timeout < 1 || timeout > 10000) {
                throw new IllegalArgumentException("Invalid bounded native capture plan");
            }
            // Scale is the smallest of four values: the requested scale, the factors that keep
            // each side at or below 4096, and the factor that keeps the area near 4096*1024
            // pixels. For an 8000x4000 rectangle at requested 1.0: 4096/8000 = 0.512, 4096/4000 =
            // 1.024, sqrt(4194304/32000000) ≈ 0.36204, so scale ≈ 0.36204.
            double scale = Math.min(requestedScale,
                Math.min(4096 / width,
                    Math.min(4096 / height,
                        Math.sqrt(4096.0 * 1024 / (width * height)))));
            this.snapshot = snapshot;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            // Flooring keeps the example at 2896x1448 = 4193408 pixels, under the 4194304 cap;
            // max(1, ...) keeps a tiny rectangle at least one pixel on each side.
            outputWidth = Math.max(1, (int) Math.floor(width * scale));
            outputHeight = Math.max(1, (int) Math.floor(height * scale));
            // The product is computed in long so it cannot overflow int before the comparison.
            if ((long) outputWidth * outputHeight > 4096L * 1024L) {
                throw new IllegalArgumentException("Native capture raster limit");
            }
            this.format = format;
            this.maximumBytes = maximumBytes;
            this.timeout = timeout;
        }
    }

    /**
     * Outcome given to Complete: ok is true exactly when code is null, and Job.finish passes null
     * data whenever there is a failure.
     */
    static final class Result {
        final boolean ok;
        final String code;
        /** Successful bytes are not cached or retained by the owner. */
        final byte[] data;
        final Plan plan;

        Result(String failure, byte[] bytes, Plan plan) {
            ok = failure == null;
            code = failure;
            data = bytes;
            this.plan = plan;
        }
    }

    /**
     * Thrown by Raster.encode for an over-budget image; Work maps it to capture_byte_limit.
     */
    static final class Limit extends RuntimeException {
        Limit() {
            super("capture_byte_limit");
        }
    }

    /**
     * When thrown from Target.draw, this maps to capture_cleanup_failed rather than
     * capture_draw_failed.
     */
    static final class Cleanup extends RuntimeException {
        Cleanup() {
            super("capture_cleanup_failed");
        }
    }

    /**
     * Thrown by capture() for requests rejected before a job exists; in those cases Complete is
     * never called.
     */
    static final class Failure extends Exception {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * Shared by the owner thread, the worker and readiness callbacks, so every flag is guarded by
     * the lease's monitor. It holds the budget token until the job is over and no readiness wait
     * (visual), encode (work) or reply awaiting owner validation (validating) remains.
     */
    private static final class Lease {
        /**
         * Weak so that queued callbacks do not keep the capture alive; if it has been collected,
         * each callback abandons the lease instead.
         */
        private final WeakReference<MdoBrowserCapture> owner;
        private final Scheduler scheduler;
        private final Token token;
        private boolean visual;
        private boolean work;
        private byte[] data;
        private String code;
        private boolean validating;
        private boolean abandoned;
        private boolean returned;
        /**
         * Set when encoding reports a raster cleanup failure. The token is then never released, so
         * one budget slot stays used, and the capture marks itself poisoned when it sees the flag.
         */
        private boolean cleanupFailed;

        Lease(MdoBrowserCapture owner, Scheduler scheduler, Token token) {
            this.owner = new WeakReference<MdoBrowserCapture>(owner);
            this.scheduler = scheduler;
            this.token = token;
        }

        synchronized boolean retained() {
            return !returned;
        }

        synchronized boolean cleanupFailed() {
            return cleanupFailed;
        }

        /**
         * Routes a guard reply to the owner with the phase and ticket captured at request time, so
         * the owner can discard stale replies.
         */
        void checked(int phase, int ticket, String code) {
            MdoBrowserCapture capture = owner.get();
            if (capture != null) {
                capture.checked(this, phase, ticket, code);
            } else {
                abandon();
            }
        }

        /**
         * Marks a readiness callback as outstanding, which keeps the token held until that
         * callback runs.
         */
        synchronized void waitVisual() {
            visual = true;
        }

        /**
         * The owner-thread assertion runs first and throws if the callback arrives on another
         * thread. A callback is honoured only once per waitVisual. Setting work before leaving the
         * lock keeps the token held through drawing and encoding, and each exit from visualReady
         * either hands off to Work or reports through encoded to clear the flag.
         */
        void ready() {
            MdoBrowserCapture capture = owner.get();
            if (capture != null) {
                capture.thread();
            }
            synchronized (this) {
                if (!visual || returned) {
                    return;
                }
                visual = false;
                if (abandoned || capture == null) {
                    finishIdle();
                    return;
                }
                work = true;
            }
            capture.visualReady(this);
        }

        /**
         * Does not clear visual: if a readiness callback is still pending, the token is returned
         * only when that callback arrives and finds the lease abandoned.
         */
        synchronized void abandon() {
            abandoned = true;
            validating = false;
            MdoBrowserCapture.clear(data);
            data = null;
            finishIdle();
        }

        /**
         * Unlike abandon, this also drops a pending readiness wait, so the token can be returned
         * without waiting for that callback.
         */
        synchronized void destroyed() {
            abandoned = true;
            visual = false;
            validating = false;
            MdoBrowserCapture.clear(data);
            data = null;
            finishIdle();
        }

        /**
         * Releases the token at most once and only when nothing is outstanding. The returned flag
         * marks the lease finished for busy() even when a cleanup failure keeps the token.
         */
        private void finishIdle() {
            if (!visual && !work && !validating && !returned) {
                returned = true;
                if (!cleanupFailed) {
                    token.release();
                }
            }
        }

        /**
         * Called for each drawn raster, either by the worker after encoding or by the owner on a
         * draw failure or discard. A call when no work is outstanding only wipes the bytes. For a
         * live lease with good bytes, validating holds the token until the owner has taken them.
         */
        void encoded(String code, byte[] data) {
            synchronized (this) {
                if (!work) {
                    MdoBrowserCapture.clear(data);
                    return;
                }
                work = false;
                this.code = code;
                cleanupFailed = "capture_cleanup_failed".equals(code);
                if (abandoned) {
                    MdoBrowserCapture.clear(data);
                }
                this.data = abandoned ? null : data;
                validating = !abandoned && code == null && data != null;
                finishIdle();
            }
            try {
                // Delivery is posted for failures too, so the owner can record cleanup failures
                // and finish or release the job.
                scheduler.post(this::deliver, 0);
            } catch (RuntimeException | OutOfMemoryError ignored) {
                // When delivery cannot be posted, the reply is wiped and the token freed; this
                // path does not finish the job itself.
                synchronized (this) {
                    MdoBrowserCapture.clear(this.data);
                    this.data = null;
                    validating = false;
                    this.code = "capture_reply_unavailable";
                    finishIdle();
                }
            }
        }

        void deliver() {
            MdoBrowserCapture capture = owner.get();
            if (capture != null) {
                capture.encoded(this);
            } else {
                abandon();
            }
        }

        /**
         * Moves the bytes out so the lease no longer references them; if building the Result runs
         * out of memory, the bytes are wiped before the error is rethrown.
         */
        synchronized Result take(Plan plan) {
            byte[] bytes;
            bytes = data;
            data = null;
            try {
                return new Result(code, bytes, plan);
            } catch (OutOfMemoryError exc) {
                MdoBrowserCapture.clear(bytes);
                throw exc;
            }
        }
    }

    /**
     * Zeroes a buffer in place so discarded image bytes do not linger in memory; a null buffer is
     * ignored.
     */
    private static void clear(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Captured at construction, so the instance must be created on the UI thread that will drive
     * it; every non-private method checks it.
     */
    private final Thread owner = Thread.currentThread();
    private final Target target;
    private final Scheduler scheduler;
    private final Worker worker;
    private final Budget budget;

    /**
     * At most one job runs at a time. retained keeps that job's lease after the job finishes,
     * until the lease has returned its token.
     */
    private Job active;
    private Lease retained;
    private boolean closed;
    private boolean destroyed;
    /**
     * Set once a raster cleanup failure is seen and never cleared, so every later capture fails
     * with capture_cleanup_failed.
     */
    private boolean poisoned;

    MdoBrowserCapture(Target target, Scheduler scheduler, Worker worker, Budget budget) {
        if (target == null || scheduler == null || worker == null || budget == null) {
            throw new IllegalArgumentException("Missing native capture target/runtime");
        }
        this.target = target;
        this.scheduler = scheduler;
        this.worker = worker;
        this.budget = budget;
    }

    private void thread() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Capture requires its owning UI thread");
        }
    }

    /**
     * Returns a failure code or null; exceptions from the target become codes so callers can
     * finish the job normally.
     */
    private String changed(Plan plan) {
        try {
            return plan.snapshot.same(target.snapshot()) ? null : "capture_changed";
        } catch (OutOfMemoryError ignored) {
            return "capture_memory_limit";
        } catch (RuntimeException ignored) {
            return "capture_view_unavailable";
        }
    }

    /**
     * Checks run in order: owner thread, closed or destroyed, arguments, busy, poisoned, then
     * snapshot change, so an instance that is both busy and poisoned reports capture_busy.
     * Failures thrown here happen before a job exists; once the job is registered, failures are
     * reported through Complete, sometimes before capture() returns.
     */
    void capture(Plan plan, Guard guard, Complete complete) throws Failure {
        thread();
        if (closed || destroyed) {
            throw new Failure("capture_closed");
        }
        if (plan == null || guard == null || complete == null) {
            throw new Failure("capture_request_invalid");
        }
        if (busy()) {
            throw new Failure("capture_busy");
        }
        if (poisoned) {
            throw new Failure("capture_cleanup_failed");
        }
        String changed = changed(plan);
        if (changed != null) {
            throw new Failure(changed);
        }

        // The token is claimed last so that no slot is held by a request rejected earlier.
        Token token = budget.claim();
        if (token == null) {
            throw new Failure("capture_resource_limit");
        }
        Job job;
        try {
            Lease lease = new Lease(this, scheduler, token);
            job = new Job(plan, guard, complete, lease);
            retained = lease;
            active = job;
        } catch (RuntimeException | OutOfMemoryError exc) {
            // The slot is returned directly because no lease owns it yet.
            token.release();
            throw new Failure("capture_memory_limit");
        }
        try {
            // The deadline is absolute: now() plus the plan's timeout. If the timer fails, the job
            // finishes and Complete runs synchronously, and capture() still returns normally.
            job.deadline = scheduler.now() + plan.timeout;
            scheduler.at(job.watchdog, job.deadline);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            job.finish("capture_timer_unavailable", null);
            return;
        }
        // Returns if the job was already finished while the watchdog was being scheduled.
        if (active != job) {
            return;
        }
        // Catches a timeout or page change that happened before the first guard call.
        String expired = job.check();
        if (expired != null) {
            job.finish(expired, null);
            return;
        }
        requestGuard(job, 0);
    }

    /**
     * Each request gets a new ticket. The callback carries phase and ticket, so checked() ignores
     * replies to earlier requests and replies for a finished job, since finish also advances the
     * ticket.
     */
    private void requestGuard(Job job, int phase) {
        if (active != job || job.done) {
            return;
        }
        long remaining;
        try {
            remaining = job.deadline - scheduler.now();
        } catch (RuntimeException ignored) {
            job.finish("capture_timer_unavailable", null);
            return;
        }
        // Example: a deadline of 5000 with now at 5000 leaves 0, which counts as timed out rather
        // than giving the guard a zero budget.
        if (remaining <= 0) {
            job.finish("capture_timed_out", null);
            return;
        }
        Lease lease = job.lease;
        int ticket = ++job.ticket;
        try {
            job.guard.check(remaining, failure -> lease.checked(phase, ticket, failure));
        } catch (RuntimeException | OutOfMemoryError ignored) {
            // The guard may already have replied synchronously and moved the job on, so the
            // exception fails the job only if it is still waiting on this exact request.
            if (active == job && job.phase == phase && job.ticket == ticket) {
                job.finish("capture_guard_failed", null);
            }
        }
    }

    /**
     * Only phases 0 and 4 wait on the guard, so replies arriving in any other phase are stale.
     */
    private void checked(Lease lease, int phase, int ticket, String failure) {
        thread();
        Job job = active;
        if (job == null || job.lease != lease || job.phase != phase
            || job.ticket != ticket || phase != 0 && phase != 4) {
            return;
        }
        if (failure != null) {
            job.finish(failure.matches("[a-z][a-z0-9_]{0,63}") ? failure : "capture_guard_failed", null);
            return;
        }
        failure = job.check();
        if (failure != null) {
            job.finish(failure, null);
            return;
        }
        // job.check() calls into the target, which may have finished or changed the job, so the
        // match is verified again.
        if (active != job || job.done || job.phase != phase || job.ticket != ticket) {
            return;
        }
        // Phase 4 success: the checked bytes move from the job into finish, which hands them to
        // Complete.
        if (phase == 4) {
            byte[] bytes = job.encoded;
            job.encoded = null;
            job.finish(null, bytes);
            return;
        }
        // Phase 1: waitVisual is set before readiness is requested, because lease.ready ignores
        // callbacks without that flag.
        job.phase = 1;
        lease.waitVisual();
        try {
            target.ready(lease::ready);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            // Fails the job only if nothing has moved it past phase 1.
            if (active == job && job.phase == 1) {
                job.finish("capture_ready_unconfirmed", null);
            }
        }
    }

    /**
     * lease.ready set the lease's work flag, and only encoded clears it, so each failure exit here
     * reports to the lease; otherwise the token would never be released.
     */
    private void visualReady(Lease lease) {
        thread();
        Job job = active;
        if (job == null || job.lease != lease || job.phase != 1) {
            lease.encoded("capture_cancelled", null);
            return;
        }
        String failure = job.check();
        if (failure != null) {
            lease.encoded(failure, null);
            job.finish(failure, null);
            return;
        }
        if (active != job || job.done || job.phase != 1) {
            lease.encoded("capture_cancelled", null);
            return;
        }
        // Phase 2 covers drawing. check() runs again after the draw so that a timeout or page
        // change during drawing is caught.
        job.phase = 2;
        Raster raster = null;
        Throwable error = null;
        try {
            raster = target.draw(job.plan);
            if (raster == null) {
                throw new IllegalStateException("Missing native capture raster");
            }
            failure = job.check();
            if (active == job && failure == null) {
                job.work = new Work(raster, lease, job.plan);
            }
        } catch (RuntimeException | OutOfMemoryError exc) {
            error = exc;
        }
        if (error == null) {
            try {
                if (active != job || failure != null) {
                    try {
                        raster.close();
                    } catch (RuntimeException | OutOfMemoryError exc) {
                        failure = "capture_cleanup_failed";
                    }
                    lease.encoded(failure != null ? failure : "capture_cancelled", null);
                    if (active == job) {
                        job.finish(failure, null);
                    }
                    return;
                }
                // Phase 3: from here the raster belongs to the Work, which closes it after
                // encoding or on discard.
                job.phase = 3;
                try {
                    worker.execute(job.work);
                } catch (RuntimeException | OutOfMemoryError exc) {
                    discardWork(job);
                    if (active == job) {
                        job.finish("capture_worker_unavailable", null);
                    }
                }
                return;
            } catch (RuntimeException | OutOfMemoryError exc) {
                // The raster is no longer closed here once reporting itself failed.
                error = exc;
                raster = null;
            }
        }
        // Example: an OutOfMemoryError from draw gives capture_memory_limit; if closing the raster
        // then also fails, the code becomes capture_cleanup_failed.
        failure = error instanceof OutOfMemoryError
            ? "capture_memory_limit"
            : error instanceof Cleanup
            ? "capture_cleanup_failed"
            : "capture_draw_failed";
        if (raster != null) {
            try {
                raster.close();
            } catch (RuntimeException | OutOfMemoryError exc) {
                failure = "capture_cleanup_failed";
            }
        }
        lease.encoded(failure, null);
        if (active == job) {
            job.finish(failure, null);
        }
    }

    /**
     * discard() succeeds only if the worker has not started the task; it then has already closed
     * the raster and reported to the lease, and the task is withdrawn from the worker.
     */
    private void discardWork(Job job) {
        if (job.work != null && job.work.discard()) {
            try {
                worker.remove(job.work);
            } catch (RuntimeException | OutOfMemoryError ignored) {
                // The worker may still run the discarded task; it then does nothing.
            }
        }
    }

    /**
     * Runs on the owner thread after a posted delivery. A cleanup failure poisons the instance
     * even when the reply belongs to a job that has since ended.
     */
    private void encoded(Lease lease) {
        thread();
        if (lease.cleanupFailed()) {
            poisoned = true;
        }
        Job job = active;
        // A reply for a job that is gone or no longer encoding only releases the lease.
        if (job == null || job.lease != lease || job.phase != 3) {
            lease.abandon();
            return;
        }
        Result result;
        try {
            result = lease.take(job.plan);
        } catch (OutOfMemoryError exc) {
            job.finish("capture_memory_limit", null);
            return;
        }
        String failure = job.check();
        if (active != job || job.done || job.phase != 3) {
            clear(result.data);
            return;
        }
        if (failure == null) {
            failure = result.code;
        }
        // The size limit is checked again on the owner side. An unexpected encode error leaves
        // both code and data null and ends up here as capture_reply_unavailable.
        if (failure == null && (result.data == null || result.data.length < 1
            || result.data.length > job.plan.maximumBytes)) {
            failure = "capture_reply_unavailable";
        }
        if (failure != null) {
            clear(result.data);
            job.finish(failure, null);
            return;
        }
        // The guard is consulted once more before the encoded bytes are handed out.
        job.encoded = result.data;
        job.phase = 4;
        requestGuard(job, 4);
    }

    /**
     * Also reclaims a retained lease once it has returned its token, carrying any cleanup failure
     * into poisoned. A lease still holding its token keeps the instance busy after its job has
     * finished.
     */
    boolean busy() {
        thread();
        if (retained != null && !retained.retained()) {
            if (retained.cleanupFailed()) {
                poisoned = true;
            }
            retained = null;
        }
        return active != null || retained != null;
    }

    boolean cleanupConfirmed() {
        thread();
        return !busy() && !poisoned;
    }

    /**
     * Unlike close, this leaves the instance usable for a new capture once the lease has been
     * returned.
     */
    void cancel() {
        thread();
        Job job = active;
        if (job != null) {
            job.finish("capture_cancelled", null);
        }
    }

    /**
     * Also forces the retained lease idle, dropping any pending readiness wait, so its token can
     * be returned; later captures fail with capture_closed.
     */
    void viewDestroyed() {
        thread();
        destroyed = true;
        Job job = active;
        if (job != null) {
            job.finish("capture_closed", null);
        }
        Lease lease = retained;
        if (lease != null) {
            lease.destroyed();
        }
    }

    @Override
    public void close() {
        // Leaves the retained lease alone, so a pending readiness callback or encode keeps holding
        // the token until it reports back.
        thread();
        closed = true;
        Job job = active;
        if (job != null) {
            job.finish("capture_closed", null);
        }
    }

    private final class Job {
        final Plan plan;
        final Guard guard;
        final Complete complete;
        final Lease lease;
        /**
         * A single Runnable instance, so that remove and rescheduling refer to the same task.
         */
        final Runnable watchdog = this::checkDeadline;
        int phase;
        int ticket;
        long deadline;
        boolean done;
        byte[] encoded;
        Work work;

        Job(Plan plan, Guard guard, Complete complete, Lease lease) {
            this.plan = plan;
            this.guard = guard;
            this.complete = complete;
            this.lease = lease;
        }

        /**
         * The watchdog may run early; if the deadline has not passed, it schedules itself again
         * for the same deadline.
         */
        void checkDeadline() {
            thread();
            if (done || active != this) {
                return;
            }
            try {
                boolean expired = scheduler.now() >= deadline;
                if (done || active != this) {
                    return;
                }
                if (expired) {
                    finish("capture_timed_out", null);
                    return;
                }
                scheduler.at(watchdog, deadline);
            } catch (RuntimeException | OutOfMemoryError ignored) {
                if (active == this) {
                    finish("capture_timer_unavailable", null);
                }
            }
        }

        /**
         * Gate used between steps: returns the first of closed, timed out, timer failure or
         * snapshot change, or null to continue.
         */
        String check() {
            if (closed || destroyed) {
                return "capture_closed";
            }
            try {
                if (scheduler.now() >= deadline) {
                    return "capture_timed_out";
                }
            } catch (RuntimeException ignored) {
                return "capture_timer_unavailable";
            }
            return changed(plan);
        }

        /**
         * Only the first call for the active job has any effect. Advancing the ticket invalidates
         * any guard reply still in flight. On failure, the bytes are wiped, an unstarted worker
         * task is discarded, and Complete receives null data. Exceptions from Complete are
         * swallowed after the bytes are wiped.
         */
        void finish(String failure, byte[] data) {
            thread();
            if (done || active != this) {
                return;
            }
            done = true;
            active = null;
            ++ticket;
            try {
                scheduler.remove(watchdog);
            } catch (RuntimeException | OutOfMemoryError ignored) {
                // A successful result is downgraded when the watchdog cannot be removed.
                if (failure == null) {
                    failure = "capture_timer_unavailable";
                }
            }
            if (failure != null) {
                clear(encoded);
                clear(data);
                data = null;
            }
            encoded = null;
            lease.abandon();
            if (failure != null) {
                discardWork(this);
            }
            try {
                complete.complete(new Result(failure, data, plan));
            } catch (RuntimeException | OutOfMemoryError ignored) {
                clear(data);
            }
        }
    }

    /**
     * Encodes on the worker. state is 0 while pending, 1 while running, and 2 once finished or
     * discarded; the compare-and-set lets exactly one of run and discard close the raster and
     * report to the lease.
     */
    private static final class Work implements Runnable {
        private final AtomicInteger state = new AtomicInteger();
        private final Raster raster;
        private final Lease lease;
        private final Plan plan;

        Work(Raster raster, Lease lease, Plan plan) {
            this.raster = raster;
            this.lease = lease;
            this.plan = plan;
        }

        @Override
        public void run() {
            if (!state.compareAndSet(0, 1)) {
                return;
            }
            byte[] data = null;
            // Stays null for unexpected errors, which are reported and then rethrown.
            String failure = null;
            try {
                data = raster.encode(plan.format, plan.maximumBytes);
                // Enforces the byte limit even if encode does not.
                if (data == null || data.length < 1 || data.length > plan.maximumBytes) {
                    MdoBrowserCapture.clear(data);
                    data = null;
                    failure = "capture_byte_limit";
                }
            } catch (Limit exc) {
                data = null;
                failure = "capture_byte_limit";
            } catch (OutOfMemoryError exc) {
                data = null;
                failure = "capture_memory_limit";
            } catch (RuntimeException exc) {
                data = null;
                failure = "capture_encode_failed";
            } finally {
                try {
                    raster.close();
                } catch (RuntimeException | OutOfMemoryError exc) {
                    MdoBrowserCapture.clear(data);
                    data = null;
                    failure = "capture_cleanup_failed";
                }
                // Reporting from finally means every started run, including one that ends in an
                // unexpected error, clears the lease's work flag.
                state.set(2);
                lease.encoded(failure, data);
            }
        }

        /**
         * Called on the owner thread when the job ends or the worker rejects the task; returns
         * false once run has started, leaving the report to run.
         */
        boolean discard() {
            if (!state.compareAndSet(0, 2)) {
                return false;
            }
            // Starts as the cleanup failure, so a throwing close leaves that code for the lease,
            // which then keeps its token.
            String failure = "capture_cleanup_failed";
            try {
                raster.close();
                failure = "capture_cancelled";
            } catch (RuntimeException | OutOfMemoryError ignored) {
                // The lease records the cleanup failure and keeps its budget token.
            }
            lease.encoded(failure, null);
            return true;
        }
    }
}
