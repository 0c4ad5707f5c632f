/*
 * Proves that a script binding can run in a view on the owning UI thread, while a background
 * thread waits for the result. request creates a Ticket, claims the single active slot and a cell
 * in a shared Budget, and posts Start to the UI. Start rechecks ownership, takes one declaration
 * from the DocumentQuota, and evaluates a script that yields a random value, passing the ticket's
 * Cell as the reply. Cell.done checks that the result is that value JSON-quoted, moves the ticket
 * to confirmed and frees the cell; await polls the ticket's state until then. Lease carries the
 * marker's liveness plus one tracked channel and one attachment, and close tears down the view,
 * the lease and the active ticket.
 */
package org.bratedex.android;

import android.os.SystemClock;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** UI owner plus bounded native completion state for one CDP binding. */
final class MdoBrowserCdpMarker implements AutoCloseable {
    /** Accepts one plain-string result from the native binding callback. */
    interface Reply { void done(String result); }
    /**
     * Start and Cell require current() both before and after evaluation. owns defaults to false,
     * so ownsNative fails unless an implementation overrides it.
     */
    interface View {
        boolean current();
        void evaluate(String source, Reply reply);
        default boolean owns(Object candidate) { return false; }
    }
    /** Scheduler of the owning UI thread. */
    interface Ui {
        boolean onThread();
        /**
         * A false return from post makes request fail with cdp_binding_scheduler_failed. remove is
         * used by Ticket.close to withdraw a Start that has not run yet.
         */
        boolean post(Runnable action);
        void remove(Runnable action);
    }

    /** Shared bound on outstanding binding callbacks. */
    static final class Budget {
        private final int limit;
        /**
         * Weak references let a cell whose ticket was collected without a release stop counting;
         * prune drops cleared entries before each count.
         */
        private final ArrayList<WeakReference<Cell>> cells = new ArrayList<>();
        Budget(int cells) {
            if (cells < 1 || cells > 64) throw new IllegalArgumentException("Invalid marker budget");
            limit = cells;
        }
        private void prune() {
            for (Iterator<WeakReference<Cell>> it = this.cells.iterator(); it.hasNext(); ) {
                if (it.next().get() == null) it.remove();
            }
        }
        /**
         * With limit 2 and two cells still reachable, a third acquire returns false and request
         * fails with cdp_binding_callback_limit.
         */
        synchronized boolean acquire(Cell cell) {
            prune();
            if (cells.size() >= limit) return false;
            cells.add(new WeakReference<>(cell));
            return true;
        }
        /**
         * Matches by identity and removes one entry. Releasing a cell that is unknown or already
         * released does nothing, so the several release paths may overlap.
         */
        synchronized void release(Cell cell) {
            for (Iterator<WeakReference<Cell>> it = cells.iterator(); it.hasNext(); ) {
                if (it.next().get() == cell) { it.remove(); return; }
            }
        }
        synchronized int used() { prune(); return cells.size(); }
    }

    /** Per-document quota; declarations and retirement are confined to the UI owner. */
    static final class DocumentQuota implements AutoCloseable {
        /**
         * Each quota allows 16 declarations through acquire and 256 world names through world.
         */
        private static final int DECLARATIONS = 16,
                WORLD_NAMES = 256;
        /**
         * The creating thread becomes the owner; acquire and close throw on any other thread.
         */
        private final Thread owner = Thread.currentThread();
        private final AtomicBoolean retired = new AtomicBoolean();
        private final AtomicInteger worldNames = new AtomicInteger();
        /**
         * A plain int is enough because only the owner thread reads or writes it.
         */
        private int declarations;

        private void thread() {
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("Document quota requires its UI owner");
            }
        }
        boolean acquire() {
            thread();
            if (retired.get() || declarations >= DECLARATIONS) return false;
            declarations++;
            return true;
        }
        /** Reserves one world name; false once retired or exhausted. */
        boolean world() {
            // A lock-free compare-and-set loop, so any thread can reserve a name. If close happens
            // just after the increment, false is returned and the slot stays consumed.
            for (;;) {
                if (retired.get()) return false;
                int used = worldNames.get();
                if (used >= WORLD_NAMES) return false;
                if (worldNames.compareAndSet(used, used + 1)) break;
            }
            return !retired.get();
        }
        @Override public void close() { thread(); retired.set(true); }
    }

    /** One outstanding binding; its callback owns the exact budget cell. */
    static final class Ticket implements AutoCloseable {
        /**
         * Transitions are 0 to 1 by Start, 1 to 2 by Cell.done, and any state to 3 by fail or
         * close. pending is true for 0 and 1.
         */
        final AtomicInteger state = new AtomicInteger(); // 0 queued,1 running,2 confirmed,3 done
        /**
         * Set just before evaluate, so Start's exception handler can tell whether the Cell has
         * taken over releasing the budget cell.
         */
        final AtomicBoolean dispatched = new AtomicBoolean();
        final String name, value, source;
        private final WeakReference<MdoBrowserCdpMarker> owner;
        private final Cell cell;
        private final Runnable task;
        private volatile BooleanSupplier operation;
        private volatile String failure;
        Ticket(MdoBrowserCdpMarker owner, BooleanSupplier operation) {
            this.owner = new WeakReference<>(owner);
            // Name and value are separate 32-hex-character nonces. The source declares the
            // variable and ends with its name, so a correct evaluation yields exactly the value
            // string.
            name = "__mdo_cdp_" + nonce();
            value = nonce();
            this.operation = operation;
            source = "let " + name + "=\"" + value + "\";" + name + "\n//# sourceURL=mdo-native-binding.js";
            cell = new Cell(this, owner.budget);
            task = new Start(this);
        }
        boolean pending() { return state.get() < 2; }
        boolean confirmed() { return state.get() == 2; }
        /**
         * A ticket closed without a recorded reason reports cdp_binding_cancelled.
         */
        String failure() {
            String current = failure;
            return current != null ? current : "cdp_binding_cancelled";
        }
        /**
         * With no supplier, or after close has cleared it, the ticket counts as current. A
         * supplier that throws counts as not current.
         */
        private boolean current() {
            BooleanSupplier supplier = operation;
            if (supplier == null) return true;
            try { if (supplier.getAsBoolean()) return true; }
            catch (RuntimeException | OutOfMemoryError ignored) { }
            return false;
        }
        private void fail(String reason) {
            // The reason is written before the state, so a waiter that sees state 3 also sees the
            // reason.
            failure = reason;
            state.set(3);
            synchronized (this) { notifyAll(); }
        }
        /** Blocks a background caller without posting back to the blocked UI thread. */
        boolean await(int milliseconds) throws IOException {
            MdoBrowserCdpMarker current = owner.get();
            if (current != null && current.ui.onThread()) {
                throw new IOException("cdp_requires_background_thread");
            }
            long start = SystemClock.elapsedRealtime();
            synchronized (this) {
                for (;;) {
                    long elapsed = SystemClock.elapsedRealtime() - start;
                    if (elapsed < 0 || elapsed >= milliseconds) return false;
                    if (!pending()) return confirmed();
                    if (!current()) { fail("cdp_binding_owner_changed"); return false; }
                    long remaining = milliseconds - elapsed;
                    try { wait(Math.min(20, remaining)); }
                    catch (InterruptedException interrupt) {
                        // Restores the interrupt flag and cancels the ticket before reporting the
                        // cancellation.
                        Thread.currentThread().interrupt();
                        close(); throw new IOException("cdp_binding_cancelled");
                    }
                }
            }
        }
        @Override public void close() {
            // Any later close sees old 3 and skips the cleanup. Only when Start never ran (old 0)
            // does close withdraw the task and free the cell itself; otherwise Start or the Cell
            // does that.
            int old = state.getAndSet(3);
            operation = null;
            MdoBrowserCdpMarker current = owner.get();
            synchronized (this) { notifyAll(); }
            if (current != null) {
                // Clears the slot only if it still holds this ticket, so closing a stale ticket
                // cannot free a newer one's slot.
                current.active.compareAndSet(this, null);
                if (old == 0) {
                    try {
                        current.ui.remove(task);
                        current.budget.release(cell);
                    } catch (RuntimeException | Error ignored) { }
                }
            }
        }
    }

    /**
     * Liveness of the marker, plus at most one tracked channel and one
     * attachment.
     */
    static final class Lease {
        private final WeakReference<MdoBrowserCdpMarker> owner;
        private final AtomicBoolean live = new AtomicBoolean(true);
        private final AtomicReference<AutoCloseable> channel =
                new AtomicReference<>();
        private final AtomicReference<Object> attachment =
                new AtomicReference<>();
        Lease(MdoBrowserCdpMarker owner) { this.owner = new WeakReference<>(owner); }
        /**
         * Only the first non-null candidate wins, and only while the lease is live and no channel
         * is tracked.
         */
        boolean attach(Object candidate) {
            return candidate != null && current() && !busy() &&
                    attachment.compareAndSet(null, candidate);
        }
        boolean attached() { return attachment.get() != null; }
        boolean belongsToAttachment(Object candidate) {
            return candidate != null && attachment.get() == candidate;
        }
        boolean physicalNetwork() {
            MdoBrowserCdpMarker current = owner.get();
            return current != null && current.network;
        }
        boolean current() { return live.get() && owner.get() != null; }
        boolean busy() { return channel.get() != null; }
        /** Reserves a world name from the document quota; not allowed for network markers. */
        boolean worldName() throws IOException {
            MdoBrowserCdpMarker current = owner.get();
            if (!current() || current == null) {
                throw new IOException("cdp_binding_owner_changed");
            }
            if (current.network) {
                throw new IOException("cdp_network_scope_invalid");
            }
            boolean accepted = current.document.world();
            if (!current()) {
                throw new IOException("cdp_binding_owner_changed");
            }
            return accepted;
        }
        /**
         * If the marker is already dead, the client is closed. If another channel is tracked, it
         * throws without closing the client, which stays with the caller. The second check catches
         * an invalidate that ran between the first check and the swap.
         */
        void track(AutoCloseable client) throws IOException {
            if (!current()) {
                close(client); throw new IOException("cdp_binding_owner_changed");
            }
            if (!channel.compareAndSet(null, client)) {
                throw new IOException("cdp_binding_busy");
            }
            if (!current()) {
                untrack(client); close(client);
                throw new IOException("cdp_binding_owner_changed");
            }
        }
        void untrack(AutoCloseable client) { channel.compareAndSet(client, null); }
        /**
         * Swaps only if source is the tracked channel. On failure the replacement is closed and
         * source is left untouched.
         */
        void transfer(AutoCloseable source, AutoCloseable replacement) throws IOException {
            if (!current() || !channel.compareAndSet(source, replacement)) {
                close(replacement); throw new IOException("cdp_binding_owner_changed");
            }
            if (!current()) {
                untrack(replacement); close(replacement);
                throw new IOException("cdp_binding_owner_changed");
            }
        }
        private static void close(AutoCloseable client) {
            if (client != null) try { client.close(); } catch (Exception ignored) { }
        }
        /**
         * Clears the flag first so that rechecks in track and transfer see it, then closes
         * whatever channel was tracked.
         */
        void invalidate() { live.set(false); close(channel.getAndSet(null)); }
    }

    private final Ui ui;
    /**
     * Volatile because close clears it from any thread while Start and Cell read it on the UI
     * thread.
     */
    private volatile View view;
    private final Budget budget;
    private final DocumentQuota document;
    private final boolean network;
    /** A network marker may request its binding only once. */
    private final AtomicBoolean networkRequested = new AtomicBoolean();
    private final Lease lease;
    private final AtomicReference<Ticket> active = new AtomicReference<>();
    MdoBrowserCdpMarker(Ui ui, View view, Budget budget) {
        this(ui, view, budget, new DocumentQuota());
    }
    MdoBrowserCdpMarker(Ui ui, View view, Budget budget, DocumentQuota document) {
        this(ui, view, budget, document, false);
    }
    /** Creates a network marker that may request its binding only once. */
    static MdoBrowserCdpMarker network(
            Ui ui, View view, Budget budget, DocumentQuota document) {
        return new MdoBrowserCdpMarker(ui, view, budget, document, true);
    }
    private MdoBrowserCdpMarker(
            Ui ui, View view, Budget budget,
            DocumentQuota document, boolean network) {
        // Must be constructed on the owning UI thread.
        if (ui == null || view == null || budget == null || document == null ||
                !ui.onThread()) {
            throw new IllegalArgumentException("Marker requires its owning UI thread");
        }
        this.ui = ui;
        this.view = view;
        this.budget = budget;
        this.document = document;
        this.network = network;
        lease = new Lease(this);
    }
    Lease lease() { return lease; }
    boolean ownsNative(Object endpoint) {
        return ui.onThread() && endpoint != null && lease.current() &&
                view != null && view.current() && view.owns(endpoint);
    }
    Ticket request() throws IOException { return request(null); }
    /**
     * The network flag is spent before the busy check, so even a request that then fails uses up a
     * network marker's only request. A second request while a ticket is active fails with
     * cdp_binding_busy.
     */
    Ticket request(BooleanSupplier operation) throws IOException {
        if (!lease.current()) throw new IOException("cdp_binding_owner_changed");
        // A network marker is requested once; closing one binding must not
        // allow another.
        if (network && !networkRequested.compareAndSet(false, true)) {
            throw new IOException("cdp_network_rebind_forbidden");
        }
        Ticket ticket = new Ticket(this, operation);
        if (!active.compareAndSet(null, ticket)) throw new IOException("cdp_binding_busy");
        try {
            if (!lease.current()) {
                throw new IOException("cdp_binding_owner_changed");
            }
            if (!budget.acquire(ticket.cell)) {
                throw new IOException("cdp_binding_callback_limit");
            }
            if (!ui.post(ticket.task)) {
                throw new IOException("cdp_binding_scheduler_failed");
            }
            return ticket;
        } catch (IOException | RuntimeException | Error problem) {
            // Closing the still-queued ticket frees the active slot, removes the task and releases
            // the cell; releasing a cell that was never acquired does nothing.
            ticket.close(); throw problem;
        }
    }

    private static final class RandomHolder {
        static final SecureRandom VALUE = new SecureRandom();
    }
    /**
     * Turns 16 random bytes into 32 lowercase hex characters, high nibble first; the byte 0xA7
     * becomes "a7". Both buffers are zeroed afterwards.
     */
    private static String nonce() {
        byte[] bytes = new byte[16];
        char[] chars = new char[32];
        try {
            RandomHolder.VALUE.nextBytes(bytes);
            for (int i = 0; i < bytes.length; i++) {
                int value = bytes[i] & 0xff;
                chars[i * 2] = "0123456789abcdef".charAt(value >>> 4);
                chars[i * 2 + 1] = "0123456789abcdef".charAt(value & 0x0f);
            }
            return new String(chars);
        } finally {
            Arrays.fill(bytes, (byte) 0);
            Arrays.fill(chars, '\0');
        }
    }

    private static final class Cell implements Reply {
        final AtomicBoolean returned = new AtomicBoolean();
        final Ticket ticket;
        final Budget budget;
        Cell(Ticket ticket, Budget budget) { this.ticket = ticket; this.budget = budget; }
        @Override public void done(String result) {
            // Only the first call has any effect; later calls return before the finally block.
            if (!returned.compareAndSet(false, true)) return;
            try {
                MdoBrowserCdpMarker current = ticket.owner.get();
                View currentView = current == null ? null : current.view;
                // The reply must arrive on the UI thread while the lease is live, this ticket is
                // still active, its supplier is current and the view is still current.
                if (currentView == null || !current.ui.onThread() ||
                        !current.lease.current() ||
                        current.active.get() != ticket || !ticket.current() ||
                        !currentView.current()) {
                    ticket.fail("cdp_binding_owner_changed"); return;
                }
                // Requires exactly the JSON-quoted value, so value abc needs the result "abc"
                // including the quote characters.
                if (!("\"" + ticket.value + "\"").equals(result)) {
                    ticket.fail("cdp_binding_marker_failed"); return;
                }
                // Compare-and-set from 1 only, so a ticket closed in the meantime stays done and
                // is not confirmed.
                ticket.state.compareAndSet(1, 2);
                synchronized (ticket) { ticket.notifyAll(); }
            } catch (RuntimeException | Error cleanup) {
                ticket.fail("cdp_binding_marker_failed");
            } finally { budget.release(this); }
        }
    }
    private static final class Start implements Runnable {
        private final Ticket ticket;
        Start(Ticket ticket) { this.ticket = ticket; }
        @Override public void run() {
            // Runs only from state 0. A ticket closed first has already released its cell in
            // close, so this returns without touching the budget.
            if (!ticket.state.compareAndSet(0, 1)) return;
            MdoBrowserCdpMarker current = ticket.owner.get();
            try {
                View currentView = current == null ? null : current.view;
                if (currentView == null || !current.ui.onThread() ||
                        !current.lease.current() ||
                        current.active.get() != ticket || !ticket.current() ||
                        !currentView.current()) {
                    ticket.fail("cdp_binding_owner_changed");
                    ticket.cell.budget.release(ticket.cell);
                    return;
                }
                // A ticket closed in the meantime gives its cell back
                // without evaluating.
                if (ticket.state.get() != 1) {
                    ticket.cell.budget.release(ticket.cell);
                    return;
                }
                // One declaration is taken per evaluation, and only after the other checks pass,
                // so the seventeenth evaluation in one document fails with
                // cdp_binding_document_limit.
                if (!current.document.acquire()) {
                    ticket.fail("cdp_binding_document_limit");
                    ticket.cell.budget.release(ticket.cell);
                    return;
                }
                ticket.dispatched.set(true);
                currentView.evaluate(ticket.source, ticket.cell);
            } catch (RuntimeException | Error exception) {
                ticket.fail("cdp_binding_marker_failed");
                // After dispatch, releasing the cell is left to the Cell's done.
                if (!ticket.dispatched.get()) {
                    ticket.cell.budget.release(ticket.cell);
                }
            }
        }
    }
    void discard(Ticket ticket) { if (ticket != null) ticket.close(); }
    /**
     * The view is cleared first so that pending Start and Cell checks fail. The lease is then
     * invalidated, closing its channel, and the active ticket is closed last.
     */
    @Override public void close() {
        view = null;
        lease.invalidate();
        Ticket ticket = active.getAndSet(null);
        if (ticket != null) ticket.close();
    }
}
