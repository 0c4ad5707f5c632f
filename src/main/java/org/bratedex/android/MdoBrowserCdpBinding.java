/*
 * Binds a session to one browser page target after proving that a ticket value is visible in that
 * page's top-level default execution context, and then guards every later use. The bind path runs
 * in this order: discover targets, request and await a marker ticket, open a peer per candidate,
 * match the root context, probe unique-context routing, read the proof, clear it, recheck the root
 * frame, and hand the peer and lease to a new binding. Contexts watches execution-context events
 * and sets a shared dirty flag that, with the lease and the closed flag, decides whether the
 * binding may still be used. Network sits on top of a binding to pause responses, move bodies, and
 * drive and prove root navigations and history moves. Its calls must come in order:
 * enableResponses, then the control and body methods, then cancelTransfers and draining, then
 * disableResponses, and close last.
 */
package org.bratedex.android;

import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds one page target and its top-level execution context.
 */
final class MdoBrowserCdpBinding implements AutoCloseable,
        MdoBrowserCdpDownloads.AttachedSource {
    /**
     * Supplies candidate target ids within a deadline in milliseconds; bind rejects an empty,
     * oversized, duplicated or non-token list.
     */
    interface Targets {
        List<String> discover(int deadline) throws IOException;
    }

    /**
     * Every optional operation defaults to failing with cdp_session_routing_unsupported. A peer
     * that implements only the three-argument call can therefore serve a plain bind, but not child
     * routing, polling, paused responses, bodies or navigation.
     */
    interface Peer extends AutoCloseable {
        JSONObject call(String method, JSONObject parameters, int deadline) throws IOException;

        default JSONObject call(String method, JSONObject parameters, String target, int deadline,
                                boolean effect) throws IOException {
            // Only unrouted calls with no side effect may fall back to the plain call; a target or
            // the effect flag needs a peer that routes sessions.
            if (target != null || effect) {
                throw new IOException("cdp_session_routing_unsupported");
            }
            return call(method, parameters, deadline);
        }

        default void admitChild(String target) throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default void retireChild(String target) throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default boolean poll(int deadline) throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default boolean poll(int deadline, int limit) throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default boolean idle() throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default MdoBrowserCdpSession.ControlReceipt continuePausedRequest() throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default MdoBrowserCdpSession.ControlReceipt abortPausedRequest() throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default MdoBrowserCdpResponse pausedResponse() throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default MdoBrowserCdpSession.Offer retainPausedResponse() throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default int pendingOffers() throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default void cancelTransfers() throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default MdoBrowserCdpSession.Body takePausedBody(long wireBudget, int deadline)
                throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default MdoBrowserCdpSession.BodyChunk readBody(MdoBrowserCdpSession.Body body, int deadline)
                throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default void cancelBody(MdoBrowserCdpSession.Body body, int deadline) throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default int pendingBodies() throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default void requestBodyRead(MdoBrowserCdpSession.Body body) throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default MdoBrowserCdpSession.BodyChunk takeBodyChunk(MdoBrowserCdpSession.Body body)
                throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default boolean serviceBodies(int deadline) throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default int pendingControls() throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default MdoBrowserCdpSession.Navigation navigateRoot(String url, String frame, int deadline)
                throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default MdoBrowserCdpSession.Navigation historyRoot(String frame, int entry,
                                                            int deadline) throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        default MdoBrowserCdpSession.Navigation reloadRoot(String frame, String loader,
                                                           int deadline) throws IOException {
            throw new IOException("cdp_session_routing_unsupported");
        }

        /**
         * A peer with no close tracking reports 0. Network.cleanupState passes this value through
         * once the binding has finished closing, and cleanupConfirmed expects 2.
         */
        default int closeState() {
            return 0;
        }

        @Override
        void close();
    }

    /**
     * Opens a peer for one target. The supplier lets the peer check that the binding attempt is
     * still valid, and events receives every protocol event the peer sees.
     */
    interface Factory {
        Peer open(String target, int deadline, BooleanSupplier current,
                  MdoBrowserCdpSession.Events events) throws IOException;
    }

    /**
     * Default factory: opens a native session and adapts each Peer method to the session method of
     * the same name. The plain call is sent with a null target and no effect.
     */
    private static final Factory NATIVE = (target, deadline, current, events) -> {
        MdoBrowserCdpSession session = MdoBrowserCdpSession.open(target, deadline, current,
                events);
        // If building the adapter throws an unchecked failure, the freshly opened session is
        // closed before rethrowing, so no one is left holding an open session.
        try {
            return new Peer() {
                @Override
                public JSONObject call(String method, JSONObject parameters, int deadline)
                        throws IOException {
                    return session.call(method, parameters, null, deadline, false);
                }

                @Override
                public JSONObject call(String method, JSONObject parameters, String target,
                                       int deadline, boolean effect) throws IOException {
                    return session.call(method, parameters, target, deadline, effect);
                }

                @Override
                public void admitChild(String target) throws IOException {
                    session.admitChild(target);
                }

                @Override
                public void retireChild(String target) throws IOException {
                    session.retireChild(target);
                }

                @Override
                public boolean poll(int deadline) throws IOException {
                    return session.poll(deadline);
                }

                @Override
                public boolean poll(int deadline, int limit) throws IOException {
                    return session.poll(deadline, limit);
                }

                @Override
                public boolean idle() throws IOException {
                    return session.idle();
                }

                @Override
                public MdoBrowserCdpSession.ControlReceipt continuePausedRequest()
                        throws IOException {
                    return session.continuePausedRequest();
                }

                @Override
                public MdoBrowserCdpSession.ControlReceipt abortPausedRequest()
                        throws IOException {
                    return session.abortPausedRequest();
                }

                @Override
                public MdoBrowserCdpResponse pausedResponse() throws IOException {
                    return session.pausedResponse();
                }

                @Override
                public MdoBrowserCdpSession.Offer retainPausedResponse() throws IOException {
                    return session.retainPausedResponse();
                }

                @Override
                public int pendingOffers() throws IOException {
                    return session.pendingOffers();
                }

                @Override
                public void cancelTransfers() throws IOException {
                    session.cancelTransfers();
                }

                @Override
                public MdoBrowserCdpSession.Body takePausedBody(long wireBudget, int deadline)
                        throws IOException {
                    return session.takePausedBody(wireBudget, deadline);
                }

                @Override
                public MdoBrowserCdpSession.BodyChunk readBody(MdoBrowserCdpSession.Body body,
                                                               int deadline) throws IOException {
                    return session.readBody(body, deadline);
                }

                @Override
                public void cancelBody(MdoBrowserCdpSession.Body body, int deadline)
                        throws IOException {
                    session.cancelBody(body, deadline);
                }

                @Override
                public int pendingBodies() throws IOException {
                    return session.pendingBodies();
                }

                @Override
                public void requestBodyRead(MdoBrowserCdpSession.Body body) throws IOException {
                    session.requestBodyRead(body);
                }

                @Override
                public MdoBrowserCdpSession.BodyChunk takeBodyChunk(
                        MdoBrowserCdpSession.Body body) throws IOException {
                    return session.takeBodyChunk(body);
                }

                @Override
                public boolean serviceBodies(int deadline) throws IOException {
                    return session.serviceBodies(deadline);
                }

                @Override
                public int pendingControls() throws IOException {
                    return session.pendingControls();
                }

                @Override
                public MdoBrowserCdpSession.Navigation navigateRoot(String url, String frame,
                                                                    int deadline)
                        throws IOException {
                    return session.navigateRoot(url, frame, deadline);
                }

                @Override
                public MdoBrowserCdpSession.Navigation historyRoot(String frame, int entry,
                                                                   int deadline)
                        throws IOException {
                    return session.historyRoot(frame, entry, deadline);
                }

                @Override
                public MdoBrowserCdpSession.Navigation reloadRoot(String frame, String loader,
                                                                  int deadline) throws IOException {
                    return session.reloadRoot(frame, loader, deadline);
                }

                @Override
                public int closeState() {
                    return session.closeState();
                }

                @Override
                public void close() {
                    session.close();
                }
            };
        } catch (RuntimeException | Error error) {
            session.close();
            throw error;
        }
    };

    /**
     * Thread that created the binding; current() rejects calls from any other thread with
     * cdp_wrong_worker.
     */
    private final Thread owner = Thread.currentThread();
    private final Peer peer;
    private final MdoBrowserCdpMarker.Lease lease;
    private final Contexts contexts;
    private final String target;
    /**
     * Set once by close(); later close() calls do nothing, and current() treats a set flag as a
     * lost binding.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Records that any close step threw; Network.cleanupState then reports 3.
     */
    private final AtomicBoolean cleanupFailed = new AtomicBoolean();
    /**
     * Set in close()'s finally block after peer.close() has been tried, so cleanupState can tell
     * closing (1) from closed.
     */
    private final AtomicBoolean closeFinished = new AtomicBoolean();
    /**
     * Identity token that only this binding holds. It is stamped into each CurrentDocument it
     * creates, so currentDocument refuses a document made by another binding.
     */
    private final Object readAuthority = new Object();
    /**
     * observe() may install a controller only once per binding; this flag blocks the second
     * attempt.
     */
    private boolean controllerInstalled;
    /**
     * Created lazily by frames() and read without locks by documentUnavailable, responseReady,
     * retireResponseOrigins and close, hence volatile.
     */
    private volatile MdoBrowserCdpFrames frames;
    /**
     * Cached navigation view built by sourceNavigation(); only a popup-source binding on a
     * physical-network lease gets one.
     */
    private Network sourceNavigation;
    /**
     * The root frame, loader, unique context id and numeric id come from the Context accepted at
     * bind time and never change afterwards.
     */
    final String rootFrame;
    final String rootLoader;
    final String uniqueContext;
    final int contextId;
    /**
     * A random suffix makes the world name distinct for every binding instance.
     */
    final String worldName = "mdo.browser-use.frames.v1." + UUID.randomUUID();

    /**
     * Proves that the document this popup-source binding navigated is still the one shown to the
     * authority binding. Both bindings must be current, and the source must own the authority's
     * peer, target and root frame. A new CurrentDocument is created when previous is null;
     * otherwise previous is revalidated. The loader must match the source frames and the
     * authority's root loader, and a live Page.getFrameTree through the authority must show the
     * same frame id and loader with no error page.
     */
    CurrentDocument currentDocument(MdoBrowserCdpBinding authority,
                                    MdoBrowserCdpWorker.Deadline deadline,
                                    CurrentDocument previous) throws IOException {
        current();
        authority.current();
        if (!(peer instanceof MdoBrowserCdpPopupSource source)) {
            throw problem("cdp_popup_navigation_source_required");
        }
        // Ownership is checked before anything is read, so a mismatched authority never causes a
        // frame-tree call.
        if (!source.ownsDocument(authority.peer) || !target.equals(authority.target)
                || !rootFrame.equals(authority.rootFrame)) {
            throw problem("cdp_navigation_owner_changed");
        }
        MdoBrowserCdpNetworkFrames frames = source.navigationFrames();
        CurrentDocument document = previous;
        // An unproven download frame or parent while building the document becomes the
        // navigation-level code cdp_navigation_document_unproven; any other IOException is
        // rethrown unchanged.
        if (document == null) {
            try {
                document = new CurrentDocument(readAuthority, frames.documentOrigin(),
                        frames.rootLoader());
            } catch (IOException exception) {
                if (!"download_frame_unproven".equals(exception.getMessage())
                        && !"download_frame_parent_unproven".equals(exception.getMessage())) {
                    throw exception;
                }
                throw problem("cdp_navigation_document_unproven");
            }
        }
        // A document from another binding (owner token), a stale origin, or a loader that moved on
        // since the document was made all count as a changed document.
        if (document.owner != readAuthority || !document.current()
                || !document.loader.equals(frames.rootLoader())
                || !document.loader.equals(authority.rootLoader)) {
            throw problem("cdp_navigation_document_changed");
        }
        try {
            JSONObject frame = frame(authority.peer, SystemClock.elapsedRealtime(),
                    deadline.remaining(), authority.lease);
            // A present, non-empty unreachableUrl means the frame shows an error page in place of
            // the document, which counts as a change.
            if (!rootFrame.equals(frame.opt("id"))
                    || !document.loader.equals(frame.opt("loaderId"))
                    || frame.has("unreachableUrl")
                    && !"".equals(frame.opt("unreachableUrl"))) {
                throw problem("cdp_navigation_document_changed");
            }
        } catch (JSONException exception) {
            throw problem("cdp_navigation_document_unproven");
        }
        // The bindings, the source and the document are checked again after the remote call,
        // because events that arrived during it can end the lease or replace the document.
        current();
        authority.current();
        source.navigationCurrent();
        if (!document.current()) {
            throw problem("cdp_navigation_document_changed");
        }
        return document;
    }

    /**
     * Only bindings over a popup DocumentPeer ever report an unavailable document: after close,
     * after a context change marks it dirty, or when its frames object says so.
     */
    boolean documentUnavailable() {
        MdoBrowserCdpFrames currentFrames = frames;
        return peer instanceof MdoBrowserCdpPopupBroker.DocumentPeer
                && (closed.get()
                || contexts.dirty
                || currentFrames != null
                && currentFrames.documentUnavailable());
    }

    /**
     * Always false once closed; otherwise only a popup-source peer can match a candidate source.
     */
    boolean matchesSource(MdoBrowserCdpPopupNative.Source candidate) {
        return !closed.get() && peer instanceof MdoBrowserCdpPopupSource source
                && source.matches(candidate);
    }

    /**
     * Retires the response origins of frames created so far; it does nothing if frames() was never
     * called.
     */
    void retireResponseOrigins() {
        MdoBrowserCdpFrames current = frames;
        if (current != null) {
            current.retire();
        }
    }

    /**
     * Event sink for one peer. Before network mode it tracks default execution contexts per frame
     * and forwards events; in network mode it forwards everything and only watches for detachment
     * and crashes. The dirty flag it sets is read by the binding's current() and by the session's
     * current supplier.
     */
    private static final class Contexts
            implements MdoBrowserCdpSession.Events {
        /**
         * Default contexts keyed by numeric id, which root() searches by frame id.
         */
        private final Map<Integer, Context> contexts = new HashMap<>();
        /**
         * Every context id ever created in this mode, including non-default ones. It rejects reuse
         * of an id and caps the total at 256.
         */
        private final Set<Integer> seen = new HashSet<>();
        /**
         * Maps each live context id to its uniqueId when that passes identity(), otherwise to
         * null; contextIdentities() hands out a copy.
         */
        private final Map<Integer, String> identities = new HashMap<>();
        private volatile MdoBrowserCdpSession.Events forward;
        /**
         * Context chosen by root(); later events that replace or destroy it mark the binding
         * dirty.
         */
        private Context armed;
        /**
         * Set when a default context lacks a usable uniqueId or frameId, so bind can report
         * cdp_binding_context_unsupported once every target fails.
         */
        private boolean unsupported;
        /**
         * Volatile because the session's current supplier and the Network liveness checks read it
         * from calls made outside this event path.
         */
        private volatile boolean dirty;
        private boolean network;

        @Override
        public void event(String method, String target, JSONObject params)
                throws IOException {
            try {
                // In network mode Runtime events are no longer tracked; only detachment, a crash,
                // or a reload after a crash end the binding.
                if (network) {
                    if ("Inspector.detached".equals(method)
                            || "Inspector.targetCrashed".equals(method)
                            || "Inspector.targetReloadedAfterCrash".equals(method)) {
                        dirty = true;
                    }
                    MdoBrowserCdpSession.Events next = forward;
                    if (next != null) {
                        next.event(method, target, params);
                    }
                    return;
                }
                // Events routed from a child session are never tracked here. With no forwarder
                // installed, nothing could handle them, so the event is rejected.
                if (target != null) {
                    MdoBrowserCdpSession.Events next = forward;
                    if (next == null) {
                        throw problem("cdp_binding_context_invalid");
                    } else {
                        next.event(method, target, params);
                    }
                    return;
                }
                if ("Runtime.executionContextCreated".equals(method)) {
                    JSONObject context = params.getJSONObject("context");
                    Object id = context.get("id");
                    // The id must be a positive Integer not seen before. Because add() runs before
                    // the size check, the 257th distinct id fails even if it is new.
                    if (!(id instanceof Integer value) || value <= 0 || !seen.add(value)
                            || seen.size() > 256) {
                        throw problem("cdp_binding_context_invalid");
                    }
                    identities.put(value,
                            identity(context.opt("uniqueId")) ? (String) context.opt("uniqueId")
                                    : null);
                    JSONObject auxData = context.optJSONObject("auxData");
                    // Only default contexts, the main world of a frame, are recorded as candidates
                    // for the frame's root context.
                    if (auxData != null && Boolean.TRUE.equals(auxData.opt("isDefault"))) {
                        Object unique = context.opt("uniqueId");
                        Object frame = auxData.opt("frameId");
                        if (!identity(unique) || !identity(frame)) {
                            unsupported = true;
                            throw problem("cdp_binding_context_unsupported");
                        }
                        // A 65th live default context is refused; destroyed contexts leave the
                        // map, so the cap counts live ones only.
                        if (contexts.size() >= 64) {
                            throw problem("cdp_binding_context_limit");
                        }
                        Context record = new Context(value, (String) unique, (String) frame);
                        contexts.put(record.id, record);
                        // A second default context for the armed frame means the page rebuilt its
                        // main world, so the proven context can no longer be trusted.
                        if (armed != null && armed.frame.equals(record.frame)) {
                            dirty = true;
                        }
                    }
                } else if ("Runtime.executionContextDestroyed".equals(method)) {
                    // A missing or non-integer executionContextId throws JSONException, which the
                    // outer catch reports as cdp_binding_context_invalid.
                    int destroyed = params.getInt("executionContextId");
                    contexts.remove(destroyed);
                    identities.remove(destroyed);
                    if (armed != null && armed.id == destroyed) {
                        dirty = true;
                    }
                } else if ("Runtime.executionContextsCleared".equals(method)) {
                    contexts.clear();
                    identities.clear();
                    if (armed != null) {
                        dirty = true;
                    }
                } else if ("Inspector.detached".equals(method)) {
                    dirty = true;
                }
                // Forwarding comes after the local bookkeeping, so a forwarded handler that calls
                // back into the binding already sees the updated dirty flag and identities.
                MdoBrowserCdpSession.Events next = forward;
                if (next != null) {
                    next.event(method, target, params);
                }
            } catch (JSONException exception) {
                throw problem("cdp_binding_context_invalid");
            }
        }

        /**
         * Picks the single default context of the given frame and arms it. Two default contexts
         * for one frame are invalid, and none means the target cannot be bound through unique
         * contexts.
         */
        Context root(String frame) throws IOException {
            Context match = null;
            for (Context candidate : contexts.values()) {
                if (frame.equals(candidate.frame)) {
                    if (match != null) {
                        throw problem("cdp_binding_context_invalid");
                    }
                    match = candidate;
                }
            }
            if (match == null) {
                throw problem("cdp_binding_context_unsupported");
            }
            armed = match;
            return match;
        }

        /**
         * Switches to network mode. Arming and all context records are dropped, so later Runtime
         * events no longer affect the binding.
         */
        void network() {
            network = true;
            armed = null;
            contexts.clear();
            identities.clear();
            seen.clear();
        }
    }

    /**
     * One default execution context. The loader is filled in by match() from the frame tree after
     * root() selects the context.
     */
    private static final class Context {
        final int id;
        final String unique;
        final String frame;
        String loader;

        Context(int id, String unique, String frame) {
            this.id = id;
            this.unique = unique;
            this.frame = frame;
        }
    }

    /**
     * Snapshot of a navigated document: the creating binding's token, the frame origin, and the
     * loader in force at creation. It stays valid while the origin does.
     */
    static final class CurrentDocument {
        private final Object owner;
        private final MdoBrowserCdpNetworkFrames.Origin origin;
        private final String loader;

        private CurrentDocument(Object owner,
                                MdoBrowserCdpNetworkFrames.Origin origin,
                                String loader) {
            this.owner = owner;
            this.origin = origin;
            this.loader = loader;
        }

        boolean current() {
            return origin.current();
        }
    }

    /**
     * Copies the accepted context's frame, loader and ids into the final fields; contexts stays
     * shared, so its dirty flag keeps governing the binding.
     */
    private MdoBrowserCdpBinding(Peer peer, MdoBrowserCdpMarker.Lease lease, Contexts contexts,
                                 Context context, String target) {
        this.peer = peer;
        this.lease = lease;
        this.contexts = contexts;
        this.target = target;
        rootFrame = context.frame;
        rootLoader = context.loader;
        uniqueContext = context.unique;
        contextId = context.id;
    }

    static List<String> targets(int deadline) throws IOException {
        return parseTargets(MdoBrowserCdpNative.discover(deadline));
    }

    /**
     * Parses a discovery packet of at most 256 KiB (checked by validate) into page target ids. The
     * array may hold at most 64 entries of any type; every entry needs a string type, and page
     * entries need a unique token id. For example, a page and a service worker yield a one-element
     * list. The finally block zeroes the caller's packet whether parsing succeeds or fails.
     */
    static List<String> parseTargets(byte[] packet) throws IOException {
        if (packet == null) {
            throw problem("cdp_binding_discovery_invalid");
        }
        try {
            MdoBrowserCdpNative.validate(packet, 256 * 1024);
            JSONArray targets = new JSONArray(new String(packet, StandardCharsets.UTF_8));
            if (targets.length() > 64) {
                throw problem("cdp_binding_target_limit");
            }
            List<String> result = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int index = 0; index < targets.length(); index++) {
                JSONObject target = targets.getJSONObject(index);
                Object type = target.get("type");
                if (!(type instanceof String)) {
                    throw problem("cdp_binding_discovery_invalid");
                }
                if ("page".equals(type)) {
                    Object id = target.get("id");
                    if (!(id instanceof String)
                            || !MdoBrowserCdpJson.token((String) id)
                            || !seen.add((String) id)) {
                        throw problem("cdp_binding_discovery_invalid");
                    }
                    result.add((String) id);
                }
            }
            return result;
        } catch (JSONException exception) {
            throw problem("cdp_binding_discovery_invalid");
        } finally {
            Arrays.fill(packet, (byte) 0);
        }
    }

    /**
     * Failures carry only a code string as the message, and callers branch on these messages with
     * equals, so the codes must stay exact.
     */
    private static IOException problem(String code) {
        return new IOException(code);
    }

    /**
     * Default entry point: native discovery and native sessions, no network transfers, no extra
     * allowance check, attached leases refused.
     */
    static MdoBrowserCdpBinding bind(MdoBrowserCdpMarker marker, int deadline,
                                     MdoBrowserCdpSession.Events events) throws IOException {
        return bind(marker, deadline, events, MdoBrowserCdpBinding::targets, NATIVE);
    }

    /**
     * Same as the default entry point, but the caller supplies the discovery and peer factory.
     */
    static MdoBrowserCdpBinding bind(MdoBrowserCdpMarker marker, int deadline,
                                     MdoBrowserCdpSession.Events events,
                                     Targets targets, Factory factory) throws IOException {
        return bind(marker, deadline, events, targets, factory, false);
    }

    private static MdoBrowserCdpBinding bind(MdoBrowserCdpMarker marker, int deadline,
                                             MdoBrowserCdpSession.Events events,
                                             Targets targets, Factory factory,
                                             boolean networkTransfers) throws IOException {
        return bind(marker, deadline, events, targets, factory, networkTransfers, null);
    }

    private static MdoBrowserCdpBinding bind(MdoBrowserCdpMarker marker, int deadline,
                                             MdoBrowserCdpSession.Events events,
                                             Targets targets, Factory factory,
                                             boolean networkTransfers,
                                             BooleanSupplier allowed) throws IOException {
        return bind(marker, deadline, events, targets, factory, networkTransfers, allowed, false);
    }

    /**
     * Core bind. The deadline must lie between 100 and 15,000 ms and is shared by every step
     * through remaining(), which also fails once the lease stops being current. The lease must be
     * detached unless allowAttached is set, must match networkTransfers in scope, and must not be
     * busy. On any failure the open session is untracked and closed, and the ticket is discarded,
     * before the first failure is rethrown.
     */
    private static MdoBrowserCdpBinding bind(MdoBrowserCdpMarker marker, int deadline,
                                             MdoBrowserCdpSession.Events events,
                                             Targets targets, Factory factory,
                                             boolean networkTransfers,
                                             BooleanSupplier allowed,
                                             boolean allowAttached) throws IOException {
        if (marker == null || events == null || targets == null || factory == null
                || deadline < 100 || deadline > 15_000) {
            throw problem("cdp_binding_arguments_invalid");
        }
        long started = SystemClock.elapsedRealtime();
        MdoBrowserCdpMarker.Lease lease = marker.lease();
        if (lease.attached() && !allowAttached) {
            throw problem("cdp_attached_binding_required");
        }
        if (lease.physicalNetwork() != networkTransfers) {
            throw problem("cdp_network_scope_invalid");
        }
        if (lease.busy()) {
            throw problem("cdp_binding_busy");
        }
        MdoBrowserCdpMarker.Ticket ticket = null;
        Peer session = null;
        Contexts contexts = null;
        Context accepted = null;
        boolean cleanupAttempted = false;
        IOException failure;
        try {
            // Targets are screened again here because the Targets interface is also fed by callers
            // other than parseTargets.
            List<String> found = targets.discover(remaining(started, deadline, lease));
            if (found.isEmpty() || found.size() > 64
                    || new HashSet<>(found).size() != found.size()) {
                throw problem("cdp_binding_targets_unavailable");
            }
            for (String candidate : found) {
                if (!MdoBrowserCdpJson.token(candidate)) {
                    throw problem("cdp_binding_discovery_invalid");
                }
            }
            // Called only for its checks, so an expired deadline or lost lease stops the bind
            // before a ticket is requested.
            remaining(started, deadline, lease);
            operation(allowed);
            ticket = marker.request(allowed);
            // If await fails, a still-pending ticket means the wait ran out, and the code becomes
            // cdp_binding_timeout; otherwise the ticket's own failure code is thrown.
            if (!ticket.await(remaining(started, deadline, lease))) {
                remaining(started, deadline, lease);
                throw problem(ticket.pending() ? "cdp_binding_timeout" : ticket.failure());
            }
            boolean unsupported = false;
            // Candidates are tried in discovery order. Each gets fresh Contexts, so one target's
            // events or unsupported flag cannot affect another. Its session's supplier turns false
            // once the lease lapses or those contexts become dirty.
            for (String candidate : found) {
                operation(allowed);
                Contexts candidateContexts = new Contexts();
                Context context;
                try {
                    session = factory.open(candidate, remaining(started, deadline, lease),
                            () -> lease.current() && !candidateContexts.dirty, candidateContexts);
                    lease.track(session);
                    context = match(session, candidateContexts, ticket, started, deadline, lease);
                } catch (IOException | JSONException exception) {
                    // Skip this target, remembering whether it lacked unique-context support.
                    unsupported |= candidateContexts.unsupported
                            || "cdp_binding_context_unsupported".equals(exception.getMessage())
                            || exception instanceof MdoBrowserCdpSession.Failure
                            && ((MdoBrowserCdpSession.Failure) exception).protocolCode == -32601;
                    if (session != null) {
                        lease.untrack(session);
                        session.close();
                        session = null;
                    }
                    operation(allowed);
                    remaining(started, deadline, lease);
                    continue;
                }
                // A null context means the ticket name is absent from that page's global scope, so
                // this is not the marked page and the next candidate is tried.
                if (context == null) {
                    lease.untrack(session);
                    session.close();
                    session = null;
                    continue;
                }
                // From here on, failures are no longer caught per candidate: once the ticket is
                // found, any problem ends the whole bind.
                contexts = candidateContexts;
                boolean uniqueContextRejected;
                // A successful evaluation with an empty uniqueContextId leaves the flag false.
                // Failures other than MdoBrowserCdpSession.Failure propagate to the outer catch.
                try {
                    session.call("Runtime.evaluate",
                            evaluation("void 0", "", true, remaining(started, deadline, lease)),
                            remaining(started, deadline, lease));
                    uniqueContextRejected = false;
                } catch (MdoBrowserCdpSession.Failure rejected) {
                    uniqueContextRejected = rejected.uniqueContextRejected;
                }
                // An empty uniqueContextId must be rejected, otherwise unique routing is ignored.
                if (!uniqueContextRejected) {
                    throw problem("cdp_binding_unique_context_unsupported");
                }
                // Evaluating void 0 by unique id must return undefined, which shows calls reach
                // exactly the matched context before the proof is read.
                JSONObject probe = session.call("Runtime.evaluate",
                        evaluation("void 0", context.unique, true,
                                remaining(started, deadline, lease)),
                        remaining(started, deadline, lease));
                if (probe.has("exceptionDetails")
                        || !"undefined".equals(probe.getJSONObject("result").opt("type"))) {
                    throw problem("cdp_binding_context_invalid");
                }
                // accepted is set before the proof is read, so the failure path knows a marker may
                // still need clearing.
                accepted = context;
                // The proof evaluates the ticket name read-only (throwOnSideEffect) and must yield
                // a string equal to the ticket value.
                JSONObject proof = session.call("Runtime.evaluate",
                        evaluation(ticket.name, context.unique, true,
                                remaining(started, deadline, lease)),
                        remaining(started, deadline, lease));
                JSONObject value = proof.getJSONObject("result");
                if (proof.has("exceptionDetails") || !"string".equals(value.opt("type"))
                        || !ticket.value.equals(value.opt("value"))) {
                    throw problem("cdp_binding_proof_invalid");
                }
                // Marked before the clearing call, so the failure path never repeats a cleanup
                // that was already sent, even if it failed.
                cleanupAttempted = true;
                // Assigning void 0 is a side effect, so this is the only evaluation sent with
                // readOnly false.
                JSONObject cleared = session.call("Runtime.evaluate",
                        evaluation(ticket.name + "=void 0", context.unique, false,
                                remaining(started, deadline, lease)),
                        remaining(started, deadline, lease));
                if (cleared.has("exceptionDetails")
                        || !"undefined".equals(cleared.getJSONObject("result").opt("type"))) {
                    throw problem("cdp_binding_cleanup_failed");
                }
                // The root frame is re-read after the proof. The same frame and loader as at match
                // time show that no navigation replaced the document during the proof.
                JSONObject root = frame(session, started, deadline, lease);
                if (!context.frame.equals(root.opt("id"))
                        || !context.loader.equals(root.opt("loaderId"))) {
                    throw problem("cdp_binding_context_changed");
                }
                // Bind fails if a context event arrived during the probes or the marker cannot
                // confirm the ticket.
                if (contexts.dirty || !ticket.confirmed()) {
                    throw problem("cdp_binding_owner_changed");
                }
                remaining(started, deadline, lease);
                // Caller events are forwarded only from now on; during the probes the forwarder
                // was null, so routed child events would have been rejected.
                contexts.forward = events;
                MdoBrowserCdpBinding binding = new MdoBrowserCdpBinding(session, lease,
                        contexts, context, candidate);
                // Moves lease tracking from the raw session to the binding, whose close() untracks
                // both.
                lease.transfer(session, binding);
                // Network binds stop tracking Runtime contexts only after the proof, which still
                // needed them.
                if (networkTransfers) {
                    contexts.network();
                }
                ticket.close();
                return binding;
            }
            throw problem(unsupported ? "cdp_binding_context_unsupported"
                    : "cdp_binding_target_not_found");
        } catch (JSONException exception) {
            failure = problem("cdp_binding_packet_invalid");
        } catch (RuntimeException | Error exception) {
            failure = problem("cdp_binding_failed");
        } catch (IOException exception) {
            failure = exception;
        }
        // Failure path: if the proof context was accepted but never cleared, one best-effort
        // clearing is tried, only while the lease is current and the contexts are clean. Its
        // errors are ignored so the original failure is the one thrown.
        if (session != null) {
            if (accepted != null && !cleanupAttempted && lease.current()
                    && !contexts.dirty) {
                try {
                    int cleanupDeadline = remaining(started, deadline, lease);
                    session.call("Runtime.evaluate",
                            evaluation(ticket.name + "=void 0", accepted.unique,
                                    false, cleanupDeadline), cleanupDeadline);
                } catch (IOException | JSONException | RuntimeException | Error ignored) {
                }
            }
            lease.untrack(session);
            session.close();
        }
        if (ticket != null) {
            marker.discard(ticket);
        }
        throw failure;
    }

    /**
     * An absent supplier allows everything; a false one means the caller's owner changed, which
     * stops the bind.
     */
    private static void operation(BooleanSupplier allowed) throws IOException {
        if (allowed != null && !allowed.getAsBoolean()) {
            throw problem("cdp_binding_owner_changed");
        }
    }

    /**
     * Binds an already attached popup document peer through the core bind. Discovery returns just
     * that peer's target, and the factory returns the same peer after checking the target. The
     * document's current() serves as the allowance, and attached leases are allowed. The caller's
     * events are dropped; after the bind the binding becomes the peer's controller, and the
     * binding is closed if that fails.
     */
    static MdoBrowserCdpBinding bindAttached(
            MdoBrowserCdpPopupBroker.DocumentPeer peer,
            MdoBrowserCdpPopupNative.Document document,
            MdoBrowserCdpMarker marker,
            int deadline) throws IOException {
        if (peer == null || document == null || marker == null
                || marker.lease() != document.lease
                || !peer.matches(document) || !document.current()) {
            throw problem("cdp_popup_document_owner_invalid");
        }
        String target = peer.target();
        MdoBrowserCdpBinding binding = bind(marker, deadline,
                (method, sessionId, params) -> {
                },
                discoveryDeadline -> Collections.singletonList(target),
                (selected, innerDeadline, allowed, events) -> {
                    if (!target.equals(selected)) {
                        throw problem("cdp_popup_document_owner_invalid");
                    }
                    peer.observe(events);
                    return peer;
                }, false, document::current, true);
        try {
            peer.controller(binding);
        } catch (IOException | RuntimeException | Error error) {
            binding.close();
            throw error;
        }
        return binding;
    }

    /**
     * Builds a binding around a popup source without any ticket proof: context id 0 and an empty
     * unique id, with the frame and loader taken from the peer. Contexts start in network mode.
     * The binding is tracked, starts observing, and bootstraps the peer; any Throwable closes it
     * before being rethrown.
     */
    static MdoBrowserCdpBinding bindSource(
            MdoBrowserCdpPopupSource peer,
            MdoBrowserCdpPopupNative.Source source,
            MdoBrowserCdpMarker marker,
            int deadline) throws IOException {
        if (peer == null || source == null || marker == null
                || source.lease != marker.lease() || !source.current()
                || !peer.matches(source)) {
            throw problem("cdp_popup_source_owner_invalid");
        }
        Contexts contexts = new Contexts();
        contexts.network();
        Context context = new Context(0, "", peer.frame());
        context.loader = peer.loader();
        MdoBrowserCdpBinding binding = new MdoBrowserCdpBinding(peer, source.lease, contexts,
                context, peer.target());
        try {
            source.lease.track(binding);
            peer.observe(contexts);
            peer.bootstrap(deadline);
        } catch (Throwable failure) {
            binding.close();
            throw failure;
        }
        return binding;
    }

    static Network bindNetwork(MdoBrowserCdpMarker marker, int deadline,
                               MdoBrowserCdpSession.Events events) throws IOException {
        return bindNetwork(marker, deadline, events, MdoBrowserCdpBinding::targets, NATIVE);
    }

    static Network bindNetwork(MdoBrowserCdpMarker marker, int deadline,
                               MdoBrowserCdpSession.Events events,
                               Targets targets, Factory factory) throws IOException {
        return bindNetwork(marker, deadline, events, targets, factory, null);
    }

    /**
     * Binds in network mode, disables the Runtime domain because contexts are no longer tracked,
     * and wraps the binding in a Network that takes over its lease tracking. Until that wrapper
     * exists the finally block closes the binding, so a failed Runtime.disable or a lost binding
     * leaks nothing.
     */
    private static Network bindNetwork(MdoBrowserCdpMarker marker, int deadline,
                                       MdoBrowserCdpSession.Events events,
                                       Targets targets, Factory factory,
                                       BooleanSupplier allowed) throws IOException {
        long started = SystemClock.elapsedRealtime();
        MdoBrowserCdpBinding binding = bind(marker, deadline, events, targets, factory,
                true, allowed);
        boolean transferred = false;
        try {
            binding.peer.call("Runtime.disable", new JSONObject(),
                    remaining(started, deadline, binding.lease));
            binding.current();
            Network network = new Network(binding);
            transferred = true;
            return network;
        } finally {
            if (!transferred) {
                binding.close();
            }
        }
    }

    /**
     * Binds a network view to a waiting native popup child. One to seven distinct page targets are
     * allowed, each protected and not yet resumed or detached. Both checks are combined into one
     * supplier, which is rechecked before a peer is opened, passed to that peer, and used as the
     * bind allowance. If the child or allowance lapses during the bind, the new network is closed.
     */
    static Network bindPopupNative(MdoBrowserCdpPopupNative.Child child,
                                   List<MdoBrowserCdpSession.AttachedTarget> targets,
                                   int deadline, BooleanSupplier allowed,
                                   Factory factory) throws IOException {
        if (child == null || targets == null || targets.isEmpty() || targets.size() > 7
                || allowed == null || !allowed.getAsBoolean() || !child.current()) {
            throw problem("cdp_popup_native_child_invalid");
        }
        List<String> typedTargets = new ArrayList<>();
        for (MdoBrowserCdpSession.AttachedTarget target : targets) {
            if (target == null || !target.waiting || !"page".equals(target.type)
                    || !target.protectionConfirmed() || target.resumeConfirmed()
                    || target.detachConfirmed() || typedTargets.contains(target.target)) {
                throw problem("cdp_popup_native_child_invalid");
            }
            typedTargets.add(target.target);
        }
        Factory open = factory == null ? NATIVE : factory;
        BooleanSupplier current = () -> child.current() && allowed.getAsBoolean();
        Network network = bindNetwork(child.marker(), deadline, (method, target, params) -> {
        }, discoveryDeadline -> typedTargets,
                (target, innerDeadline, innerAllowed, events) -> {
                    if (!current.getAsBoolean() || !innerAllowed.getAsBoolean()) {
                        throw problem("cdp_popup_native_child_changed");
                    }
                    return open.open(target, innerDeadline,
                            () -> innerAllowed.getAsBoolean() && current.getAsBoolean(), events);
                }, current);
        if (!child.current() || !allowed.getAsBoolean()) {
            network.close();
            throw problem("cdp_popup_native_child_changed");
        }
        return network;
    }

    /**
     * Finds the root default context of a freshly opened peer and checks whether it holds the
     * ticket. Runtime.enable makes the browser report existing contexts, which Contexts records
     * before the frame tree is read. The root frame must have a valid id and a loader of at most
     * 128 chars. Its context's global lexical scope names, at most 8192 strings, must contain the
     * ticket name at most once: once returns the context, zero returns null.
     */
    private static Context match(Peer peer, Contexts contexts,
                                 MdoBrowserCdpMarker.Ticket ticket, long started, int cap,
                                 MdoBrowserCdpMarker.Lease lease)
            throws IOException, JSONException {
        peer.call("Runtime.enable", new JSONObject(), remaining(started, cap, lease));
        JSONObject tree = frame(peer, started, cap, lease);
        Object frame = tree.get("id");
        Object loader = tree.get("loaderId");
        if (!identity(frame) || !(loader instanceof String)
                || ((String) loader).length() > 128) {
            throw problem("cdp_binding_context_invalid");
        }
        Context context = contexts.root((String) frame);
        context.loader = (String) loader;
        JSONArray names = peer.call("Runtime.globalLexicalScopeNames",
                        new JSONObject().put("executionContextId", context.id),
                        remaining(started, cap, lease))
                .getJSONArray("names");
        if (names.length() > 8192) {
            throw problem("cdp_binding_name_limit");
        }
        int matches = 0;
        for (int index = 0; index < names.length(); index++) {
            Object name = names.get(index);
            if (!(name instanceof String)) {
                throw problem("cdp_binding_names_invalid");
            }
            if (ticket.name.equals(name)) {
                matches++;
            }
        }
        if (matches > 1) {
            throw problem("cdp_binding_names_invalid");
        }
        return matches == 1 ? context : null;
    }

    /**
     * Returns the root frame object of Page.getFrameTree; a missing frameTree or frame throws
     * JSONException.
     */
    private static JSONObject frame(Peer peer, long started, int cap,
                                    MdoBrowserCdpMarker.Lease lease)
            throws IOException, JSONException {
        return peer.call("Page.getFrameTree", new JSONObject(), remaining(started, cap, lease))
                .getJSONObject("frameTree").getJSONObject("frame");
    }

    /**
     * Accepts a 1 to 128 char string of ASCII letters, digits and _ . : - only; for example,
     * "3.AB-x" passes and "a b" fails.
     */
    private static boolean identity(Object value) {
        if (!(value instanceof String text) || text.isEmpty() || text.length() > 128) {
            return false;
        }
        for (char digit : text.toCharArray()) {
            if ((digit < 'A' || digit > 'Z') && (digit < 'a' || digit > 'z')
                    && (digit < '0' || digit > '9') && "_.:-".indexOf(digit) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds Runtime.evaluate parameters that target the context by unique id, return by value,
     * and stay silent. Read-only maps to throwOnSideEffect, and the evaluation timeout equals the
     * call deadline.
     */
    private static JSONObject evaluation(String expression, String context, boolean readOnly,
                                         int timeout) throws JSONException {
        return new JSONObject()
                .put("expression", expression)
                .put("uniqueContextId", context)
                .put("returnByValue", true)
                .put("silent", true)
                .put("throwOnSideEffect", readOnly)
                .put("timeout", timeout);
    }

    /**
     * Returns the time one call may take, capped at 5,000 ms, after checking that the lease is
     * still current. A 10 ms margin is kept: with cap 15,000 and 12,000 elapsed it returns 3,000,
     * with 1,000 elapsed it returns 5,000, and 14,995 elapsed throws cdp_binding_timeout. A
     * negative elapsed time also throws.
     */
    private static int remaining(long started, int cap, MdoBrowserCdpMarker.Lease lease)
            throws IOException {
        if (!lease.current()) {
            throw problem("cdp_binding_owner_changed");
        }
        long elapsed = SystemClock.elapsedRealtime() - started;
        if (elapsed < 0L || elapsed > cap - 10L) {
            throw problem("cdp_binding_timeout");
        }
        return (int) Math.min(5_000L, cap - elapsed);
    }

    JSONObject call(String method, JSONObject parameters, int deadline) throws IOException {
        current();
        return peer.call(method, parameters, deadline);
    }

    /**
     * Gate for every binding operation: the owner thread only, and not closed, lease current,
     * contexts clean. On failure the binding closes itself. Only a close or lease loss, not a mere
     * context change, is reported to a popup source. unavailable is computed before close()
     * because close() sets closed.
     */
    void current() throws IOException {
        if (Thread.currentThread() != owner) {
            throw problem("cdp_wrong_worker");
        }
        if (closed.get() || !lease.current() || contexts.dirty) {
            boolean unavailable = closed.get() || !lease.current();
            close();
            if (unavailable && peer instanceof MdoBrowserCdpPopupSource source) {
                source.bindingClosed();
            }
            throw problem("cdp_binding_owner_changed");
        }
    }

    JSONObject call(String method, JSONObject parameters, String target, int deadline,
                    boolean effect) throws IOException {
        current();
        return peer.call(method, parameters, target, deadline, effect);
    }

    void admitChild(String target) throws IOException {
        current();
        peer.admitChild(target);
    }

    void retireChild(String target) throws IOException {
        current();
        peer.retireChild(target);
    }

    boolean poll(int deadline) throws IOException {
        current();
        return peer.poll(deadline);
    }

    /**
     * Delegates world-name reservation to the lease after the binding gate.
     */
    boolean reserveWorldName() throws IOException {
        current();
        return lease.worldName();
    }

    /**
     * Returns a copy, so callers cannot alter the map that event handling updates.
     */
    Map<Integer, String> contextIdentities() throws IOException {
        current();
        return new HashMap<>(contexts.identities);
    }

    /**
     * Installs the single controller. The previous forwarder, for example the caller events set by
     * bind, still runs first, then the new one, on every event.
     */
    void observe(MdoBrowserCdpSession.Events events) throws IOException {
        current();
        if (events == null || controllerInstalled) {
            throw problem("cdp_controller_busy");
        }
        controllerInstalled = true;
        MdoBrowserCdpSession.Events previous = contexts.forward;
        contexts.forward = (method, target, params) -> {
            if (previous != null) {
                previous.event(method, target, params);
            }
            events.event(method, target, params);
        };
    }

    /**
     * Frame tracking is built lazily on first use and shared afterwards; popup-source bindings are
     * refused because their frames belong to the source.
     */
    MdoBrowserCdpFrames frames() throws IOException {
        current();
        if (peer instanceof MdoBrowserCdpPopupSource) {
            throw problem("cdp_network_scope_invalid");
        }
        if (frames == null) {
            frames = new MdoBrowserCdpFrames(this);
        }
        return frames;
    }

    /**
     * False until frames() has created tracking; otherwise both the root frame and the requested
     * frame must be ready.
     */
    boolean responseReady(String frame) throws IOException {
        current();
        return frames != null && frames.responseReady(rootFrame) && frames.responseReady(frame);
    }

    /**
     * Only attached bindings yield responses; the source is asked first, then a document peer, and
     * any other peer is refused.
     */
    MdoBrowserCdpSession.AttachedResponse nextAttachedResponse() throws IOException {
        current();
        if (peer instanceof MdoBrowserCdpPopupSource source) {
            return source.next();
        }
        if (peer instanceof MdoBrowserCdpPopupBroker.DocumentPeer source) {
            return source.nextResponse();
        }
        throw problem("cdp_attached_binding_required");
    }

    @Override
    public MdoBrowserCdpSession.AttachedResponse next() throws IOException {
        return nextAttachedResponse();
    }

    /**
     * Popup sources retain responses themselves. Otherwise the offer is tied to the origin of its
     * response frame, which fails if frames were never created.
     */
    @Override
    public MdoBrowserCdpSession.Offer retain(
            MdoBrowserCdpSession.AttachedResponse response) throws IOException {
        current();
        if (peer instanceof MdoBrowserCdpPopupSource source) {
            return source.retain(response);
        }
        MdoBrowserCdpNetworkFrames.Origin origin =
                responseOrigin(response.metadata().frame);
        MdoBrowserCdpSession.Offer offer = response.offer();
        offer.bindSourceEpoch(origin, "response_frame");
        return offer;
    }

    /**
     * Without frame tracking no origin can be proven, so this throws download_frame_unproven, the
     * code currentDocument and retainPausedResponse treat as unproven.
     */
    MdoBrowserCdpNetworkFrames.Origin responseOrigin(String frame)
            throws IOException {
        current();
        if (frames == null) {
            throw problem("download_frame_unproven");
        }
        return frames.responseOrigin(frame);
    }

    /**
     * Only document-peer bindings may issue attached response origins, which are scoped to this
     * binding's lease.
     */
    MdoBrowserCdpNetworkFrames.Origin issueResponseOrigin(String session,
                                                          String frame, boolean main,
                                                          AtomicBoolean[] issued)
            throws IOException {
        current();
        if (!(peer instanceof MdoBrowserCdpPopupBroker.DocumentPeer)) {
            throw problem("cdp_attached_binding_required");
        }
        return MdoBrowserCdpNetworkFrames.attached(session, frame, main, lease, issued);
    }

    /**
     * Routes a download connection to whichever attached peer kind this binding wraps; plain
     * session bindings are refused.
     */
    void attachDownloads(MdoBrowserCdpDownloads.Connection connection)
            throws IOException {
        current();
        if (peer instanceof MdoBrowserCdpPopupSource source) {
            source.downloads(connection);
        } else if (peer instanceof MdoBrowserCdpPopupBroker.DocumentPeer source) {
            source.downloads(connection);
        } else {
            throw problem("cdp_attached_binding_required");
        }
    }

    /**
     * Requires a physical-network lease and a popup-source peer, checks the source's navigation
     * state, then reuses one cached navigation view.
     */
    Network sourceNavigation() throws IOException {
        current();
        if (!lease.physicalNetwork() || !(peer instanceof MdoBrowserCdpPopupSource source)) {
            throw problem("cdp_popup_navigation_source_required");
        }
        source.navigationCurrent();
        if (sourceNavigation == null) {
            sourceNavigation = new Network(this, source);
        }
        return sourceNavigation;
    }

    void startSourceNavigation(MdoBrowserCdpNetworks.Navigation transaction)
            throws IOException {
        Network network = sourceNavigation();
        ((MdoBrowserCdpPopupSource) peer).startNavigation(network, transaction);
    }

    /**
     * Runs once, guarded by the compare-and-set. Phase one drops the forwarder, marks contexts
     * dirty so the peer's supplier turns false, retires frames and untracks. Phase two always
     * tries peer.close(), even if phase one threw. closeFinished is set either way, and the first
     * failure is rethrown after both phases.
     */
    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            Throwable failure = null;
            try {
                contexts.forward = null;
                contexts.dirty = true;
                MdoBrowserCdpFrames currentFrames = frames;
                if (currentFrames != null) {
                    currentFrames.retire();
                }
                lease.untrack(this);
                lease.untrack(peer);
            } catch (RuntimeException | Error cleanupFailure) {
                failure = cleanupFailure;
                cleanupFailed.set(true);
            }
            try {
                peer.close();
            } catch (RuntimeException | Error cleanupFailure) {
                cleanupFailed.set(true);
                if (failure == null) {
                    failure = cleanupFailure;
                }
            } finally {
                closeFinished.set(true);
            }
            if (failure instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure instanceof Error error) {
                throw error;
            }
        }
    }

    /**
     * Network layer over a binding. The first constructor owns the binding and takes over its
     * lease tracking. The second is a view over a popup source's navigation state that owns
     * nothing and is enabled at once. The flags make enabling and disabling one-shot and let
     * cancelTransfers block new transfers while old ones drain.
     */
    static final class Network implements AutoCloseable {
        private final MdoBrowserCdpBinding bound;
        private final MdoBrowserCdpPopupSource attachedSource;
        private final MdoBrowserCdpNetworkFrames frames;
        private final MdoBrowserCdpNetworkRequests requests;
        /**
         * Created once by popupSource() and then reused.
         */
        private PopupSource popupSource;
        /**
         * Set before the enable attempt, so even a failed attempt cannot be replayed.
         */
        private boolean enableAttempted;
        private boolean enabled;
        /**
         * Set just before Fetch.enable is sent; from then on paused responses may exist, and
         * control() allows response handling.
         */
        private boolean responsesAttempted;
        private boolean disableAttempted;
        private boolean responsesDisabled;
        /**
         * Set by cancelTransfers; it refuses new retains, body takes, body read requests,
         * navigations and popup-source handles.
         */
        private boolean retiring;

        /**
         * Handle to the network for popup code; it exposes the target and liveness, never the
         * binding.
         */
        static final class PopupSource {
            private final Network original;

            private PopupSource(Network original) {
                this.original = original;
            }

            String target() throws IOException {
                original.active();
                if (original.retiring) {
                    throw problem("cdp_network_retiring");
                }
                return original.bound.target;
            }

            /**
             * Live only while responses are enabled, not retiring, and the binding is open, leased
             * and clean.
             */
            boolean current() {
                return original.enabled && !original.retiring
                        && !original.bound.closed.get()
                        && original.bound.lease.current()
                        && !original.bound.contexts.dirty;
            }

            boolean owns(MdoBrowserCdpMarker.Lease lease) {
                return current() && original.bound.lease == lease;
            }
        }

        /**
         * Same as PopupSource.current but without the enabled check, so it also holds before
         * enableResponses and after disableResponses.
         */
        boolean physicalCurrent() {
            return !retiring && !bound.closed.get() && bound.lease.current()
                    && !bound.contexts.dirty;
        }

        boolean matchesPopup(MdoBrowserCdpSession.AttachedTarget target) {
            return target != null && bound.target.equals(target.target)
                    && physicalCurrent();
        }

        String sourceFrame() {
            return bound.rootFrame;
        }

        String sourceLoader() {
            return bound.rootLoader;
        }

        PopupSource popupSource() throws IOException {
            ordinary();
            active();
            if (retiring) {
                throw problem("cdp_network_retiring");
            }
            if (popupSource == null) {
                popupSource = new PopupSource(this);
            }
            return popupSource;
        }

        /**
         * Frames and requests both learn from the binding's events through observe(), which
         * succeeds once per binding. Taking the lease from the binding makes this network the
         * tracked owner.
         */
        private Network(MdoBrowserCdpBinding bound) throws IOException {
            this.bound = bound;
            attachedSource = null;
            frames = new MdoBrowserCdpNetworkFrames(bound.rootFrame, bound.rootLoader);
            requests = new MdoBrowserCdpNetworkRequests(bound.rootFrame);
            bound.observe((method, target, params) -> {
                frames.event(method, target, params);
                requests.event(method, target, params);
            });
            bound.lease.transfer(bound, this);
        }

        /**
         * A view reuses the source's frames and requests and installs no observer, since the
         * source already feeds them.
         */
        private Network(MdoBrowserCdpBinding bound,
                        MdoBrowserCdpPopupSource source) throws IOException {
            this.bound = bound;
            attachedSource = source;
            frames = source.navigationFrames();
            requests = source.navigationRequests();
            enabled = true;
        }

        private void ordinary() throws IOException {
            if (attachedSource != null) {
                throw problem("cdp_network_scope_invalid");
            }
        }

        /**
         * One-shot enable within a 10 to 5,000 ms budget shared by all steps. It enables Page,
         * takes a stable frame-tree snapshot, enables Network, then pauses every URL at the
         * response stage with Fetch. Any failure closes the whole network, and JSON building
         * errors become cdp_network_arguments_invalid.
         */
        void enableResponses(int deadline) throws IOException {
            ordinary();
            bound.current();
            if (enableAttempted) {
                throw problem("cdp_network_enable_replayed");
            }
            if (deadline < 10 || deadline > 5_000) {
                throw problem("cdp_arguments_invalid");
            }
            enableAttempted = true;
            try {
                long started = SystemClock.elapsedRealtime();
                bound.call("Page.enable", new JSONObject(), null,
                        remaining(started, deadline, bound.lease), false);
                JSONObject tree = null;
                boolean stable = false;
                // A snapshot is accepted only if no frame event changed the revision while it was
                // fetched, so frames starts from a tree consistent with its event stream. The
                // method gives up after 8 tries.
                for (int attempt = 0; attempt < 8; attempt++) {
                    long before = frames.revision();
                    JSONObject candidate = bound.call("Page.getFrameTree", new JSONObject(),
                                    null, remaining(started, deadline, bound.lease), false)
                            .getJSONObject("frameTree");
                    if (frames.revision() == before) {
                        tree = candidate;
                        frames.initialize(tree, before);
                        stable = true;
                        break;
                    }
                }
                if (!stable) {
                    throw problem("download_frame_bootstrap_changed");
                }
                bound.call("Network.enable", new JSONObject()
                                .put("maxTotalBufferSize", 0)
                                .put("maxResourceBufferSize", 0)
                                .put("maxPostDataSize", 0), null,
                        remaining(started, deadline, bound.lease), false);
                JSONObject pattern = new JSONObject().put("urlPattern", "*")
                        .put("requestStage", "Response");
                JSONObject parameters = new JSONObject()
                        .put("patterns", new JSONArray().put(pattern))
                        .put("handleAuthRequests", false);
                // The remaining time is taken before responsesAttempted is set, so a timeout here
                // leaves responses marked as never attempted.
                int fetchDeadline = remaining(started, deadline, bound.lease);
                responsesAttempted = true;
                // Fetch.enable is sent as a call with effect, the only one of the four enable
                // calls that is.
                bound.call("Fetch.enable", parameters, null, fetchDeadline, true);
                // The binding is checked again after Fetch.enable, so responses are never marked
                // enabled if the binding was lost during the call.
                bound.current();
                enabled = true;
            } catch (JSONException exception) {
                close();
                throw problem("cdp_network_arguments_invalid");
            } catch (IOException | RuntimeException | Error failure) {
                close();
                throw failure;
            }
        }

        boolean poll(int deadline) throws IOException {
            active();
            return bound.poll(deadline);
        }

        /**
         * Bounded poll that skips the binding's poll wrapper but still runs the active() checks.
         */
        boolean poll(int deadline, int maximum) throws IOException {
            active();
            return bound.peer.poll(deadline, maximum);
        }

        boolean idle() throws IOException {
            active();
            return bound.peer.idle();
        }

        /**
         * Gate for active traffic: the binding must be current and the network enabled, and for a
         * view the source's navigation must still be current.
         */
        private void active() throws IOException {
            bound.current();
            if (!enabled) {
                throw problem("cdp_network_not_enabled");
            }
            if (attachedSource != null) {
                attachedSource.navigationCurrent();
            }
        }

        /**
         * Unlike active(), this checks only that enabling was attempted, so paused requests can
         * still be resolved after disableResponses clears enabled.
         */
        private void control() throws IOException {
            bound.current();
            if (!responsesAttempted) {
                throw problem("cdp_network_not_enabled");
            }
        }

        MdoBrowserCdpSession.ControlReceipt continuePausedRequest() throws IOException {
            control();
            return bound.peer.continuePausedRequest();
        }

        MdoBrowserCdpSession.ControlReceipt abortPausedRequest() throws IOException {
            control();
            return bound.peer.abortPausedRequest();
        }

        MdoBrowserCdpResponse pausedResponse() throws IOException {
            control();
            return bound.peer.pausedResponse();
        }

        /**
         * Resolves the origin of the paused response's frame; it throws when the frame origin
         * cannot be proven.
         */
        MdoBrowserCdpNetworkFrames.Origin pausedOrigin() throws IOException {
            control();
            return frames.origin(bound.peer.pausedResponse().frame);
        }

        /**
         * Retains the paused response as an offer and binds it to a source epoch. A linked request
         * with a proven epoch uses that epoch ("navigation_candidates"). A link whose epoch is
         * unproven, or no link at all for a root-frame response after request tracking failed, is
         * marked unproven over the frame origin. In any other case the offer uses the response
         * frame origin. A failure while binding cancels the offer and retires its request
         * association.
         */
        MdoBrowserCdpSession.Offer retainPausedResponse() throws IOException {
            control();
            if (retiring) {
                throw problem("cdp_network_retiring");
            }
            MdoBrowserCdpNetworkFrames.Origin parent = pausedOrigin();
            MdoBrowserCdpSession.Offer offer = bound.peer.retainPausedResponse();
            try {
                MdoBrowserCdpNetworkFrames.Origin source = parent;
                String sourceKind = "response_frame";
                MdoBrowserCdpNetworkRequests.Link link =
                        requests.link(offer.networkIdentity(), offer.metadata().frame);
                offer.associateRequest(link);
                if (link != null) {
                    try {
                        // A null epoch keeps the response-frame origin; only a
                        // download_frame_unproven failure is downgraded to unproven, and any other
                        // failure aborts the retain.
                        MdoBrowserCdpNetworkFrames.Origin linkSource = link.epoch();
                        if (linkSource != null) {
                            source = linkSource;
                            sourceKind = "navigation_candidates";
                        }
                    } catch (IOException exception) {
                        if (!"download_frame_unproven".equals(exception.getMessage())) {
                            throw exception;
                        }
                        source = MdoBrowserCdpNetworkFrames.unproven(parent);
                        sourceKind = "unproven";
                    }
                } else if (requests.failure() != null
                        && bound.rootFrame.equals(offer.metadata().frame)) {
                    source = MdoBrowserCdpNetworkFrames.unproven(parent);
                    sourceKind = "unproven";
                }
                offer.bindSourceEpoch(source, sourceKind);
                return offer;
            } catch (IOException | RuntimeException | Error failure) {
                offer.cancel();
                offer.retireRequestAssociation();
                throw failure;
            }
        }

        /**
         * Pending counts need only a current binding, so they can still be read after responses
         * are disabled.
         */
        int pendingOffers() throws IOException {
            bound.current();
            return bound.peer.pendingOffers();
        }

        MdoBrowserCdpSession.Body takePausedBody(long wireBudget, int deadline)
                throws IOException {
            control();
            if (retiring) {
                throw problem("cdp_network_retiring");
            }
            // Called only for its check: a paused response whose frame has no provable origin
            // fails before the body is taken.
            pausedOrigin();
            return bound.peer.takePausedBody(wireBudget, deadline);
        }

        MdoBrowserCdpSession.BodyChunk readBody(MdoBrowserCdpSession.Body body, int deadline)
                throws IOException {
            active();
            return bound.peer.readBody(body, deadline);
        }

        void cancelBody(MdoBrowserCdpSession.Body body, int deadline) throws IOException {
            active();
            bound.peer.cancelBody(body, deadline);
        }

        int pendingBodies() throws IOException {
            bound.current();
            return bound.peer.pendingBodies();
        }

        /**
         * New body reads are refused while retiring, but reading, taking chunks and servicing
         * existing bodies stay allowed so they can drain.
         */
        void requestBodyRead(MdoBrowserCdpSession.Body body) throws IOException {
            active();
            if (retiring) {
                throw problem("cdp_network_retiring");
            }
            bound.peer.requestBodyRead(body);
        }

        MdoBrowserCdpSession.BodyChunk takeBodyChunk(MdoBrowserCdpSession.Body body)
                throws IOException {
            active();
            return bound.peer.takeBodyChunk(body);
        }

        boolean serviceBodies(int deadline) throws IOException {
            active();
            return bound.peer.serviceBodies(deadline);
        }

        int pendingControls() throws IOException {
            bound.current();
            return bound.peer.pendingControls();
        }

        /**
         * Starts a root navigation. The root origin is resolved first so an unproven root fails
         * before anything is sent. Then the revision, root loader, origin and URL digest are
         * captured as the pre-navigation snapshot. The navigation is issued through the peer, and
         * its request reference and revision are registered with request tracking.
         */
        Navigation navigateRoot(String rawUrl, int budget) throws IOException {
            active();
            if (retiring) {
                throw problem("cdp_network_retiring");
            }
            frames.origin(bound.rootFrame);
            Navigation navigation = new Navigation(this, frames.revision(),
                    frames.rootLoader(), frames.origin(bound.rootFrame),
                    MdoBrowserCdpSession.navigationDigest(rawUrl), budget);
            navigation.original = bound.peer.navigateRoot(rawUrl, bound.rootFrame, budget);
            requests.admit(navigation.requestRevision, navigation.original,
                    navigation.requestReference, navigation.previous);
            return navigation;
        }

        /**
         * Starts back, forward or reload within a 100 to 600,000 ms budget. It snapshots the root
         * origin and loader, reads history, and re-reads the frame tree to check the origin is
         * current, the loader unchanged, and the frame's digest equal to the current entry's. All
         * failures before dispatch become Failure with code 0, and a binding timeout becomes
         * cdp_navigation_timeout.
         */
        Navigation traverseRoot(String action, int budget) throws IOException {
            active();
            if (retiring) {
                throw problem("cdp_network_retiring");
            }
            if (!Arrays.asList("back", "forward", "reload").contains(action)
                    || budget < 100 || budget > 600_000) {
                throw new MdoBrowserCdpSession.Failure(
                        "cdp_navigation_arguments_invalid", 0, false);
            }
            long started = SystemClock.elapsedRealtime();
            int remaining;
            Navigation navigation;
            try {
                MdoBrowserCdpNetworkFrames.Origin previous =
                        frames.origin(bound.rootFrame);
                String previousLoader = frames.rootLoader();
                Selection selection = Selection.read(bound.call(
                        "Page.getNavigationHistory", new JSONObject(), null,
                        remaining(started, budget, bound.lease), false), action);
                JSONObject tree = frame(bound.peer, started, budget, bound.lease);
                if (!previous.current() || !bound.rootFrame.equals(tree.opt("id"))
                        || !previousLoader.equals(tree.opt("loaderId"))) {
                    throw problem("cdp_history_snapshot_changed");
                }
                byte[] currentFrom = MdoBrowserCdpSession.navigationFrameDigest(tree);
                try {
                    if (!MessageDigest.isEqual(currentFrom, selection.currentDestination)) {
                        throw problem("cdp_history_snapshot_changed");
                    }
                } finally {
                    Arrays.fill(currentFrom, (byte) 0);
                }
                bound.current();
                // Dispatch needs more than 100 ms of budget left; for example, budget 30,000 with
                // 2,500 elapsed passes 27,500 to the peer.
                long elapsed = SystemClock.elapsedRealtime() - started;
                if (elapsed < 0L || elapsed > budget - 100L) {
                    throw problem("cdp_navigation_timeout");
                }
                remaining = (int) (budget - elapsed);
                navigation = new Navigation(this, frames.revision(),
                        previousLoader, previous, selection.destination, selection,
                        started, budget);
            } catch (MdoBrowserCdpSession.Failure exception) {
                throw new MdoBrowserCdpSession.Failure(exception.getMessage(),
                        exception.protocolCode, false);
            } catch (IOException exception) {
                throw new MdoBrowserCdpSession.Failure(
                        "cdp_binding_timeout".equals(exception.getMessage())
                                ? "cdp_navigation_timeout" : exception.getMessage(),
                        0, false);
            } catch (JSONException exception) {
                throw new MdoBrowserCdpSession.Failure(
                        "cdp_history_snapshot_invalid", 0, false);
            }
            // Reload passes the captured loader, and history moves pass the selected entry id;
            // both use the whole remaining budget rather than the 5,000 ms per-call cap.
            navigation.original = action.equals("reload")
                    ? bound.peer.reloadRoot(bound.rootFrame, navigation.previousLoader,
                    remaining)
                    : bound.peer.historyRoot(bound.rootFrame, navigation.selection.entry,
                    remaining);
            return navigation;
        }

        /**
         * Polled until it proves where a navigation committed. It returns null while unproven and
         * the origin once proven. History traversals need a traversal from frames, then one check
         * per frame revision. Cross-document navigations defer to frames. Same-document ones use
         * the committed origin, or, when the URL did not change, a single check that the page
         * still shows the unchanged location.
         */
        MdoBrowserCdpNetworkFrames.Origin navigationOrigin(Navigation transaction)
                throws IOException {
            bound.current();
            if (transaction == null || transaction.owner != this) {
                throw problem("cdp_navigation_owner_changed");
            }
            if (transaction.selection != null) {
                if (transaction.proven != null) {
                    return transaction.proven.origin;
                }
                MdoBrowserCdpNetworkFrames.Traversal traversal =
                        frames.traversal(transaction.original, transaction.revision,
                                transaction.selection.action, transaction.previousLoader,
                                transaction.previous, transaction.destination);
                if (traversal == null) {
                    return null;
                }
                long revision = frames.revision();
                long elapsed = SystemClock.elapsedRealtime() - transaction.born;
                // A traversal is re-inspected only when the frame revision moved since the last
                // look, and never within the last 10 ms of its timeout.
                if (transaction.inspectedRevision == revision || elapsed < 0L
                        || elapsed > transaction.timeout - 10L) {
                    return null;
                }
                transaction.inspectedRevision = revision;
                try {
                    // Reading with "reload" makes the selected entry the current one, so
                    // current.current is the entry now shown.
                    Selection current = Selection.read(bound.call(
                            "Page.getNavigationHistory", new JSONObject(), null,
                            remaining(transaction.born, transaction.timeout, bound.lease),
                            false), "reload");
                    try {
                        JSONObject tree = frame(bound.peer, transaction.born,
                                transaction.timeout, bound.lease);
                        byte[] destination = MdoBrowserCdpSession.navigationFrameDigest(tree);
                        try {
                            // Commit is proven only when the history points at the chosen entry,
                            // the root frame has the traversal's loader, the frame and history
                            // digests agree, no error page is shown, no frame event slipped in,
                            // and the origin is still current.
                            if (current.current == transaction.selection.entry
                                    && bound.rootFrame.equals(tree.opt("id"))
                                    && traversal.loader.equals(tree.opt("loaderId"))
                                    && MessageDigest.isEqual(destination,
                                            current.currentDestination)
                                    && (!tree.has("unreachableUrl")
                                    || "".equals(tree.opt("unreachableUrl")))
                                    && revision == frames.revision()
                                    && traversal.origin.current()) {
                                bound.current();
                                // A copy is kept because destination is zeroed in the finally
                                // block; checkDocument compares against the copy later.
                                transaction.committedDestination =
                                        Arrays.copyOf(destination, destination.length);
                                transaction.proven = traversal;
                                return traversal.origin;
                            }
                        } finally {
                            Arrays.fill(destination, (byte) 0);
                        }
                    } finally {
                        Arrays.fill(current.currentDestination, (byte) 0);
                        Arrays.fill(current.destination, (byte) 0);
                    }
                } catch (JSONException exception) {
                    throw problem("cdp_history_snapshot_invalid");
                } catch (IOException exception) {
                    // A timeout during the proof gives "not yet proven" after one more binding
                    // check; any other failure propagates.
                    if (!"cdp_binding_timeout".equals(exception.getMessage())) {
                        throw exception;
                    }
                    bound.current();
                }
                return null;
            }
            if (!transaction.sameDocument()) {
                return frames.navigationOrigin(transaction.original, transaction.revision);
            }
            if (transaction.noOp != null) {
                return transaction.noOp;
            }
            MdoBrowserCdpNetworkFrames.Origin committed = frames.sameDocumentOrigin(
                    transaction.original, transaction.revision, transaction.previousLoader,
                    transaction.destination, transaction.previous);
            if (committed != null) {
                return committed;
            }
            // The unchanged-location check runs at most once per navigation: the Long.MIN_VALUE
            // sentinel is replaced before the frame is read.
            if (transaction.unchanged == null || !transaction.unchanged.current()
                    || transaction.inspectedRevision != Long.MIN_VALUE) {
                return null;
            }
            transaction.inspectedRevision = frames.revision();
            try {
                JSONObject tree = frame(bound.peer, transaction.born, transaction.timeout,
                        bound.lease);
                if (!bound.rootFrame.equals(tree.opt("id"))
                        || !transaction.previousLoader.equals(tree.opt("loaderId"))
                        || tree.has("unreachableUrl")
                        && !"".equals(tree.opt("unreachableUrl"))) {
                    return null;
                }
                byte[] destination = MdoBrowserCdpSession.navigationFrameDigest(tree);
                try {
                    if (MessageDigest.isEqual(destination, transaction.destination)
                            && transaction.unchanged.current()) {
                        bound.current();
                        transaction.noOp = transaction.unchanged;
                    }
                } finally {
                    Arrays.fill(destination, (byte) 0);
                }
                return transaction.noOp;
            } catch (JSONException exception) {
                return null;
            } catch (IOException exception) {
                // These three codes mean "cannot prove yet" and give null after a binding check;
                // any other failure propagates.
                if (!Arrays.asList("cdp_binding_timeout",
                        "cdp_navigation_document_unproven",
                        "cdp_navigation_destination_invalid")
                        .contains(exception.getMessage())) {
                    throw exception;
                }
                bound.current();
                return null;
            }
        }

        boolean responsesMayHaveOccurred() {
            return responsesAttempted;
        }

        /**
         * Retiring is set before the peer cancels, so no new transfer can start while cancellation
         * runs.
         */
        void cancelTransfers() throws IOException {
            ordinary();
            active();
            retiring = true;
            bound.peer.cancelTransfers();
        }

        /**
         * Drained means no pending offers, bodies or controls on the peer.
         */
        boolean transfersDrained() throws IOException {
            active();
            return bound.peer.pendingOffers() == 0
                    && bound.peer.pendingBodies() == 0
                    && bound.peer.pendingControls() == 0;
        }

        /** Requires every pending transfer to be drained first. */
        void disableResponses(int deadline) throws IOException {
            // One-shot like enabling, with the flag set before Fetch.disable is sent. Success
            // clears enabled, so afterwards only pending counts, control methods and
            // drainDisabledControls still work.
            ordinary();
            active();
            if (deadline < 10 || deadline > 5_000) {
                throw problem("cdp_arguments_invalid");
            }
            if (disableAttempted) {
                throw problem("cdp_network_disable_replayed");
            }
            if (!transfersDrained()) {
                throw problem("cdp_network_transfers_pending");
            }
            disableAttempted = true;
            bound.call("Fetch.disable", new JSONObject(), null, deadline, true);
            bound.current();
            responsesDisabled = true;
            enabled = false;
        }

        /**
         * Polls up to limit events only after disabling was confirmed, to flush controls that were
         * still in flight.
         */
        void drainDisabledControls(int deadline, int limit) throws IOException {
            ordinary();
            bound.current();
            if (!responsesDisabled) {
                throw problem("cdp_network_disable_unconfirmed");
            }
            bound.peer.poll(deadline, limit);
        }

        boolean responsesDisabled() {
            return responsesDisabled;
        }

        /**
         * Returns 0 while open, 1 while closing, 3 after a failed cleanup, otherwise the peer's
         * close state.
         */
        int cleanupState() {
            // Before close the answer is always 0, during close 1, and after a failed close 3.
            // Otherwise it is whatever the peer reports, where cleanupConfirmed expects 2.
            if (!bound.closed.get()) {
                return 0;
            }
            if (!bound.closeFinished.get()) {
                return 1;
            }
            if (bound.cleanupFailed.get()) {
                return 3;
            }
            return bound.peer.closeState();
        }

        boolean cleanupConfirmed() {
            return cleanupState() == 2;
        }

        boolean cleanupPending() {
            return cleanupState() == 1;
        }

        /**
         * Views never close the source's binding. An owning network closes frames and requests,
         * untracks itself, and then closes the binding.
         */
        @Override
        public void close() {
            if (attachedSource != null) {
                throw new IllegalStateException(
                        "Navigation view does not own the physical source");
            }
            frames.close();
            requests.close();
            bound.lease.untrack(this);
            bound.close();
        }

        /**
         * Pre-navigation snapshot and proof state for one root navigation or traversal. selection
         * is null for navigateRoot and set for history moves. original is filled in once the peer
         * has dispatched. proven, noOp and committedDestination record what navigationOrigin later
         * proves, and checkDocument compares the live page against them.
         */
        static final class Navigation {
            private final Network owner;
            private final long revision;
            private final long requestRevision;
            /**
             * Random reference that lets request tracking link the navigation's network requests
             * to it.
             */
            private final String requestReference = "nr-" + UUID.randomUUID();
            private final String previousLoader;
            private final MdoBrowserCdpNetworkFrames.Origin previous;
            private final byte[] destination;
            private final Selection selection;
            private final long born;
            private final int timeout;
            /**
             * For a plain navigation, the origin of the current location when it equals the
             * destination, so a no-op navigation can be proven. Traversals never have one.
             */
            private final MdoBrowserCdpNetworkFrames.Origin unchanged;
            private MdoBrowserCdpSession.Navigation original;
            private MdoBrowserCdpNetworkFrames.Origin noOp;
            private volatile MdoBrowserCdpNetworkFrames.Traversal proven;
            private byte[] committedDestination;
            /**
             * Long.MIN_VALUE means no inspection yet; otherwise it holds the frame revision at the
             * last inspection.
             */
            private long inspectedRevision = Long.MIN_VALUE;

            private Navigation(Network owner, long revision, String previousLoader,
                               MdoBrowserCdpNetworkFrames.Origin previous,
                               byte[] destination, Selection selection, long started,
                               int timeout) throws IOException {
                this.owner = owner;
                this.revision = revision;
                this.previousLoader = previousLoader;
                this.previous = previous;
                this.destination = destination;
                this.selection = selection;
                born = started;
                this.timeout = timeout;
                requestRevision = owner.requests.revision();
                // The request revision is taken at construction, before the peer dispatches, so
                // requests started by this navigation count as newer.
                unchanged = selection == null ? owner.frames.sameLocationOrigin(destination) : null;
            }

            private Navigation(Network owner, long revision, String previousLoader,
                               MdoBrowserCdpNetworkFrames.Origin previous,
                               byte[] destination, int timeout) throws IOException {
                this(owner, revision, previousLoader, previous, destination, null,
                        SystemClock.elapsedRealtime(), timeout);
            }

            String requestReference() {
                return requestReference;
            }

            String requestAssociationError() {
                return owner.requests.failure();
            }

            /**
             * Null until dispatch has set original, and then until the peer reports a result,
             * which makes pending() true in both cases.
             */
            MdoBrowserCdpSession.NavigationResult result() {
                return original == null ? null : original.result();
            }

            boolean pending() {
                return result() == null;
            }

            boolean receiptOnly() {
                return original != null && original.receiptOnly;
            }

            /**
             * Plain navigations ask the dispatched navigation whether it stayed in the root
             * document. Traversals are same-document only once a proven traversal says so.
             */
            boolean sameDocument() {
                MdoBrowserCdpNetworkFrames.Traversal current = proven;
                return selection == null
                        ? original != null && original.matchesSameDocument(owner.bound.rootFrame)
                        : current != null && current.sameDocument;
            }

            /**
             * Only a view over an attached source may cancel its navigation; nothing is sent
             * before dispatch.
             */
            void cancelAttached() {
                if (owner.attachedSource == null) {
                    throw new IllegalStateException(
                            "An attached navigation source is required");
                }
                if (original != null) {
                    original.cancelAttached();
                }
            }

            /**
             * Traversals match the proven loader while its origin is current. Same-document
             * navigations match the pre-navigation loader while the old origin is current.
             * Cross-document ones ask the dispatched navigation about its committed loader.
             */
            private boolean matchesDocument(String frame, String loader) {
                if (selection != null) {
                    MdoBrowserCdpNetworkFrames.Traversal current = proven;
                    return current != null && current.origin.current()
                            && owner.bound.rootFrame.equals(frame)
                            && current.loader.equals(loader);
                }
                if (sameDocument()) {
                    return previous.current() && owner.bound.rootFrame.equals(frame)
                            && previousLoader.equals(loader);
                }
                return original != null && original.matchesCommittedLoader(frame, loader);
            }

            /**
             * Verifies through an authority binding on the same target that the page still shows
             * this navigation's document. Plain navigations compare frame and loader, and
             * same-document ones also compare the URL digest. Traversals must be proven first,
             * then history, frame digest and loader are re-read against the committed destination.
             * Both bindings are rechecked at the end.
             */
            void checkDocument(MdoBrowserCdpBinding authority,
                               MdoBrowserCdpWorker.Deadline deadline) throws IOException {
                owner.active();
                authority.current();
                if (owner.attachedSource != null
                        && !owner.attachedSource.ownsDocument(authority.peer)) {
                    throw problem("cdp_navigation_owner_changed");
                }
                if (selection == null) {
                    if (!owner.bound.target.equals(authority.target)
                            || !matchesDocument(authority.rootFrame, authority.rootLoader)) {
                        throw problem("cdp_navigation_document_changed");
                    }
                    try {
                        JSONObject tree = frame(authority.peer, SystemClock.elapsedRealtime(),
                                deadline.remaining(), authority.lease);
                        if (!matchesDocument(tree.optString("id"), tree.optString("loaderId"))) {
                            throw problem("cdp_navigation_document_changed");
                        }
                        if (sameDocument()) {
                            byte[] currentFrom = MdoBrowserCdpSession.navigationFrameDigest(tree);
                            try {
                                if (!MessageDigest.isEqual(destination, currentFrom)) {
                                    throw problem("cdp_navigation_destination_changed");
                                }
                            } finally {
                                Arrays.fill(currentFrom, (byte) 0);
                            }
                        }
                    } catch (JSONException exception) {
                        throw problem("cdp_navigation_document_unproven");
                    }
                    owner.active();
                    authority.current();
                    return;
                }
                MdoBrowserCdpNetworkFrames.Traversal expected = proven;
                if (expected == null) {
                    throw problem("cdp_navigation_document_unproven");
                }
                if (!owner.bound.target.equals(authority.target)
                        || !matchesDocument(authority.rootFrame, authority.rootLoader)) {
                    throw problem("cdp_navigation_document_changed");
                }
                // History is read through the authority binding, capped at 5,000 ms so a large
                // deadline cannot exceed the per-call limit.
                Selection current = Selection.read(authority.call(
                        "Page.getNavigationHistory", new JSONObject(), null,
                        Math.min(5000, deadline.remaining()), false), "reload");
                try {
                    JSONObject tree = frame(authority.peer, SystemClock.elapsedRealtime(),
                            deadline.remaining(), authority.lease);
                    if (current.current != selection.entry
                            || !MessageDigest.isEqual(current.currentDestination,
                                    committedDestination)
                            || !matchesDocument(tree.optString("id"), tree.optString("loaderId"))) {
                        throw problem("cdp_navigation_document_changed");
                    }
                    byte[] currentFrom = MdoBrowserCdpSession.navigationFrameDigest(tree);
                    try {
                        if (!MessageDigest.isEqual(currentFrom, committedDestination)
                                || tree.has("unreachableUrl")
                                && !"".equals(tree.opt("unreachableUrl"))) {
                            throw problem("cdp_navigation_destination_changed");
                        }
                    } finally {
                        Arrays.fill(currentFrom, (byte) 0);
                    }
                    owner.active();
                    authority.current();
                    // The origin is checked last, after the remote reads, so a document replaced
                    // during them is still caught.
                    if (!expected.origin.current()) {
                        throw problem("cdp_navigation_document_changed");
                    }
                } catch (JSONException exception) {
                    throw problem("cdp_navigation_document_unproven");
                } finally {
                    Arrays.fill(current.currentDestination, (byte) 0);
                    Arrays.fill(current.destination, (byte) 0);
                }
            }
        }

        /**
         * A history snapshot: the current entry id, the selected entry id, the URL digests of
         * both, and the action that chose the entry.
         */
        private static final class Selection {
            final int current;
            final int entry;
            final byte[] currentDestination;
            final byte[] destination;
            final String action;

            private Selection(int current, int entry, byte[] currentDestination,
                              byte[] destination, String action) {
                this.current = current;
                this.entry = entry;
                this.currentDestination = currentDestination;
                this.destination = destination;
                this.action = action;
            }

            /**
             * Validates a Page.getNavigationHistory result and selects an entry by action. There
             * may be at most 512 entries, each with a unique integer id and a URL of 1 to 8,192
             * chars. An empty history with index -1 is unavailable; any other out-of-range index
             * is invalid. With index 2 of 3 entries, back selects index 1, forward gives 3 and
             * fails as unavailable, and reload selects 2. Both URLs must be supported navigation
             * URLs.
             */
            static Selection read(JSONObject history, String action) throws IOException {
                try {
                    if (history == null || !(history.opt("currentIndex") instanceof Integer)) {
                        throw problem("cdp_history_snapshot_invalid");
                    }
                    JSONArray entries = history.getJSONArray("entries");
                    int currentIndex = history.getInt("currentIndex");
                    int length = entries.length();
                    if (length > 512) {
                        throw problem("cdp_history_limit");
                    }
                    if (length == 0 && currentIndex == -1) {
                        throw problem("cdp_history_unavailable");
                    }
                    if (currentIndex < 0 || currentIndex >= length) {
                        throw problem("cdp_history_snapshot_invalid");
                    }
                    Set<Integer> ids = new HashSet<>();
                    for (int index = 0; index < length; index++) {
                        JSONObject entry = entries.getJSONObject(index);
                        Object id = entry.opt("id");
                        Object url = entry.opt("url");
                        if (!(id instanceof Integer) || !ids.add((Integer) id)
                                || !(url instanceof String) || ((String) url).isEmpty()
                                || ((String) url).length() > 8192) {
                            throw problem("cdp_history_snapshot_invalid");
                        }
                    }
                    int selected = currentIndex + (action.equals("back") ? -1
                            : action.equals("forward") ? 1 : 0);
                    if (selected < 0 || selected >= length) {
                        throw problem("cdp_history_unavailable");
                    }
                    JSONObject currentEntry = entries.getJSONObject(currentIndex);
                    JSONObject destinationEntry = entries.getJSONObject(selected);
                    String currentUrl = currentEntry.getString("url");
                    String destinationUrl = destinationEntry.getString("url");
                    if (!MdoBrowserCdpSession.navigationUrl(currentUrl)
                            || !MdoBrowserCdpSession.navigationUrl(destinationUrl)) {
                        throw problem("cdp_history_destination_unsupported");
                    }
                    return new Selection(currentEntry.getInt("id"), destinationEntry.getInt("id"),
                            MdoBrowserCdpSession.navigationDigest(currentUrl),
                            MdoBrowserCdpSession.navigationDigest(destinationUrl), action);
                } catch (JSONException exception) {
                    throw problem("cdp_history_snapshot_invalid");
                }
            }
        }
    }
}
