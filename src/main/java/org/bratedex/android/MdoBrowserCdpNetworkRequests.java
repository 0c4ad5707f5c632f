/*
 * Tracks Document requests of one root frame from Network.requestWillBeSent events and ties them
 * to admitted navigation commands. event() gives each new request a Receipt stamped with a rising
 * serial and indexes it by request id and loader id. admit() records a command with an after
 * serial. link() returns a Link that either already holds the receipt or waits in pending until
 * event() resolves it. Link.reference() and epoch() then compare receipt births against command
 * serials and download-loader matches. State is confined to the constructing thread, and any
 * inconsistency calls disable(), which sets a fault and drops everything tracked.
 */
package org.bratedex.android;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class MdoBrowserCdpNetworkRequests implements MdoBrowserCdpSession.Events,
        AutoCloseable {
    /**
     * Caps tracked request ids: size is checked before each insert, so at most 4096 receipts exist
     * and the next new id disables tracking.
     */
    private static final int LIMIT = 1024 * 4;
    /**
     * Shared size of the pending Link slots and of the command window.
     */
    private static final int COMMANDS = 32;
    /**
     * Per-request redirect cap; because ++redirects is compared against it, the 33rd redirect on
     * one id disables tracking.
     */
    private static final int REDIRECTS = 32;
    /**
     * Stored as Double so a status of any JSON number type compares by doubleValue: an Integer 302
     * becomes 302.0 and matches through Double.equals.
     */
    private static final List<Double> REDIRECT_STATUS = Arrays.asList(
            (double) HttpURLConnection.HTTP_MOVED_PERM,
            (double) HttpURLConnection.HTTP_MOVED_TEMP,
            (double) HttpURLConnection.HTTP_SEE_OTHER,
            307.0d,
            308.0d);

    /**
     * Identity of one observed Document request; born is the serial at first sighting and stays
     * fixed through redirects.
     */
    static final class Receipt {
        private final Object owner;
        final String loader;
        final long born;
        private int redirects;
        /**
         * Cleared by disable() so Links that still hold the receipt stop trusting it; volatile
         * because Link methods read it without the worker check.
         */
        private volatile boolean valid = true;

        Receipt(Object owner, String loader, long born) {
            this.owner = owner;
            this.loader = loader;
            this.born = born;
        }
    }

    /**
     * Thrown by current() after close(); issuedBy compares the private owner token by identity to
     * tell whether this instance was the one closed.
     */
    static final class Closed extends IOException {
        private final Object owner;

        private Closed(Object owner) {
            super("cdp_request_owner_closed");
            this.owner = owner;
        }

        boolean issuedBy(MdoBrowserCdpNetworkRequests source) {
            return source != null && owner == source.owner;
        }
    }

    /**
     * A navigation command together with the serial it must postdate; receipts born at or before
     * after cannot belong to it.
     */
    private static final class Command {
        final long after;
        final MdoBrowserCdpSession.Navigation navigation;
        final String reference;
        final MdoBrowserCdpNetworkFrames.Origin epoch;

        Command(long after, MdoBrowserCdpSession.Navigation navigation,
                String reference, MdoBrowserCdpNetworkFrames.Origin epoch) {
            this.after = after;
            this.navigation = navigation;
            this.reference = reference;
            this.epoch = epoch;
        }

        /**
         * Stays a candidate while its navigation has no result yet, or once it finished
         * acknowledged, ok and as a known download with a loader present; any other finished
         * result drops it.
         */
        boolean eligible() {
            MdoBrowserCdpSession.NavigationResult result =
                    navigation.result();
            return result == null || result.acknowledged && result.ok
                    && result.downloadKnown && result.download
                    && result.loaderPresent;
        }
    }

    private final String root;
    /**
     * The constructing thread becomes the only thread allowed through current().
     */
    private final Thread worker = Thread.currentThread();
    private final Object owner = new Object();
    private final Map<String, Receipt> requests =
            new LinkedHashMap<String, Receipt>();
    private final Map<String, Receipt> loaders =
            new LinkedHashMap<String, Receipt>();
    /**
     * Links still waiting for their request's first event; a slot is emptied once its Link is
     * resolved or no longer awaiting.
     */
    private final Link[] pending = new Link[COMMANDS];
    private final Command[] commands = new Command[COMMANDS];
    /**
     * Bumped for each new receipt and each accepted redirect, so a larger born value means the
     * request was seen later.
     */
    private long serial;
    private int commandCount;
    private volatile boolean closed;
    private volatile String fault;

    MdoBrowserCdpNetworkRequests(String root) {
        if (!MdoBrowserCdpNetworkFrames.identity(root)) {
            throw new IllegalArgumentException("Invalid original root");
        }
        this.root = root;
    }

    /**
     * Guard at the top of each stateful entry point: the wrong thread fails with a plain
     * IOException, a closed instance with Closed so callers can match the owner.
     */
    private void current() throws IOException {
        if (Thread.currentThread() != worker) {
            throw new IOException("cdp_wrong_worker");
        }
        if (closed) {
            throw new Closed(owner);
        }
    }

    /**
     * admit accepts after only within 0..serial, so a value read here marks a point that later
     * receipts strictly exceed.
     */
    long revision() throws IOException {
        current();
        return serial;
    }

    String failure() {
        return fault;
    }

    /**
     * Invalidates every receipt before clearing so outstanding Links fail their validity checks;
     * afterwards event and admit do nothing and link returns null, since each tests fault first.
     */
    private void disable(String value) {
        fault = value;
        for (Receipt receipt : requests.values()) {
            receipt.valid = false;
        }
        requests.clear();
        loaders.clear();
        Arrays.fill(pending, null);
        Arrays.fill(commands, null);
        commandCount = 0;
    }

    @Override
    public void event(String method, String sessionId, JSONObject payload)
            throws IOException {
        current();
        // Only Document requests of the root frame on the main session (null session id) are
        // tracked; everything else, and every event after a fault, is ignored.
        if (fault != null || !method.equals("Network.requestWillBeSent")
                || sessionId != null
                || !"Document".equals(payload.opt("type"))
                || !root.equals(payload.opt("frameId"))) {
            return;
        }
        Object requested = payload.opt("requestId");
        Object loaderValue = payload.opt("loaderId");
        // Ids that fail the identity check disable tracking instead of being skipped.
        if (!MdoBrowserCdpNetworkFrames.identity(requested)
                || !MdoBrowserCdpNetworkFrames.identity(loaderValue)) {
            disable("cdp_request_metadata_invalid");
            return;
        }
        String request = (String) requested;
        Receipt receipt = requests.get(request);
        // A redirect repeats the request id with redirectResponse; its status must be one of the
        // five redirect codes, else tracking is disabled.
        boolean redirect = payload.has("redirectResponse");
        if (redirect) {
            Object response = payload.opt("redirectResponse");
            Object status = response instanceof JSONObject
                    ? ((JSONObject) response).opt("status") : null;
            if (!(status instanceof Number)
                    || !REDIRECT_STATUS.contains(
                            ((Number) status).doubleValue())) {
                disable("cdp_request_redirect_invalid");
                return;
            }
        }
        if (receipt != null) {
            // A known id may reappear only as a redirect on the same loader, up to REDIRECTS
            // times; e.g. a third redirect raises redirects to 3 and bumps serial, while a repeat
            // without redirectResponse or with a new loader disables tracking.
            if (redirect && receipt.loader.equals(loaderValue)
                    && ++receipt.redirects <= REDIRECTS) {
                serial++;
            } else {
                disable("cdp_request_identity_rebound");
            }
            return;
        }
        String loader = (String) loaderValue;
        // A loader already bound to another request id would let two ids share one loader.
        if (loaders.containsKey(loader)) {
            disable("cdp_request_loader_rebound");
            return;
        }
        if (requests.size() >= LIMIT) {
            disable("cdp_request_identity_limit");
            return;
        }
        // Pre-increment, so the first receipt is born at 1, above an after of 0.
        receipt = new Receipt(owner, loader, ++serial);
        requests.put(request, receipt);
        loaders.put(loader, receipt);
        // Sweeps pending: stale Links are dropped, and a Link waiting on this id is resolved and
        // released.
        for (int i = 0; i < pending.length; i++) {
            if (pending[i] == null) {
                continue;
            }
            if (!pending[i].awaiting()) {
                pending[i] = null;
            } else if (pending[i].requestId.equals(requested)) {
                pending[i].resolve(receipt);
                pending[i] = null;
            }
        }
    }

    void admit(long after, MdoBrowserCdpSession.Navigation navigation,
            String reference, MdoBrowserCdpNetworkFrames.Origin epoch)
            throws IOException {
        current();
        if (fault != null) {
            return;
        }
        // An after above serial would name a future point that no receipt could be proven against.
        if (after < 0 || after > serial || navigation == null
                || navigation.receiptOnly
                || !MdoBrowserCdpNetworkFrames.identity(reference)
                || epoch == null || !epoch.root || epoch.document.isEmpty()) {
            throw new IOException("cdp_request_command_invalid");
        }
        // The same navigation object, compared by identity, cannot be admitted twice.
        for (int i = 0; i < commandCount; i++) {
            if (commands[i].navigation == navigation) {
                throw new IOException("cdp_request_command_replayed");
            }
        }
        Command command = new Command(
                after, navigation, reference, epoch);
        // Compacts in place, keeping order, and removes commands that finished as non-downloads.
        int live = 0;
        for (int i = 0; i < commandCount; i++) {
            Command old = commands[i];
            if (old.eligible()) {
                commands[live++] = old;
            }
        }
        Arrays.fill(commands, live, commandCount, null);
        commandCount = live;
        // With all 32 still eligible, the oldest at index 0 is shifted out; e.g. a count of 32
        // becomes 31, then the new command makes it 32 again.
        if (commandCount == COMMANDS) {
            System.arraycopy(commands, 1, commands, 0, COMMANDS - 1);
            commandCount--;
        }
        commands[commandCount++] = command;
    }

    Link link(String requested, String frame) throws IOException {
        current();
        Receipt receipt = requested == null ? null : requests.get(requested);
        // Returns null rather than throwing on a fault, bad id, foreign frame, empty command
        // window or invalidated receipt.
        if (fault != null
                || !MdoBrowserCdpNetworkFrames.identity(requested)
                || !root.equals(frame) || commandCount == 0
                || receipt != null
                        && (receipt.owner != owner || !receipt.valid)) {
            return null;
        }
        // Snapshot of the command window, so later admit calls do not change this Link's
        // candidates.
        Command[] copy = Arrays.copyOf(commands, commandCount);
        if (receipt != null) {
            // For an already seen request, at least one eligible command must have been admitted
            // before the receipt's birth, e.g. born 7 against after 5.
            boolean proven = false;
            for (Command command : copy) {
                if (command.eligible() && receipt.born > command.after) {
                    proven = true;
                }
            }
            return proven ? new Link(owner, requested, receipt, copy, root)
                    : null;
        }
        // Frees stale slots while scanning and keeps the last free index; a full table of awaiting
        // Links disables tracking.
        int free = -1;
        for (int i = 0; i < pending.length; i++) {
            if (pending[i] != null && !pending[i].awaiting()) {
                pending[i] = null;
            }
            if (pending[i] == null) {
                free = i;
            }
        }
        if (free < 0) {
            disable("cdp_request_pending_limit");
            return null;
        }
        Link link = new Link(owner, requested, null, copy, root);
        pending[free] = link;
        return link;
    }

    @Override
    public void close() {
        closed = true;
        // From another thread while the worker is alive, only the flag is set and the worker's
        // next guarded call throws Closed; the collections are cleared here only on the worker or
        // after it has died.
        if (Thread.currentThread() != worker && worker.isAlive()) {
            return;
        }
        requests.clear();
        loaders.clear();
        Arrays.fill(pending, null);
        Arrays.fill(commands, null);
        commandCount = 0;
    }

    /**
     * Binds one request id to the commands that were live when link() ran; its fields are volatile
     * or atomic because its methods skip the worker check.
     */
    static final class Link {
        private final Object owner;
        private final String requestId;
        private volatile Receipt request;
        private final Command[] candidates;
        private final String frame;
        private final AtomicReference<String> proved =
                new AtomicReference<String>();
        private volatile boolean retired;

        private Link(
                Object owner, String requestId, Receipt request,
                Command[] candidates, String frame) {
            this.owner = owner;
            this.requestId = requestId;
            this.request = request;
            this.candidates = candidates;
            this.frame = frame;
        }

        /**
         * Ignored once retired or for an invalidated receipt, so a late event cannot revive a
         * dropped Link.
         */
        private void resolve(Receipt value) {
            if (!retired && value.owner == owner && value.valid) {
                request = value;
            }
        }

        /**
         * Waiting only while unresolved, not retired, and at least one candidate can still end as
         * a download.
         */
        private boolean awaiting() {
            if (retired || request != null) {
                return false;
            }
            for (Command command : candidates) {
                if (command.eligible()) {
                    return true;
                }
            }
            return false;
        }

        void retire() {
            retired = true;
        }

        /**
         * A proven reference is cached, so later invalidation of the receipt does not change it.
         */
        String reference() {
            String known = proved.get();
            if (known != null) {
                return known;
            }
            Receipt value = request;
            if (value == null || !value.valid) {
                return null;
            }
            String found = null;
            // Only commands admitted before the receipt was born count; if any of them has no
            // result yet, the answer is deferred by returning null.
            for (Command command : candidates) {
                if (value.born <= command.after) {
                    continue;
                }
                MdoBrowserCdpSession.NavigationResult result =
                        command.navigation.result();
                if (result == null) {
                    return null;
                }
                if (command.navigation.matchesDownloadLoader(
                        frame, value.loader)) {
                    // Two commands matching the same loader make the reference ambiguous, so none
                    // is given.
                    if (found != null) {
                        return null;
                    }
                    found = command.reference;
                }
            }
            // compareAndSet keeps the first proof if two threads race.
            if (found != null && value.valid) {
                proved.compareAndSet(null, found);
            }
            return proved.get();
        }

        /**
         * Returns the shared epoch of the commands that could own this request, null if there are
         * none, and throws when two of them disagree on frame or document.
         */
        MdoBrowserCdpNetworkFrames.Origin epoch() throws IOException {
            MdoBrowserCdpNetworkFrames.Origin value = null;
            Receipt proof = request;
            for (Command command : candidates) {
                // With a valid receipt, commands older than its birth or finished on a different
                // loader are skipped; without one, every eligible command is kept.
                if (!command.eligible() || proof != null && proof.valid
                        && (proof.born <= command.after
                        || command.navigation.result() != null
                                && !command.navigation.matchesDownloadLoader(
                                        frame, proof.loader))) {
                    continue;
                }
                if (value != null && (!value.frame.equals(command.epoch.frame)
                        || !value.document.equals(
                                command.epoch.document))) {
                    throw new IOException("download_frame_unproven");
                }
                value = command.epoch;
            }
            return value;
        }
    }
}
