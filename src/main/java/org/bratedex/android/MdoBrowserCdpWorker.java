/*
 * Runs browser debugging-protocol work for UI-thread callers on one background thread and delivers
 * each result back on the UI thread. A caller submits an Operation for a marker's lease. submit
 * validates the arguments and queues a Job, which finds or creates the lease's binding, runs an
 * optional Guard before and after the operation, and hands a Result to the Completion through
 * Ui.post. The jobs and bindings maps, both keyed by lease, and the closed flag are shared between
 * the UI thread and the worker thread. Network and popup requests are forwarded to a
 * MdoBrowserCdpNetworks instance that runs on the same executor. Every worker method except
 * terminated checks that it runs on the UI thread, and so does the constructor.
 */
package org.bratedex.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

final class MdoBrowserCdpWorker implements AutoCloseable {
    /**
     * At most this many jobs may be queued or running at once, with one per lease; submit refuses
     * a ninth with cdp_worker_limit.
     */
    private static final int LIMIT = 8;
    /**
     * The largest accepted operation result is 1 MiB, which is 1,048,576 bytes; a longer result or
     * a null one fails the job with cdp_worker_result_invalid.
     */
    static final int RESULT_MAX = 1024 * 1024;

    /**
     * Stands for the UI thread: onThread gates the entry points, post carries results back, and
     * remove withdraws a pending delivery during shutdown.
     */
    interface Ui {
        boolean onThread();

        boolean post(Runnable runnable);

        void remove(Runnable runnable);
    }

    /**
     * Creates a binding for a plain marker on the worker thread; it receives the milliseconds left
     * in the job's budget after a 100 ms margin.
     */
    interface Connector {
        MdoBrowserCdpBinding bind(MdoBrowserCdpMarker marker, int timeout) throws IOException;
    }

    /**
     * The work itself, run on the worker thread; it must return a non-null array of at most
     * RESULT_MAX bytes, and an IOException carrying a cdp_ code reports that code.
     */
    interface Operation {
        byte[] run(MdoBrowserCdpBinding binding, Deadline deadline) throws IOException;
    }

    /**
     * A check run on the worker thread before and again after the operation; if it throws, the job
     * fails and the lease's binding is retired.
     */
    interface Guard {
        void check(MdoBrowserCdpBinding binding, Deadline deadline) throws IOException;
    }

    /**
     * Receives at most one Result, on the UI thread; a dropped job, or one whose worker closed
     * first, never calls it.
     */
    interface Completion {
        void done(Result result);
    }

    /**
     * A running job's budget, handed to operations and guards; remaining applies a 10 ms margin
     * and throws once the job is cancelled, stale or out of time.
     */
    static final class Deadline {
        private final Job job;

        Deadline(Job jobValue) {
            job = jobValue;
        }

        int remaining() throws IOException {
            return job.remaining(10);
        }
    }

    /**
     * A guard proving that a popup source still belongs to its handoff and that the binding still
     * shows the same document. It holds the binding weakly, so once the binding has been collected
     * the check fails instead of keeping it alive.
     */
    static final class DocumentRead implements Guard {
        private final WeakReference<MdoBrowserCdpBinding> source;
        private final MdoBrowserCdpPopupBroker.Handoff handoff;
        private final MdoBrowserCdpPopupNative.Source original;
        /**
         * Holds the latest proof from currentDocument. It is volatile because check writes it on
         * the worker thread while current can read it from another thread.
         */
        private volatile MdoBrowserCdpBinding.CurrentDocument proof;

        private DocumentRead(MdoBrowserCdpBinding bindingValue,
                MdoBrowserCdpPopupBroker.Handoff handoffValue,
                MdoBrowserCdpPopupNative.Source sourceValue) {
            source = new WeakReference<>(bindingValue);
            handoff = handoffValue;
            original = sourceValue;
        }

        /**
         * True only while the handoff is live, still owns the source captured at creation, and
         * that source is itself live.
         */
        private boolean owned() {
            return handoff.current()
                    && handoff.owns(original)
                    && original.current();
        }

        /**
         * Also needs a proof that exists and still reports itself current, so it is false before
         * the first successful check.
         */
        boolean current() {
            MdoBrowserCdpBinding.CurrentDocument value = proof;
            return owned() && value != null && value.current();
        }

        @Override
        public void check(MdoBrowserCdpBinding binding, Deadline deadline) throws IOException {
            MdoBrowserCdpBinding bound = source.get();
            if (bound == null || !owned() || !bound.matchesSource(original))
                throw new IOException("cdp_popup_source_owner_invalid");
            // The earlier proof, null on the first check, is passed back in and replaced by the
            // returned one, which must then still be current.
            proof = bound.currentDocument(binding, deadline, proof);
            if (!current())
                throw new IOException("cdp_navigation_document_changed");
        }
    }

    /**
     * Serves navigatePopup as both operation and completion: run starts the navigation, and done
     * reports any worker-level failure to the same ticket.
     */
    private static final class PopupNavigation implements Operation, Completion {
        private final MdoBrowserCdpNetworks.Navigation ticket;

        PopupNavigation(MdoBrowserCdpNetworks.Navigation value) {
            ticket = value;
        }

        @Override
        public byte[] run(MdoBrowserCdpBinding binding, Deadline deadline) throws IOException {
            try {
                binding.startSourceNavigation(ticket);
            } catch (MdoBrowserCdpSession.Failure e) {
                // A session refusal is reported on the ticket instead of being thrown, so the job
                // itself still succeeds and the binding stays in place.
                ticket.admissionFailed(e.getMessage());
            }
            // A one-byte result passes the null and size check in Job.run; its content carries no
            // meaning.
            return new byte[]{1};
        }

        @Override
        public void done(Result result) {
            // Translates worker codes into navigation codes. cdp_worker_timeout becomes
            // cdp_navigation_timeout, cdp_worker_cancelled becomes cdp_navigation_cancelled, and
            // any other code passes through unchanged. A success result has a null code and does
            // nothing here.
            if (result.code != null)
                ticket.admissionFailed(result.code.equals("cdp_worker_timeout")
                        ? "cdp_navigation_timeout"
                        : result.code.equals("cdp_worker_cancelled")
                        ? "cdp_navigation_cancelled"
                        : result.code);
        }
    }

    /**
     * The outcome handed to a Completion. code is null on success and bytes is null on failure.
     * The bytes are zeroed after done returns, so a completion must copy whatever it keeps.
     */
    static final class Result {
        final String code;
        /**
         * True only when the job was submitted as an effect and reached the operation call; a job
         * that failed while binding or in the first guard check reports false.
         */
        final boolean effectMayHaveOccurred;
        final byte[] bytes;

        Result(String codeValue, boolean effectValue, byte[] bytesValue) {
            code = codeValue;
            effectMayHaveOccurred = effectValue;
            bytes = bytesValue;
        }
    }

    /**
     * One submitted request: built and queued on the UI thread, run once on the worker thread,
     * then delivered on the UI thread. Its lock guards operation, guard, bytes, code, posted and
     * delivered, which both threads touch.
     */
    private final class Job implements Runnable {
        final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Kept as a single Runnable instance so that shutdown can withdraw exactly this posted
         * delivery through Ui.remove.
         */
        final Runnable delivery = this::deliver;
        /**
         * Held weakly so a queued job does not keep its marker alive; if the marker has been
         * collected, creating a binding fails with cdp_binding_owner_changed.
         */
        final WeakReference<MdoBrowserCdpMarker> marker;
        /**
         * Captured at construction; every budget check fails with cdp_worker_cancelled once this
         * lease stops being current.
         */
        final MdoBrowserCdpMarker.Lease lease;
        final int timeout;
        final boolean effect;
        /**
         * Operation and guard are cleared when taken, cancelled or dropped, so the operation runs
         * at most once and a cancel before pickup makes run fail as cancelled.
         */
        private Operation operation;
        private Guard guard;
        /**
         * getAndSet in deliver and set in drop make the completion fire at most once.
         */
        final AtomicReference<Completion> callback;
        /**
         * Start time on the injected clock; every budget check measures from here, so time spent
         * waiting in the queue counts against the timeout.
         */
        final long started;
        final MdoBrowserCdpBinding existing;
        /**
         * True for a PopupNavigation on an already stored binding; when such a job fails, the
         * binding is kept instead of retired.
         */
        final boolean admissionOnly;
        final MdoBrowserCdpPopupBroker.Handoff handoff;
        final MdoBrowserCdpPopupNative.Document document;
        final MdoBrowserCdpPopupNative.Source source;
        private byte[] bytes;
        private String code;
        /**
         * posted blocks a second finish and delivered blocks a second delivery; drop sets
         * delivered, so nothing reaches the completion after it.
         */
        private boolean posted;
        private boolean delivered;
        /**
         * Written on the worker thread just before the operation runs and read on the UI thread in
         * deliver, hence volatile.
         */
        private volatile boolean entered;

        Job(MdoBrowserCdpMarker markerValue, int timeoutValue, boolean effectValue,
                Operation operationValue, Completion completionValue,
                MdoBrowserCdpBinding existingValue, Guard guardValue,
                MdoBrowserCdpPopupBroker.Handoff handoffValue,
                MdoBrowserCdpPopupNative.Document documentValue,
                MdoBrowserCdpPopupNative.Source sourceValue) {
            marker = new WeakReference<>(markerValue);
            lease = markerValue.lease();
            timeout = timeoutValue;
            effect = effectValue;
            operation = operationValue;
            guard = guardValue;
            callback = new AtomicReference<>(completionValue);
            started = clock.getAsLong();
            existing = existingValue;
            admissionOnly = existingValue != null
                    && operationValue instanceof PopupNavigation;
            handoff = handoffValue;
            document = documentValue;
            source = sourceValue;
        }

        /**
         * Returns the milliseconds left in the budget. It throws cdp_worker_cancelled if the
         * worker closed, the job was cancelled, or the lease, document, source or handoff stopped
         * being current. It throws cdp_worker_timeout once the elapsed time passes timeout minus
         * margin. Example: with timeout 1000 and 850 ms elapsed, margin 100 gives 150. At 920 ms,
         * margin 100 throws while margin 10 still returns 80.
         */
        int remaining(int margin) throws IOException {
            if (closed.get() || cancelled.get() || !lease.current())
                throw new IOException("cdp_worker_cancelled");
            if (document != null && !document.current())
                throw new IOException("cdp_worker_cancelled");
            if (source != null && (!source.current() || !handoff.current()))
                throw new IOException("cdp_worker_cancelled");
            long elapsed = clock.getAsLong() - started;
            // A negative elapsed value, from a clock that went backwards, is treated as a timeout
            // rather than as extra time.
            if (elapsed < 0 || elapsed > timeout - margin)
                throw new IOException("cdp_worker_timeout");
            return timeout - (int) elapsed;
        }

        /**
         * Removes the lease's binding from the shared map and closes it, so the next job for this
         * lease finds none stored.
         */
        private void retireBinding() {
            MdoBrowserCdpBinding stale = bindings.remove(lease);
            if (stale != null)
                stale.close();
        }

        @Override
        public void run() {
            byte[] result = null;
            String message = null;
            try {
                // Stale bindings of every lease are closed first, on the worker thread, before
                // this job looks up its own.
                prune();
                // Checks for cancellation and keeps a 100 ms margin before any binding work
                // starts.
                remaining(100);
                MdoBrowserCdpBinding binding = bindings.get(lease);
                // A job pinned to a binding fails if that lease's binding was replaced or removed
                // since submission; such a job never creates a binding.
                if (existing != null) {
                    if (binding != existing)
                        throw new IOException("cdp_worker_binding_changed");
                    binding.current();
                } else if (binding == null) {
                    MdoBrowserCdpMarker owner = marker.get();
                    if (owner == null)
                        throw new IOException("cdp_binding_owner_changed");
                    // A plain job on an attached lease may not create its own binding and must
                    // find one already stored.
                    if (document == null && source == null && lease.attached())
                        throw new IOException("cdp_attached_binding_required");
                    // Chooses the binder. Source jobs bind to the popup source through networks,
                    // plain jobs use the connector, and document jobs bind to the popup document
                    // through networks. Each binder gets the budget left after a 100 ms margin.
                    binding = source != null
                            ? networks.bindPopupSource(handoff, source, owner, remaining(100))
                            : document == null
                            ? connector.bind(owner, remaining(100))
                            : networks.bindPopupDocument(handoff, document, owner, remaining(100));
                    if (binding == null)
                        throw new IOException("cdp_worker_binding_invalid");
                    // The binding is stored before the next budget check, so if that check fails,
                    // the finally block retires the new binding.
                    bindings.put(lease, binding);
                    remaining(10);
                }
                Operation selected;
                Guard selectedGuard;
                // These are taken under the lock that cancel also uses. Either cancel cleared them
                // first and this fails as cancelled, or the job holds its own copies and a later
                // cancel shows up in the budget checks.
                synchronized (this) {
                    remaining(10);
                    selected = operation;
                    operation = null;
                    selectedGuard = guard;
                    guard = null;
                    if (selected == null)
                        throw new IOException("cdp_worker_cancelled");
                }
                Deadline deadline = new Deadline(this);
                // The guard runs before the operation, so a job whose document or source changed
                // never reaches the operation and reports no effect.
                if (selectedGuard != null)
                    selectedGuard.check(binding, deadline);
                // entered is set only after a final budget check under the lock; it marks the
                // point from which the operation may have had an effect.
                synchronized (this) {
                    remaining(10);
                    entered = true;
                }
                result = selected.run(binding, deadline);
                remaining(10);
                // Checking the guard again after the run fails the job, and discards its result,
                // if the document changed while the operation ran.
                if (selectedGuard != null)
                    selectedGuard.check(binding, deadline);
                remaining(10);
                // Null results and results over RESULT_MAX are rejected; an empty array is
                // accepted.
                if (result == null || result.length > RESULT_MAX)
                    throw new IOException("cdp_worker_result_invalid");
            } catch (IOException e) {
                // Only well-formed cdp_ codes pass through; failure collapses any other message.
                message = failure(e.getMessage());
            } catch (RuntimeException | Error e) {
                // Unexpected exceptions and errors are not rethrown, so the job still finishes and
                // delivers a failure.
                message = "cdp_worker_failed";
            } finally {
                // Drops the references to the operation and guard on every outcome, including
                // paths that failed before taking them.
                synchronized (this) {
                    operation = null;
                    guard = null;
                }
                // A failed job drops its binding unless it only admitted a navigation.
                if (message != null) {
                    if (!admissionOnly)
                        retireBinding();
                    // Any partial result is zeroed before the failure is delivered.
                    clear(result);
                    result = null;
                }
                // Every path of run ends here, so a job that ran posts one delivery unless it was
                // already posted or dropped.
                finish(result, message);
            }
        }

        /**
         * Keeps a message only if it is cdp_ followed by 1 to 80 lowercase letters or underscores.
         * cdp_worker_busy passes, while an exception text such as Connection reset, or null,
         * becomes cdp_worker_failed.
         */
        private String failure(String value) {
            return value != null && value.matches("cdp_[a-z_]{1,80}")
                    ? value
                    : "cdp_worker_failed";
        }

        /**
         * Called from run on the worker thread, or from cancel on the UI thread for a job that
         * never started; it stores the outcome and posts the delivery once.
         */
        private void finish(byte[] resultValue, String codeValue) {
            boolean started = false;
            synchronized (this) {
                // A job already posted or dropped ignores later outcomes and zeroes their bytes.
                if (delivered || posted) {
                    clear(resultValue);
                    return;
                }
                // Cancellation, shutdown or a stale lease replaces the outcome with
                // cdp_worker_cancelled, even when the operation succeeded.
                if (cancelled.get() || closed.get() || !lease.current()) {
                    clear(resultValue);
                    resultValue = null;
                    codeValue = "cdp_worker_cancelled";
                }
                bytes = resultValue;
                code = codeValue;
                posted = true;
                try {
                    // If post returns false or throws, the delivery can never reach the UI thread,
                    // so the whole worker is shut down below.
                    started = ui.post(delivery);
                } catch (RuntimeException | Error ignored) {
                }
            }
            if (!started)
                shutdown();
        }

        /**
         * Runs on the UI thread. It takes the stored outcome once, removes the job from jobs so
         * the lease accepts new work, and calls the completion unless the worker closed or the job
         * was dropped.
         */
        private void deliver() {
            thread();
            byte[] inspectable = null;
            String failure = null;
            Completion selected = null;
            synchronized (this) {
                if (delivered)
                    return;
                delivered = true;
                inspectable = bytes;
                bytes = null;
                failure = code;
                operation = null;
            }
            // The two-argument remove leaves the map alone if it no longer maps this lease to this
            // job.
            jobs.remove(lease, this);
            selected = callback.getAndSet(null);
            try {
                if (closed.get() || selected == null)
                    return;
                // A cancel or a stale lease after posting still turns the result into
                // cdp_worker_cancelled at delivery time.
                if (cancelled.get() || !lease.current()) {
                    clear(inspectable);
                    inspectable = null;
                    failure = "cdp_worker_cancelled";
                }
                selected.done(new Result(failure, entered && effect, inspectable));
            } catch (RuntimeException | Error e) {
                MdoBrowserCdpMarker owner = marker.get();
                if (owner != null)
                    owner.close();
                retireBinding();
            } finally {
                // The bytes are zeroed after done returns, on every path.
                clear(inspectable);
            }
        }

        /**
         * Marks the job cancelled and drops its operation and guard; a running job notices at its
         * next budget check.
         */
        private synchronized void cancel() {
            cancelled.set(true);
            operation = null;
            guard = null;
        }

        /**
         * Makes the job inert: no delivery will reach the completion, which is released along with
         * any stored bytes. submit uses this when the executor refuses the job, and shutdown uses
         * it for every job.
         */
        private synchronized void drop() {
            delivered = true;
            operation = null;
            guard = null;
            callback.set(null);
            clear(bytes);
            bytes = null;
        }
    }

    private final Ui ui;
    private final Connector connector;
    private final LongSupplier clock;
    /**
     * A single-thread executor shared with networks; its queue holds LIMIT + 9 = 17 tasks.
     */
    private final ThreadPoolExecutor executor;
    private final MdoBrowserCdpNetworks networks;
    /**
     * Threads made by the executor's factory. Each removes itself when its body ends, and
     * terminated treats any remaining entry not in state NEW as still alive.
     */
    private final Set<Thread> nativeThreads = ConcurrentHashMap.newKeySet();
    /**
     * Set when threadExited throws; from then on terminated always reports false.
     */
    private final AtomicBoolean exitFailed = new AtomicBoolean();
    /**
     * Once set it is never cleared: submissions and new network requests are refused, and shutdown
     * has cancelled every job.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Holds at most one job per lease; an entry lives from submit until deliver, a refused
     * execute, or shutdown.
     */
    private final Map<MdoBrowserCdpMarker.Lease, Job> jobs = new ConcurrentHashMap<>();
    /**
     * One binding per lease, reused by later jobs for that lease until a failure retires it, prune
     * finds its lease stale, or shutdown closes them all.
     */
    private final Map<MdoBrowserCdpMarker.Lease, MdoBrowserCdpBinding> bindings = new ConcurrentHashMap<>();

    /**
     * Installed on each worker thread through MdoBrowserCdpSession.cooperate, so session code
     * running there can call networks.turn.
     */
    private void cooperate() {
        networks.turn();
    }

    /**
     * Called as a pooled thread's body ends. If the worker is still open it shuts it down, and in
     * every case networks is told that its owner ended.
     */
    private void threadExited() {
        if (!closed.get())
            shutdown();
        networks.ownerTerminated();
    }

    /**
     * Network work is forwarded to networks after the UI-thread and closed checks, and it runs on
     * the same executor as the jobs.
     */
    void startNetwork(MdoBrowserCdpMarker marker, int timeout,
            MdoBrowserCdpNetworks.Events events,
            MdoBrowserCdpNetworks.Completion completion) throws IOException {
        thread();
        if (closed.get())
            throw new IOException("cdp_worker_closed");
        networks.start(marker, timeout, events, completion);
    }

    /**
     * Unlike the start methods, cancel and retire do not check closed.
     */
    void cancelNetwork(MdoBrowserCdpMarker.Lease lease) {
        thread();
        networks.cancel(lease);
    }

    void retireNetwork(MdoBrowserCdpMarker.Lease lease) {
        thread();
        networks.retire(lease);
    }

    MdoBrowserCdpPopupWorker.Request preparePopups(
            MdoBrowserCdpMarker.Lease lease, int timeout,
            MdoBrowserCdpPopupWorker.Events events) throws IOException {
        thread();
        if (closed.get())
            throw new IOException("cdp_worker_closed");
        return networks.startPopups(lease, timeout, events);
    }

    MdoBrowserCdpPopupWorker.Request prepareNativePopups(
            MdoBrowserCdpPopupNative popupNative, int timeout,
            MdoBrowserCdpPopupWorker.Events events) throws IOException {
        thread();
        if (closed.get())
            throw new IOException("cdp_worker_closed");
        // popupNative supplies the lease itself, so no marker is needed here.
        if (popupNative == null)
            throw new IOException("cdp_popup_native_source_invalid");
        return networks.startPopups(popupNative.lease(), timeout, events, popupNative);
    }

    int popupPending() {
        thread();
        return networks.popupPending();
    }

    MdoBrowserCdpPopupWorker.Request prepareAttachedNativePopups(
            MdoBrowserCdpPopupNative popupNative,
            MdoBrowserCdpPopupBroker.Handoff handoff,
            MdoBrowserCdpPopupNative.Source root, int timeout,
            MdoBrowserCdpPopupWorker.Events events) throws IOException {
        thread();
        if (closed.get())
            throw new IOException("cdp_worker_closed");
        return networks.startAttachedPopups(popupNative, handoff, root,
                timeout, events);
    }

    MdoBrowserCdpNetworks.Navigation navigateNetwork(MdoBrowserCdpMarker.Lease lease,
            String url, int timeout) throws IOException {
        thread();
        if (closed.get())
            throw new IOException("cdp_worker_closed");
        return networks.navigate(lease, url, timeout);
    }

    MdoBrowserCdpNetworks.Navigation traverseNetwork(MdoBrowserCdpMarker.Lease lease,
            String url, int timeout) throws IOException {
        thread();
        if (closed.get())
            throw new IOException("cdp_worker_closed");
        return networks.traverse(lease, url, timeout);
    }

    /**
     * Queues a PopupNavigation on the source's stored binding and returns its ticket at once;
     * outcomes reach the ticket instead of a caller's completion. A timeout over 5000 ms is capped
     * to 5000, while one under 100 ms still fails in submit.
     */
    MdoBrowserCdpNetworks.Navigation navigatePopup(MdoBrowserCdpMarker marker,
            MdoBrowserCdpPopupBroker.Handoff handoff,
            MdoBrowserCdpPopupNative.Source source, String url,
            String original, int timeout) throws IOException {
        thread();
        MdoBrowserCdpNetworks.Navigation ticket =
                MdoBrowserCdpNetworks.Navigation.attached(url, original,
                        timeout, clock);
        // The source must belong to this marker's lease and be owned by a live handoff.
        if (marker == null || handoff == null || source == null
                || marker.lease() != source.lease || !source.current()
                || !handoff.current() || !handoff.owns(source))
            throw new IOException("cdp_popup_source_owner_invalid");
        MdoBrowserCdpBinding binding = bindings.get(marker.lease());
        // The stored binding must match this source. It becomes the job's pinned binding, so if it
        // is replaced before the job runs, the job fails.
        if (binding == null || !binding.matchesSource(source))
            throw new IOException("cdp_worker_binding_unavailable");
        PopupNavigation operation = new PopupNavigation(ticket);
        submit(marker, Math.min(timeout, 5000), false, operation,
                operation, binding, null, handoff, null, source);
        return ticket;
    }

    /**
     * Returns false whenever it cannot judge: the worker is closed, an argument is missing or
     * stale, or a job is still pending for the marker. Otherwise a lease with no binding counts as
     * unavailable, and so does a binding that reports itself unavailable.
     */
    boolean documentUnavailable(MdoBrowserCdpMarker marker,
            MdoBrowserCdpPopupNative.Document document) {
        thread();
        if (closed.get() || marker == null || document == null
                || marker.lease() != document.lease || !document.current()
                || pending(marker))
            return false;
        MdoBrowserCdpBinding binding = bindings.get(marker.lease());
        return binding == null || binding.documentUnavailable();
    }

    /**
     * Builds a DocumentRead guard on the UI thread for later use with submitDocumentGuarded; it
     * holds no proof until its first check.
     */
    DocumentRead currentPopupDocument(MdoBrowserCdpMarker marker,
            MdoBrowserCdpPopupBroker.Handoff handoff,
            MdoBrowserCdpPopupNative.Source source) throws IOException {
        thread();
        if (closed.get())
            throw new IOException("cdp_worker_closed");
        if (marker == null || handoff == null || source == null
                || marker.lease() != source.lease || !source.current()
                || !handoff.current() || !handoff.owns(source))
            throw new IOException("cdp_popup_source_owner_invalid");
        MdoBrowserCdpBinding binding = bindings.get(marker.lease());
        if (binding == null || !binding.matchesSource(source))
            throw new IOException("cdp_worker_binding_unavailable");
        return new DocumentRead(binding, handoff, source);
    }

    int networkPending() {
        thread();
        return networks.pending();
    }

    boolean networkPending(MdoBrowserCdpMarker marker) {
        thread();
        return marker != null && networks.pending(marker.lease());
    }

    /**
     * Must be built on the UI thread it will later require. The executor runs one thread with a
     * bounded queue and AbortPolicy, so a full queue makes execute throw
     * RejectedExecutionException, which submit turns into cdp_worker_unavailable.
     */
    MdoBrowserCdpWorker(Ui uiValue, Connector connectorValue, LongSupplier clockValue,
            MdoBrowserCdpNetworks.Connector networkConnector,
            MdoBrowserCdpPopupWorker.Factory popupFactory) {
        if (uiValue == null || connectorValue == null || clockValue == null
                || !uiValue.onThread())
            throw new IllegalArgumentException("CDP worker requires its UI owner");
        ui = uiValue;
        connector = connectorValue;
        clock = clockValue;
        executor = new ThreadPoolExecutor(
                1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(LIMIT + 9), runnable -> {
            // Forget threads that were created but never started.
            for (Thread retired : nativeThreads) {
                if (retired.getState() == Thread.State.NEW)
                    nativeThreads.remove(retired);
            }
            // Each thread runs the pool's runnable inside a session cooperation scope; on exit it
            // reports to threadExited and removes itself from nativeThreads.
            Thread thread = new Thread(() -> {
                try (MdoBrowserCdpSession.Cooperation cooperation =
                     MdoBrowserCdpSession.cooperate(this::cooperate)) {
                    runnable.run();
                } finally {
                    try {
                        threadExited();
                    } catch (RuntimeException | Error e) {
                        // A failing exit hook is recorded so terminated never reports success, and
                        // is then rethrown.
                        exitFailed.set(true);
                        throw e;
                    } finally {
                        nativeThreads.remove(Thread.currentThread());
                    }
                }
            }, "mdo-private-cdp");
            // A daemon thread, so it does not keep the process alive.
            thread.setDaemon(true);
            nativeThreads.add(thread);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
        // Hands networks the same executor and this worker's shutdown as a callback.
        networks = new MdoBrowserCdpNetworks(uiValue, networkConnector, clockValue,
                executor, this::shutdown, popupFactory);
    }

    /**
     * The popup factory defaults to MdoBrowserCdpPopupBroker::new.
     */
    MdoBrowserCdpWorker(Ui uiValue, Connector connectorValue, LongSupplier clockValue,
            MdoBrowserCdpNetworks.Connector networkConnector) {
        this(uiValue, connectorValue, clockValue, networkConnector,
                MdoBrowserCdpPopupBroker::new);
    }

    /**
     * Network binding defaults to MdoBrowserCdpBinding::bindNetwork.
     */
    MdoBrowserCdpWorker(Ui uiValue, Connector connectorValue, LongSupplier clockValue) {
        this(uiValue, connectorValue, clockValue, MdoBrowserCdpBinding::bindNetwork);
    }

    /**
     * Production setup: the main looper as the UI thread, a connector that binds with an event
     * callback that ignores every event, and elapsedRealtime as the clock, which does not jump
     * with wall-clock changes.
     */
    MdoBrowserCdpWorker() {
        this(framework(), (marker, timeout) -> MdoBrowserCdpBinding.bind(marker,
                        timeout, (method, parameters, response) -> {
                }),
                SystemClock::elapsedRealtime);
    }

    /**
     * A Ui backed by a main-looper Handler; onThread compares the calling thread's looper with the
     * main one.
     */
    private static Ui framework() {
        Handler handler = new Handler(Looper.getMainLooper());
        return new Ui() {
            @Override
            public boolean onThread() {
                return Looper.myLooper() == Looper.getMainLooper();
            }

            @Override
            public boolean post(Runnable runnable) {
                return handler.post(runnable);
            }

            @Override
            public void remove(Runnable runnable) {
                handler.removeCallbacks(runnable);
            }
        };
    }

    /**
     * Off the UI thread this throws IllegalStateException, not IOException.
     */
    private void thread() {
        if (!ui.onThread())
            throw new IllegalStateException("CDP dispatch requires its UI owner");
    }

    /**
     * Plain submission: the lease's binding is looked up or created when the job runs, and no
     * guard is applied.
     */
    void submit(MdoBrowserCdpMarker marker, int timeout, boolean effect,
            Operation operation, Completion completion) throws IOException {
        submit(marker, timeout, effect, operation, completion, null, null);
    }

    /**
     * Submission for a popup document. The document must belong to the marker's lease and be owned
     * by a live handoff. The job then fails as cancelled once the document or the handoff stops
     * being current.
     */
    void submitDocument(MdoBrowserCdpMarker marker,
            MdoBrowserCdpPopupBroker.Handoff handoff,
            MdoBrowserCdpPopupNative.Document document, int timeout,
            boolean effect, Operation operation,
            Completion completion) throws IOException {
        thread();
        if (marker == null || handoff == null || document == null
                || marker.lease() != document.lease || !document.current()
                || !handoff.current() || !handoff.owns(document))
            throw new IOException("cdp_popup_document_owner_invalid");
        submit(marker, timeout, effect, operation, completion,
                null, null, handoff, document);
    }

    /**
     * Like submitDocument, but with a required guard checked before and after the operation; a
     * DocumentRead guard is refused for effect jobs with cdp_navigation_read_only.
     */
    void submitDocumentGuarded(MdoBrowserCdpMarker marker,
            MdoBrowserCdpPopupBroker.Handoff handoff,
            MdoBrowserCdpPopupNative.Document document,
            int timeout, boolean effect, Guard guard, Operation operation,
            Completion completion) throws IOException {
        thread();
        if (guard == null || marker == null || handoff == null
                || document == null || marker.lease() != document.lease
                || !document.current() || !handoff.current()
                || !handoff.owns(document))
            throw new IOException("cdp_popup_document_owner_invalid");
        if (effect && guard instanceof DocumentRead)
            throw new IOException("cdp_navigation_read_only");
        submit(marker, timeout, effect, operation, completion,
                null, guard, handoff, document);
    }

    /**
     * Source submissions are never effects, and they are the only kind of submission accepted on a
     * physical-network lease.
     */
    void submitSource(MdoBrowserCdpMarker marker,
            MdoBrowserCdpPopupBroker.Handoff handoff,
            MdoBrowserCdpPopupNative.Source source, int timeout,
            Operation operation, Completion completion) throws IOException {
        thread();
        if (marker == null || handoff == null || source == null
                || marker.lease() != source.lease || !source.current()
                || !handoff.current() || !handoff.owns(source))
            throw new IOException("cdp_popup_source_owner_invalid");
        submit(marker, timeout, false, operation, completion,
                null, null, handoff, null, source);
    }

    /**
     * A guard is required here; every other check happens in the shared submit.
     */
    void submitGuarded(MdoBrowserCdpMarker marker, int timeout, boolean effect,
            Guard guard, Operation operation,
            Completion completion) throws IOException {
        if (guard == null)
            throw new IOException("cdp_worker_arguments_invalid");
        submit(marker, timeout, effect, operation, completion,
                null, guard);
    }

    /**
     * Pins the lease's current binding at submission. The job fails with
     * cdp_worker_binding_changed if that binding is replaced before it runs, and it never creates
     * one.
     */
    void submitExisting(MdoBrowserCdpMarker marker, int timeout, boolean effect,
            Operation operation,
            Completion completion) throws IOException {
        thread();
        if (closed.get()) throw new IOException("cdp_worker_closed");
        MdoBrowserCdpBinding binding = marker == null
                ? null
                : bindings.get(marker.lease());
        if (binding == null)
            throw new IOException("cdp_worker_binding_unavailable");
        submit(marker, timeout, effect, operation, completion,
                binding, null);
    }

    private void submit(MdoBrowserCdpMarker marker, int timeout, boolean effect,
            Operation operation, Completion completion,
            MdoBrowserCdpBinding existing, Guard guard) throws IOException {
        submit(marker, timeout, effect, operation, completion,
                existing, guard, null, null);
    }

    private void submit(MdoBrowserCdpMarker marker, int timeout, boolean effect,
            Operation operation, Completion completion,
            MdoBrowserCdpBinding existing, Guard guard,
            MdoBrowserCdpPopupBroker.Handoff handoff,
            MdoBrowserCdpPopupNative.Document document) throws IOException {
        submit(marker, timeout, effect, operation, completion,
                existing, guard, handoff, document, null);
    }

    /**
     * Every submission ends here. Checks run in order: UI thread, closed, arguments with the
     * timeout limited to 100 through 15000 ms, physical-network scope, one job per lease, then
     * LIMIT jobs in all. Example: a 50 ms timeout gives cdp_worker_arguments_invalid, and a second
     * submit for a lease with a pending job gives cdp_worker_busy.
     */
    private void submit(MdoBrowserCdpMarker marker, int timeout, boolean effect,
            Operation operation,
            Completion completion, MdoBrowserCdpBinding existing,
            Guard guard,
            MdoBrowserCdpPopupBroker.Handoff handoff,
            MdoBrowserCdpPopupNative.Document document,
            MdoBrowserCdpPopupNative.Source source) throws IOException {
        thread();
        if (closed.get())
            throw new IOException("cdp_worker_closed");
        if (marker == null || !marker.lease().current() || operation == null
                || completion == null || timeout < 100 || timeout > 15000)
            throw new IOException("cdp_worker_arguments_invalid");
        if (marker.lease().physicalNetwork() && source == null)
            throw new IOException("cdp_network_scope_invalid");
        if (jobs.containsKey(marker.lease()))
            throw new IOException("cdp_worker_busy");
        if (jobs.size() >= LIMIT)
            throw new IOException("cdp_worker_limit");
        Job job = new Job(marker, timeout, effect, operation, completion,
                existing, guard, handoff, document, source);
        // Registered before execute, so cancel and pending already see the job if the worker
        // thread picks it up at once.
        jobs.put(job.lease, job);
        try {
            executor.execute(job);
        } catch (RejectedExecutionException e) {
            jobs.remove(job.lease, job);
            job.drop();
            throw new IOException("cdp_worker_unavailable");
        } catch (RuntimeException | Error e) {
            jobs.remove(job.lease, job);
            job.drop();
            throw e;
        }
    }

    /**
     * Cancels the lease's job and closes its marker. A job still queued is pulled from the
     * executor and given a cancelled delivery here. A running job finds out at its next budget
     * check and delivers cdp_worker_cancelled itself.
     */
    void cancel(MdoBrowserCdpMarker.Lease lease) {
        thread();
        Job job = jobs.get(lease);
        if (job == null) return;
        job.cancel();
        MdoBrowserCdpMarker marker = job.marker.get();
        if (marker != null) marker.close();
        if (executor.remove(job))
            job.finish(null, "cdp_worker_cancelled");
    }

    int pending() {
        thread();
        return jobs.size();
    }

    boolean pending(MdoBrowserCdpMarker marker) {
        thread();
        return marker != null && jobs.containsKey(marker.lease());
    }

    /**
     * True only after the executor has terminated, no exit hook failed, and every remembered
     * thread is still NEW, which means each started thread has removed itself; it can be called
     * from any thread.
     */
    boolean terminated() {
        if (!executor.isTerminated() || exitFailed.get())
            return false;
        for (Thread thread : nativeThreads) {
            if (thread.getState() != Thread.State.NEW)
                return false;
        }
        return true;
    }

    /**
     * Closes the bindings whose lease is no longer current; the two-argument remove means a
     * binding is closed only by the call that removed it.
     */
    private void prune() {
        for (Map.Entry<MdoBrowserCdpMarker.Lease, MdoBrowserCdpBinding> entry : bindings.entrySet()) {
            if (!entry.getKey().current()
                    && bindings.remove(entry.getKey(), entry.getValue()))
                entry.getValue().close();
        }
    }

    /**
     * Tear-down reached from close, from a failed post, from a thread exit while still open, and
     * through the callback given to networks. Jobs are cancelled, their markers closed, dropped so
     * no completion fires, and their pending deliveries withdrawn; then the executor is
     * interrupted and every binding closed.
     */
    private void shutdown() {
        closed.set(true);
        networks.closeWorker();
        for (Job job : new ArrayList<>(jobs.values())) {
            job.cancel();
            MdoBrowserCdpMarker marker = job.marker.get();
            if (marker != null) marker.close();
            job.drop();
            try {
                ui.remove(job.delivery);
            } catch (RuntimeException | Error ignored) {
            }
        }
        jobs.clear();
        // shutdownNow interrupts the running thread and discards queued tasks; the jobs among them
        // were already dropped above.
        executor.shutdownNow();
        for (MdoBrowserCdpBinding binding : bindings.values()) binding.close();
        bindings.clear();
    }

    @Override
    public void close() {
        thread();
        shutdown();
    }

    /**
     * Zeroes a byte array in place and ignores null.
     */
    private static void clear(byte[] bytes) {
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
    }
}
