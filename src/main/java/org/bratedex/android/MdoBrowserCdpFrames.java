/*
 * Tracks a browser page's frame tree over the Chrome DevTools Protocol, across the root session
 * and the flattened iframe child sessions it auto-attaches. Protocol events arrive through event()
 * and edit per-session Source records and per-frame Node records, and every change bumps a
 * revision counter. refresh() enables domains on new sessions and reconciles each session against
 * Page.getFrameTree until all are ready, then snapshot() publishes stable frame aliases and
 * per-document ids. The public operations select a route, refresh, check that the route is
 * unchanged, then hand off to the worlds or choosers helpers. Most entry points go through
 * current(), which rejects other threads, and any malformed input sets a sticky fault that retires
 * the object.
 */
package org.bratedex.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowserCdpFrames implements MdoBrowserCdpSession.Events {
	/**
	 * Bounds every walk up the parent chain and the recursion depth of collect.
	 */
	private static final int DEPTH_LIMIT = 32;
	/**
	 * Caps the node count (root included), the loading entries kept per source and the children
	 * accepted per tree node.
	 */
	private static final int FRAME_LIMIT = 32;
	private static final int SESSION_LIMIT = 64;
	/**
	 * Captured at construction; current() rejects calls from any other thread.
	 */
	private final Thread owner = Thread.currentThread();
	private final MdoBrowserCdpBinding binding;
	private final MdoBrowserCdpWorlds worlds;
	private final MdoBrowserCdpChoosers choosers;
	/**
	 * Keyed by session id; the root session uses the null key.
	 */
	private final Map<String, Source> sources = new LinkedHashMap<>();
	private final Map<String, Node> nodes = new LinkedHashMap<>();
	/**
	 * Holds every child session ever admitted and is never pruned, so a session id cannot be
	 * admitted twice and a late detach for an already-removed session is ignored.
	 */
	private final Set<String> seenSessions = new LinkedHashSet<>();
	/**
	 * Cleared by retire() or invalid(); it is also the first flag in every response origin, so
	 * retiring voids all of them at once.
	 */
	private final AtomicBoolean live = new AtomicBoolean(true);
	/**
	 * Incremented on each tree change; refresh compares it across a getFrameTree call to drop a
	 * tree that raced an event, and snapshot publishes it as the generation.
	 */
	private long revision;
	private String fault;
	/**
	 * Volatile because documentUnavailable() reads it without the owner-thread check.
	 */
	private volatile AtomicBoolean publishedRoot;

	/**
	 * Seeds the root source and root node before creating the helpers, and registers for events
	 * last so that event() always finds the root source and both helpers set.
	 */
	MdoBrowserCdpFrames(MdoBrowserCdpBinding binding) throws IOException {
		if (binding == null) throw problem("cdp_frame_arguments_invalid");
		this.binding = binding;
		sources.put(null, new Source(null, binding.rootFrame, null));
		nodes.put(binding.rootFrame, new Node(binding.rootFrame, null, binding.rootLoader, null, true));
		worlds = new MdoBrowserCdpWorlds(binding, this);
		choosers = new MdoBrowserCdpChoosers(this);
		binding.observe(this);
	}

	/**
	 * started means the domains were enabled; armed is set just before auto-attach so attach
	 * events from this session are accepted; ready means the last frame tree was reconciled
	 * without a race; loading keeps the latest start/stop event per raw frame for collect to
	 * apply.
	 */
	private static final class Source {
		final String session, target, parent;
		boolean started, armed, ready, chooserEvents;
		final Map<String, Boolean> loading = new LinkedHashMap<>();
		Source(String session, String target, String parent) {
			this.session = session;
			this.target = target;
			this.parent = parent;
		}
	}

	/**
	 * alias is the public id ("f0" for the root, random otherwise) and survives navigation, while
	 * document is replaced for each new document; epoch is set false and replaced at that point,
	 * so holders of the old flag see it as stale.
	 */
	private static final class Node {
		final String raw, alias;
		String parent, loader, session, document;
		boolean loading, swapped;
		AtomicBoolean epoch = new AtomicBoolean(true);
		Node(String raw, String parent, String loader, String session, boolean root) {
			this.raw = raw;
			this.parent = parent;
			this.loader = loader;
			this.session = session;
			alias = root ? "f0" : "f-" + UUID.randomUUID();
			document = "fd-" + UUID.randomUUID();
		}
	}

	/**
	 * An immutable capture of a node and its alias/document pairs from leaf to root, which
	 * validate() compares field by field.
	 */
	static final class Route {
		final String raw, frame, document, session, loader;
		private final List<String> ancestors;
		Route(Node node, List<String> ancestors) {
			raw = node.raw;
			frame = node.alias;
			document = node.document;
			session = node.session;
			loader = node.loader;
			this.ancestors = ancestors;
		}
	}

	private static IOException problem(String code) {
		return new IOException(code);
	}

	/**
	 * The checks run in order: thread, then sticky fault, then binding, then liveness. Checking
	 * the fault before live means a retired object reports the fault code that retired it instead
	 * of the generic one.
	 */
	private void current() throws IOException {
		if (Thread.currentThread() != owner) throw problem("cdp_wrong_worker");
		String blocked = fault;
		if (blocked != null) throw problem(blocked);
		binding.current();
		if (!live.get()) throw problem("cdp_frame_retired");
	}

	/**
	 * Returns the exception for the caller to throw, after recording the code and retiring, so
	 * every later current() fails with the same code.
	 */
	private IOException invalid(String code) {
		fault = code;
		live.set(false);
		return problem(code);
	}

	private static String id(JSONObject object, String property) throws IOException {
		Object value = object.opt(property);
		if (!(value instanceof String) || !MdoBrowserCdpJson.token((String)value))
			throw problem("cdp_frame_metadata_invalid");
		return (String)value;
	}

	/**
	 * Accepts at most 128 characters from letters, digits and "_.:-". The empty string passes,
	 * which later counts as "no loader yet". For example "AB12.x" is accepted and "a b" is
	 * rejected.
	 */
	private static String loader(JSONObject frame) throws IOException {
		Object object = frame.opt("loaderId");
		if (!(object instanceof String)) throw problem("cdp_frame_metadata_invalid");
		String value = (String)object;
		if (value.length() > 128) throw problem("cdp_frame_metadata_invalid");
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && (ch < '0' || ch > '9') &&
			   "_.:-".indexOf(ch) < 0) throw problem("cdp_frame_metadata_invalid");
		}
		return value;
	}

	/**
	 * An event or lookup for an unknown session is treated as a protocol violation and retires the
	 * object.
	 */
	private Source source(String session) throws IOException {
		Source source = sources.get(session);
		if (source == null) throw invalid("cdp_frame_source_invalid");
		return source;
	}

	/**
	 * Proves that the node lies in the subtree owned by the source by walking up parents while
	 * they stay in the same session, until it reaches the source's target frame. Crossing into
	 * another session, or running DEPTH_LIMIT steps, gives false.
	 */
	private boolean within(Node node, Source source) {
		int steps = 0;
		while (node != null && steps++ < DEPTH_LIMIT) {
			if (!Objects.equals(node.session, source.session)) return false;
			if (node.raw.equals(source.target)) return true;
			node = nodes.get(node.parent);
		}
		return false;
	}

	/**
	 * Creates a missing node. An existing node keeps its document only when not forced and parent,
	 * session and a non-empty loader all match. Otherwise it gets a fresh epoch and document id
	 * and loses the swapped mark. Because an empty loader never matches, a node first seen through
	 * frameAttached gets a new document once the real loader arrives.
	 */
	private Node upsert(String frame, String parent, String loader, String session, boolean force)
	throws IOException {
		Node node = nodes.get(frame);
		if (node == null) {
			if (nodes.size() >= FRAME_LIMIT) throw invalid("cdp_frame_limit");
			node = new Node(frame, parent, loader, session, frame.equals(binding.rootFrame));
			nodes.put(frame, node);
			revision++;
			return node;
		}
		if (!force && Objects.equals(parent, node.parent) && Objects.equals(session, node.session) &&
		    !loader.isEmpty() && loader.equals(node.loader)) return node;
		node.epoch.set(false);
		node.epoch = new AtomicBoolean(true);
		node.document = "fd-" + UUID.randomUUID();
		node.parent = parent;
		node.loader = loader;
		node.session = session;
		node.swapped = false;
		revision++;
		return node;
	}

	/**
	 * Removes the frame's descendants, found breadth-first through parent links, and the frame
	 * itself only when includeRoot is true. It voids their epochs and drops their loading entries
	 * in every source. Removing the root with includeRoot set retires the object.
	 */
	private void remove(String frame, boolean includeRoot) throws IOException {
		if (frame.equals(binding.rootFrame) && includeRoot) throw invalid("cdp_frame_root_changed");
		List<String> targets = new ArrayList<>();
		targets.add(frame);
		// targets grows while it is being scanned; the contains check keeps a parent-link cycle
		// from looping forever.
		for (int i = 0; i < targets.size(); i++) {
			for (Node node : nodes.values())
				if (Objects.equals(node.parent, targets.get(i)) && !targets.contains(node.raw))
					targets.add(node.raw);
		}
		for (String raw : targets) {
			if (!includeRoot && raw.equals(frame)) continue;
			Node node = nodes.remove(raw);
			if (node != null) node.epoch.set(false);
			for (Source source : sources.values()) source.loading.remove(raw);
		}
		revision++;
	}

	@Override
	public void event(String method, String session, JSONObject params) throws IOException {
		current();
		// Looked up before dispatch, so even a Runtime event from an unknown session retires the
		// object.
		Source source = source(session);
		try {
			if (method.startsWith("Runtime.")) {
				worlds.event(method, session, params);
				return;
			}
			if ("Page.fileChooserOpened".equals(method)) {
				choosers.event(session, params);
				return;
			}
			if ("Target.attachedToTarget".equals(method)) {
				String child = id(params, "sessionId");
				JSONObject info = params.getJSONObject("targetInfo");
				String target = id(info, "targetId");
				// An attach is accepted only from an armed session, only for an iframe target that
				// is not paused for a debugger, and never for the root frame.
				if (!source.armed || !"iframe".equals(info.opt("type")) ||
				    !Boolean.FALSE.equals(params.opt("waitingForDebugger")) ||
				    target.equals(binding.rootFrame)) throw invalid("cdp_frame_attachment_invalid");
				if (seenSessions.contains(child) || sources.size() >= SESSION_LIMIT ||
				    seenSessions.size() >= 256)
					throw invalid("cdp_frame_session_limit");
				// Each target frame may be owned by at most one session.
				for (Source candidate : sources.values())
					if (target.equals(candidate.target)) throw invalid("cdp_frame_session_conflict");
				binding.admitChild(child);
				seenSessions.add(child);
				sources.put(child, new Source(child, target, session));
				revision++;
				return;
			}
			// A detach must come from the parent session of the child. The removal then cascades
			// to grandchild sessions, and each removed session is retired in binding and worlds
			// and loses its target frame subtree.
			if ("Target.detachedFromTarget".equals(method)) {
				String child = id(params, "sessionId");
				Source gone = sources.get(child);
				if (gone == null) {
					if (seenSessions.contains(child)) return;
					throw invalid("cdp_frame_session_invalid");
				}
				if (child.equals(session) || !Objects.equals(gone.parent, session))
					throw invalid("cdp_frame_session_invalid");
				List<String> removed = new ArrayList<>();
				removed.add(child);
				for (int i = 0; i < removed.size(); i++)
					for (Source candidate : sources.values())
						if (Objects.equals(candidate.parent, removed.get(i)) &&
						    !removed.contains(candidate.session)) removed.add(candidate.session);
				for (String value : removed) {
					Source target = sources.remove(value);
					binding.retireChild(value);
					worlds.retire(value);
					Node node = nodes.get(target.target);
					if (node != null) remove(node.raw, true);
				}
				revision++;
				return;
			}
			// Any other Page event, and every other domain, is ignored.
			if (!method.startsWith("Page.frame") && !"Page.documentOpened".equals(method)) return;
			JSONObject frame = params.optJSONObject("frame");
			// Most Page events carry frameId; frameNavigated and documentOpened carry a frame
			// object instead.
			String raw = frame == null ? id(params, "frameId") : id(frame, "id");
			Node node = nodes.get(raw);
			if ("Page.frameAttached".equals(method)) {
				String parent = id(params, "parentFrameId");
				Node parentNode = nodes.get(parent);
				if (raw.equals(binding.rootFrame) || raw.equals(parent))
					throw invalid("cdp_frame_tree_invalid");
				// An unknown parent is not guessed at: the source is marked not ready so the next
				// refresh re-reads its tree.
				if (parentNode == null) {
					source.ready = false;
					revision++;
					return;
				}
				if (!within(parentNode, source)) throw invalid("cdp_frame_parent_unproven");
				// Rejects a new link that would make the frame its own ancestor.
				while (parentNode != null) {
					if (parentNode.raw.equals(raw)) throw invalid("cdp_frame_tree_invalid");
					parentNode = nodes.get(parentNode.parent);
				}
				if (node != null && !Objects.equals(node.session, session))
					throw invalid("cdp_frame_source_invalid");
				// The empty loader keeps the frame out of strict routes until navigation or tree
				// reconciliation supplies a real one.
				node = upsert(raw, parent, "", session, false);
				node.loading = true;
				return;
			}
			if ("Page.frameStartedLoading".equals(method) || "Page.frameStoppedLoading".equals(method)) {
				// The state is recorded even for frames not yet known, so that collect can apply
				// it when the frame shows up in a tree.
				if (!source.loading.containsKey(raw) && source.loading.size() >= FRAME_LIMIT)
					throw invalid("cdp_frame_limit");
				source.loading.put(raw, "Page.frameStartedLoading".equals(method));
			}
			if (node == null) {
				source.ready = false;
				revision++;
				return;
			}
			// Only detach events may come from a session other than the node's own, and only from
			// the parent of the node's session, since the embedding frame there reports the
			// removal of an out-of-process iframe.
			if (!Objects.equals(node.session, session)) {
				if ((!"Page.frameDetached".equals(method) && !"Page.frameSubtreeWillBeDetached".equals(method)) ||
				    !Objects.equals(source(node.session).parent, session))
					throw invalid("cdp_frame_source_invalid");
			}
			if ("Page.frameSubtreeWillBeDetached".equals(method)) {
				remove(raw, true);
				return;
			}
			// "remove" drops the whole subtree. "swap" keeps the node but drops its descendants,
			// gives it a new document and marks it loading and swapped until a later tree
			// reconciliation clears the mark. A swap of the root, or any other reason, retires the
			// object.
			if ("Page.frameDetached".equals(method)) {
				String reason = params.getString("reason");
				if ("remove".equals(reason)) {
					remove(raw, true);
				} else if ("swap".equals(reason) && !raw.equals(binding.rootFrame)) {
					remove(raw, false);
					node.epoch.set(false);
					node.epoch = new AtomicBoolean(true);
					node.document = "fd-" + UUID.randomUUID();
					node.loading = true;
					node.swapped = true;
					revision++;
				} else throw invalid("cdp_frame_detach_invalid");
				return;
			}
			if ("Page.frameNavigated".equals(method) || "Page.documentOpened".equals(method)) {
				if (raw.equals(binding.rootFrame)) throw invalid("cdp_frame_root_changed");
				String parent = frame.has("parentId") ? id(frame, "parentId") : node.parent;
				Node parentNode = nodes.get(parent);
				// When the navigated frame is the session's own target, its parent lives in the
				// parent session, so ownership is checked there.
				Source parentSource = raw.equals(source.target) ? source(source.parent) : source;
				if (parentNode == null || !within(parentNode, parentSource) || raw.equals(parent))
					throw invalid("cdp_frame_parent_unproven");
				// Descendants belong to the old document; the forced upsert then gives the frame a
				// new document and its reported loader.
				remove(raw, false);
				node = upsert(raw, parent, loader(frame), session, true);
				node.loading = true;
				source.loading.put(raw, true);
			} else if ("Page.frameStartedLoading".equals(method)) {
				if (!node.loading) {
					node.epoch.set(false);
					node.loading = true;
					revision++;
				}
			} else if ("Page.frameStoppedLoading".equals(method)) {
				if (node.loading) {
					node.epoch = new AtomicBoolean(true);
					node.loading = false;
					revision++;
				}
			}
		} catch (JSONException e) {
			// Any missing or mistyped JSON field is a protocol violation.
			throw invalid("cdp_frame_metadata_invalid");
		}
	}

	/**
	 * Checks that the source is still registered both before and after the blocking call, because
	 * events handled during the call may detach it. Each call waits at most 5000 ms or the time
	 * left on the deadline.
	 */
	private JSONObject call(Source source, String method, JSONObject params, MdoBrowserCdpWorker.Deadline deadline)
	throws IOException {
		current();
		if (sources.get(source.session) != source) throw problem("cdp_frame_changed");
		JSONObject result = binding.call(method, params, source.session,
			Math.min(5000, deadline.remaining()), false);
		current();
		if (sources.get(source.session) != source) throw problem("cdp_frame_changed");
		return result;
	}

	private void collect(Source source, JSONObject node, Set<String> seen, int depth, String parent)
	throws IOException, JSONException {
		// Reconciles one node of a getFrameTree result and recurses into its children. At depth 0
		// the node must be the source's target: for the root session it must have no parent and
		// the original root loader, and for a child session its parent must lie within the parent
		// session. Deeper nodes must name their tree parent.
		if (depth >= DEPTH_LIMIT) throw invalid("cdp_frame_depth_limit");
		JSONObject frame = node.getJSONObject("frame");
		String raw = id(frame, "id");
		String next = loader(frame);
		if (!seen.add(raw)) throw invalid("cdp_frame_tree_invalid");
		String actualParent = frame.has("parentId") ? id(frame, "parentId") : parent;
		if (depth == 0) {
			if (!raw.equals(source.target)) throw invalid("cdp_frame_target_mismatch");
			if (source.session == null) {
				if (actualParent != null || !next.equals(binding.rootLoader))
					throw invalid("cdp_frame_root_changed");
			} else {
				if (actualParent == null) {
					Node current = nodes.get(raw);
					actualParent = current == null ? null : current.parent;
				}
				Node parentNode = nodes.get(actualParent);
				if (parentNode == null ||
				    !within(parentNode, source(source.parent)))
					throw invalid("cdp_frame_parent_unproven");
			}
		} else if (!Objects.equals(actualParent, parent)) throw invalid("cdp_frame_tree_invalid");
		// A frame may change owner only at depth 0, from the parent session to the child session,
		// when an iframe known from the parent tree becomes the child session's target.
		Node current = nodes.get(raw);
		if (current != null && !Objects.equals(current.session, source.session) &&
		    (depth != 0 || source.session == null || !Objects.equals(current.session, source.parent)))
			throw invalid("cdp_frame_source_conflict");
		current = upsert(raw, actualParent, next, source.session, false);
		current.swapped = false;
		// The last recorded loading event wins over the loading flag set by upsert.
		if (source.loading.containsKey(raw)) current.loading = source.loading.get(raw);
		JSONArray children = node.optJSONArray("childFrames");
		if (node.has("childFrames") && children == null) throw invalid("cdp_frame_tree_invalid");
		if (children != null) {
			if (children.length() > FRAME_LIMIT) throw invalid("cdp_frame_limit");
			for (int i = 0; i < children.length(); i++)
				collect(source, children.getJSONObject(i), seen, depth + 1, raw);
		}
	}

	/**
	 * Runs up to 65 rounds. The first pass starts new sessions, which can attach further sessions
	 * and so needs another round. The second pass fetches each tree, skips it if revision moved
	 * during the call (which leaves ready false), otherwise reconciles it and drops that session's
	 * frames missing from it. It returns a snapshot once every source is started and ready, and
	 * fails as busy otherwise.
	 */
	JSONObject refresh(MdoBrowserCdpWorker.Deadline deadline) throws IOException {
		current();
		try {
			for (int attempt = 0; attempt <= 64; attempt++) {
				for (Source source : new ArrayList<>(sources.values())) {
					if (!source.started) {
						// Sessions started after choosers were requested get file chooser events
						// from their first Page.enable.
						source.chooserEvents = choosers.requested();
						if (source.chooserEvents) chooserEvents(source, true, deadline);
						else call(source, "Page.enable", new JSONObject(), deadline);
						if (source.session != null)
							call(source, "Runtime.enable", new JSONObject(), deadline);
						// Armed before auto-attach because attach events can arrive in response to
						// that call.
						source.armed = true;
						call(source, "Target.setAutoAttach", new JSONObject()
							.put("autoAttach", true).put("waitForDebuggerOnStart", false)
							.put("flatten", true).put("filter", new JSONArray()
							.put(new JSONObject().put("type", "iframe"))), deadline);
						source.started = true;
					}
				}
				for (Source source : new ArrayList<>(sources.values())) {
					if (!source.started) continue;
					long stamp = revision;
					source.ready = false;
					JSONObject tree = call(source, "Page.getFrameTree", new JSONObject(), deadline)
						.getJSONObject("frameTree");
					Set<String> seen = new LinkedHashSet<>();
					if (revision != stamp) continue;
					collect(source, tree, seen, 0, null);
					for (Node node : new ArrayList<>(nodes.values()))
						if (Objects.equals(node.session, source.session) && !seen.contains(node.raw))
							remove(node.raw, true);
					source.loading.keySet().retainAll(seen);
					source.ready = true;
				}
				if (sources.values().stream().allMatch(source -> source.started && source.ready))
					return snapshot();
			}
			throw problem("cdp_frame_tree_busy");
		} catch (JSONException e) {
			throw invalid("cdp_frame_metadata_invalid");
		}
	}

	/**
	 * Succeeds only if the chain reaches the root, and the root has no parent and the null
	 * session. In strict mode every hop must also have a ready source, a settled and unswapped
	 * document and a loader. A revisited frame or DEPTH_LIMIT steps gives false.
	 */
	private boolean attached(Node node, boolean strict) {
		Set<String> seen = new LinkedHashSet<>();
		int steps = 0;
		while (node != null && steps++ < DEPTH_LIMIT) {
			Source source = sources.get(node.session);
			if (strict && (source == null || !source.ready || node.loading || node.swapped ||
			               node.loader.isEmpty())) return false;
			if (!seen.add(node.raw)) return false;
			if (node.raw.equals(binding.rootFrame))
				return node.parent == null && node.session == null;
			node = nodes.get(node.parent);
		}
		return false;
	}

	/**
	 * A frame is ready when it is attached and its source is ready and not swapped. It is idle
	 * when it is also strictly attached, and isolated when worlds reports its current document
	 * ready. complete requires every frame to be ready. The root epoch is published only when the
	 * root is idle and isolated; otherwise null is published.
	 */
	private JSONObject snapshot() throws IOException, JSONException {
		current();
		JSONArray frames = new JSONArray();
		boolean complete = true;
		AtomicBoolean root = null;
		for (Node node : nodes.values()) {
			Source source = sources.get(node.session);
			Node parent = nodes.get(node.parent);
			boolean ready = attached(node, false) && source != null && source.ready && !node.swapped;
			complete = complete && ready;
			boolean idle = ready && attached(node, true), isolated = ready && worlds.ready(node.alias,
				node.document);
			if (node.raw.equals(binding.rootFrame) && idle && isolated) root = node.epoch;
			frames.put(new JSONObject().put("id", node.alias).put("document", node.document)
				.put("parent", parent == null ? JSONObject.NULL : parent.alias)
				.put("loading", !idle).put("isolated", isolated));
		}
		JSONObject result = new JSONObject().put("ok", true).put("complete", complete)
			.put("frames", frames).put("generation", revision);
		publishedRoot = root;
		return result;
	}

	/**
	 * True after retirement, when the last snapshot published no root epoch, or when that epoch
	 * was voided since, for example by the root starting to load or by worldLost.
	 */
	boolean documentUnavailable() {
		AtomicBoolean root = publishedRoot;
		return !live.get() || root == null || !root.get();
	}

	/**
	 * Matching on alias and document makes a request naming a replaced document fail as stale.
	 */
	Route select(String frame, String document) throws IOException {
		current();
		Node match = null;
		for (Node node : nodes.values()) if (node.alias.equals(frame) && node.document.equals(document))
			match = node;
		if (match == null) throw problem("cdp_frame_stale");
		return route(match, true);
	}

	/** Unlike select, the route is accepted even while a source's frame tree is not ready. */
	Route eventRoute(String frame, String session) throws IOException {
		current();
		Node node = nodes.get(frame);
		if (node == null || !Objects.equals(node.session, session))
			throw problem("cdp_chooser_frame_unproven");
		return route(node, false);
	}

	/**
	 * Walks from the leaf to the root, requiring each hop to have a source and a settled document,
	 * and collects alias/document pairs in leaf-first order. In strict mode each source must also
	 * be ready. Not reaching the root within DEPTH_LIMIT steps counts as unproven.
	 */
	private Route route(Node node, boolean strict) throws IOException {
		List<String> ancestors = new ArrayList<>();
		int steps = 0;
		for (Node cursor = node; cursor != null && steps++ < DEPTH_LIMIT; cursor = nodes.get(cursor.parent)) {
			Source source = sources.get(cursor.session);
			if (source == null || (strict && !source.ready) || cursor.loading || cursor.swapped ||
			    cursor.loader.isEmpty()) throw problem("cdp_frame_not_ready");
			ancestors.add(cursor.alias);
			ancestors.add(cursor.document);
			if (cursor.raw.equals(binding.rootFrame)) return new Route(node, ancestors);
		}
		throw problem("cdp_frame_parent_unproven");
	}

	/**
	 * Re-selects the route and compares raw id, loader, session and the whole ancestor list, so
	 * any new document on the chain makes the older route stale.
	 */
	void validate(Route value) throws IOException {
		current();
		if (value == null) throw problem("cdp_frame_arguments_invalid");
		Route next = select(value.frame, value.document);
		if (!next.raw.equals(value.raw) || !next.loader.equals(value.loader) ||
		    !Objects.equals(next.session, value.session) || !next.ancestors.equals(value.ancestors))
			throw problem("cdp_frame_stale");
	}

	/**
	 * A notice that no longer matches the frame's session, loader or document is ignored.
	 * Otherwise the frame and all its descendants get new documents and epochs, which makes routes
	 * and pins to the old ids stale.
	 */
	void worldLost(String raw, String session, String loader, String document) throws IOException {
		current();
		Node node = nodes.get(raw);
		if (node == null || !Objects.equals(node.session, session) || !node.loader.equals(loader) ||
		    !node.document.equals(document)) return;
		List<String> subtree = new ArrayList<>();
		subtree.add(raw);
		for (int i = 0; i < subtree.size(); i++)
			for (Node candidate : nodes.values())
				if (Objects.equals(candidate.parent, subtree.get(i)) && !subtree.contains(candidate.raw))
					subtree.add(candidate.raw);
		for (String value : subtree) {
			Node item = nodes.get(value);
			item.epoch.set(false);
			item.epoch = new AtomicBoolean(true);
			item.document = "fd-" + UUID.randomUUID();
		}
		revision++;
	}

	/**
	 * The second refresh lets the returned snapshot report the isolated worlds that were just
	 * prepared.
	 */
	JSONObject inventory(MdoBrowserCdpWorker.Deadline deadline) throws IOException {
		refresh(deadline);
		for (Node node : new ArrayList<>(nodes.values()))
			if (attached(node, true))
				worlds.prepare(select(node.alias, node.document), deadline);
		return refresh(deadline);
	}

	/** True when the frame is attached, settled and its isolated world is ready. */
	boolean responseReady(String frame) throws IOException {
		current();
		Node node = nodes.get(frame);
		return node != null && attached(node, true) &&
			worlds.ready(node.alias, node.document);
	}

	/** Issues an origin bound to the liveness flag and the epochs of the frame and its ancestors. */
	MdoBrowserCdpNetworkFrames.Origin responseOrigin(String frame) throws IOException {
		// Epochs run from live to the frame itself and then up through each ancestor, so voiding
		// any of them invalidates the origin; a chain longer than DEPTH_LIMIT is refused.
		if (!responseReady(frame)) throw problem("download_frame_unproven");
		Node node = nodes.get(frame);
		List<AtomicBoolean> epochs = new ArrayList<>();
		epochs.add(live);
		for (Node cursor = node; cursor != null; cursor = nodes.get(cursor.parent)) {
			if (epochs.size() > DEPTH_LIMIT) throw problem("download_frame_unproven");
			epochs.add(cursor.epoch);
		}
		return binding.issueResponseOrigin(node.alias, node.document, frame.equals(binding.rootFrame),
			epochs.toArray(new AtomicBoolean[0]));
	}

	void retire() {
		live.set(false);
	}


	JSONObject evaluate(String frame, String document, String source, boolean mutating,
	MdoBrowserCdpWorker.Deadline deadline) throws IOException {
		// The route is captured before refresh, so a navigation processed during the refresh makes
		// validate fail instead of acting on a new document.
		Route route = select(frame, document);
		refresh(deadline);
		validate(route);
		return worlds.evaluate(route, source, mutating, deadline);
	}

	MdoBrowserCdpWorlds.Pin pinWorld(String frame, String document, MdoBrowserCdpWorker.Deadline deadline)
	throws IOException {
		Route route = select(frame, document);
		refresh(deadline);
		validate(route);
		return worlds.pin(route);
	}

	void validateWorld(MdoBrowserCdpWorlds.Pin pin, MdoBrowserCdpWorker.Deadline deadline)
	throws IOException {
		refresh(deadline);
		worlds.validate(pin);
	}

	JSONObject evaluatePinned(MdoBrowserCdpWorlds.Pin pin, String source, boolean mutating,
	MdoBrowserCdpWorker.Deadline deadline) throws IOException {
		refresh(deadline);
		return worlds.evaluatePinned(pin, source, mutating, deadline);
	}

	JSONObject openPrivatePicker(MdoBrowserCdpWorlds.Pin pin, String key,
	MdoBrowserCdpWorker.Deadline deadline) throws IOException {
		refresh(deadline);
		return worlds.openPicker(pin, key, deadline);
	}

	JSONObject owner(String mode, String frame, String document, JSONObject point,
	MdoBrowserCdpWorker.Deadline deadline) throws IOException {
		// Only "owner" takes a point, and it must hold exactly x and y as finite numbers between 0
		// and 32768; the other modes must pass none.
		if (!"owner".equals(mode) && !"upload_policy".equals(mode) && !"capture_owner".equals(mode))
			throw problem("cdp_owner_action_invalid");
		JSONObject geometry = null;
		if ("owner".equals(mode)) {
			if (point == null || point.length() != 2 || !(point.opt("x") instanceof Number) ||
			    !(point.opt("y") instanceof Number)) throw problem("cdp_owner_point_invalid");
			double x = ((Number)point.opt("x")).doubleValue();
			double y = ((Number)point.opt("y")).doubleValue();
			if (!Double.isFinite(x) || !Double.isFinite(y) || x < 0 || y < 0 || x > 32768 || y > 32768)
				throw problem("cdp_owner_point_invalid");
			try {
				geometry = new JSONObject().put("x", x).put("y", y);
			} catch (JSONException e) {
				throw problem("cdp_owner_point_invalid");
			}
		} else if (point != null) throw problem("cdp_owner_point_invalid");
		Route leaf = select(frame, document);
		refresh(deadline);
		validate(leaf);
		Node node = nodes.get(leaf.raw);
		Node parentNode = nodes.get(node.parent);
		// The root frame has no embedding frame to act on.
		if (parentNode == null) throw problem("cdp_owner_root_unavailable");
		Route parent = select(parentNode.alias, parentNode.document);
		return worlds.owner(leaf, parent, mode, geometry, deadline);
	}

	JSONObject fileInput(String frame, String document, String localDocument, String ref,
	MdoBrowserCdpWorker.Deadline deadline) throws IOException {
		Route route = select(frame, document);
		refresh(deadline);
		validate(route);
		return worlds.fileInput(route, localDocument, ref, deadline);
	}

	JSONObject clearFileInput(String frame, String document, String localDocument, String ref,
	MdoBrowserCdpFileInput.BeforeClear before, MdoBrowserCdpWorker.Deadline deadline)
	throws IOException {
		Route route = select(frame, document);
		refresh(deadline);
		validate(route);
		return worlds.clearFileInput(route, localDocument, ref, before, deadline);
	}

	JSONObject armChoosers(MdoBrowserCdpWorker.Deadline deadline) throws IOException {
		current();
		// begin() reports whether this is the first arming. The first refresh starts new sessions
		// with events already enabled through requested(), and the loop covers the rest. The
		// second refresh picks up anything attached meanwhile before the first arming is marked
		// armed.
		boolean first = choosers.begin();
		refresh(deadline);
		for (Source source : new ArrayList<>(sources.values())) if (!source.chooserEvents) {
			source.chooserEvents = true;
			chooserEvents(source, true, deadline);
		}
		refresh(deadline);
		if (first) choosers.armed();
		return choosers.snapshot();
	}

	/**
	 * The codes -32601 and -32602 are JSON-RPC "method not found" and "invalid params", which this
	 * maps to the browser not supporting chooser events.
	 */
	private void chooserEvents(Source source, boolean enabled, MdoBrowserCdpWorker.Deadline deadline)
	throws IOException {
		try {
			call(source, "Page.enable", new JSONObject().put("enableFileChooserOpenedEvent", enabled),
				deadline);
		} catch (MdoBrowserCdpSession.Failure e) {
			if (e.protocolCode == -32601 || e.protocolCode == -32602)
				throw problem("cdp_chooser_events_unsupported");
			throw e;
		} catch (JSONException e) {
			throw problem("cdp_chooser_request_invalid");
		}
	}

	JSONObject disarmChoosers(MdoBrowserCdpWorker.Deadline deadline) throws IOException {
		current();
		// Disabled first, so that sessions started later no longer request chooser events while
		// existing ones are switched off.
		choosers.disable();
		for (Source source : new ArrayList<>(sources.values())) if (source.chooserEvents) {
			source.chooserEvents = false;
			chooserEvents(source, false, deadline);
		}
		return choosers.snapshot();
	}

	JSONObject listChoosers(MdoBrowserCdpWorker.Deadline deadline) throws IOException {
		refresh(deadline);
		return choosers.snapshot();
	}

	void validateChooser(String chooser) throws IOException {
		choosers.require(chooser);
	}

	JSONObject chooserTarget(String chooser, MdoBrowserCdpFrameChain.Pin pin, String localDocument,
	MdoBrowserCdpWorker.Deadline deadline) throws IOException {
		refresh(deadline);
		MdoBrowserCdpChoosers.Candidate candidate = choosers.require(chooser);
		// The caller's pin must still name the frame and document where the chooser opened.
		if (!pin.frame.equals(candidate.route.frame) || !pin.document.equals(candidate.route.document))
			throw problem("cdp_chooser_changed");
		JSONObject target = worlds.chooserInput(candidate.route, candidate.backend, localDocument, deadline);
		// Re-checked after the world query, since the chooser may have closed while the call was
		// waiting.
		choosers.validate(candidate);
		try {
			JSONObject value = target.getJSONObject("value");
			JSONObject element = value.getJSONObject("element");
			// For a non-directory input, the element's multiple attribute must agree with the
			// chooser's selectMultiple mode.
			if (!element.getBoolean("directory") &&
			    element.getBoolean("multiple") != candidate.mode.equals("selectMultiple"))
				throw problem("cdp_chooser_target_changed");
			value.put("assignment_supported", false);
			return target.put("chooser", candidate.id);
		} catch (JSONException e) {
			throw problem("cdp_chooser_result_invalid");
		}
	}
}
