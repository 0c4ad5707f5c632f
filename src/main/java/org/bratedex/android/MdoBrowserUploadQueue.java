/*
 * Runs upload requests and byte reads on one daemon worker thread that alone touches a lazily
 * created MdoBrowserUploadStore, taking work from a bounded queue of eight entries. Callers hand
 * in validated Request objects through submit. Each outcome is posted back through Ui.post to its
 * Completion at most once, and it holds one of nine delivery permits from acceptance until that
 * callback runs or the handoff is rolled back. Blocking reads go through read, which queues a
 * ReadCall and waits on its latch, with at most four reads in flight under their own permits.
 * After each item and after every idle second, the worker runs store collection and refreshes the
 * counters that other threads read through the volatile getters. close only raises the closing
 * flag; the worker then answers the remaining work as closed, closes the store and opens the
 * stopped latch that awaitStopped waits on.
 */
package org.bratedex.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import org.bratedex.android.MdoBrowserUploadFiles.Failure;

final class MdoBrowserUploadQueue implements AutoCloseable {
    /**
     * Shared answer for work that threw an unchecked error. It is marked as possibly having
     * changed staging, since the failure can come after the store was touched.
     */
    private static final Outcome FAILED = new Outcome(
            "upload_worker_failed", null, null, true);
    /**
     * Answer for work refused because the queue is closing; it reports staging as unchanged.
     */
    private static final Outcome CLOSED = new Outcome(
            "upload_worker_closed", null, null, false);

    /**
     * Called only on the worker thread, and only when no store exists yet and a begin request
     * arrives.
     */
    interface Factory {
        MdoBrowserUploadFiles open() throws IOException;
    }

    /**
     * Returning false or throwing makes Work.deliver roll the outcome back itself instead of
     * waiting for the callback.
     */
    interface Ui {
        boolean post(Runnable action);
    }

    interface Completion {
        void complete(Outcome result);
    }

    /**
     * Immutable description of one action, built only through the static factories below. Those
     * factories check their arguments and throw Failure before anything is queued; fields an
     * action does not use stay null or zero.
     */
    static final class Request {
        final String action;
        final String key;
        final String ticket;
        final String base64;
        final MdoBrowserUploadStore.Spec[] specs;
        final long expires;
        final int index;
        final long offset;
        final MdoBrowserUploadStore.PickerGrant grant;
        final MdoBrowserUploadStore.RetentionOwner retainer;
        final MdoBrowserUploadStore.Retention retention;
        final Object assigner;

        private Request(String action, String key, String ticket, String base64,
                        MdoBrowserUploadStore.Spec[] specs, long expires, int index,
                        long offset) {
            this(action, key, ticket, base64, specs, expires, index, offset, null,
                    null, null, null);
        }

        private Request(String action, String key, String ticket, String base64,
                        MdoBrowserUploadStore.Spec[] specs, long expires, int index,
                        long offset, MdoBrowserUploadStore.PickerGrant grant,
                        MdoBrowserUploadStore.RetentionOwner retainer,
                        MdoBrowserUploadStore.Retention retention, Object assigner) {
            this.action = action;
            this.key = key;
            this.ticket = ticket;
            this.base64 = base64;
            // The specs array is cloned so that later writes by the caller to its own array do not
            // change a queued request; the Spec elements themselves are shared.
            this.specs = specs == null ? null : specs.clone();
            this.expires = expires;
            this.index = index;
            this.offset = offset;
            this.grant = grant;
            this.retainer = retainer;
            this.retention = retention;
            this.assigner = assigner;
        }

        static Request begin(String key, MdoBrowserUploadStore.Spec[] specs,
                             long expires) throws IOException {
            // manifest runs first, so any exception it throws for the specs wins over the key
            // check.
            MdoBrowserUploadStore.manifest(specs);
            if (!MdoBrowserUploadStore.bounded(key, 100)) {
                throw new Failure("upload_metadata_invalid");
            }
            return new Request("begin", key, null, null, specs, expires, 0, 0L);
        }

        static Request ticket(String action, String ticket) throws IOException {
            // Only these four actions may be built from a bare ticket. The ticket must be u-
            // followed by lowercase hex groups of 8, 4, 4, 4 and 12 characters; a null ticket
            // fails here before matches is reached.
            if (!Arrays.asList("seal", "status", "cancel", "release").contains(action)
                    || ticket == null || !ticket.matches(
                    "u-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
                throw new Failure("upload_ticket_invalid");
            }
            return new Request(action, null, ticket, null, null, 0L, 0, 0L);
        }

        static Request chunk(String ticket, int index, long offset,
                             String base64) throws IOException {
            // Built with the status action only to reuse the ticket check; only its ticket is
            // kept.
            Request base = ticket("status", ticket);
            // Index must be 0 to 15 and offset 0 to FILE_BYTES inclusive. The text must be
            // non-empty, at most 87384 characters and a multiple of four long; the byte-level
            // check happens later on the worker.
            if (index < 0 || index >= 16
                    || offset < 0L
                    || offset > MdoBrowserUploadFiles.FILE_BYTES
                    || base64 == null || base64.isEmpty()
                    || base64.length() > 87384 || base64.length() % 4 != 0) {
                throw new Failure("upload_chunk_invalid");
            }
            return new Request("chunk", null, base.ticket, base64, null, 0L, index,
                    offset);
        }

        static Request access(String ticket, int index) throws IOException {
            Request base = ticket("status", ticket);
            // Same index range of 0 to 15 as chunk, but a bad index reports a range error code
            // here.
            if (index < 0 || index >= 16) {
                throw new Failure("upload_range_invalid");
            }
            return new Request("access", null, base.ticket, null, null, 0L,
                    index, 0L);
        }

        static Request retain(MdoBrowserUploadStore.PickerGrant grant,
                              MdoBrowserUploadStore.RetentionOwner retainer)
                throws IOException {
            // The scope match against the grant is not checked here; execute checks it on the
            // worker.
            if (grant == null || retainer == null) {
                throw new Failure("upload_retention_invalid");
            }
            return new Request("retain", null, null, null, null, 0L, 0, 0L,
                    grant, retainer, null, null);
        }

        static Request retained(MdoBrowserUploadStore.Retention retention,
                                boolean release) throws IOException {
            if (retention == null) {
                throw new Failure("upload_retention_invalid");
            }
            // The flag picks one of two actions that execute routes by the retention field, and
            // the action name then decides release or status.
            return new Request(release ? "retained_release" : "retained_status",
                    null, null, null, null, 0L, 0, 0L, null, null, retention,
                    null);
        }

        static Request claim(String ticket, Object assigner,
                             boolean cancel) throws IOException {
            Request base = ticket("status", ticket);
            if (assigner == null) {
                throw new Failure("upload_assignment_owner_invalid");
            }
            // cancel_claim is handled in execute before the scope liveness check, unlike claim.
            return new Request(cancel ? "cancel_claim" : "claim", null,
                    base.ticket, null, null, 0L, 0, 0L, null, null, null,
                    assigner);
        }
    }

    /**
     * Result handed to a Completion: a null code means success, otherwise code and an optional
     * cause name the failure. For a given action, execute fills at most one of value, reader and
     * retainedValue. retentionHandoff marks a retention that deliver must acknowledge, or abandon
     * if delivery fails.
     */
    static final class Outcome {
        final String code;
        final String cause;
        final MdoBrowserUploadStore.Snapshot value;
        /**
         * False only for status, retained_status, access and CLOSED outcomes; every other result,
         * including the errors built in loop, reports true.
         */
        final boolean stagingMayHaveChanged;
        final MdoBrowserUploadStore.ReadLease reader;
        final MdoBrowserUploadStore.Retention retention;
        final MdoBrowserUploadStore.RetainedSnapshot retainedValue;
        final boolean retentionHandoff;

        Outcome(String code, String cause, MdoBrowserUploadStore.Snapshot value,
                boolean stagingMayHaveChanged) {
            this(code, cause, value, stagingMayHaveChanged, null);
        }

        Outcome(String code, String cause, MdoBrowserUploadStore.Snapshot value,
                boolean stagingMayHaveChanged,
                MdoBrowserUploadStore.ReadLease reader) {
            this(code, cause, value, stagingMayHaveChanged, reader, null, null);
        }

        Outcome(String code, String cause, MdoBrowserUploadStore.Snapshot value,
                boolean stagingMayHaveChanged,
                MdoBrowserUploadStore.ReadLease reader,
                MdoBrowserUploadStore.Retention retention,
                MdoBrowserUploadStore.RetainedSnapshot retainedValue) {
            this(code, cause, value, stagingMayHaveChanged, reader, retention,
                    retainedValue, false);
        }

        Outcome(String code, String cause, MdoBrowserUploadStore.Snapshot value,
                boolean stagingMayHaveChanged,
                MdoBrowserUploadStore.ReadLease reader,
                MdoBrowserUploadStore.Retention retention,
                MdoBrowserUploadStore.RetainedSnapshot retainedValue,
                boolean retentionHandoff) {
            this.code = code;
            this.cause = cause;
            this.value = value;
            this.stagingMayHaveChanged = stagingMayHaveChanged;
            this.reader = reader;
            this.retention = retention;
            this.retainedValue = retainedValue;
            this.retentionHandoff = retentionHandoff;
        }

        boolean ok() {
            return code == null;
        }
    }

    /**
     * One queued item: either a ReadCall for the read path or a request with its completion. The
     * delivered flag lets exactly one of the UI callback and the local rollback in deliver release
     * the permit, whichever wins the compare-and-set.
     */
    private final class Work {
        final MdoBrowserUploadStore.Scope scope;
        final java.util.concurrent.atomic.AtomicBoolean delivered =
                new java.util.concurrent.atomic.AtomicBoolean();
        final ReadCall read;
        Request request;
        Completion completion;

        Work(ReadCall read) {
            this.read = read;
            this.scope = read.lease.scope;
        }

        Work(MdoBrowserUploadStore.Scope scope, Request request,
             Completion completion) {
            this.scope = scope;
            this.request = request;
            this.completion = completion;
            this.read = null;
        }

        void deliver(Outcome result) {
            // The completion and request are cleared before posting so this item stops holding
            // them; the lambda keeps its own references.
            Completion current = completion;
            completion = null;
            request = null;
            try {
                if (ui.post(() -> {
                    // If the rollback below already won, the callback is skipped and the permit is
                    // not released twice.
                    if (delivered.compareAndSet(false, true)) {
                        try {
                            current.complete(result);
                        } catch (RuntimeException | OutOfMemoryError ignored) {
                            // A callback that throws did not take ownership cleanly, so a
                            // handed-off retention is abandoned rather than acknowledged, and the
                            // delivery permit is still returned.
                            if (result.retentionHandoff
                                    && result.retention != null) {
                                result.retention.abandonUndelivered();
                            }
                            deliveries.release();
                            return;
                        } catch (Throwable error) {
                            // Other errors get the same cleanup and then propagate out of the UI
                            // callback.
                            if (result.retentionHandoff
                                    && result.retention != null) {
                                result.retention.abandonUndelivered();
                            }
                            deliveries.release();
                            throw error;
                        }
                        // Only a callback that returned normally acknowledges the retention.
                        if (result.retentionHandoff
                                && result.retention != null) {
                            result.retention.acknowledge();
                        }
                        deliveries.release();
                    }
                })) {
                    return;
                }
            } catch (RuntimeException | OutOfMemoryError ignored) {
                // A rejected terminal UI handoff is owned by rollback below.
            }
            // A synchronously rejected private retention transfer is rolled
            // away only by the queue, preserving exactly one terminal owner.
            if (delivered.compareAndSet(false, true)) {
                // Reached when post returned false or threw. If post threw after already
                // scheduling the callback, the compare-and-set lets only one of the two paths run
                // this cleanup.
                if (result.retentionHandoff && result.retention != null) {
                    result.retention.abandonUndelivered();
                }
                deliveries.release();
            }
        }
    }

    /**
     * Hand-off between a reader thread waiting in await and the worker filling it in executeRead.
     * Its read permit is returned only once both sides are done: finish marks the worker side, and
     * abandon marks the caller side, which await always runs in its finally. Example: a caller
     * that times out abandons first, so the permit stays taken until the worker's later finish,
     * which then drops the bytes.
     */
    private final class ReadCall {
        private final CountDownLatch done = new CountDownLatch(1);
        private final MdoBrowserUploadStore.ReadLease lease;
        private final long offset;
        private final int limit;
        private byte[] bytes;
        private String code;
        private boolean finished;
        private boolean abandoned;
        private boolean released;

        ReadCall(MdoBrowserUploadStore.ReadLease lease, long offset,
                 int limit) {
            this.lease = lease;
            this.offset = offset;
            this.limit = limit;
        }

        /**
         * Called under the object's lock from finish and abandon; the released flag keeps the
         * permit from being returned twice.
         */
        private void release() {
            if (finished && abandoned && !released) {
                released = true;
                reads.release();
            }
        }

        synchronized void finish(byte[] value, String failure) {
            // Later calls are ignored, so only the first result counts.
            if (finished) {
                return;
            }
            finished = true;
            // Results for a caller who already gave up are dropped, not stored.
            if (!abandoned) {
                bytes = value;
                code = failure;
            }
            release();
            done.countDown();
        }

        synchronized void abandon() {
            abandoned = true;
            bytes = null;
            release();
        }

        synchronized boolean abandoned() {
            return abandoned;
        }

        byte[] await(long deadline) throws IOException {
            try {
                // The deadline was fixed by read before queuing, so time spent in validation and
                // queuing counts against the timeout. A deadline that has already passed skips the
                // wait.
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L
                        || !done.await(remaining, TimeUnit.NANOSECONDS)) {
                    throw new Failure("upload_read_timeout");
                }
                synchronized (this) {
                    // The checks run in a fixed order: the worker's failure code, then closing,
                    // then lease liveness at the current clock. A read that finished just before
                    // close or revocation is therefore still refused.
                    if (code != null) {
                        throw new Failure(code);
                    }
                    if (closing) {
                        throw new Failure("upload_worker_closed");
                    }
                    if (!lease.live(clock.getAsLong())) {
                        throw new Failure("upload_read_lease_revoked");
                    }
                    byte[] result = bytes;
                    // A finished call with no code and no bytes means store.read returned null.
                    if (result == null) {
                        throw new Failure("upload_read_unconfirmed");
                    }
                    // Cleared so the array is handed out only once.
                    bytes = null;
                    return result;
                }
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored before cancellation is reported.
                Thread.currentThread().interrupt();
                throw new Failure("upload_read_cancelled");
            } finally {
                abandon();
            }
        }
    }

    /**
     * Shared by request and read work and holds at most eight entries. Offers never block, so a
     * full queue is reported to callers instead of stalling them.
     */
    private final ArrayBlockingQueue<Work> queue = new ArrayBlockingQueue<Work>(8);
    /**
     * One permit per request, held from acceptance in submit until its outcome is delivered or
     * rolled back. At most nine outcomes can be outstanding, even though the queue holds eight.
     */
    private final Semaphore deliveries = new Semaphore(9);
    /**
     * At most four reads in flight. A permit is returned either by ReadCall.release or by the
     * failed-offer path in read.
     */
    private final Semaphore reads = new Semaphore(4);
    /**
     * Identity token passed to the store; owns tests leases against it.
     */
    private final Object readOwner = new Object();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final Factory factory;
    private final Ui ui;
    private final LongSupplier clock;
    private final BooleanSupplier blockingAllowed;
    private final Thread worker;
    /**
     * Assigned on the worker by the first begin and touched only by worker-run methods, so it is
     * not volatile.
     */
    private MdoBrowserUploadStore store;
    /**
     * Set once, when the store is created, from the files it opened.
     */
    private volatile int recoveredFiles;
    private volatile long recoveredBytes;
    /**
     * Refreshed by collect after every item and idle poll; zeroed after a successful store close.
     */
    private volatile int activeFiles;
    private volatile long reservedBytes;
    /**
     * Reflects the latest collect or close attempt; a later successful collect clears it.
     */
    private volatile boolean cleanupFailed;
    private volatile boolean ready;
    /**
     * Set by close, by an interrupted poll and by the worker's final cleanup; submit and read
     * check it before queuing.
     */
    private volatile boolean closing;

    MdoBrowserUploadQueue(Factory factory, Ui ui, LongSupplier clock) {
        this(factory, ui, clock, () -> true);
    }

    MdoBrowserUploadQueue(Factory factory, Ui ui, LongSupplier clock,
                          BooleanSupplier allowBlocking) {
        if (factory == null || ui == null || clock == null
                || allowBlocking == null) {
            throw new IllegalArgumentException("Missing upload queue binding");
        }
        this.factory = factory;
        this.ui = ui;
        this.clock = clock;
        this.blockingAllowed = allowBlocking;
        // Started in the constructor as a daemon, so it does not keep the JVM alive. It runs until
        // closing is set and the queue is empty.
        this.worker = new Thread(this::loop, "mdo-browser-upload");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Returns false without throwing when the queue is closing, all nine delivery permits are
     * taken, or the queue is full. True means the outcome will be handed to Ui.post, or rolled
     * back if that fails.
     */
    boolean submit(MdoBrowserUploadStore.Scope scope, Request request,
                   Completion completion) {
        if (scope == null || request == null || completion == null) {
            throw new IllegalArgumentException("Missing upload request");
        }
        if (closing || !deliveries.tryAcquire()) {
            return false;
        }
        boolean accepted = false;
        try {
            // Re-check closing so no work is queued once the queue is closing.
            Work work = new Work(scope, request, completion);
            if (closing) {
                return false;
            }
            // Work that gets in just as closing is set is still drained by the worker and answered
            // with CLOSED.
            accepted = queue.offer(work);
            return accepted;
        } finally {
            // Acceptance and terminal delivery are separate. Keep delivery
            // capacity occupied until the UI callback owns the outcome.
            if (!accepted) {
                deliveries.release();
            }
        }
    }

    /**
     * Blocks the calling thread until the worker has read up to limit bytes at offset through the
     * lease, or until the timeout expires. Arguments are checked before a read permit is taken,
     * and every failure is thrown as a Failure code.
     */
    byte[] read(MdoBrowserUploadStore.ReadLease lease, long offset, int limit,
                int timeoutMs) throws IOException {
        // Taken first so that the whole call, validation included, fits within timeoutMs.
        long started = System.nanoTime();
        // The worker must not wait here: it is the only thread that finishes ReadCalls, so it
        // could only wait out the timeout.
        if (Thread.currentThread() == worker
                || !blockingAllowed.getAsBoolean()) {
            throw new Failure("upload_read_thread_invalid");
        }
        if (lease == null) {
            throw new Failure("upload_read_lease_invalid");
        }
        // Offset may equal the file size; limit is 1 to CHUNK and the timeout is 1 to 5000 ms.
        if (offset < 0L || offset > lease.file.size || limit < 1
                || limit > MdoBrowserUploadFiles.CHUNK || timeoutMs < 1 || timeoutMs > 5000) {
            throw new Failure("upload_range_invalid");
        }
        if (!lease.live(clock.getAsLong())) {
            throw new Failure("upload_read_lease_revoked");
        }
        if (closing) {
            throw new Failure("upload_worker_closed");
        }
        if (!reads.tryAcquire()) {
            throw new Failure("upload_read_busy");
        }
        boolean accepted = false;
        try {
            // Example: timeoutMs 2000 puts the deadline 2,000,000,000 ns after started.
            long deadline = started + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) {
                throw new Failure("upload_read_timeout");
            }
            ReadCall call = new ReadCall(lease, offset, limit);
            if (closing || !queue.offer(new Work(call))) {
                throw new Failure(closing
                        ? "upload_worker_closed" : "upload_read_busy");
            }
            // From here the ReadCall owns the permit and returns it once both finish and abandon
            // have run.
            accepted = true;
            return call.await(deadline);
        } finally {
            if (!accepted) {
                reads.release();
            }
        }
    }

    /**
     * Runs on the worker and always ends in finish, so a waiting caller is woken with either bytes
     * or a failure code. A call that was already abandoned is answered without touching the store.
     */
    private void executeRead(ReadCall call) {
        byte[] result = null;
        String failure = "upload_read_failed";
        try {
            if (closing) {
                failure = "upload_worker_closed";
            } else if (call.abandoned()) {
                failure = "upload_read_cancelled";
            } else if (store == null) {
                failure = "upload_read_lease_invalid";
            } else {
                result = store.read(call.lease, call.offset, call.limit);
                failure = null;
            }
        } catch (IOException error) {
            // Failure codes pass through unchanged; any other IOException becomes a generic I/O
            // code.
            failure = error instanceof Failure
                    ? ((Failure) error).code : "upload_io_failed";
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
            failure = "upload_read_failed";
        } finally {
            call.finish(result, failure);
        }
    }

    /**
     * The checks run in order: closing first, then cancel_claim and the retention actions, which
     * all skip the scope liveness check below. Only after that may a begin create the store.
     * Errors are thrown, and loop turns them into outcomes.
     */
    private Outcome execute(Work work) throws IOException {
        Request request = work.request;
        if (closing) {
            return CLOSED;
        }
        if ("cancel_claim".equals(request.action)) {
            if (store == null) {
                throw new Failure("upload_ticket_not_found");
            }
            return new Outcome(null, null,
                    store.cancelClaim(work.scope, request.ticket,
                            request.assigner), true);
        }
        boolean stateful = "retain".equals(request.action);
        if (stateful) {
            // Scopes are compared by identity, so the grant must carry the same Scope object the
            // work was submitted with.
            if (work.scope != request.grant.scope()) {
                throw new Failure("upload_retention_scope_invalid");
            }
            if (store == null) {
                throw new Failure("upload_retention_invalid");
            }
            MdoBrowserUploadStore.Retention retention =
                    store.retain(request.grant, request.retainer);
            boolean delivered = false;
            // If building the snapshot fails after store.retain succeeded, the retention is
            // abandoned here so it is not left without an owner. On success, deliver takes over
            // that duty.
            try {
                Outcome result = new Outcome(null, null, null, true, null,
                        retention, store.retained(retention, false), true);
                delivered = true;
                return result;
            } finally {
                if (!delivered) {
                    retention.abandonUndelivered();
                }
            }
        }
        if (request.retention != null) {
            if (work.scope != request.retention.scope()) {
                throw new Failure("upload_retention_scope_invalid");
            }
            if (store == null) {
                throw new Failure("upload_retention_invalid");
            }
            boolean release = "retained_release".equals(request.action);
            // retained_status reports staging unchanged; retained_release is marked as a possible
            // change.
            return new Outcome(null, null, null,
                    !"retained_status".equals(request.action), null,
                    request.retention, store.retained(request.retention, release));
        }
        if (!work.scope.live()) {
            // Reject work whose owning scope is no longer live, before lazy
            // staging or any page work can persist.
            throw new Failure("upload_owner_changed");
        }
        if (store == null) {
            if (!"begin".equals(request.action)) {
                throw new Failure("upload_ticket_not_found");
            }
            // An expired begin fails before any files are opened.
            if (clock.getAsLong() >= request.expires) {
                throw new Failure("upload_expired");
            }
            MdoBrowserUploadFiles files = factory.open();
            boolean adopted = false;
            try {
                // The recovered counts are read before the store is built and published only after
                // construction succeeds; ready is set only once the store is assigned.
                int pendingFiles = files.recoveredFiles();
                long pendingBytes = files.recoveredBytes();
                store = new MdoBrowserUploadStore(files, clock, readOwner);
                recoveredFiles = pendingFiles;
                recoveredBytes = pendingBytes;
                ready = true;
                adopted = true;
            } finally {
                // If reading the counts or building the store fails, the opened files are closed;
                // the original exception still propagates.
                if (!adopted) {
                    try {
                        files.close();
                    } catch (IOException ignored) {
                        // The adoption failure is the actionable cause.
                    }
                }
            }
        }
        MdoBrowserUploadStore.Snapshot value;
        switch (request.action) {
            case "begin":
                value = store.begin(work.scope, request.key, request.specs,
                        request.expires);
                break;
            case "chunk":
                byte[] bytes;
                try {
                    bytes = Base64.getDecoder().decode(request.base64);
                } catch (IllegalArgumentException invalid) {
                    throw new Failure("upload_chunk_invalid");
                }
                // Re-encoding and comparing rejects any text that is not the exact standard
                // encoding of the decoded bytes. Example: QQ== decodes to one byte and re-encodes
                // to QQ==, so it passes. The decoded length must also be 1 to CHUNK.
                if (bytes.length < 1 || bytes.length > MdoBrowserUploadFiles.CHUNK
                        || !Base64.getEncoder().encodeToString(bytes)
                        .equals(request.base64)) {
                    throw new Failure("upload_chunk_invalid");
                }
                value = store.chunk(work.scope, request.ticket, request.index,
                        request.offset, bytes);
                break;
            case "seal":
                value = store.seal(work.scope, request.ticket);
                break;
            case "status":
                value = store.status(work.scope, request.ticket, clock.getAsLong());
                break;
            case "cancel":
                value = store.cancel(work.scope, request.ticket);
                break;
            case "access":
                // access returns a read lease instead of a snapshot and reports staging unchanged.
                return new Outcome(null, null, null, false,
                        store.access(work.scope, request.ticket, request.index));
            case "claim":
                value = store.claim(work.scope, request.ticket, request.assigner);
                break;
            case "release":
                value = store.releaseConfirmed(work.scope, request.ticket);
                break;
            default:
                throw new Failure("upload_action_unsupported");
        }
        // Every action except status is marked as possibly changing staging.
        return new Outcome(null, null, value, !"status".equals(request.action));
    }

    /**
     * Runs store collection at the current clock on the worker. The published counters are
     * refreshed even when collection failed, so they show the store's state afterwards.
     */
    private void collect() {
        if (store == null) {
            return;
        }
        try {
            store.collect(clock.getAsLong());
            cleanupFailed = false;
        } catch (IOException | RuntimeException | OutOfMemoryError failure) {
            cleanupFailed = true;
        }
        activeFiles = store.reservations();
        reservedBytes = store.reservedBytes();
    }

    private void loop() {
        try {
            // Keeps running after close until the queue is empty. Since execute answers CLOSED
            // once closing is set, late work is answered rather than dropped.
            while (!closing || !queue.isEmpty()) {
                Work work;
                try {
                    // Poll with a timeout so idle periods still run collect().
                    work = queue.poll(1000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException interrupted) {
                    // An interrupt is treated as a close request.
                    closing = true;
                    work = null;
                }
                if (work == null) {
                    collect();
                    continue;
                }
                if (work.read != null) {
                    // Reads are answered inside executeRead through finish, so no delivery or
                    // delivery permit is involved.
                    executeRead(work.read);
                    collect();
                    continue;
                }
                Outcome result = FAILED;
                try {
                    result = execute(work);
                } catch (IOException error) {
                    // The cause code is passed on only when the cause is itself a Failure.
                    String cause = error.getCause() instanceof Failure
                            ? ((Failure) error.getCause()).code : null;
                    result = new Outcome(error instanceof Failure
                            ? ((Failure) error).code : "upload_io_failed",
                            cause, null, true);
                } catch (RuntimeException | LinkageError ignored) {
                    result = FAILED;
                } catch (OutOfMemoryError error) {
                    result = FAILED;
                }
                // collect runs before delivery, so counters read from the UI callback already
                // reflect this action.
                collect();
                work.deliver(result);
            }
        } finally {
            // Also reached if an uncaught error escapes the loop. Whatever is still queued is then
            // failed as closed: waiting readers wake with a failure, and pending requests are
            // answered with CLOSED.
            closing = true;
            Work blocked;
            while ((blocked = queue.poll()) != null) {
                if (blocked.read != null) {
                    blocked.read.finish(null, "upload_worker_closed");
                } else {
                    blocked.deliver(CLOSED);
                }
            }
            if (store != null) {
                try {
                    store.close();
                    // Counters are zeroed only when close succeeds; a failed close keeps the last
                    // values and sets cleanupFailed.
                    activeFiles = 0;
                    reservedBytes = 0L;
                } catch (IOException | RuntimeException | OutOfMemoryError failure) {
                    cleanupFailed = true;
                }
            }
            ready = false;
            // Opened last, after the store is closed, so awaitStopped returning true means this
            // cleanup has finished.
            stopped.countDown();
        }
    }

    /**
     * True once a begin has created the store, and until close is called.
     */
    boolean ready() {
        return ready && !closing;
    }

    boolean cleanupFailed() {
        return cleanupFailed;
    }

    int activeFiles() {
        return activeFiles;
    }

    long reservedBytes() {
        return reservedBytes;
    }

    int recoveredFiles() {
        return recoveredFiles;
    }

    long recoveredBytes() {
        return recoveredBytes;
    }

    /**
     * Counts requests accepted but not yet delivered or rolled back.
     */
    int unfinishedDeliveries() {
        return 9 - deliveries.availablePermits();
    }

    /**
     * Counts reads whose permit has not been returned, including those whose caller already gave
     * up while the worker still holds the call.
     */
    int unfinishedReads() {
        return 4 - reads.availablePermits();
    }

    /**
     * True only for leases tied to this queue's readOwner token, which the store was built with.
     */
    boolean owns(MdoBrowserUploadStore.ReadLease lease) {
        return lease != null && lease.belongs(readOwner);
    }

    /**
     * Only sets the flag and does not wait. The worker notices it after its current item or within
     * the one-second poll, and awaitStopped waits for cleanup to finish.
     */
    @Override
    public void close() {
        closing = true;
    }

    /** Waits until the worker thread has stopped. */
    boolean awaitStopped(long timeoutMs) throws InterruptedException {
        return stopped.await(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
