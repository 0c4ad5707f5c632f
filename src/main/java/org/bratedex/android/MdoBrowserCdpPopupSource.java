/*
 * Adapts one attached popup target of a CDP session into a network and download source whose every
 * operation is gated by a scope check: the source must be open, and its handoff must still be
 * current and own the proof it was created with. The expected order is observe to install the
 * event receiver, then bootstrap to enable Page and Network and seed frame state, then downloads
 * and startNavigation. Navigation, call and response methods refuse until bootstrap has set ready
 * and the attachment has confirmed resume. Incoming events pass through frames and requests before
 * reaching the receiver, turn drives the download connection and any pending navigation, and close
 * tears everything down once.
 */
package org.bratedex.android;

import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowserCdpPopupSource implements
		MdoBrowserCdpBinding.Peer, MdoBrowserCdpDownloads.AttachedSource {
	/**
	 * Signals loss of scope and carries the issuing source's private authority token, so a caller
	 * can use issuedBy to tell whether a retirement came from one particular source.
	 */
	static final class Retired extends IOException {
		private final Object original;

		private Retired(Object original) {
			super("cdp_popup_source_retired");
			this.original = original;
		}

		/**
		 * Compares by identity with the source's authority object, so a null source or any other
		 * source yields false.
		 */
		boolean issuedBy(MdoBrowserCdpPopupSource source) {
			return source != null && original == source.authority;
		}
	}
	private final AtomicBoolean closed = new AtomicBoolean();
	/**
	 * Identity token placed in every Retired thrown here; it is only reachable through
	 * Retired.issuedBy.
	 */
	private final Object authority = new Object();
	/**
	 * Set only as the last step of the first close, after the navigation, the downloads and the
	 * handoff have been shut down.
	 */
	private volatile boolean retirementFinished;
	/**
	 * Keeps the connection that close disconnected, so downloadsRetired can still ask it whether
	 * its own retirement has settled.
	 */
	private volatile MdoBrowserCdpDownloads.Connection retiredConnection;
	private final MdoBrowserCdpSession session;
	private final MdoBrowserCdpSession.AttachedTarget attachment;
	private final MdoBrowserCdpPopupBroker.Handoff handoff;
	private final MdoBrowserCdpPopupNative.Source proof;
	private final String root;
	private final String initialLoader;
	private final MdoBrowserCdpNetworkFrames frames;
	private final MdoBrowserCdpNetworkRequests requests;
	private final BooleanSupplier scope;
	private volatile MdoBrowserCdpSession.Events receiver;
	/**
	 * navigation and navigationBinding are read and written under this object's monitor, and
	 * always change together.
	 */
	private MdoBrowserCdpNetworks.Navigation navigation;
	private MdoBrowserCdpBinding.Network navigationBinding;
	/**
	 * Set once by bootstrap before any work, so a bootstrap that fails cannot be retried on the
	 * same source.
	 */
	private boolean started;
	private volatile boolean ready;
	private volatile MdoBrowserCdpDownloads.Connection connection;

	MdoBrowserCdpPopupSource(
			MdoBrowserCdpSession session,
			MdoBrowserCdpSession.AttachedTarget attachment,
			MdoBrowserCdpPopupBroker.Handoff handoff,
			MdoBrowserCdpPopupNative.Source proof,
			String root,
			String initialLoader) throws IOException {
		this.session = session;
		this.attachment = attachment;
		this.handoff = handoff;
		this.proof = proof;
		this.root = root;
		this.initialLoader = initialLoader;
		frames = new MdoBrowserCdpNetworkFrames(root, initialLoader);
		requests = new MdoBrowserCdpNetworkRequests(root);
		// Valid only while open and while the handoff still owns this proof.
		scope = () -> !closed.get() && handoff.current() && proof.current()
				&& handoff.owns(proof);
	}

	private void guard() throws IOException {
		if (!scope.getAsBoolean()) {
			throw new Retired(authority);
		}
	}

	/**
	 * close always leaves closed set, so the following guard always throws, and the caller
	 * receives a Retired carrying this source's authority.
	 */
	void bindingClosed() throws IOException {
		close();
		guard();
	}

	boolean matches(MdoBrowserCdpPopupNative.Source source) {
		return proof == source;
	}

	String frame() throws IOException {
		guard();
		return root;
	}

	String loader() throws IOException {
		guard();
		return initialLoader;
	}

	String target() throws IOException {
		guard();
		return attachment.target;
	}

	/**
	 * Shared precondition for navigation entry points; the bootstrap and activation failures are
	 * plain IOExceptions, not Retired.
	 */
	void navigationCurrent() throws IOException {
		guard();
		if (!ready) {
			throw new IOException("cdp_popup_source_bootstrap_required");
		}
		if (!attachment.resumeConfirmed()) {
			throw new IOException("cdp_popup_activation_required");
		}
	}

	MdoBrowserCdpNetworkFrames navigationFrames()
			throws IOException {
		navigationCurrent();
		return frames;
	}

	MdoBrowserCdpNetworkRequests navigationRequests()
			throws IOException {
		navigationCurrent();
		return requests;
	}

	boolean ownsDocument(MdoBrowserCdpBinding.Peer peer)
			throws IOException {
		navigationCurrent();
		return peer instanceof MdoBrowserCdpPopupBroker.DocumentPeer document
				&& document.belongsTo(handoff);
	}

	/**
	 * Beyond navigationCurrent, requires a download connection installed by downloads() that
	 * currently allows navigation; both refusals are session Failures.
	 */
	private void admitNavigation() throws IOException {
		navigationCurrent();
		if (connection == null) {
			throw new MdoBrowserCdpSession.Failure(
					"cdp_popup_navigation_network_unavailable", 0, false);
		}
		if (!connection.navigationAllowed()) {
			throw new MdoBrowserCdpSession.Failure(
					"cdp_navigation_download_pending", 0, false);
		}
	}

	/**
	 * Only one navigation may be outstanding: a previous one whose result is still null blocks,
	 * and a finished one is replaced. The new navigation is bound before it is published, so turn
	 * never reads it unbound.
	 */
	synchronized void startNavigation(
			MdoBrowserCdpBinding.Network binding,
			MdoBrowserCdpNetworks.Navigation next)
			throws IOException {
		navigationCurrent();
		if (binding == null || next == null) {
			throw new IOException("cdp_navigation_arguments_invalid");
		}
		var current = navigation;
		if (current != null && current.result() == null) {
			throw new MdoBrowserCdpSession.Failure(
					"cdp_navigation_pending", 0, false);
		}
		next.bindAttached(binding);
		navigationBinding = binding;
		navigation = next;
	}

	@Override
	public MdoBrowserCdpSession.Navigation navigateRoot(String url,
			String frame, int timeout) throws IOException {
		admitNavigation();
		// Only the root frame can be navigated; a child frame id is rejected.
		if (!root.equals(frame)) {
			throw new IOException(
					"cdp_popup_navigation_root_invalid");
		}
		// Passes the live scope check and the handoff's draining flag as suppliers rather than
		// snapshots, so the session can re-read both during the call.
		return session.navigateAttached(attachment, scope,
				handoff::draining, url, root, timeout);
	}

	@Override
	public MdoBrowserCdpSession.Navigation historyRoot(String frame,
			int expected, int requested) throws IOException {
		admitNavigation();
		if (!root.equals(frame)) {
			throw new IOException(
					"cdp_popup_navigation_root_invalid");
		}
		return session.historyAttached(attachment, scope,
				handoff::draining, root, expected, requested);
	}

	@Override
	public MdoBrowserCdpSession.Navigation reloadRoot(String frame,
			String loader, int timeout) throws IOException {
		admitNavigation();
		// The loader must equal the current root loader in frames; a mismatch means the page
		// changed since the caller took its snapshot.
		if (!root.equals(frame) || !frames.rootLoader().equals(loader)) {
			throw new IOException("cdp_history_snapshot_changed");
		}
		return session.reloadAttached(attachment, scope,
				handoff::draining, root, loader, timeout);
	}

	/**
	 * Accepts exactly one receiver for the source's life; null or a second call fails. bootstrap
	 * requires it to be set first.
	 */
	void observe(MdoBrowserCdpSession.Events next) throws IOException {
		guard();
		if (next == null || receiver != null) {
			throw new IOException("cdp_controller_busy");
		}
		receiver = next;
	}

	/**
	 * Returns milliseconds left of the whole budget, failing if the clock went backwards or at
	 * most 10 ms remain. For example, with timeout 1000, 995 ms elapsed fails because 995 > 990,
	 * while 900 elapsed returns 100.
	 */
	private int remaining(long started, int timeout)
			throws IOException {
		guard();
		var elapsed = SystemClock.elapsedRealtime() - started;
		if (elapsed < 0 || elapsed > timeout - 10) {
			throw new IOException("cdp_popup_source_timeout");
		}
		return timeout - (int) elapsed;
	}

	private JSONObject bootstrapCall(String method,
			JSONObject params, long start, int timeout)
			throws IOException {
		// Each call is capped at 5000 ms and at the remaining budget; with timeout 15000, the
		// first call gets 5000.
		var reply = session.callAttachedBootstrap(
				attachment, scope, handoff::draining, method,
				params, Math.min(5000, remaining(start, timeout)));
		// A reply that arrives after the source left scope is discarded, not returned.
		guard();
		return reply;
	}

	/**
	 * One-shot setup: it needs a receiver, needs resume not yet confirmed, and takes a timeout
	 * from 100 to 15000 ms for all three calls together.
	 */
	void bootstrap(int timeout) throws IOException {
		guard();
		if (started || receiver == null
				|| attachment.resumeConfirmed()
				|| timeout < 100 || timeout > 15_000) {
			throw new IOException(
					"cdp_popup_source_bootstrap_invalid");
		}
		started = true;
		var start = SystemClock.elapsedRealtime();
		try {
			// Page.enable must answer with an empty object.
			if (bootstrapCall("Page.enable", new JSONObject(),
					start, timeout).length() != 0) {
				throw new IOException(
						"cdp_popup_source_reply_invalid");
			}
			JSONObject tree = null;
			long treeRevision = 0;
			// Tries the frame tree at most three times. A reply is accepted only if
			// frames.revision() is the same before and after the call, so the tree and the
			// revision stored with it agree.
			for (int attempt = 0; attempt < 3; attempt++) {
				var revision = frames.revision();
				var reply = bootstrapCall("Page.getFrameTree",
						new JSONObject(), start, timeout);
				if (reply.length() != 1
						|| !(reply.opt("frameTree")
						instanceof JSONObject)) {
					throw new IOException(
							"cdp_popup_source_reply_invalid");
				}
				if (revision == frames.revision()) {
					tree = reply;
					treeRevision = revision;
					break;
				}
			}
			if (tree == null) {
				throw new IOException(
						"download_frame_bootstrap_changed");
			}
			frames.initialize(
					tree.getJSONObject("frameTree"),
					treeRevision);
			// Network.enable is asked to buffer no bodies or post data.
			if (bootstrapCall("Network.enable",
					new JSONObject()
							.put("maxTotalBufferSize", 0)
							.put("maxResourceBufferSize", 0)
							.put("maxPostDataSize", 0),
					start, timeout).length() != 0) {
				throw new IOException(
						"cdp_popup_source_reply_invalid");
			}
			// Final budget check, so ready is not set once the timeout has run out.
			remaining(start, timeout);
			ready = true;
		} catch (JSONException failure) {
			var invalid = new IOException(
					"cdp_popup_source_reply_invalid");
			handoff.sourceFailure(invalid);
			throw invalid;
		} catch (IOException | RuntimeException | Error failure) {
			handoff.sourceFailure(failure);
			throw failure;
		}
	}

	void event(String method, JSONObject params)
			throws IOException {
		// Detach and crash events close the source before any guard, and surface as a plain
		// IOException.
		if ("Inspector.detached".equals(method)
				|| "Inspector.targetCrashed".equals(method)
				|| "Inspector.targetReloadedAfterCrash".equals(
				method)) {
			close();
			throw new IOException(
					"cdp_popup_source_retired");
		}
		guard();
		try {
			// Order matters: frames and requests update their state before the receiver sees the
			// event, and a missing receiver is an error.
			frames.event(method, null, params);
			requests.event(method, null, params);
			var current = receiver;
			if (current == null) {
				throw new IOException(
						"cdp_popup_source_listener_missing");
			}
			current.event(method, null, params);
		} catch (MdoBrowserCdpNetworkFrames.Closed closed) {
			if (this.closed.get() && closed.issuedBy(frames)) {
				throw new Retired(authority);
			}
			throw closed;
		} catch (MdoBrowserCdpNetworkRequests.Closed closed) {
			if (this.closed.get()
					&& closed.issuedBy(requests)) {
				throw new Retired(authority);
			}
			throw closed;
		}
	}

	void capture() throws IOException {
		guard();
		try {
			session.retainSourceRequest(attachment, frames,
					requests, root);
		} catch (MdoBrowserCdpNetworkFrames.Closed closed) {
			if (this.closed.get() && closed.issuedBy(frames)) {
				throw new Retired(authority);
			}
			throw closed;
		} catch (MdoBrowserCdpNetworkRequests.Closed closed) {
			if (this.closed.get()
					&& closed.issuedBy(requests)) {
				throw new Retired(authority);
			}
			throw closed;
		}
	}

	/**
	 * Returns null until resume is confirmed, instead of failing. Each non-null response admits
	 * network activity on the handoff.
	 */
	@Override
	public MdoBrowserCdpSession.AttachedResponse next()
			throws IOException {
		guard();
		if (!ready) {
			throw new IOException(
					"cdp_popup_source_bootstrap_required");
		}
		if (!attachment.resumeConfirmed()) {
			return null;
		}
		var response = session.nextSourceResponse(attachment,
				scope, handoff::draining);
		if (response != null) {
			handoff.admitNetwork();
		}
		return response;
	}

	@Override
	public MdoBrowserCdpSession.Offer retain(
			MdoBrowserCdpSession.AttachedResponse response)
			throws IOException {
		guard();
		// Only responses that the session attributes to this attachment can be turned into offers.
		if (response == null || !session.ownsAttachedResponse(
				attachment, response)) {
			throw new IOException(
					"cdp_attach_response_owner_invalid");
		}
		return response.sourceOffer();
	}

	/**
	 * Requires a finished bootstrap. Passing the installed connection again re-attaches it, but a
	 * different connection fails as busy.
	 */
	void downloads(MdoBrowserCdpDownloads.Connection next)
			throws IOException {
		guard();
		if (!ready || next == null) {
			throw new IOException(
					"cdp_popup_source_bootstrap_required");
		}
		if (connection != null && connection != next) {
			throw new IOException("cdp_controller_busy");
		}
		next.attach(handoff);
		connection = next;
	}

	/**
	 * Runs the download turn and the navigation service outside the monitor, holding it only to
	 * snapshot and to clear navigation. Returns true while either still reports work.
	 */
	boolean turn(int timeout) throws IOException {
		guard();
		var current = connection;
		var downloads = current != null
				&& current.attachedTurn(
				handoff, this, timeout);
		MdoBrowserCdpNetworks.Navigation active;
		MdoBrowserCdpBinding.Network binding;
		synchronized (this) {
			guard();
			active = navigation;
			binding = navigationBinding;
		}
		try {
			boolean pending = downloads;
			if (active != null) {
				// With no connection, the navigation is serviced as not allowed.
				boolean allowed = current != null
						&& current.navigationAllowed();
				if (active.serviceAttached(binding, allowed,
						handoff.draining()) || downloads) {
					pending = true;
				}
				guard();
				var finished = active.result();
				// A navigation is dropped once it has failed, committed a page or is known to be a
				// download. It is cleared only if still current, so one installed meanwhile by
				// startNavigation survives.
				if (finished != null && (!finished.ok
						|| active.pageCommitted()
						|| (finished.downloadKnown
						&& finished.download))) {
					synchronized (this) {
						if (navigation == active) {
							navigation = null;
							navigationBinding = null;
						}
					}
				}
			}
			guard();
			return pending;
		} catch (MdoBrowserCdpNetworkFrames.Closed closed) {
			if (this.closed.get()
					&& closed.issuedBy(frames)) {
				throw new Retired(authority);
			}
			throw closed;
		} catch (MdoBrowserCdpNetworkRequests.Closed closed) {
			if (this.closed.get()
					&& closed.issuedBy(requests)) {
				throw new Retired(authority);
			}
			throw closed;
		}
	}

	@Override
	public JSONObject call(String method, JSONObject params,
			int timeout) throws IOException {
		guard();
		// Only Page.getFrameTree and Page.getNavigationHistory with empty params are allowed.
		// navigationCurrent is checked on both sides of the call, so no reply escapes after
		// activation or bootstrap state is lost.
		if (params == null || params.length() != 0
				|| (!"Page.getFrameTree".equals(method)
				&& !"Page.getNavigationHistory".equals(
				method))) {
			throw new IOException(
					"cdp_network_scope_invalid");
		}
		navigationCurrent();
		var reply = session.callAttachedDocument(
				attachment, scope, handoff::draining, method,
				params, null, timeout, false);
		navigationCurrent();
		return reply;
	}

	@Override
	public JSONObject call(String method, JSONObject params,
			String frame, int timeout, boolean child)
			throws IOException {
		// Frame-targeted or child calls are refused, and guard runs first so a retired source
		// reports Retired instead.
		if (frame != null || child) {
			guard();
			throw new IOException(
					"cdp_network_scope_invalid");
		}
		return call(method, params, timeout);
	}

	@Override
	public boolean poll(int timeout) throws IOException {
		guard();
		// Guarding after the poll keeps a retired source from returning a result.
		var result = session.poll(timeout);
		guard();
		return result;
	}

	@Override
	public boolean poll(int timeout, int maximum)
			throws IOException {
		guard();
		var result = session.poll(timeout, maximum);
		guard();
		return result;
	}

	@Override
	public boolean idle() throws IOException {
		guard();
		return session.idle();
	}

	@Override
	public void close() {
		// Runs on every call, repeated ones included; the teardown below runs only once thanks to
		// compareAndSet.
		handoff.retireAuthority();
		if (closed.compareAndSet(false, true)) {
			ready = false;
			receiver = null;
			frames.close();
			requests.close();
			MdoBrowserCdpNetworks.Navigation activeNavigation;
			// The navigation is detached under the monitor, but disconnected outside it.
			synchronized (this) {
				activeNavigation = navigation;
				navigation = null;
				navigationBinding = null;
			}
			if (activeNavigation != null) {
				activeNavigation.disconnected();
			}
			var activeDownloads = connection;
			connection = null;
			retiredConnection = activeDownloads;
			if (activeDownloads != null) {
				activeDownloads.disconnect();
			}
			handoff.close();
			retirementFinished = true;
		}
	}

	/**
	 * True only after the first close has finished its whole teardown.
	 */
	boolean retirementQuiescent() {
		return retirementFinished;
	}

	/**
	 * Also waits for the connection disconnected by close, if there was one, to report that its
	 * own retirement has settled.
	 */
	boolean downloadsRetired() {
		var activeDownloads = retiredConnection;
		return retirementFinished
				&& (activeDownloads == null
				|| activeDownloads.retirementQuiescent());
	}

}
