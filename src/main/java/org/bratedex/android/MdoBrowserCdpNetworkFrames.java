/*
 * Mirrors the page's frame tree as reported by CDP Page events, keyed by raw frame id, and turns
 * it into Origin tokens built from revocable Scope flags, so a holder can later check whether a
 * frame, document or in-document position is still the one it saw. initialize seeds the tree from
 * a frame-tree snapshot, event applies each frame event and bumps revision, and the root frame's
 * navigation starts and commits are kept as Start and Commit records in a ring buffer.
 * navigationOrigin, sameDocumentOrigin and traversal search that buffer, newest first, for commits
 * after a given revision. Every entry point checks that it runs on the constructing thread, and a
 * failed event closes the tracker, which revokes every origin built from the tree.
 */
package org.bratedex.android;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Tracks the page's frame tree from CDP frame events and hands out revocable origins and revisions. */
final class MdoBrowserCdpNetworkFrames implements MdoBrowserCdpSession.Events, AutoCloseable {
    /**
     * Caps the nesting depth of the tree, the length of the commit ring buffer and the number of
     * scopes one origin walk may collect.
     */
    private static final int DEPTH = 32;
    /**
     * Most frames held at once, and most child entries under one snapshot node.
     */
    private static final int LIMIT = 32;
    /**
     * Most Frame records created over the tracker's whole life, counted in issued, including the
     * constructor's root.
     */
    private static final int LIFETIME = 4096;
    private final String root;
    private final String initialLoader;
    /**
     * origin(root) is called only for its checks: it throws unless the tree is initialized and the
     * root's scope chain is live.
     */
    String rootLoader() throws IOException { origin(root); return frames.get(root).loader; }
    /**
     * Throws while a root navigation has started but not committed; the result also goes stale on
     * the next root start, which replaces quiet, or the next in-document move, which replaces
     * position.
     */
    Origin documentOrigin() throws IOException {
        current();
        if (rootPending) throw failure("download_frame_unproven");
        return origin(root).with(frames.get(root).position).with(quiet);
    }
    /**
     * Digest of the frame's URL, or null when the frame reports a non-empty unreachableUrl or the
     * digest cannot be made; a null location never matches in sameLocationOrigin.
     */
    private static byte[] location(JSONObject frame) {
        if (frame.has("unreachableUrl") && !"".equals(frame.opt("unreachableUrl"))) return null;
        try { return MdoBrowserCdpSession.navigationFrameDigest(frame); }
        catch (IOException failure) { return null; }
    }
    /**
     * Returns null rather than throwing when not initialized, mid-navigation or when the stored
     * root digest differs; ready is tested first, so origin(root) is not reached before
     * initialization.
     */
    Origin sameLocationOrigin(byte[] digest) throws IOException {
        current();
        Frame frame = frames.get(root);
        return ready && !rootPending && digest != null && frame.location != null
                && MessageDigest.isEqual(frame.location, digest)
                ? origin(root).with(frame.position).with(quiet) : null;
    }
    /**
     * current() rejects calls from any other thread, so the unsynchronized fields below are read
     * and written from this thread through the checked entry points.
     */
    private final Thread worker = Thread.currentThread();
    /**
     * First scope of every origin built from the tree; close() switches it off, so all such
     * origins stop being current at once.
     */
    private final Scope authority = new Scope();
    /**
     * Insertion order keeps snapshot order; the root entry stays present, since a root detach
     * throws and descendants keeps its starting frame when includeSelf is false.
     */
    private final Map<String, Frame> frames = new LinkedHashMap<String, Frame>();
    // Ring buffer of recent root commits; commitCursor points at the slot written next.
    private final Commit[] commits = new Commit[DEPTH];
    /**
     * Volatile so a close() made on any thread is seen by the worker's next current() check.
     */
    private volatile boolean closed;
    /**
     * Set once by initialize; before that origin() throws and the lookup methods return null.
     */
    private boolean ready;
    /**
     * Scope added to document-level origins; replaced at every root navigation start, which
     * revokes the origins handed out before it.
     */
    private Scope quiet = new Scope();
    /**
     * True from a root frameStartedNavigating until the root commits a document or an in-document
     * navigation.
     */
    private boolean rootPending;
    /**
     * Latest root navigation start; revoked when a newer start arrives or when the root's
     * documentOpened clears it.
     */
    private Start started;
    /**
     * Bumped on each tree or root-navigation change; callers pass a value they read back as since,
     * and initialize requires it unchanged.
     */
    private long revision;
    private int commitCursor;
    private int issued;
    /**
     * The root starts with the given loader and no location, so sameLocationOrigin returns null
     * until a snapshot or commit sets one; issued starts at 1 for this record.
     */
    MdoBrowserCdpNetworkFrames(String rootFrame, String loader) throws IOException {
        if (!identity(rootFrame) || !isLoader(loader)) throw failure("download_frame_metadata_invalid");
        root = rootFrame;
        initialLoader = loader;
        frames.put(root, new Frame(root, null, loader));
        issued = 1;
    }
    /**
     * Builds an origin for a document tracked outside the tree, current only while the lease is
     * alive and current and every flag is true. Between 2 and LIMIT+2 non-null flags are accepted:
     * 3 pass, 1 or 35 fail.
     */
    static Origin attached(String frame, String document, boolean root, MdoBrowserCdpMarker.Lease lease,
            AtomicBoolean[] scopes) throws IOException {
        if (frame == null || document == null || lease == null || scopes == null
                || scopes.length < 2 || scopes.length > LIMIT + 2) throw new IOException("download_frame_unproven");
        for (AtomicBoolean scope : scopes)
            if (scope == null) throw new IOException("download_frame_unproven");
        return new Origin(frame, document, root, lease, scopes);
    }
    /**
     * Keeps the document owner but has an empty document and one already revoked scope, so
     * current() on the copy always returns false.
     */
    static Origin unproven(Origin origin) {
        Scope revoked = new Scope();
        revoked.active = false;
        return new Origin(origin, revoked);
    }
    private static IOException failure(String code) { return new IOException(code); }
    /**
     * Accepts a non-empty string of at most 128 characters drawn only from ASCII letters, digits,
     * underscore, dot, colon and hyphen; frame-1.A:b passes, while an id with a space or slash
     * fails.
     */
    static boolean identity(Object value) {
        if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).length() > 128) return false;
        String text = (String) value;
        for (int index = 0; index < text.length(); index++) {
            char item = text.charAt(index);
            if (!(item >= 'A' && item <= 'Z') && !(item >= 'a' && item <= 'z')
                    && !(item >= '0' && item <= '9') && "_.:-".indexOf(item) < 0) return false;
        }
        return true;
    }
    /**
     * Loader ids may also be empty, which frameAttached uses for a frame whose document is not yet
     * known.
     */
    private static boolean isLoader(Object value) {
        return value instanceof String && (((String) value).isEmpty() || identity(value));
    }
    private static String readId(JSONObject object, String name) throws IOException {
        Object value = object.opt(name);
        if (!identity(value)) throw failure("download_frame_metadata_invalid");
        return (String) value;
    }
    /**
     * The thread check comes first; a closed tracker throws Closed carrying authority, so callers
     * can tell which tracker closed.
     */
    private void current() throws IOException {
        if (Thread.currentThread() != worker) throw failure("cdp_wrong_worker");
        if (closed) throw new Closed(authority);
    }
    long revision() throws IOException { current(); return revision; }
    /**
     * Writes into the oldest slot and zeroes the evicted commit's digest, so the 33rd commit
     * overwrites the first.
     */
    private void retain(Commit item) {
        Commit old = commits[commitCursor];
        if (old != null && old.destination != null) Arrays.fill(old.destination, (byte) 0);
        commits[commitCursor] = item; commitCursor = (commitCursor + 1) % DEPTH;
    }
    /**
     * Recursively flattens a snapshot node into next, checking each parentId against the node it
     * is nested in. At most LIMIT frames in total and depths below DEPTH are allowed; the top node
     * must be the constructor's root with the same loader, and only it records a location digest.
     */
    private void collect(JSONObject object, String parent, int depth, Map<String, Frame> next)
            throws IOException, JSONException {
        if (depth >= DEPTH || next.size() >= LIMIT) throw failure("download_frame_limit");
        JSONObject item = object.getJSONObject("frame"); String id = readId(item, "id");
        Object rawLoader = item.opt("loaderId"); if (!isLoader(rawLoader) || next.containsKey(id))
            throw failure("download_frame_metadata_invalid");
        if (item.has("parentId") && !Objects.equals(parent, readId(item, "parentId")))
            throw failure("download_frame_parent_unproven");
        if (parent == null && (!root.equals(id) || !initialLoader.equals(rawLoader)))
            throw failure("download_frame_root_changed");
        Frame frame = new Frame(id, parent, (String) rawLoader); if (parent == null) frame.location(location(item)); next.put(id, frame);
        // A childFrames value that is present but not an array is rejected rather than treated as
        // empty.
        JSONArray children = object.optJSONArray("childFrames"); if (object.has("childFrames") && children == null)
            throw failure("download_frame_metadata_invalid");
        if (children != null) {
            if (children.length() > LIMIT) throw failure("download_frame_limit");
            for (int index = 0; index < children.length(); index++)
                collect(children.getJSONObject(index), id, depth + 1, next);
        }
    }
    /**
     * The issued argument is the revision the caller read before fetching the snapshot; reading 0
     * and then receiving frameAttached makes revision 1 and this throws, so a snapshot is never
     * applied over newer events.
     */
    void initialize(JSONObject tree, long issued) throws IOException {
        current(); if (ready) throw failure("download_frame_bootstrap_replayed");
        if (issued != revision) throw failure("download_frame_bootstrap_changed");
        Map<String, Frame> next = new LinkedHashMap<String, Frame>();
        try { collect(tree, null, 0, next); } catch (JSONException failure) {
            throw failure("download_frame_metadata_invalid"); }
        // With issued at 4090, a 7-frame snapshot fails because 4090 > 4096 - 7.
        if (this.issued > LIFETIME - next.size()) throw failure("download_frame_lifetime_limit");
        // Records from before the snapshot, the constructor's root included, are revoked so no
        // earlier origin stays current.
        for (Frame old : frames.values()) old.revoke();
        frames.clear(); frames.putAll(next); this.issued += next.size(); ready = true;
        revision++;
    }
    /**
     * Breadth-first walk collecting each frame whose parent is already collected, then removing
     * and revoking them; the contains check stops an id being added twice.
     */
    private void descendants(String id, boolean includeSelf) {
        ArrayList<String> removed = new ArrayList<String>(); removed.add(id);
        for (int index = 0; index < removed.size(); index++)
            for (Frame child : frames.values())
                if (Objects.equals(child.parent, removed.get(index)) && !removed.contains(child.raw))
                    removed.add(child.raw);
        for (String item : removed) {
            if (!includeSelf && item.equals(id)) continue;
            Frame value = frames.remove(item); if (value != null) value.revoke();
        }
    }
    /**
     * Returns the known record when the same id reappears under the same parent, otherwise creates
     * one. The parent must be known and not swapped, and walking up from it must neither meet id,
     * which would form a cycle, nor pass DEPTH levels; a child of the root counts depth 2.
     */
    private Frame attach(String id, String parent, String loader) throws IOException {
        if (id.equals(root) || id.equals(parent)) throw failure("download_frame_parent_unproven");
        Frame parentFrame = frames.get(parent);
        if (parentFrame == null || parentFrame.swapped)
            throw failure("download_frame_parent_unproven");
        int depth = 1;
        for (Frame ancestor = parentFrame; ancestor != null; ancestor = frames.get(ancestor.parent)) {
            if (ancestor.raw.equals(id) || ++depth > DEPTH) throw failure("download_frame_parent_unproven");
        }
        Frame existing = frames.get(id);
        if (existing != null) {
            if (!parent.equals(existing.parent)) throw failure("download_frame_parent_unproven");
            return existing;
        }
        // Only new records count against LIMIT and LIFETIME.
        if (frames.size() >= LIMIT) throw failure("download_frame_limit");
        if (issued >= LIFETIME) throw failure("download_frame_lifetime_limit"); Frame next = new Frame(id, parent, loader);
        frames.put(id, next); issued++; return next;
    }
    /**
     * Frame events must come on the page session, with session null, and other methods are
     * ignored. Non-root frameStartedNavigating and navigatedWithinDocument events change nothing.
     */
    @Override public void event(String method, String session, JSONObject value)
            throws IOException {
        // current() sits outside the try, so a wrong-thread or closed call throws without closing
        // the tracker.
        current();
        try {
            JSONObject rawFrame; Frame frame; String id, parent; Object type, reason, loader, rawLoader, requested, navigation;
            if (method.equals("Page.frameAttached") || method.equals("Page.frameNavigated")
                    || method.equals("Page.documentOpened") || method.equals("Page.frameStartedNavigating")
                    || method.equals("Page.navigatedWithinDocument") || method.equals("Page.frameDetached")
                    || method.equals("Page.frameSubtreeWillBeDetached")) {
                if (session != null) throw failure("download_frame_session_unproven");
                if (method.equals("Page.frameStartedNavigating")) {
                    String frameId = readId(value, "frameId");
                    if (frameId.equals(root)) {
                    requested = value.opt("url"); rawLoader = value.opt("loaderId");
                    navigation = value.opt("navigationType");
                    if (!(requested instanceof String) || ((String) requested).length() > 8192
                            || !isLoader(rawLoader)
                            || !(navigation instanceof String)
                            || !Arrays.asList("reload", "reloadBypassingCache", "restore",
                                    "restoreWithPost", "historySameDocument", "historyDifferentDocument",
                                    "sameDocument", "differentDocument").contains(navigation))
                        throw failure("download_frame_metadata_invalid");
                    // A root start revokes the quiet scope, so every documentOrigin and
                    // sameLocationOrigin result goes stale, and marks the root pending. The new
                    // Start carries the revision after the increment and keeps a digest only for
                    // URLs navigationUrl accepts.
                    quiet.active = false; quiet = new Scope(); rootPending = true;
                    if (started != null) started.revoke(); revision++;
                    started = new Start((String) rawLoader, (String) navigation,
                            revision, MdoBrowserCdpSession.navigationUrl((String) requested)
                            ? MdoBrowserCdpSession.navigationDigest((String) requested) : null); return; }
                } else if (method.equals("Page.navigatedWithinDocument")) {
                    id = readId(value, "frameId");
                    if (id.equals(root)) {
                    requested = value.opt("url"); navigation = value.opt("navigationType");
                    if (!(requested instanceof String) || ((String) requested).length() > 8192
                            || value.has("navigationType") && !"fragment".equals(navigation)
                            && !"historyApi".equals(navigation) && !"other".equals(navigation))
                        throw failure("download_frame_metadata_invalid");
                    // An in-document move replaces only the position scope: origins from
                    // documentOrigin stop being current, while plain origin(root) results stay
                    // valid.
                    frame = frames.get(root); frame.move(); revision++; rootPending = false;
                    // Cleared first, so a URL navigationUrl rejects or an uninitialized tree
                    // leaves no stale digest.
                    frame.location(null);
                    if (ready && MdoBrowserCdpSession.navigationUrl((String) requested)) {
                        Origin origin = origin(root).with(frame.position);
                        byte[] digest = MdoBrowserCdpSession.navigationDigest((String) requested);
                        // The frame gets its own copy because retain zeroes the commit's array on
                        // eviction and location() zeroes the frame's on replacement.
                        frame.location(Arrays.copyOf(digest, digest.length));
                        // For a same-document commit, destination is the digest, and origin and
                        // position are the same position-bound origin.
                        retain(new Commit(frame.loader, revision, origin, origin, digest, started, false));
                    }
                    return; }
                } else if (method.equals("Page.frameAttached")) {
                    attach(readId(value, "frameId"), readId(value, "parentFrameId"), ""); revision++; return;
                } else if (method.equals("Page.frameNavigated") || method.equals("Page.documentOpened")) {
                    rawFrame = value.getJSONObject("frame"); id = readId(rawFrame, "id"); loader = rawFrame.opt("loaderId");
                    if (!isLoader(loader)) throw failure("download_frame_metadata_invalid");
                    if (id.equals(root)) {
                        if (rawFrame.has("parentId")) throw failure("download_frame_root_changed");
                        frame = frames.get(root);
                    } else {
                        // A child navigation may omit parentId when the frame is already known,
                        // reusing its stored parent; an unknown frame without parentId is
                        // rejected.
                        Frame previous = frames.get(id); parent = rawFrame.has("parentId")
                                ? readId(rawFrame, "parentId") : previous == null ? null : previous.parent;
                        if (parent == null) throw failure("download_frame_parent_unproven");
                        frame = attach(id, parent, (String) loader);
                    }
                    type = value.opt("type");
                    if (method.equals("Page.frameNavigated") && value.has("type")
                            && !"Navigation".equals(type) && !"BackForwardCacheRestore".equals(type))
                        throw failure("download_frame_metadata_invalid");
                    // Navigation drops the frame's children and renews its scope, position and
                    // document token, so origins naming the old document or its subframes stop
                    // being current.
                    descendants(id, false); frame.navigate((String) loader); revision++;
                    if (id.equals(root)) { rootPending = false; frame.location(location(rawFrame)); }
                    // documentOpened on the root ends the pending start, so traversal can no
                    // longer match commits against it.
                    if (id.equals(root) && method.equals("Page.documentOpened")
                            && started != null) { started.revoke(); started = null; }
                    // For a cross-document root commit, destination stays null, origin covers the
                    // new document without a position, position adds the position scope, and
                    // restored marks a back-forward cache restore.
                    if (ready && id.equals(root) && method.equals("Page.frameNavigated")) {
                        Origin replaced = origin(root);
                        retain(new Commit((String) loader, revision, replaced,
                                replaced.with(frame.position), null, started,
                                "BackForwardCacheRestore".equals(type))); }
                } else {
                    // Detaching an unknown frame is ignored; the root can never be detached.
                    id = readId(value, "frameId"); if (id.equals(root)) throw failure("download_frame_root_changed");
                    frame = frames.get(id); if (frame == null) return;
                    reason = method.equals("Page.frameSubtreeWillBeDetached")
                            ? "remove" : value.optString("reason", "remove");
                    // remove drops the frame and its subtree; swap keeps the record but revokes it
                    // and marks it swapped, so its origins and new children fail until a
                    // frameNavigated for it clears swapped.
                    if (reason.equals("remove")) descendants(id, true);
                    else if (reason.equals("swap")) { descendants(id, false); frame.revoke(); frame.swapped = true; }
                    else throw failure("download_frame_metadata_invalid"); revision++;
                }
                return;
            }
        } catch (JSONException failure) {
            // A failed event closes the tracker for good, since the mirrored tree may no longer
            // match the page. IOException messages that EventFailure allows are rewrapped, and
            // others are rethrown unchanged.
            close(); throw new MdoBrowserCdpSession.EventFailure("download_frame_metadata_invalid");
        } catch (IOException failure) {
            close(); if (MdoBrowserCdpSession.EventFailure.allowed(failure.getMessage()))
                throw new MdoBrowserCdpSession.EventFailure(failure.getMessage()); throw failure;
        } catch (RuntimeException | Error failure) { close(); throw failure; }
    }
    /**
     * The scope list is authority followed by each frame's scope from target up to the root, so a
     * child of the root yields authority, child, root. A swapped or revoked frame on the way
     * fails, as does a chain ending before the root or past DEPTH entries. The origin names the
     * frame by alias, not raw id.
     */
    Origin origin(String frame) throws IOException {
        current(); if (!ready || frame == null) throw failure("download_frame_unproven");
        Frame target = frames.get(frame); if (target == null)
            throw failure("download_frame_unproven");
        ArrayList<Scope> scopes = new ArrayList<Scope>(); scopes.add(authority);
        Frame current = target;
        while (current != null && scopes.size() <= DEPTH) {
            if (current.swapped || !current.scope.active)
                throw failure("download_frame_unproven"); scopes.add(current.scope);
            if (current.raw.equals(root)) return new Origin(target, scopes.toArray(new Scope[0]), target.raw.equals(root));
            current = frames.get(current.parent);
        }
        throw failure("download_frame_parent_unproven");
    }
    /**
     * Scans newest first, with offset 0 being the slot just before commitCursor, for the latest
     * cross-document commit after since whose loader the attempt accepts, and returns its origin
     * without a position scope.
     */
    Origin navigationOrigin(MdoBrowserCdpSession.Navigation attempt, long since)
            throws IOException {
        current(); if (attempt == null || !ready) return null;
        for (int offset = 0; offset < DEPTH; offset++) {
            Commit commit = commits[(commitCursor + DEPTH - 1 - offset) % DEPTH];
            if (commit != null && commit.destination == null && commit.revision > since
                    && attempt.matchesCommittedLoader(root, commit.loader)) return commit.origin; }
        return null;
    }
    /**
     * The caller's position must still be current, and the commit must be same-document and match
     * the given loader and URL digest.
     */
    Origin sameDocumentOrigin(MdoBrowserCdpSession.Navigation attempt, long since,
            String loader, byte[] matching, Origin position) throws IOException {
        current(); if (attempt == null || !ready || position == null
                || !position.current() || !attempt.matchesSameDocument(root)) return null;
        for (int offset = 0; offset < DEPTH; offset++) {
            Commit commit = commits[(commitCursor + DEPTH - 1 - offset) % DEPTH];
            if (commit != null && commit.destination != null && commit.revision > since
                    && commit.loader.equals(loader)
                    && MessageDigest.isEqual(commit.destination, matching)) return commit.origin; }
        return null;
    }
    /**
     * Only an acknowledged, successful receipt-only attempt qualifies. A candidate's Start must
     * still be live, carry a digest equal to matching, and fall after since and before its commit,
     * and the commit's position must still be current.
     */
    Traversal traversal(MdoBrowserCdpSession.Navigation attempt, long since, String step,
            String source, Origin destination, byte[] matching) throws IOException {
        current(); MdoBrowserCdpSession.NavigationResult result = attempt == null
                ? null : attempt.result();
        if (!ready || attempt == null || !attempt.receiptOnly || result == null
                || !result.acknowledged || !result.ok) return null;
        for (int offset = 0; offset < DEPTH; offset++) {
            Commit commit = commits[(commitCursor + DEPTH - 1 - offset) % DEPTH];
            Start attemptStart = commit == null ? null : commit.started; boolean same;
            if (attemptStart == null || !attemptStart.scope.active
                    || attemptStart.destination == null
                    || commit.revision <= since || attemptStart.revision <= since
                    || attemptStart.revision >= commit.revision || !commit.position.current()
                    || !MessageDigest.isEqual(attemptStart.destination, matching)) continue;
            same = commit.destination != null;
            // A reload must commit a cross-document loader equal to the start's loader and
            // different from source, the loader before the reload.
            if (step.equals("reload")) {
                if (same || commit.restored || !attemptStart.type.equals("reload")
                        || !commit.loader.equals(attemptStart.loader)
                        || commit.loader.equals(source)) continue;
            } else if (step.equals("back") || step.equals("forward")) {
                // Within a document, back or forward keeps source as the loader and needs a
                // current destination and a matching digest; across documents it needs a cache
                // restore or the started loader.
                if (same ? !attemptStart.type.equals("historySameDocument")
                        || destination == null || !destination.current()
                        || !commit.loader.equals(source)
                        || !MessageDigest.isEqual(commit.destination, matching)
                        : !attemptStart.type.equals("historyDifferentDocument")
                        || !commit.restored && !commit.loader.equals(attemptStart.loader)) continue;
            } else return null; return new Traversal(commit); }
        return null;
    }
    /**
     * No thread check here; later entry points then throw Closed.
     */
    @Override public void close() { authority.active = false; closed = true; }

    /**
     * Valid while every scope it carries is active; with() adds one scope to a copy, so narrower
     * origins derive from wider ones.
     */
    static final class Origin {
        final String frame, document; final boolean root; private final Scope[] ancestry;
        /**
         * Held weakly, so a collected lease makes the origin not current instead of keeping the
         * lease alive.
         */
        private final WeakReference<MdoBrowserCdpMarker.Lease> documentOwner;
        private final AtomicBoolean[] documentScopes;
        private Origin(String frame, String document, boolean root,
                MdoBrowserCdpMarker.Lease owner, AtomicBoolean[] scopes) {
            this.frame = frame; this.document = document;
            this.root = root; ancestry = new Scope[0];
            documentOwner = new WeakReference<MdoBrowserCdpMarker.Lease>(owner);
            // The array is copied, so later changes to the caller's array do not alter this
            // origin; the flags themselves are shared.
            documentScopes = scopes.clone();
        }
        private Origin(Frame frame, Scope[] ancestry, boolean root) {
            this.frame = frame.alias; this.document = frame.document;
            this.ancestry = ancestry; this.root = root;
            documentOwner = null; documentScopes = null;
        }
        private Origin(Origin origin, Scope[] ancestry) {
            frame = origin.frame; document = origin.document; root = origin.root;
            this.ancestry = ancestry; documentOwner = origin.documentOwner;
            documentScopes = origin.documentScopes;
        }
        private Origin(Origin origin, Scope revoked) {
            frame = origin.frame; document = ""; root = origin.root;
            ancestry = new Scope[] { revoked };
            documentOwner = origin.documentOwner; documentScopes = origin.documentScopes;
        }
        private Origin with(Scope position) {
            Scope[] scopes = Arrays.copyOf(ancestry, ancestry.length + 1);
            scopes[scopes.length - 1] = position;
            return new Origin(this, scopes);
        }
        boolean current() {
            if (documentOwner != null) {
                MdoBrowserCdpMarker.Lease owner = documentOwner.get();
                if (owner == null || !owner.current()) return false;
                for (AtomicBoolean scope : documentScopes)
                    if (!scope.get()) return false;
            }
            for (Scope scope: ancestry) if (!scope.active) return false;
            return true;
        }
    }

    /**
     * Its origin binds the commit's position and the start's scope, so it goes stale on an
     * in-document move, a navigation or the next root start.
     */
    static final class Traversal {
        final String loader; final long revision; final boolean sameDocument;
        final Origin origin;
        private Traversal(Commit commit) {
            loader = commit.loader; revision = commit.revision;
            sameDocument = commit.destination != null;
            origin = commit.position.with(commit.started.scope);
        }
    }

    /**
     * alias is fixed for the record, while document, scope and position are renewed by navigate;
     * location is set only for the root.
     */
    private static final class Frame {
        final String alias = "nf-" + UUID.randomUUID(); final String raw, parent;
        String loader; byte[] location;
        String document = "nd-" + UUID.randomUUID(); boolean swapped;
        Scope scope = new Scope(); Scope position = new Scope();
        Frame(String frame, String parent, String loader) {
            raw = frame; this.parent = parent; this.loader = loader;
        }
        void location(byte[] value) {
            if (location != null) Arrays.fill(location, (byte) 0);
            location = value;
        }
        void revoke() { scope.active = false; position.active = false; location(null); }
        /**
         * Replaces only the position scope, for in-document navigation.
         */
        void move() { position.active = false; position = new Scope(); }
        void navigate(String value) {
            revoke(); scope = new Scope(); position = new Scope();
            document = "nd-" + UUID.randomUUID(); loader = value;
            swapped = false;
        }
    }

    /**
     * Volatile because Origin.current may read it from other threads; it only ever goes from true
     * to false.
     */
    private static final class Scope { volatile boolean active = true; }
    /**
     * Root navigation start awaiting its commit; destination holds the requested URL digest or
     * null.
     */
    private static final class Start {
        final Scope scope = new Scope(); final String loader, type;
        final long revision; final byte[] destination;
        Start(String fromLoader, String kind, long order, byte[] target) {
            loader = fromLoader; type = kind;
            revision = order; destination = target;
        }
        void revoke() {
            scope.active = false;
            if (destination != null) Arrays.fill(destination, (byte) 0);
        }
    }
    /**
     * destination is null for a cross-document commit and the URL digest for a same-document one.
     */
    private static final class Commit {
        final String loader; final long revision; final byte[] destination;
        final Origin origin, position; final Start started; final boolean restored;
        Commit(String committedLoader, long order, Origin exact, Origin document, byte[] hash,
                Start attempt, boolean backForward) {
            loader = committedLoader; revision = order; origin = exact;
            position = document; destination = hash; started = attempt;
            restored = backForward;
        }
    }

    /**
     * issuedBy compares by reference with a tracker's authority scope to tell which tracker threw
     * it.
     */
    static final class Closed extends IOException {
        private final Object original;
        private Closed(Object value) { super("download_frame_owner_closed"); original = value; }
        boolean issuedBy(MdoBrowserCdpNetworkFrames owner) {
            return owner != null && original == owner.authority;
        }
    }
}
