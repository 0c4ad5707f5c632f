/*
 * Runs a broker, confined to the thread that constructs it, over a browser-level CDP session. The
 * session enables auto-attach with wait-for-debugger for page targets, so each new popup arrives
 * paused and is held as a candidate until it is attributed to a registered opener. Callers
 * register openers, arm, and then drive the broker with repeated turn calls, while session events
 * flow back through event, which creates candidates, routes child-session traffic to source or
 * document peers, and tracks detaches. proveNative ties a claimed native child to exactly one
 * protected candidate and creates a Handoff, through which activation, binding and human detach
 * are requested and later carried out on worker turns. A process-wide reference lets only one
 * armed broker exist at a time, and it stays blocked when a broker closes without confirming that
 * auto-attach was turned off.
 */
package org.bratedex.android;

import android.os.SystemClock;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The thread-owned boundary that catches popups opened by registered sources. */
final class MdoBrowserCdpPopupBroker implements AutoCloseable {
    /**
     * Lifecycle values for state: NEW until arm, STARTING while connecting and enabling
     * auto-attach, ARMED while serving turns, STOPPING while disarm sends the disabling call,
     * STOPPED after a confirmed disarm, and FAILED after fail or a failed session close.
     */
    private static final int NEW = 0;
    private static final int STARTING = 1;
    private static final int ARMED = 2;
    private static final int STOPPING = 3;
    private static final int STOPPED = 4;
    private static final int FAILED = 5;
    // Failed cleanup may have left popup auto-attach enabled, so this blocks
    // every later broker in the process.
    private static final Object UNCERTAIN = new Object();
    /**
     * Holds the broker that currently owns popup auto-attach in this process, UNCERTAIN after an
     * unconfirmed close, or null. arm claims it with compareAndSet from null, and disarm and close
     * only change it while this broker still holds it.
     */
    private static final AtomicReference<Object> PROCESS = new AtomicReference<>();

    /**
     * Opens the browser session within remainingMs. current lets the session ask whether the
     * broker still owns it, and events receives the session's CDP events; arm passes this broker's
     * current and event methods.
     */
    interface Connector {
        MdoBrowserCdpSession open(int remainingMs, BooleanSupplier current,
                MdoBrowserCdpSession.Events events) throws IOException;
    }

    /**
     * Default connector: endpoint discovery spends part of the budget, and only what is left is
     * passed on to open the session.
     */
    private static final Connector NATIVE = (remainingMs, current, events) -> {
        long discoveryStart = SystemClock.elapsedRealtime();
        MdoBrowserCdpNative.BrowserEndpoint endpoint = MdoBrowserCdpNative
                .browserEndpoint(remainingMs);
        long discoveryElapsed = SystemClock.elapsedRealtime() - discoveryStart;
        // At least 10 ms must remain after discovery, and a negative elapsed time means the clock
        // went backwards. With remainingMs 500, discovery taking 480 ms passes (480 is not above
        // 490) and leaves 20 ms, while 495 ms times out.
        if (discoveryElapsed < 0L || discoveryElapsed > remainingMs - 10) {
            throw new IOException("cdp_popup_broker_timeout");
        }
        // The int cast cannot overflow here, because elapsed is at most remainingMs minus 10.
        return MdoBrowserCdpSession.openBrowser(endpoint,
                remainingMs - (int) discoveryElapsed, current, events);
    };

    /** One opener whose popups the broker may attribute. */
    static final class Registration implements AutoCloseable {
        /**
         * Cleared by close, after which the registration is never current again and the next prune
         * drops it.
         */
        private final AtomicBoolean active = new AtomicBoolean(true);
        /**
         * Set only for an opener registered through register, in which case handoff and attached
         * are null.
         */
        private final MdoBrowserCdpBinding.Network.PopupSource source;
        private final String target;
        /**
         * Set together with attached only for an opener inside an activated popup, created by
         * registerAttached, in which case source is null.
         */
        private final Handoff handoff;
        private final MdoBrowserCdpPopupNative.Source attached;

        private Registration(MdoBrowserCdpBinding.Network.PopupSource source, String target) {
            this.source = source;
            this.target = target;
            handoff = null;
            attached = null;
        }

        private Registration(Handoff handoff, MdoBrowserCdpPopupNative.Source attached,
                String target) {
            source = null;
            this.handoff = handoff;
            this.attached = attached;
            this.target = target;
        }

        /**
         * A plain opener defers to its popup source. An attached opener also needs its handoff to
         * be current and still owning that native source, and the source itself to be current.
         */
        boolean current() {
            return active.get() && (source != null
                    ? source.current()
                    : handoff.current() && handoff.owns(attached) && attached.current());
        }

        /**
         * Lease ownership follows the same split: a plain opener asks its source, while an
         * attached opener compares the lease of its native source by identity.
         */
        boolean owns(MdoBrowserCdpMarker.Lease lease) {
            return current() && (source != null ? source.owns(lease) : attached.lease == lease);
        }

        @Override
        public void close() {
            active.set(false);
        }
    }

    /** Cross-service one-shot that lets a proven native creation cross into popup CDP control. */
    static final class Handoff implements AutoCloseable {
        /**
         * Set by retireAuthority. It ends eligibility, and together with committed it marks the
         * handoff as retiring.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Flips once in commit. takeControl, prepareControl and activate all require it, and
         * draining needs it through retiring.
         */
        private final AtomicBoolean committed = new AtomicBoolean();
        /**
         * Clock reading taken at the first retireAuthority; a retiring handoff stays drainable for
         * 5000 ms after it.
         */
        private final AtomicReference<Long> closeBorn = new AtomicReference<>();
        /**
         * Set by finishDetached when the broker finally drops the candidate, after its root target
         * and every child session are gone.
         */
        private final AtomicBoolean detached = new AtomicBoolean();
        /**
         * The promotion installed by reserve; it can be set only once, from null, and ownership
         * checks compare against it by identity.
         */
        private final AtomicReference<MdoBrowserCdpPopupNative.Promotion> nativeOwner =
                new AtomicReference<>();
        /**
         * Set once by activate; serviceManaged skips any candidate whose handoff lacks it.
         */
        private final AtomicBoolean activationRequested = new AtomicBoolean();
        /**
         * Set by serviceManaged once the paused target resumes, or on the first failure while
         * servicing it. bindDocument and registerAttached require an ok result here.
         */
        private final AtomicReference<MdoBrowserCdpSession.ControlResult> activationResult =
                new AtomicReference<>();
        /**
         * The first failure of the activated flow, from serviceManaged or sourceFailure;
         * registerAttached refuses new openers once it is set.
         */
        private final AtomicReference<MdoBrowserCdpSession.ControlResult> flowFailure =
                new AtomicReference<>();
        /**
         * Counts the protected requests that serviceManaged continued for this popup.
         */
        private final AtomicInteger continuedRequests = new AtomicInteger();
        /**
         * Set by admitNetwork or when a document peer delivers a response. It lifts the 15000 ms
         * age limit in eligible and in prune.
         */
        private final AtomicBoolean networkAdmitted = new AtomicBoolean();
        /**
         * Set once by detachForHuman; retireHuman does the steps on later turns and writes
         * humanDetachResult.
         */
        private final AtomicBoolean humanDetachRequested = new AtomicBoolean();
        private final AtomicReference<MdoBrowserCdpSession.ControlResult> humanDetachResult =
                new AtomicReference<>();
        /**
         * Identity of the native child taken at creation; reserve accepts only a child that
         * matches it.
         */
        private final Object proof;
        /**
         * The broker's own closed flag, shared so that closing the broker ends this handoff too.
         */
        private final AtomicBoolean brokerClosed;
        /**
         * proveNative passes the candidate's birth time, so the 15000 ms window counts from when
         * the popup attached, not from when the handoff was made.
         */
        private final long born;
        private final LongSupplier clock;

        private Handoff(MdoBrowserCdpPopupNative.Child child, AtomicBoolean brokerClosed, long born,
                LongSupplier clock) {
            proof = child.proofIdentity();
            this.brokerClosed = brokerClosed;
            this.born = born;
            this.clock = clock;
        }

        /**
         * Eligible while not cancelled, the broker is open and the popup is under 15000 ms old, or
         * older once network is admitted; a clock that throws or runs backwards makes it
         * ineligible. With born 1000 and a clock of 17000, age is 16000, so only networkAdmitted
         * keeps it eligible.
         */
        private boolean eligible() {
            try {
                long age = clock.getAsLong() - born;
                return !cancelled.get() && !brokerClosed.get() && age >= 0L
                        && (age < 15000L || networkAdmitted.get());
            } catch (RuntimeException | Error failure) {
                return false;
            }
        }

        /**
         * Installs p as native owner once, after checking that the child matches the creation
         * proof, is current with an ok proof, and that p matches the child. Any failed check,
         * including a second reserve, throws without changing the owner.
         */
        void reserve(MdoBrowserCdpPopupNative.Child child, MdoBrowserCdpPopupNative.Promotion p)
                throws IOException {
            if (!eligible() || child == null || !child.matchesProof(proof) || !child.current()
                    || child.proof() == null || !child.proof().ok || p == null
                    || !p.matches(child) || !nativeOwner.compareAndSet(null, p)) {
                throw problem("cdp_popup_handoff_unavailable");
            }
            // Eligibility is checked again after the install; if it lapsed in between, close
            // releases the promotion that was just installed.
            if (!eligible()) {
                close();
                throw problem("cdp_popup_handoff_unavailable");
            }
        }

        /**
         * Only the reserved promotion can commit, and only once. A mismatch or a replay closes the
         * handoff, so a second commit also ends the first one.
         */
        void commit(MdoBrowserCdpPopupNative.Promotion p) throws IOException {
            if (nativeOwner.get() != p || !committed.compareAndSet(false, true)) {
                close();
                throw problem("cdp_popup_handoff_unavailable");
            }
            // A commit that finds the handoff no longer current closes it at once; committed stays
            // true, so the handoff then counts as retiring.
            if (!current()) {
                close();
                throw problem("cdp_popup_handoff_unavailable");
            }
        }

        /**
         * True once committed, or while a reserved promotion is current. From then on
         * Candidate.current and mayBelongTo defer to the handoff instead of the openers.
         */
        boolean transferred() {
            MdoBrowserCdpPopupNative.Promotion owner = nativeOwner.get();
            return committed.get() || owner != null && owner.current();
        }

        /**
         * Current means still eligible and holding a promotion that is itself current.
         */
        boolean current() {
            MdoBrowserCdpPopupNative.Promotion owner = nativeOwner.get();
            return eligible() && owner != null && owner.current();
        }

        /**
         * Retiring means committed and then cancelled. Such a handoff is no longer current, but
         * the broker keeps serving its cleanup while retirementCurrent holds.
         */
        boolean retiring() {
            return committed.get() && cancelled.get();
        }

        boolean detached() {
            return detached.get();
        }

        /**
         * A clock failure makes the handoff not draining; session calls receive this method as a
         * supplier.
         */
        boolean draining() {
            try {
                return retiring() && !brokerClosed.get() && retirementCurrent(clock.getAsLong());
            } catch (RuntimeException | Error failure) {
                return false;
            }
        }

        /**
         * Retirement is current for 5000 ms after closeBorn and while the native owner has not
         * failed, and never without a timestamp. With closeBorn 20000, now 24999 passes and now
         * 25000 fails; retiringCandidate turns that lapse into a broker failure.
         */
        private boolean retirementCurrent(long now) {
            Long closed = closeBorn.get();
            MdoBrowserCdpPopupNative.Promotion owner = nativeOwner.get();
            return closed != null && now - closed >= 0L && now - closed < 5000L
                    && owner != null && !owner.failed();
        }

        boolean owns(MdoBrowserCdpPopupNative.Promotion p) {
            return p != null && nativeOwner.get() == p;
        }

        /**
         * Both control paths need a committed handoff and the very promotion that reserved it,
         * then delegate to the promotion with this handoff as proof.
         */
        void takeControl(MdoBrowserCdpPopupNative.Promotion p) throws IOException {
            if (!committed.get() || !owns(p)) {
                throw problem("cdp_popup_human_owner_invalid");
            }
            p.takeControl(this);
        }

        MdoBrowserCdpPopupNative.HumanControl prepareControl(
                MdoBrowserCdpPopupNative.Promotion p, WebView view) throws IOException {
            if (!committed.get() || !owns(p)) {
                throw problem("cdp_popup_human_owner_invalid");
            }
            return p.prepareControl(this, view);
        }

        /** Requests a one-time detach; the broker performs it on a later worker turn. */
        void detachForHuman(MdoBrowserCdpPopupNative.Promotion p) throws IOException {
            // The promotion must already have passed to human control and the handoff must be
            // draining, which means committed, cancelled and inside its 5000 ms retirement window.
            if (!owns(p) || !p.humanTransferred() || !draining()) {
                throw problem("cdp_popup_human_owner_invalid");
            }
            // Only the request flag is set here, and a second request is refused; success or
            // failure shows up later in humanDetachResult.
            if (!humanDetachRequested.compareAndSet(false, true)) {
                throw problem("cdp_popup_human_detach_replayed");
            }
        }

        MdoBrowserCdpSession.ControlResult humanDetachResult() {
            return humanDetachResult.get();
        }

        /**
         * True only after a requested detach succeeded and finishDetached has also marked the
         * handoff detached.
         */
        boolean humanDetached() {
            MdoBrowserCdpSession.ControlResult result = humanDetachResult.get();
            return humanDetachRequested.get() && result != null && result.ok && detached.get();
        }

        /**
         * Document and source ownership are decided by the native object itself, matched against
         * the reserved promotion.
         */
        boolean owns(MdoBrowserCdpPopupNative.Document document) {
            return document != null && document.matches(nativeOwner.get());
        }

        boolean owns(MdoBrowserCdpPopupNative.Source source) {
            return source != null && source.matches(nativeOwner.get());
        }

        /**
         * Same effect as a delivered response: the handoff, and its candidate in prune, outlive
         * the 15000 ms window.
         */
        void admitNetwork() {
            networkAdmitted.set(true);
        }

        /**
         * Activation is only a request. A later serviceManaged turn resumes the paused target and
         * records activationResult, and a second request is refused.
         */
        void activate() throws IOException {
            if (!committed.get() || !current()) {
                throw problem("cdp_popup_activation_unavailable");
            }
            if (!activationRequested.compareAndSet(false, true)) {
                throw problem("cdp_popup_activation_replayed");
            }
        }

        MdoBrowserCdpSession.ControlResult activationResult() {
            return activationResult.get();
        }

        MdoBrowserCdpSession.ControlResult flowFailure() {
            return flowFailure.get();
        }

        /**
         * Keeps only the first failure. IOException messages pass through safe, other throwables
         * become a generic code, and protocol code and possible effect are taken from a session
         * Failure when one is given.
         */
        void sourceFailure(Throwable failure) {
            String code = failure instanceof IOException ? safe(failure.getMessage())
                    : "cdp_worker_failed";
            flowFailure.compareAndSet(null, new MdoBrowserCdpSession.ControlResult(false, code,
                    failure instanceof MdoBrowserCdpSession.Failure
                            ? ((MdoBrowserCdpSession.Failure) failure).protocolCode : 0,
                    failure instanceof MdoBrowserCdpSession.Failure
                            && ((MdoBrowserCdpSession.Failure) failure).effectMayHaveOccurred));
        }

        int continuedRequests() {
            return continuedRequests.get();
        }

        /**
         * closeBorn is stamped before cancelled is set, so any check that sees the handoff
         * retiring also finds its timestamp. If the clock throws, the handoff is cancelled without
         * a window and never drains.
         */
        void retireAuthority() {
            if (!cancelled.get()) {
                try {
                    closeBorn.compareAndSet(null, clock.getAsLong());
                } catch (RuntimeException | Error ignored) {
                    // Authority is cancelled even without a retirement timestamp.
                }
                cancelled.set(true);
            }
        }

        @Override
        public void close() {
            // A repeated close skips the retirement step but closes the reserved promotion again.
            retireAuthority();
            MdoBrowserCdpPopupNative.Promotion owner = nativeOwner.get();
            if (owner != null) {
                owner.close();
            }
        }
    }

    /** A paused popup target awaiting attribution to one of its possible openers. */
    static final class Candidate {
        /**
         * Shared empty array used once openers are dropped; current then treats the candidate as
         * current only through a current handoff.
         */
        private static final Registration[] NO_OPENERS = new Registration[0];
        /**
         * Random per-candidate identifier, independent of the CDP target id.
         */
        final String id = "popup-candidate-" + UUID.randomUUID();
        /**
         * Every registration that was current when the paused target attached; any one of them may
         * have opened it until proveNative names one.
         */
        private volatile Registration[] possibleOpeners;
        /**
         * Set by proveNative to the registration whose native child matched, and cleared again on
         * transfer or retirement.
         */
        private volatile Registration provenOpener;
        /**
         * The session's record of the paused target. It stays with the candidate for cleanup even
         * after the handoff transfers.
         */
        private final MdoBrowserCdpSession.AttachedTarget original;
        /**
         * Clock time at attach; prune expires the candidate 15000 ms after it unless its handoff
         * admitted network.
         */
        private final long born;
        private final AtomicBoolean brokerClosed;
        /**
         * Paired with protection: requestProtection flips this flag once, and protect,
         * refuseProtection or retirement then write exactly one result.
         */
        private final AtomicBoolean protectionRequested = new AtomicBoolean();
        private final AtomicReference<MdoBrowserCdpSession.ControlResult> protection =
                new AtomicReference<>();
        /**
         * Set by retired and checked first in current, so a retired candidate is never current
         * again.
         */
        private volatile boolean retired;
        private volatile DocumentPeer documentPeer;
        private volatile MdoBrowserCdpPopupSource sourcePeer;
        /**
         * Set by DocumentPeer.downloads and disconnected on retirement; serviceManaged gives it
         * turns when no source peer is bound.
         */
        private MdoBrowserCdpDownloads.Connection downloads;
        /**
         * Set when the root session detaches; finishDetached removes the candidate once no child
         * session of it remains.
         */
        private boolean rootDetached;
        private volatile Handoff handoff;
        /**
         * Set just before protectAttachedTarget runs, so a retirement answering a pending request
         * reports whether an effect may have occurred.
         */
        private volatile boolean protectionStarted;
        /**
         * nativeChild and nativeBound are set by proveNative and dropped on transfer or
         * retirement; unbound and proveNative treat a null nativeBound as not yet claimed.
         */
        private volatile MdoBrowserCdpPopupNative.Child nativeChild;
        private volatile MdoBrowserCdpBinding.Network nativeBound;
        /**
         * Copied from the native claim in proveNative and passed to the source peer in bindSource.
         */
        private String sourceFrame;
        private String sourceLoader;

        private Candidate(Registration[] openers,
                MdoBrowserCdpSession.AttachedTarget original, long born,
                AtomicBoolean brokerClosed) {
            possibleOpeners = openers;
            this.original = original;
            this.born = born;
            this.brokerClosed = brokerClosed;
        }

        /**
         * A retired candidate or closed broker is never current. After transfer only the handoff
         * counts, and after proof the proven opener or a current handoff counts.
         */
        boolean current() {
            if (retired || brokerClosed.get()) {
                return false;
            }
            Handoff activeHandoff = handoff;
            if (activeHandoff != null && activeHandoff.transferred()) {
                // Once transferred, only the handoff decides currency.
                return activeHandoff.current();
            }
            Registration provenAuthor = provenOpener;
            if (provenAuthor != null) {
                return provenAuthor.current()
                        || activeHandoff != null && activeHandoff.current();
            }
            // Before proof every possible opener must still be current, since any of them may be
            // the author; losing one falls back to the handoff. An empty array is current only
            // through a current handoff.
            Registration[] openers = possibleOpeners;
            for (Registration opener : openers) {
                if (!opener.current()) {
                    return activeHandoff != null && activeHandoff.current();
                }
            }
            return openers.length != 0 || activeHandoff != null && activeHandoff.current();
        }

        /**
         * A transferred candidate belongs to no registration, a proven one only to its author, and
         * an unproven one to any of its possible openers, compared by identity.
         */
        boolean mayBelongTo(Registration opener) {
            Handoff activeHandoff = handoff;
            if (activeHandoff != null && activeHandoff.transferred()) {
                return false;
            }
            Registration provenAuthor = provenOpener;
            if (provenAuthor != null) {
                return provenAuthor == opener;
            }
            Registration[] openers = possibleOpeners;
            for (Registration candidate : openers) {
                if (candidate == opener) {
                    return true;
                }
            }
            return false;
        }

        boolean unbound() {
            return nativeBound == null;
        }

        /**
         * Proven either through a current handoff or, before one exists, through a current native
         * child whose bound network is still physically current.
         */
        boolean nativeChildProven() {
            MdoBrowserCdpBinding.Network bound = nativeBound;
            MdoBrowserCdpPopupNative.Child child = nativeChild;
            Handoff activeHandoff = handoff;
            return current()
                    && (activeHandoff != null && activeHandoff.current()
                    || bound != null && child != null && child.current()
                    && bound.physicalCurrent());
        }

        /** Requests protection at most once for this target. */
        boolean requestProtection() throws IOException {
            // A retired candidate throws instead of returning false; false means a result already
            // exists or protection was requested before.
            if (!current()) {
                throw problem("cdp_popup_candidate_retired");
            }
            return protection.get() == null
                    && protectionRequested.compareAndSet(false, true);
        }

        boolean protectionRequested() {
            return protectionRequested.get();
        }

        MdoBrowserCdpSession.ControlResult protection() {
            return protection.get();
        }

        /**
         * Both counts come from the session's record; protect uses the request count to report a
         * possible effect on failure.
         */
        int retainedRequestCount() {
            return original.retainedRequestCount();
        }

        int retainedResponseCount() {
            return original.retainedResponseCount();
        }

        /**
         * Called from prune on every candidate. After transfer it drops the openers and the native
         * binding, so no registration can claim this popup any more.
         */
        private void reconcileHandoff() {
            Handoff activeHandoff = handoff;
            if (activeHandoff != null && activeHandoff.transferred()) {
                // Keep the original CDP-session bookkeeping for cleanup, but drop
                // the openers and the native binding.
                possibleOpeners = NO_OPENERS;
                provenOpener = null;
                MdoBrowserCdpBinding.Network bound = nativeBound;
                nativeBound = null;
                nativeChild = null;
                if (bound != null) {
                    bound.close();
                }
            }
        }

        /**
         * Tears the candidate down in a fixed order: source peer, download connection, document
         * peer, handoff, openers and finally the native binding, nulling each field before closing
         * it.
         */
        private void retired() {
            retired = true;
            MdoBrowserCdpPopupSource oldSource = sourcePeer;
            sourcePeer = null;
            if (oldSource != null) {
                oldSource.close();
            }
            sourceFrame = null;
            sourceLoader = null;
            MdoBrowserCdpDownloads.Connection oldDownloads = downloads;
            downloads = null;
            if (oldDownloads != null) {
                oldDownloads.disconnect();
            }
            DocumentPeer document = documentPeer;
            documentPeer = null;
            if (document != null) {
                document.retire();
            }
            Handoff activeHandoff = handoff;
            if (activeHandoff != null) {
                activeHandoff.close();
            }
            possibleOpeners = NO_OPENERS;
            provenOpener = null;
            // A pending protection request is answered with a retired result that carries whether
            // protectAttachedTarget had started; an existing result is kept.
            if (protectionRequested.get()) {
                protection.compareAndSet(null, new MdoBrowserCdpSession.ControlResult(false,
                        "cdp_popup_candidate_retired", 0, protectionStarted));
            }
            MdoBrowserCdpBinding.Network bound = nativeBound;
            nativeBound = null;
            if (bound != null) {
                bound.close();
            }
            nativeChild = null;
        }
    }

    /** The peer through which one attached popup document is driven. */
    static final class DocumentPeer implements MdoBrowserCdpBinding.Peer {
        /**
         * The host broker supplies the worker guard, the shared session and the broker-wide
         * child-session maps.
         */
        private final MdoBrowserCdpPopupBroker host;
        private final Candidate candidate;
        private final Handoff handoff;
        private final MdoBrowserCdpPopupNative.Document document;
        private final AtomicBoolean closed = new AtomicBoolean();
        /**
         * Single listener set by observe; an event arriving while it is unset fails with a
         * listener error.
         */
        private volatile MdoBrowserCdpSession.Events receiver;
        /**
         * Child sessions admitted through admitChild, mapped to their parent session; calls may
         * name only these.
         */
        private final Map<String, String> children = new HashMap<>();
        /**
         * Every child session announced to this document by an attach event, mapped to its parent
         * session, or to null for the popup's root.
         */
        private final Map<String, String> nativeChildren = new HashMap<>();
        /**
         * Children whose detach arrived; each is retired once no recorded child names it as
         * parent.
         */
        private final Set<String> detachedChildren = new HashSet<>();
        /**
         * Set once by controller; close clears it and retires its response origins.
         */
        private volatile MdoBrowserCdpBinding binding;
        /**
         * admitting and parent are set only while an attach event is delivered to the listener, so
         * admitChild called from inside that callback can accept only that child.
         */
        private String admitting;
        private String parent;
        /**
         * First listener failure code; once set, guard and any pending call fail with it.
         */
        private volatile String fault;

        private DocumentPeer(MdoBrowserCdpPopupBroker host, Candidate candidate,
                MdoBrowserCdpPopupNative.Document document) {
            this.host = host;
            this.candidate = candidate;
            handoff = candidate.handoff;
            this.document = document;
        }

        /**
         * Broker checks come first (worker thread, open broker, current owner), then this
         * document's fault, then that the peer, its handoff and the native document are all still
         * current.
         */
        private void guard() throws IOException {
            host.guard();
            if (fault != null) {
                throw problem(fault);
            }
            if (closed.get() || !handoff.current() || !document.current()) {
                throw problem("cdp_popup_document_retired");
            }
        }

        /**
         * Compares the native document by identity, not by content.
         */
        boolean matches(MdoBrowserCdpPopupNative.Document node) {
            return document == node;
        }

        /**
         * True only when this peer was created for that handoff and the handoff still owns the
         * native document.
         */
        boolean belongsTo(Handoff candidateOwner) throws IOException {
            guard();
            return handoff == candidateOwner && candidateOwner.owns(document);
        }

        String target() throws IOException {
            guard();
            return candidate.original.target;
        }

        /**
         * Only one listener can ever be set; a second one is refused even if it is the same
         * object.
         */
        void observe(MdoBrowserCdpSession.Events listener) throws IOException {
            guard();
            if (listener == null || receiver != null) {
                throw problem("cdp_controller_busy");
            }
            receiver = listener;
        }

        /**
         * Only one binding can ever be set; a second one is refused.
         */
        void controller(MdoBrowserCdpBinding promotedBinding) throws IOException {
            guard();
            if (promotedBinding == null || binding != null) {
                throw problem("cdp_controller_busy");
            }
            binding = promotedBinding;
        }

        /**
         * Downloads run through the document only when no source peer is bound and the root frame
         * is ready for a response. The same connection may be attached again, but a different one
         * may not.
         */
        void downloads(MdoBrowserCdpDownloads.Connection connection) throws IOException {
            guard();
            if (candidate.sourcePeer != null) {
                throw problem("cdp_controller_busy");
            }
            if (connection == null || binding == null
                    || !binding.responseReady(binding.rootFrame)) {
                throw problem("cdp_popup_response_admission_required");
            }
            if (candidate.downloads != null && candidate.downloads != connection) {
                throw problem("cdp_controller_busy");
            }
            connection.attach(handoff);
            candidate.downloads = connection;
        }

        /** Returns the binding only while it is ready for the root frame's response. */
        private MdoBrowserCdpBinding responseDocument() {
            // Returns null, rather than throwing, when the peer is closed, faulted or stale, and
            // serviceManaged then passes null to the download connection. A readiness failure
            // closes the peer.
            if (closed.get() || fault != null || !document.current()) {
                return null;
            }
            MdoBrowserCdpBinding current = binding;
            if (current == null) {
                return null;
            }
            try {
                return current.responseReady(current.rootFrame) ? current : null;
            } catch (IOException failure) {
                close();
                return null;
            }
        }

        /** Takes the next attached response once its frame is ready for it. */
        MdoBrowserCdpSession.AttachedResponse nextResponse() throws IOException {
            // The root frame must be ready before any response is looked at; if none is queued,
            // null is returned.
            guard();
            MdoBrowserCdpBinding current = binding;
            if (current == null || !current.responseReady(current.rootFrame)) {
                throw problem("cdp_popup_response_admission_required");
            }
            MdoBrowserCdpResponse next = host.session.peekAttachedResponse(candidate.original);
            if (next == null) {
                return null;
            }
            // A queued response without a frame, or whose frame is not ready, fails before
            // nextAttachedResponse is called.
            if (next.frame == null || !current.responseReady(next.frame)) {
                throw problem("cdp_popup_response_frame_unproven");
            }
            guard();
            String frame = next.frame;
            // The take is gated by three suppliers: the handoff is current, the frame is still
            // ready on an open current document, and the handoff is draining. A readiness failure
            // inside the gate reads as not ready.
            MdoBrowserCdpSession.AttachedResponse response = host.session
                    .nextAttachedResponse(candidate.original, handoff::current, () -> {
                        try {
                            return !closed.get() && document.current()
                                    && current.responseReady(frame);
                        } catch (IOException failure) {
                            return false;
                        }
                    }, handoff::draining);
            // Any delivered response marks the handoff as network-admitted.
            handoff.networkAdmitted.set(true);
            return response;
        }

        @Override
        public JSONObject call(String message, JSONObject arguments, int timeoutMs)
                throws IOException {
            return call(message, arguments, null, timeoutMs, false);
        }

        @Override
        public JSONObject call(String message, JSONObject arguments, String childSessionId,
                int timeoutMs, boolean possiblePageEffect) throws IOException {
            guard();
            // A child session can be named only after admitChild accepted it for this document.
            if (childSessionId != null && !children.containsKey(childSessionId)) {
                throw problem("cdp_popup_document_session_invalid");
            }
            JSONObject result;
            try {
                result = host.session.callAttachedDocument(candidate.original,
                        handoff::current, handoff::draining, message, arguments,
                        childSessionId, timeoutMs, possiblePageEffect);
            } catch (MdoBrowserCdpSession.Failure failure) {
                // A cancelled attached command retires the whole document, fencing its admitted
                // children, before the failure propagates.
                if (failure.attachedCommandCancelled) {
                    retire();
                }
                throw failure;
            }
            if (fault != null) {
                // A child fault stored while the reply was pending still fails this call.
                throw new MdoBrowserCdpSession.Failure(fault, 0, possiblePageEffect);
            }
            // The document may also have closed or gone stale while the reply was pending; that
            // failure carries possiblePageEffect as its possible effect.
            if (closed.get() || !document.current()) {
                throw new MdoBrowserCdpSession.Failure("cdp_popup_document_retired", 0,
                        possiblePageEffect);
            }
            guard();
            return result;
        }

        @Override
        public boolean poll(int budgetMs) throws IOException {
            return poll(budgetMs, budgetMs);
        }

        @Override
        public boolean poll(int budgetMs, int deadlineMs) throws IOException {
            // Guarded before and after, since polling can deliver events that fault or close this
            // document.
            guard();
            boolean progressed = host.session.poll(budgetMs, deadlineMs);
            guard();
            return progressed;
        }

        @Override
        public boolean idle() throws IOException {
            guard();
            return host.session.idle();
        }

        @Override
        public void admitChild(String childSessionId) throws IOException {
            guard();
            // Only the child whose attach event is being delivered right now can be admitted, only
            // once, and only if no document has nested it already.
            if (childSessionId == null || !childSessionId.equals(admitting)
                    || children.containsKey(childSessionId)
                    || host.nestedDocuments.containsKey(childSessionId)) {
                throw problem("cdp_popup_document_session_invalid");
            }
            // It must also be the native child this peer recorded, under the same parent that its
            // attach event carried.
            if (host.nativeDocuments.get(childSessionId) != this
                    || !nativeChildren.containsKey(childSessionId)
                    || !Objects.equals(nativeChildren.get(childSessionId), parent)) {
                throw problem("cdp_popup_document_session_invalid");
            }
            children.put(childSessionId, parent);
            host.nestedDocuments.put(childSessionId, this);
        }

        private void retireChildData(String childSessionId) {
            children.remove(childSessionId);
            host.nestedDocuments.remove(childSessionId, this);
        }

        @Override
        public void retireChild(String childSessionId) throws IOException {
            // Only the document that nested a child may retire it; the session fences the child
            // before the local records are dropped.
            guard();
            if (host.nestedDocuments.get(childSessionId) != this) {
                throw problem("cdp_popup_document_session_invalid");
            }
            host.session.fenceChild(childSessionId);
            retireChildData(childSessionId);
        }

        /**
         * Handles a child detach. It returns false for a child no document recorded and for a
         * repeated detach, which the caller then skips, and true once the child is marked detached
         * and swept.
         */
        private boolean detached(String incomingParent, JSONObject params) throws IOException {
            Object child = params.opt("sessionId");
            if (!(child instanceof String) || !MdoBrowserCdpJson.token((String) child)) {
                throw problem("cdp_popup_document_attachment_invalid");
            }
            DocumentPeer nested = host.nativeDocuments.get(child);
            if (nested == null) {
                return false;
            }
            // A detach for another document's child, or with a different parent than was recorded,
            // fails.
            if (nested != this || !Objects.equals(nativeChildren.get(child), incomingParent)) {
                throw problem("cdp_popup_document_session_invalid");
            }
            if (!detachedChildren.add((String) child)) {
                return false;
            }
            host.session.nativeChildDetached((String) child);
            // Retire detached children that no longer parent any child, until none is left.
            boolean changed;
            // A detached child is retired only once no recorded child names it as parent, so a
            // leaf goes first and may free its detached parent. With detached B whose child C is
            // also detached, C is retired first and then B, in the same pass or the next.
            do {
                changed = false;
                for (String detachedChild : new ArrayList<>(detachedChildren)) {
                    if (!nativeChildren.containsValue(detachedChild)) {
                        host.session.retireChild(detachedChild);
                        nativeChildren.remove(detachedChild);
                        host.nativeDocuments.remove(detachedChild, this);
                        detachedChildren.remove(detachedChild);
                        changed = true;
                    }
                }
            } while (changed);
            return true;
        }

        private void event(String method, String incomingParent, JSONObject params)
                throws IOException {
            // An attach must carry a token session id and describe an iframe target that is
            // already running; a waiting or non-iframe child fails.
            if ("Target.attachedToTarget".equals(method)) {
                Object child = params.opt("sessionId");
                Object info = params.opt("targetInfo");
                JSONObject target = info instanceof JSONObject ? (JSONObject) info : null;
                if (!(child instanceof String) || !MdoBrowserCdpJson.token((String) child)
                        || target == null || !"iframe".equals(target.opt("type"))
                        || !Boolean.FALSE.equals(params.opt("waitingForDebugger"))) {
                    throw problem("cdp_popup_document_attachment_invalid");
                }
                // Its parent must be this document's own live child or null for the root, the
                // session id must be new, and the broker-wide child map must hold fewer than 64
                // entries.
                if (incomingParent != null
                        && (host.nativeDocuments.get(incomingParent) != this
                        || detachedChildren.contains(incomingParent))
                        || host.nativeDocuments.containsKey(child)
                        || host.nativeDocuments.size() >= 64) {
                    throw problem("cdp_popup_document_session_invalid");
                }
                // The child is admitted and recorded first; on a closed or stale document it is
                // then fenced at once instead of reaching the listener.
                host.session.admitChild((String) child);
                nativeChildren.put((String) child, incomingParent);
                host.nativeDocuments.put((String) child, this);
                if (closed.get() || !document.current()) {
                    host.session.fenceChild((String) child);
                    return;
                }
                // Scope the callbacks of this event to the admitted child.
                admitting = (String) child;
                parent = incomingParent;
            }
            // For a detach of an unknown or already detached child, nothing further happens and
            // the listener is not called.
            if ("Target.detachedFromTarget".equals(method)
                    && !detached(incomingParent, params)) {
                return;
            }
            try {
                // A closed or stale document only drops its records for a detached child and
                // ignores every other event.
                if (closed.get() || !document.current()) {
                    if ("Target.detachedFromTarget".equals(method)) {
                        retireChildData((String) params.opt("sessionId"));
                    }
                    return;
                }
                MdoBrowserCdpSession.Events next = receiver;
                if (next == null) {
                    throw problem("cdp_popup_document_listener_missing");
                }
                try {
                    next.event(method, incomingParent, params);
                } catch (IOException listenerFailure) {
                    // A listener fault retires only this document.
                    if (!closed.get() && document.current()) {
                        fault = safe(listenerFailure.getMessage());
                        close();
                    }
                }
            } finally {
                // Cleared in every case, so admitChild can accept a child only during its own
                // attach event.
                admitting = null;
                parent = null;
            }
        }

        /**
         * Closes the peer, then fences and forgets each admitted child. Fence failures are ignored
         * so that every child is still removed.
         */
        private void retire() {
            close();
            for (String child : new ArrayList<>(children.keySet())) {
                try {
                    host.session.fenceChild(child);
                } catch (IOException ignored) {
                    // Child state is dropped even if the fence fails.
                }
                retireChildData(child);
            }
        }

        @Override
        public void close() {
            // Close only marks the peer closed and drops its listener and binding; admitted
            // children stay recorded until retire.
            closed.set(true);
            receiver = null;
            MdoBrowserCdpBinding currentBinding = binding;
            binding = null;
            if (currentBinding != null) {
                currentBinding.retireResponseOrigins();
            }
        }
    }

    /**
     * True while any broker holds the process slot or a close left it uncertain.
     */
    static boolean creationBlocked() {
        return PROCESS.get() != null;
    }

    /**
     * connector, nativeFactory, hostCurrent and clock are fixed at construction; hostCurrent
     * decides whether the broker's owner is still current.
     */
    private final Connector connector;
    private final MdoBrowserCdpBinding.Factory nativeFactory;
    private final BooleanSupplier hostCurrent;
    private final LongSupplier clock;
    /**
     * The constructing thread; every guarded entry point must run on it.
     */
    private final Thread worker = Thread.currentThread();
    /**
     * Opener registrations, at most 8, with stale ones dropped by prune.
     */
    private final List<Registration> registrations = new ArrayList<>();
    /**
     * Paused popups awaiting attribution or in use, at most 7 at once.
     */
    private final List<Candidate> candidates = new ArrayList<>();
    /**
     * Receipts for targets attached without a pause and sent for release; prune fails the broker
     * if one reports failure, and at most 64 can wait.
     */
    private final List<Release> releases = new ArrayList<>();
    /**
     * Each target id may attach once, and at most 256 targets per broker.
     */
    private final Set<String> seenTargets = new HashSet<>();
    /**
     * Child sessions admitted by a document peer, keyed by session id.
     */
    private final Map<String, DocumentPeer> nestedDocuments = new HashMap<>();
    /**
     * Every announced child session, keyed by session id, mapped to the document that saw it;
     * capped at 64 entries.
     */
    private final Map<String, DocumentPeer> nativeDocuments = new HashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Written only by the owning thread's methods and by fail or close; turn, register, protect
     * and disarm check it before acting.
     */
    private volatile int state = NEW;
    private volatile MdoBrowserCdpSession session;
    /**
     * First failure code; guard and fail report this one for all later failures.
     */
    private volatile String failure;
    /**
     * Set on the first root attach event; arm uses it to decide whether an unsupported-method
     * failure proves nothing was enabled.
     */
    private boolean attachedSeen;
    /**
     * Makes turn alternate between body servicing and managed candidates.
     */
    private boolean bodyTurn;
    /**
     * Created by guardNativeClose before arm; it collects native retirements, is handed to the
     * session to defer popup close, and can make cleanupConfirmed false.
     */
    private MdoBrowserCdpPopupNative.CloseGate nativeClose;
    /**
     * Index where serviceManaged starts its next scan, so activated candidates are served
     * round-robin.
     */
    private int managedTurn;
    private volatile boolean enabledMayHaveOccurred;
    /**
     * Both flip when arm sends the enabling call. cleanupConfirmed decides whether close frees the
     * process slot or leaves it UNCERTAIN.
     */
    private volatile boolean cleanupConfirmed = true;

    /**
     * Uses elapsed realtime and the native connector; the constructing thread becomes the worker.
     */
    MdoBrowserCdpPopupBroker(BooleanSupplier current) {
        this(current, SystemClock::elapsedRealtime, NATIVE, null);
    }

    MdoBrowserCdpPopupBroker(BooleanSupplier current, LongSupplier clock) {
        this(current, clock, NATIVE, null);
    }

    MdoBrowserCdpPopupBroker(BooleanSupplier current, LongSupplier clock, Connector connector) {
        this(current, clock, connector, null);
    }

    MdoBrowserCdpPopupBroker(BooleanSupplier current, LongSupplier clock, Connector connector,
            MdoBrowserCdpBinding.Factory nativeFactory) {
        // A null owner check, clock or connector is refused; nativeFactory may be null and is
        // passed on to bindPopupNative as is.
        if (current == null || clock == null || connector == null) {
            throw new IllegalArgumentException("Popup broker requires its original worker");
        }
        hostCurrent = current;
        this.clock = clock;
        this.connector = connector;
        this.nativeFactory = nativeFactory;
    }

    private static IOException problem(String code) {
        return new IOException(code);
    }

    private void thread() throws IOException {
        if (Thread.currentThread() != worker) {
            throw problem("cdp_wrong_worker");
        }
    }

    /**
     * An owner supplier that throws counts as lost ownership.
     */
    private boolean current() {
        try {
            return !closed.get() && hostCurrent.getAsBoolean();
        } catch (RuntimeException | Error failure) {
            return false;
        }
    }

    /**
     * A wrong thread fails without closing the broker, a closed broker repeats its stored failure,
     * and a lost owner fails and closes it.
     */
    private void guard() throws IOException {
        thread();
        if (closed.get()) {
            throw problem(failure == null ? "cdp_popup_broker_closed" : failure);
        }
        if (!current()) {
            throw fail("cdp_popup_broker_owner_changed");
        }
    }

    /**
     * A negative reading or a throwing clock fails the broker.
     */
    private long now() throws IOException {
        try {
            long value = clock.getAsLong();
            if (value < 0L) {
                throw fail("cdp_popup_broker_clock_invalid");
            }
            return value;
        } catch (RuntimeException | Error failure) {
            throw fail("cdp_popup_broker_clock_invalid");
        }
    }

    /**
     * Returns what is left of totalMs since start, guarding each time and failing the broker once
     * less than 10 ms would remain. With start 1000 and totalMs 300, now 1250 gives 50, while now
     * 1295 fails because 295 is above 290.
     */
    private int remaining(long start, int totalMs) throws IOException {
        guard();
        long elapsed = now() - start;
        if (elapsed < 0L || elapsed > totalMs - 10) {
            throw fail("cdp_popup_broker_timeout");
        }
        return totalMs - (int) elapsed;
    }

    void guardNativeClose() throws IOException {
        guard();
        // The close gate can be created once, and only before arm.
        if (state != NEW || nativeClose != null) {
            throw problem("cdp_popup_close_scope_invalid");
        }
        nativeClose = new MdoBrowserCdpPopupNative.CloseGate();
    }

    void retainNative(MdoBrowserCdpPopupNative.Retirement retained) throws IOException {
        guard();
        // Native retirements are accepted only after guardNativeClose created the gate.
        MdoBrowserCdpPopupNative.CloseGate gate = nativeClose;
        if (gate == null) {
            throw problem("cdp_popup_close_scope_invalid");
        }
        gate.add(retained);
    }

    Registration register(MdoBrowserCdpBinding.Network network) throws IOException {
        guard();
        // Openers may join before arming or while armed, but not while starting, stopping or after
        // a failure.
        if (state != NEW && state != ARMED) {
            throw problem("cdp_popup_broker_state_invalid");
        }
        if (network == null) {
            throw problem("cdp_popup_opener_invalid");
        }
        // Pruning first means stale registrations count neither as busy nor toward the limit.
        prune();
        MdoBrowserCdpBinding.Network.PopupSource source = network.popupSource();
        String target = source.target();
        // One registration per source object and per target id, and at most 8 in total, attached
        // openers included.
        for (Registration registration : registrations) {
            if (registration.source == source || registration.target.equals(target)) {
                throw problem("cdp_popup_opener_busy");
            }
        }
        if (registrations.size() >= 8) {
            throw problem("cdp_popup_opener_limit");
        }
        Registration registration = new Registration(source, target);
        registrations.add(registration);
        return registration;
    }

    /** Registers an opener inside an already activated popup. */
    Registration registerAttached(Handoff handoff, MdoBrowserCdpPopupNative.Source source)
            throws IOException {
        guard();
        prune();
        // Only an armed broker accepts an opener inside a popup whose handoff, native source and
        // ownership are all current.
        if (state != ARMED || handoff == null || source == null || !handoff.current()
                || !handoff.owns(source) || !source.current()) {
            throw problem("cdp_popup_attached_opener_invalid");
        }
        Candidate candidate = null;
        // The candidate is found by handoff identity; if several matched, the last one would be
        // kept.
        for (Candidate retained : candidates) {
            if (retained.handoff == handoff) {
                candidate = retained;
            }
        }
        MdoBrowserCdpSession.ControlResult activation = handoff.activationResult();
        // The popup must have resumed with an ok activation and no flow failure before it can open
        // popups of its own.
        if (candidate == null || !candidate.current()
                || !candidate.original.resumeConfirmed() || activation == null
                || !activation.ok || handoff.flowFailure() != null) {
            throw problem("cdp_popup_attached_opener_unavailable");
        }
        // The popup's own target becomes the registration target, so it cannot also be registered
        // as a plain opener, and vice versa.
        for (Registration registration : registrations) {
            if (registration.handoff == handoff
                    || registration.target.equals(candidate.original.target)) {
                throw problem("cdp_popup_opener_busy");
            }
        }
        if (registrations.size() >= 8) {
            throw problem("cdp_popup_opener_limit");
        }
        Registration registration =
                new Registration(handoff, source, candidate.original.target);
        registrations.add(registration);
        return registration;
    }

    void arm(int deadlineMs) throws IOException {
        guard();
        if (state != NEW) {
            throw problem("cdp_popup_broker_state_invalid");
        }
        // The arming deadline must be 10 to 5000 ms.
        if (deadlineMs < 10 || deadlineMs > 5000) {
            throw problem("cdp_arguments_invalid");
        }
        prune();
        if (registrations.isEmpty()) {
            throw problem("cdp_popup_opener_unavailable");
        }
        // The process slot is claimed before any browser work; an UNCERTAIN slot reports
        // unconfirmed cleanup rather than a busy slot.
        if (!PROCESS.compareAndSet(null, this)) {
            throw problem(PROCESS.get() == UNCERTAIN
                    ? "cdp_popup_cleanup_unconfirmed" : "cdp_popup_broker_process_busy");
        }
        state = STARTING;
        long start = now();
        try {
            // The session receives this broker's current check and event handler, and the
            // connector gets only the time left of the deadline.
            session = connector.open(remaining(start, deadlineMs), this::current, this::event);
            guard();
            if (session == null) {
                throw problem("cdp_popup_broker_connection_invalid");
            }
            // Openers may have gone stale while connecting, so they are checked again before
            // enabling anything.
            prune();
            if (registrations.isEmpty()) {
                throw problem("cdp_popup_opener_unavailable");
            }
            if (nativeClose != null) {
                session.deferPopupClose(nativeClose);
            }
            // Auto-attach pauses each new target and flattens sessions; the first filter entry
            // includes page targets and the second excludes every other type.
            JSONObject arguments = new JSONObject()
                    .put("autoAttach", true).put("waitForDebuggerOnStart", true)
                    .put("flatten", true).put("filter", new JSONArray()
                            .put(new JSONObject().put("type", "page").put("exclude", false))
                            .put(new JSONObject().put("exclude", true)));
            // cleanupConfirmed goes false before the call, so any failure from here on leaves the
            // process slot UNCERTAIN when close runs.
            cleanupConfirmed = false;
            // The command may take effect even if its reply is lost.
            enabledMayHaveOccurred = true;
            if (session.call("Target.setAutoAttach", arguments, null,
                    remaining(start, deadlineMs), true).length() != 0) {
                throw problem("cdp_popup_broker_reply_invalid");
            }
            // Drains session work left pending by the enabling call, then checks the deadline once
            // more.
            drain(start, deadlineMs);
            remaining(start, deadlineMs);
            prune();
            // The state becomes ARMED before the empty check, because disarm requires ARMED.
            state = ARMED;
            if (registrations.isEmpty()) {
                disarm(remaining(start, deadlineMs));
                throw problem("cdp_popup_opener_unavailable");
            }
        } catch (MdoBrowserCdpSession.Failure failure) {
            // An unsupported method before any attach proves nothing was enabled.
            if (failure.protocolCode == -32601
                    && "cdp_method_unsupported".equals(failure.getMessage()) && !attachedSeen) {
                enabledMayHaveOccurred = false;
                cleanupConfirmed = true;
            }
            // Every failure path goes through fail, which closes the broker and, unless cleanup
            // was confirmed, leaves the process slot UNCERTAIN.
            throw fail(safe(failure.getMessage()));
        } catch (JSONException unexpected) {
            throw fail("cdp_popup_broker_arguments_invalid");
        } catch (IOException failure) {
            throw fail(safe(failure.getMessage()));
        } catch (RuntimeException | Error failure) {
            throw fail("cdp_popup_broker_failed");
        }
    }

    /**
     * Passes only codes of the form cdp_ followed by 1 to 80 lowercase letters or underscores;
     * anything else, null included, becomes the generic failure code. cdp_popup_broker_timeout
     * passes, while a message with a digit or space does not.
     */
    private static String safe(String value) {
        return value != null && value.matches("cdp_[a-z_]{1,80}") ? value
                : "cdp_popup_broker_failed";
    }

    /**
     * Dispatches each session event on the worker. Events on a candidate's own session go to its
     * source or document peer, events on a nested child session go to the document that recorded
     * it, and root-level attach and detach events create, release or retire candidates.
     */
    private void event(String method, String session, JSONObject params) throws IOException {
        guard();
        if (this.session == null) {
            throw fail("cdp_popup_broker_connection_invalid");
        }
        if (session != null) {
            for (Candidate candidate : candidates) {
                if (!candidate.original.matchesNativeSession(session)) {
                    continue;
                }
                boolean currentCandidate = candidate.current();
                // A retiring candidate keeps only cleanup: paused requests are retained, attach
                // and detach events reach the document so children can be fenced, and everything
                // else is dropped.
                if (retiringCandidate(candidate)) {
                    if ("Fetch.requestPaused".equals(method)) {
                        this.session.retainAttachedRequest(candidate.original);
                        return;
                    }
                    if (!method.equals("Target.attachedToTarget")
                            && !method.equals("Target.detachedFromTarget")) {
                        return;
                    }
                    // The candidate's peer field may already be cleared, so a peer still mapped to
                    // one of its children is used instead; without any, the broker fails.
                    DocumentPeer retiringDocument = candidate.documentPeer;
                    // Fall back to the peer still registered for this candidate.
                    if (retiringDocument == null) {
                        for (DocumentPeer mapped : nativeDocuments.values()) {
                            if (mapped.candidate == candidate) {
                                retiringDocument = mapped;
                                break;
                            }
                        }
                    }
                    if (retiringDocument == null) {
                        throw fail("cdp_popup_broker_child_unproven");
                    }
                    retiringDocument.event(method, null, params);
                    finishDetached(candidate);
                    return;
                }
                if (!currentCandidate) {
                    throw fail("cdp_popup_candidate_retired");
                }
                MdoBrowserCdpPopupSource attachedSource = candidate.sourcePeer;
                // Paused requests go to the bound source peer, otherwise the session retains them
                // for the candidate.
                if ("Fetch.requestPaused".equals(method)) {
                    try {
                        if (attachedSource != null) {
                            attachedSource.capture();
                            return;
                        }
                        this.session.retainAttachedRequest(candidate.original);
                        return;
                    } catch (MdoBrowserCdpPopupSource.Retired retired) {
                        if (!retired.issuedBy(attachedSource)
                                || !retiringCandidate(candidate)) {
                            throw retired;
                        }
                        this.session.retainAttachedRequest(candidate.original);
                        return;
                    }
                }
                if (attachedSource != null) {
                    try {
                        attachedSource.event(method, params);
                    } catch (MdoBrowserCdpPopupSource.Retired retired) {
                        if (!retired.issuedBy(attachedSource)
                                || !retiringCandidate(candidate)) {
                            throw retired;
                        }
                        return;
                    }
                }
                // Without a document peer, only Page, Network and Inspector events may pass, and
                // only when a source peer took them.
                DocumentPeer document = candidate.documentPeer;
                if (document != null) {
                    document.event(method, null, params);
                } else if (attachedSource == null || !(method.startsWith("Page.")
                        || method.startsWith("Network.")
                        || method.startsWith("Inspector."))) {
                    throw fail("cdp_popup_broker_child_unproven");
                }
                return;
            }
            // Not a candidate session, so it must be a child session that some document recorded.
            DocumentPeer nativeDocument = nativeDocuments.get(session);
            if (nativeDocument == null) {
                throw fail("cdp_popup_broker_child_unproven");
            }
            if (nativeDocument.detachedChildren.contains(session)
                    && !method.equals("Target.detachedFromTarget")
                    && !method.equals("Target.attachedToTarget")) {
                // Other events of an already detached child are ignored.
                return;
            }
            // Paused requests on nested child sessions are never accepted.
            if ("Fetch.requestPaused".equals(method)) {
                throw fail("cdp_popup_document_response_unqualified");
            }
            nativeDocument.event(method, session, params);
            finishDetached(nativeDocument.candidate);
            return;
        }
        // Root attach: the session's current attached target is either ignored, released or kept
        // as a new candidate.
        if ("Target.attachedToTarget".equals(method)) {
            attachedSeen = true;
            MdoBrowserCdpSession.AttachedTarget attached = this.session.attachedTarget();
            // While disarming, a paused target fails the broker and a running one is ignored.
            if (state == STOPPING) {
                if (attached.waiting) {
                    throw fail("cdp_popup_broker_disable_race");
                }
                this.session.ignoreAttachedTargetDuringDisable();
                return;
            }
            // Each target id counts once; a repeat or a 257th target fails.
            if (seenTargets.size() >= 256 || !seenTargets.add(attached.target)) {
                throw fail("cdp_popup_broker_target_limit");
            }
            // Targets that attach without a pause are released, and their receipts are collected
            // in releases.
            if (!attached.waiting) {
                // Targets that are not paused are released rather than tracked.
                if (releases.size() >= 64) {
                    throw fail("cdp_popup_broker_release_limit");
                }
                releases.add(new Release(this.session.releaseUnclaimedAttachedTarget()));
                return;
            }
            // Paused targets must be pages, and no more than 7 may be held at once.
            if (!"page".equals(attached.type)) {
                throw fail("cdp_popup_broker_target_type_invalid");
            }
            if (candidates.size() >= 7) {
                throw fail("cdp_popup_broker_candidate_limit");
            }
            // Every registration is a possible opener; if any has gone stale the broker fails
            // rather than narrowing the set.
            Registration[] open = registrations.toArray(new Registration[0]);
            if (open.length == 0) {
                throw fail("cdp_popup_opener_unavailable");
            }
            for (Registration registration : open) {
                if (!registration.current()) {
                    throw fail("cdp_popup_broker_opener_lost");
                }
            }
            // The session hands over the paused target's record, stamped with the current time and
            // sharing the broker's closed flag.
            candidates.add(
                    new Candidate(open, this.session.retainAttachedTarget(), now(), closed));
            return;
        }
        // Root-level detach: a recorded child session goes to its document with its recorded
        // parent; otherwise every candidate whose root session matches is marked detached and
        // retired.
        if ("Target.detachedFromTarget".equals(method) && session == null) {
            Object id = params.opt("sessionId");
            DocumentPeer document = nativeDocuments.get(id);
            if (document != null) {
                document.event(method, document.nativeChildren.get(id), params);
                finishDetached(document.candidate);
                return;
            }
            // Iterates backwards because finishDetached can remove the candidate from the list.
            for (int index = candidates.size() - 1; index >= 0; index--) {
                Candidate candidate = candidates.get(index);
                if (candidate.original.matchesNativeSession(id)) {
                    candidate.rootDetached = true;
                    this.session.nativeAttachedTargetDetached(candidate.original);
                    candidate.retired();
                    finishDetached(candidate);
                }
            }
            return;
        }
        if ("Fetch.requestPaused".equals(method) && session != null) {
            for (Candidate candidate : candidates) {
                if (!candidate.original.matchesNativeSession(session)) {
                    continue;
                }
                if (!candidate.current()) {
                    throw fail("cdp_popup_candidate_retired");
                }
                this.session.retainAttachedRequest(candidate.original);
                return;
            }
            throw fail("cdp_popup_broker_request_scope_invalid");
        }
        if (session != null) {
            throw fail("cdp_popup_broker_child_unproven");
        }
        // Fetch events on the root session fail the broker, and any other root event is ignored.
        if (method.startsWith("Fetch.")) {
            throw fail("cdp_popup_broker_response_unproven");
        }
    }

    /**
     * True while any recorded child session still maps to a document of this candidate.
     */
    private boolean descendants(Candidate candidate) {
        for (DocumentPeer document : nativeDocuments.values()) {
            if (document.candidate == candidate) {
                return true;
            }
        }
        return false;
    }

    /**
     * A candidate is removed only after its root detached, no child session remains and the
     * session reports no cleanup pending for it; until then prune retries this.
     */
    private void finishDetached(Candidate candidate) throws IOException {
        if (!candidate.rootDetached || descendants(candidate)) {
            return;
        }
        session.retireAttachedTarget(candidate.original);
        if (session.originalCleanupPending(candidate.original)) {
            return;
        }
        if (candidate.handoff != null) {
            candidate.handoff.detached.set(true);
        }
        candidates.remove(candidate);
    }

    /** Binds a document peer to the activated popup of this handoff. */
    MdoBrowserCdpBinding bindDocument(Handoff candidateOwner,
            MdoBrowserCdpPopupNative.Document document, MdoBrowserCdpMarker marker, int totalMs)
            throws IOException {
        guard();
        prune();
        // The marker must hold the document's own lease, the handoff must be current and own the
        // document, and totalMs must be 100 to 15000.
        if (candidateOwner == null || document == null || marker == null
                || marker.lease() != document.lease || !candidateOwner.current()
                || !candidateOwner.owns(document) || !document.current()
                || totalMs < 100 || totalMs > 15000) {
            throw problem("cdp_popup_document_owner_invalid");
        }
        long start = now();
        // Binding requires the popup to have resumed with an ok activation.
        MdoBrowserCdpSession.ControlResult activation = candidateOwner.activationResult();
        if (activation == null || !activation.ok) {
            throw problem("cdp_popup_activation_required");
        }
        Candidate candidate = null;
        for (Candidate retained : candidates) {
            if (retained.handoff == candidateOwner) {
                candidate = retained;
            }
        }
        if (candidate == null) {
            throw problem("cdp_popup_candidate_retired");
        }
        // A live previous peer blocks. A stale one is closed, auto-attach and the Runtime domain
        // are reset on the popup, and only then is it retired.
        DocumentPeer previous = candidate.documentPeer;
        if (previous != null) {
            if (!previous.closed.get() && previous.document.current()) {
                throw problem("cdp_popup_document_busy");
            }
            // A new document must not receive events through the old peer.
            previous.close();
            try {
                JSONObject noAutoAttach = new JSONObject().put("autoAttach", false)
                        .put("waitForDebuggerOnStart", false).put("flatten", true);
                if (session.callAttachedDocument(candidate.original, candidateOwner::current,
                        candidateOwner::draining,
                        "Target.setAutoAttach", noAutoAttach, null,
                        Math.min(5000, remaining(start, totalMs)), true)
                        .length() != 0) {
                    throw fail("cdp_popup_document_reset_invalid");
                }
                // Children of the old document must have detached before Runtime is disabled;
                // otherwise binding fails and can be tried again later.
                if (descendants(candidate)) {
                    throw problem("cdp_popup_document_descendants_pending");
                }
                if (session.callAttachedDocument(candidate.original, candidateOwner::current,
                        candidateOwner::draining,
                        "Runtime.disable", new JSONObject(), null,
                        Math.min(5000, remaining(start, totalMs)), false)
                        .length() != 0) {
                    throw fail("cdp_popup_document_reset_invalid");
                }
                previous.retire();
                candidate.documentPeer = null;
            } catch (MdoBrowserCdpSession.Failure failure) {
                // A cancelled command retires the old peer; any other failure leaves it closed
                // with its children still recorded.
                if (failure.attachedCommandCancelled) {
                    previous.retire();
                }
                throw failure;
            } catch (JSONException unexpected) {
                throw fail("cdp_popup_document_reset_invalid");
            }
        }
        DocumentPeer peer = new DocumentPeer(this, candidate, document);
        candidate.documentPeer = peer;
        // At least 100 ms must remain to bind; otherwise the new peer is closed and stays on the
        // candidate, so the next bind takes the reset path.
        int bindTimeout = remaining(start, totalMs);
        if (bindTimeout < 100) {
            peer.close();
            throw problem("cdp_popup_document_timeout");
        }
        return MdoBrowserCdpBinding.bindAttached(peer, document, marker, bindTimeout);
    }

    MdoBrowserCdpBinding bindSource(Handoff candidateOwner,
            MdoBrowserCdpPopupNative.Source source, MdoBrowserCdpMarker marker, int totalMs)
            throws IOException {
        guard();
        prune();
        // The marker must hold the source's own lease, ownership must be current, and totalMs must
        // be 100 to 15000.
        if (candidateOwner == null || source == null || marker == null
                || marker.lease() != source.lease || !candidateOwner.current()
                || !candidateOwner.owns(source) || !source.current()
                || totalMs < 100 || totalMs > 15000) {
            throw problem("cdp_popup_source_owner_invalid");
        }
        Candidate candidate = null;
        for (Candidate retained : candidates) {
            if (retained.handoff == candidateOwner) {
                candidate = retained;
            }
        }
        if (candidate == null) {
            throw problem("cdp_popup_candidate_retired");
        }
        // A source peer can only be bound before activation is requested and before the session
        // confirms the target resumed.
        if (candidateOwner.activationRequested.get()
                || candidate.original.resumeConfirmed()) {
            throw problem("cdp_popup_source_activation_started");
        }
        if (candidate.sourcePeer != null) {
            throw problem("cdp_controller_busy");
        }
        MdoBrowserCdpPopupSource peer = new MdoBrowserCdpPopupSource(session,
                candidate.original, candidateOwner, source, candidate.sourceFrame,
                candidate.sourceLoader);
        candidate.sourcePeer = peer;
        // On any bind failure the handoff records it as a flow failure and the peer is closed
        // before the failure propagates.
        try {
            return MdoBrowserCdpBinding.bindSource(peer, source, marker, totalMs);
        } catch (IOException | RuntimeException | Error failure) {
            candidateOwner.sourceFailure(failure);
            peer.close();
            throw failure;
        }
    }

    /**
     * True for a committed, cancelled handoff inside its 5000 ms window; once that window lapses
     * the broker fails with an unconfirmed-cleanup code.
     */
    private boolean retiringCandidate(Candidate candidate) throws IOException {
        Handoff candidateOwner = candidate.handoff;
        if (candidateOwner == null || !candidateOwner.retiring()) {
            return false;
        }
        if (!candidateOwner.retirementCurrent(now())) {
            throw fail("cdp_popup_handoff_cleanup_unconfirmed");
        }
        return true;
    }

    /**
     * Run at the start of most operations and after each step: finishes detached candidates,
     * reconciles handoffs, fails the broker on a lost or expired candidate, drops stale
     * registrations and settles finished releases.
     */
    private void prune() throws IOException {
        // Backwards iteration keeps indexes valid while finishDetached removes candidates.
        for (int index = candidates.size() - 1; index >= 0; index--) {
            Candidate candidate = candidates.get(index);
            if (candidate.rootDetached) {
                finishDetached(candidate);
            }
        }
        long currentTime = now();
        for (Candidate candidate : candidates) {
            long age = currentTime - candidate.born;
            candidate.reconcileHandoff();
            boolean currentCandidate = candidate.current();
            // Retiring candidates skip the currency and age checks, since only their retirement
            // window matters.
            if (retiringCandidate(candidate)) {
                continue;
            }
            if (!currentCandidate) {
                throw fail("cdp_popup_broker_opener_lost");
            }
            // A candidate aged 15000 ms or more fails the broker unless its handoff admitted
            // network. With born 2000 and now 17000 the age is 15000, which expires.
            if (age < 0L || age >= 15000L
                    && (candidate.handoff == null
                    || !candidate.handoff.networkAdmitted.get())) {
                throw fail("cdp_popup_broker_candidate_expired");
            }
        }
        for (int index = registrations.size() - 1; index >= 0; index--) {
            if (!registrations.get(index).current()) {
                registrations.remove(index);
            }
        }
        // A release without a result yet stays listed; a failed one fails the broker with its code
        // passed through safe.
        for (int index = releases.size() - 1; index >= 0; index--) {
            MdoBrowserCdpSession.ControlResult result = releases.get(index).receipt.result();
            if (result != null) {
                if (!result.ok) {
                    throw fail(result.code == null ? "cdp_popup_broker_release_failed"
                            : safe(result.code));
                }
                releases.remove(index);
            }
        }
    }

    /**
     * Loops until the session has no pending controls, bodies or offers, alternating at most 250
     * ms of body work with a 20 ms poll; the deadline check in remaining ends a drain that never
     * empties.
     */
    private void drain(long start, int totalMs) throws IOException {
        while (session.pendingControls() != 0 || session.pendingBodies() != 0
                || session.pendingOffers() != 0) {
            int bodyTimeout = remaining(start, totalMs);
            // Bounded slices let bodies and polling alternate.
            session.serviceBodies(Math.min(250, bodyTimeout));
            int pollTimeout = remaining(start, totalMs);
            session.poll(Math.min(20, pollTimeout), pollTimeout);
            prune();
        }
        prune();
    }

    /** Gives one activated candidate a turn, rotating fairly among them. */
    private boolean serviceManaged(int totalMs) throws IOException {
        // The scan starts at managedTurn and serves the first candidate that makes progress,
        // saving the next index. With three activated candidates and managedTurn 1, the order
        // tried is 1, 2, 0.
        int count = candidates.size();
        for (int offset = 0; offset < count; offset++) {
            int index = (managedTurn + offset) % count;
            Candidate candidate = candidates.get(index);
            Handoff candidateOwner = candidate.handoff;
            // Only candidates whose handoff requested activation are serviced here.
            if (candidateOwner == null
                    || !candidateOwner.activationRequested.get()) {
                continue;
            }
            boolean currentCandidate = candidateOwner.current();
            // A retiring candidate can only advance a requested human detach.
            if (retiringCandidate(candidate)) {
                if (retireHuman(candidate, totalMs)) {
                    managedTurn = (index + 1) % count;
                    return true;
                }
                continue;
            }
            if (!currentCandidate) {
                throw fail("cdp_popup_candidate_retired");
            }
            try {
                // The first turn after activate resumes the paused target; later turns continue
                // one protected request, or else give the source peer or the download connection
                // one step.
                if (candidateOwner.activationResult.get() == null) {
                    session.resumeProtectedAttachment(candidate.original,
                            candidateOwner::current, candidateOwner::draining, totalMs);
                    candidateOwner.activationResult
                            .set(new MdoBrowserCdpSession.ControlResult(true, null, 0, true));
                    managedTurn = (index + 1) % count;
                    return true;
                }
                if (session.continueProtectedRequest(candidate.original,
                        candidateOwner::current, candidateOwner::draining, totalMs)) {
                    candidateOwner.continuedRequests.incrementAndGet();
                    managedTurn = (index + 1) % count;
                    return true;
                }
                if (candidate.sourcePeer != null) {
                    if (candidate.sourcePeer.turn(totalMs)) {
                        managedTurn = (index + 1) % count;
                        return true;
                    }
                } else if (candidate.downloads != null) {
                    DocumentPeer document = candidate.documentPeer;
                    MdoBrowserCdpBinding response = document == null ? null
                            : document.responseDocument();
                    if (candidate.downloads.attachedTurn(
                            candidateOwner, response, totalMs)) {
                        managedTurn = (index + 1) % count;
                        return true;
                    }
                }
            } catch (IOException | RuntimeException | Error failure) {
                int protocol = failure instanceof MdoBrowserCdpSession.Failure
                        ? ((MdoBrowserCdpSession.Failure) failure).protocolCode : 0;
                // Any throwable other than a session Failure counts as possibly having had an
                // effect.
                boolean possibleEffect = !(failure instanceof MdoBrowserCdpSession.Failure)
                        || ((MdoBrowserCdpSession.Failure) failure).effectMayHaveOccurred;
                MdoBrowserCdpSession.ControlResult result =
                        new MdoBrowserCdpSession.ControlResult(false,
                                failure instanceof IOException
                                        ? safe(failure.getMessage()) : "cdp_popup_activation_failed",
                                protocol, possibleEffect);
                candidateOwner.activationResult.compareAndSet(null, result);
                candidateOwner.flowFailure.compareAndSet(null, result);
                // A stop-caused failure while draining is tolerated once the session is idle.
                boolean confirmedStop = failure instanceof MdoBrowserCdpSession.Failure
                        && ((MdoBrowserCdpSession.Failure) failure).attachedCommandCancelled
                        || failure instanceof MdoBrowserCdpPopupSource.Retired
                        && ((MdoBrowserCdpPopupSource.Retired) failure)
                        .issuedBy(candidate.sourcePeer)
                        || Arrays.asList("cdp_attach_owner_changed",
                        "cdp_attach_response_unavailable", "cdp_popup_document_retired",
                        "cdp_download_owner_changed", "cdp_download_connection_closed")
                        .contains(result.code);
                // The idle check runs only for a confirmed stop while draining; otherwise, or if
                // the session is busy or its idle check throws, the original failure propagates
                // and turn fails the broker.
                boolean idle = false;
                if (confirmedStop && candidateOwner.draining()) {
                    try {
                        idle = session.idle();
                    } catch (IOException idleFailure) {
                        // Keep the original failure below.
                    }
                }
                if (!idle) {
                    throw failure;
                }
                // A tolerated stop retires the document peer and counts as this turn's progress.
                if (candidate.documentPeer != null) {
                    candidate.documentPeer.retire();
                }
                managedTurn = (index + 1) % count;
                return true;
            }
        }
        return false;
    }

    /** Drives a requested human detach one step per turn. */
    private boolean retireHuman(Candidate candidate, int totalMs) throws IOException {
        Handoff candidateOwner = candidate.handoff;
        // Nothing to do until a detach is requested, and nothing more once its result is recorded.
        if (!candidateOwner.humanDetachRequested.get()
                || candidateOwner.humanDetachResult.get() != null) {
            return false;
        }
        MdoBrowserCdpPopupNative.Promotion owner = candidateOwner.nativeOwner.get();
        // The promotion must have passed to human control and not failed; anything else fails the
        // broker through turn.
        if (owner == null || !owner.humanTransferred() || owner.failed()) {
            throw problem("cdp_popup_human_owner_invalid");
        }
        // Waits while native teardown or a root detach is under way, or while the promotion has
        // not ended.
        if (owner.nativeDestroyed() || candidate.rootDetached) {
            return false;
        }
        if (!owner.ended()) {
            return false;
        }
        // Peers are retired and closed on every such turn, so their cleanup can proceed while
        // quiescence is awaited.
        DocumentPeer document = candidate.documentPeer;
        if (document != null) {
            document.retire();
        }
        MdoBrowserCdpPopupSource source = candidate.sourcePeer;
        if (source != null) {
            source.close();
        }
        MdoBrowserCdpDownloads.Connection downloads = candidate.downloads;
        // No session command is sent until the source and downloads report quiescence and the
        // source's downloads are retired.
        if ((source != null && !source.retirementQuiescent())
                || (downloads != null && !downloads.retirementQuiescent())
                || source != null && !source.downloadsRetired()) {
            return false;
        }
        try {
            // Each turn sends at most one command: stop auto-attach while a document or children
            // exist, then abort a pending pause, then detach; only the detach records success.
            if ((document != null || descendants(candidate))
                    && !candidate.original.autoAttachStopConfirmed()) {
                session.disableProtectedAutoAttach(candidate.original,
                        candidateOwner::draining, totalMs);
                return true;
            }
            // Re-checked after auto-attach was confirmed stopped, since teardown or new children
            // may have appeared meanwhile.
            if (owner.nativeDestroyed() || candidate.rootDetached
                    || descendants(candidate)) {
                return false;
            }
            if (session.abortProtectedPause(candidate.original,
                    candidateOwner::draining, totalMs)) {
                return true;
            }
            session.detachProtectedAttachment(candidate.original,
                    candidateOwner::draining, totalMs);
            candidateOwner.humanDetachResult.set(
                    new MdoBrowserCdpSession.ControlResult(true, null, 0, true));
            return true;
        } catch (MdoBrowserCdpSession.Failure failure) {
            // Only a busy retirement without effect is retried; every other failure records its
            // result and propagates.
            if ("cdp_attach_retirement_busy".equals(failure.getMessage())
                    && !failure.effectMayHaveOccurred) {
                // A busy retirement without effect is retried on a later turn.
                return false;
            }
            candidateOwner.humanDetachResult.set(new MdoBrowserCdpSession.ControlResult(
                    false, safe(failure.getMessage()), failure.protocolCode,
                    failure.effectMayHaveOccurred));
            throw failure;
        } catch (IOException | RuntimeException | Error failure) {
            candidateOwner.humanDetachResult.set(new MdoBrowserCdpSession.ControlResult(false,
                    failure instanceof IOException ? safe(failure.getMessage())
                            : "cdp_popup_human_detach_failed", 0, true));
            throw failure;
        }
    }

    boolean turn(int pollMs, int totalMs) throws IOException {
        guard();
        if (state != ARMED) {
            throw problem("cdp_popup_broker_state_invalid");
        }
        // pollMs must be 10 to 20, and totalMs from pollMs up to 5000.
        if (pollMs < 10 || pollMs > 20 || totalMs < pollMs || totalMs > 5000) {
            throw problem("cdp_arguments_invalid");
        }
        try {
            prune();
            // With no openers and no candidates left, the broker disarms itself and reports
            // progress.
            if (registrations.isEmpty() && candidates.isEmpty()) {
                disarm(totalMs);
                return true;
            }
            // While the session has work in flight, the turn does nothing and reports no progress.
            if (!session.idle()) {
                return false;
            }
            // bodyTurn gives body servicing first claim right after a managed step, so neither can
            // starve the other.
            if (bodyTurn && session.serviceBodies(totalMs)) {
                bodyTurn = false;
                prune();
                return true;
            }
            if (serviceManaged(totalMs)) {
                bodyTurn = true;
                prune();
                return true;
            }
            if (session.serviceBodies(totalMs)) {
                bodyTurn = false;
                prune();
                return true;
            }
            // Polling runs only when neither bodies nor managed candidates made progress.
            boolean progressed = session.poll(pollMs, totalMs);
            prune();
            return progressed;
        } catch (IOException failure) {
            throw fail(safe(failure.getMessage()));
        } catch (RuntimeException | Error failure) {
            throw fail("cdp_popup_broker_failed");
        }
    }

    boolean idle() throws IOException {
        guard();
        return state == ARMED && session.idle();
    }

    /**
     * Returns a copy, so later prune or event calls do not change what the caller iterates.
     */
    List<Candidate> pending() throws IOException {
        guard();
        prune();
        return new ArrayList<>(candidates);
    }

    void refuseProtection(Candidate candidate, String code) throws IOException {
        guard();
        // A refusal is recorded at most once; an existing protection result is kept.
        if (candidate == null || !candidates.contains(candidate) || !candidate.current()) {
            throw problem("cdp_popup_candidate_retired");
        }
        candidate.protection.compareAndSet(null, new MdoBrowserCdpSession.ControlResult(false,
                safe(code), 0, false));
    }

    void protect(Candidate candidate, int totalMs) throws IOException {
        guard();
        prune();
        // Protection needs an armed broker, a listed current candidate, an earlier
        // requestProtection and no result yet.
        if (state != ARMED || candidate == null || !candidates.contains(candidate)
                || !candidate.current() || !candidate.protectionRequested()) {
            throw problem("cdp_popup_candidate_retired");
        }
        if (totalMs < 10 || totalMs > 5000) {
            throw problem("cdp_arguments_invalid");
        }
        if (candidate.protection.get() != null) {
            throw problem("cdp_popup_protection_replayed");
        }
        // Marked before the call so that a retirement during it reports a possible effect.
        candidate.protectionStarted = true;
        try {
            session.protectAttachedTarget(candidate.original, totalMs);
            prune();
            candidate.protection.compareAndSet(null, new MdoBrowserCdpSession.ControlResult(
                    true, null, 0, true));
        } catch (MdoBrowserCdpSession.Failure failure) {
            // Protocol code -32601 maps to unsupported and any other protocol code to rejected;
            // only failures without a protocol code fail the broker.
            String code;
            if (failure.protocolCode == -32601) {
                code = "cdp_popup_interception_unsupported";
            } else if (failure.protocolCode != 0) {
                code = "cdp_popup_interception_rejected";
            } else {
                code = safe(failure.getMessage());
            }
            candidate.protection.compareAndSet(null, new MdoBrowserCdpSession.ControlResult(
                    false, code, failure.protocolCode,
                    failure.effectMayHaveOccurred || candidate.retainedRequestCount() != 0));
            if (failure.protocolCode == 0) {
                throw fail(code);
            }
        } catch (IOException | RuntimeException | Error failure) {
            candidate.protection.compareAndSet(null, new MdoBrowserCdpSession.ControlResult(
                    false, "cdp_popup_interception_failed", 0, true));
            throw fail("cdp_popup_interception_failed");
        }
    }

    /** Binds a claimed native child to the one protected candidate it matches. */
    void proveNative(Registration registration, MdoBrowserCdpPopupNative.Child native_,
            int totalMs, BooleanSupplier nativeCurrent) throws IOException {
        guard();
        prune();
        // The registration must be listed and current on an armed broker, and totalMs must be 100
        // to 5000.
        if (state != ARMED || registration == null || !registrations.contains(registration)
                || !registration.current()) {
            throw problem("cdp_popup_candidate_retired");
        }
        if (totalMs < 100 || totalMs > 5000) {
            throw problem("cdp_arguments_invalid");
        }
        // An invalid or unclaimable child is finished with a failure result, and the broker keeps
        // running.
        if (native_ == null || nativeCurrent == null || !nativeCurrent.getAsBoolean()
                || !native_.ownedBy(registration) || !native_.claim()) {
            if (native_ != null) {
                native_.finish(false, "cdp_popup_native_child_invalid", 0, false);
            }
            return;
        }
        long start = now();
        MdoBrowserCdpBinding.Network claim = null;
        try {
            List<Candidate> eligible = new ArrayList<>();
            List<MdoBrowserCdpSession.AttachedTarget> originals = new ArrayList<>();
            // Eligible candidates are those the child covers, that may belong to this opener, are
            // current and unbound; each one must already have protection confirmed.
            for (Candidate candidate : candidates) {
                if (native_.includes(candidate) && candidate.mayBelongTo(registration)
                        && candidate.current() && candidate.nativeBound == null) {
                    if (!candidate.original.protectionConfirmed()) {
                        throw problem("cdp_popup_interception_required");
                    }
                    eligible.add(candidate);
                    originals.add(candidate.original);
                }
            }
            // The claimed network stays valid only while the broker, the registration and the
            // native side are all current.
            claim = MdoBrowserCdpBinding.bindPopupNative(native_, originals,
                    remaining(start, totalMs),
                    () -> current() && registration.current() && nativeCurrent.getAsBoolean(),
                    nativeFactory);
            // Exactly one eligible candidate must match the claim; two are ambiguous and none
            // means the popup changed.
            Candidate target = null;
            for (Candidate candidate : eligible) {
                if (claim.matchesPopup(candidate.original)) {
                    if (target != null) {
                        throw problem("cdp_popup_native_child_ambiguous");
                    }
                    target = candidate;
                }
            }
            if (target == null) {
                throw problem("cdp_popup_native_child_changed");
            }
            session.confirmProtectedAttachment(target.original, remaining(start, totalMs));
            guard();
            prune();
            // After confirming the attachment, everything is checked again, since guard, prune and
            // the confirmation may each have observed changes.
            if (!nativeCurrent.getAsBoolean() || !target.current() || !native_.current()
                    || !claim.physicalCurrent()) {
                throw problem("cdp_popup_native_child_changed");
            }
            // The handoff shares the broker's closed flag and the candidate's birth time, so its
            // 15000 ms window started at attach.
            Handoff candidateOwner = new Handoff(native_, closed, target.born, clock);
            target.sourceFrame = claim.sourceFrame();
            target.sourceLoader = claim.sourceLoader();
            target.provenOpener = registration;
            target.nativeChild = native_;
            target.nativeBound = claim;
            target.handoff = candidateOwner;
            // The candidate now owns the bound network.
            claim = null;
            native_.prepareHandoff(candidateOwner);
            native_.finish(true, null, 0, true);
        } catch (IOException | RuntimeException | Error failure) {
            native_.finish(false, failure instanceof IOException
                            ? safe(failure.getMessage()) : "cdp_popup_native_proof_failed",
                    failure instanceof MdoBrowserCdpSession.Failure
                            ? ((MdoBrowserCdpSession.Failure) failure).protocolCode : 0, true);
        } finally {
            if (claim != null) {
                claim.close();
            }
        }
    }

    void disarm(int totalMs) throws IOException {
        guard();
        if (state != ARMED) {
            throw problem("cdp_popup_broker_state_invalid");
        }
        if (totalMs < 10 || totalMs > 5000) {
            throw problem("cdp_arguments_invalid");
        }
        prune();
        // Disarming is refused while candidates remain, checked before and after draining.
        if (!candidates.isEmpty()) {
            throw problem("cdp_popup_broker_candidates_pending");
        }
        long start = now();
        try {
            drain(start, totalMs);
        } catch (IOException failure) {
            throw fail(safe(failure.getMessage()));
        } catch (RuntimeException | Error failure) {
            throw fail("cdp_popup_broker_failed");
        }
        if (!candidates.isEmpty()) {
            throw problem("cdp_popup_broker_candidates_pending");
        }
        // From STOPPING on, a paused root attach fails the broker and a running one is ignored.
        state = STOPPING;
        try {
            JSONObject arguments = new JSONObject().put("autoAttach", false)
                    .put("waitForDebuggerOnStart", false).put("flatten", true);
            if (session.call("Target.setAutoAttach", arguments, null,
                    remaining(start, totalMs), true).length() != 0) {
                throw problem("cdp_popup_broker_reply_invalid");
            }
            remaining(start, totalMs);
            // Cleanup counts as confirmed only after the disabling call returned an empty reply
            // within the deadline.
            cleanupConfirmed = true;
            state = STOPPED;
            // closed is set here directly instead of through close, so the process slot is
            // released below with compareAndSet and the collections are cleared.
            closed.set(true);
            try {
                session.close();
            } finally {
                PROCESS.compareAndSet(this, null);
                clear();
            }
        } catch (JSONException unexpected) {
            throw fail("cdp_popup_broker_arguments_invalid");
        } catch (IOException failure) {
            throw fail(safe(failure.getMessage()));
        } catch (RuntimeException | Error failure) {
            throw fail("cdp_popup_broker_failed");
        }
    }

    boolean armed() {
        return state == ARMED && !closed.get();
    }

    boolean cleanupConfirmed() {
        // Also unconfirmed when the native close gate exists and reports a failure.
        return cleanupConfirmed && (nativeClose == null || !nativeClose.failed());
    }

    boolean enabledMayHaveOccurred() {
        return enabledMayHaveOccurred;
    }

    private IOException fail(String code) {
        // Records only the first code, marks the broker FAILED and closes it; collections are
        // cleared only when called on the worker, and the returned exception carries the first
        // code.
        if (failure == null) {
            failure = safe(code);
        }
        state = FAILED;
        try {
            close();
        } finally {
            if (Thread.currentThread() == worker) {
                clear();
            }
        }
        return problem(failure);
    }

    private void clear() {
        // Retires every candidate and closes every registration before emptying all tracking
        // collections.
        for (Candidate candidate : candidates) {
            candidate.retired();
        }
        for (Registration registration : registrations) {
            registration.close();
        }
        candidates.clear();
        nestedDocuments.clear();
        nativeDocuments.clear();
        registrations.clear();
        releases.clear();
        seenTargets.clear();
    }

    @Override
    public void close() {
        // Runs once: it releases the process slot, or marks it UNCERTAIN when cleanup is
        // unconfirmed, then closes the session, recording a close failure code if that throws.
        if (closed.compareAndSet(false, true)) {
            PROCESS.compareAndSet(this, cleanupConfirmed ? null : UNCERTAIN);
            MdoBrowserCdpSession current = session;
            if (current != null) {
                try {
                    current.close();
                } catch (RuntimeException | Error closeFailure) {
                    if (failure == null) {
                        failure = "cdp_popup_broker_close_failed";
                    }
                    state = FAILED;
                }
            }
        }
    }

    /**
     * Wraps the session receipt for a released target until prune sees its result.
     */
    private static final class Release {
        final MdoBrowserCdpSession.ControlReceipt receipt;

        Release(MdoBrowserCdpSession.ControlReceipt receipt) {
            this.receipt = receipt;
        }
    }
}
