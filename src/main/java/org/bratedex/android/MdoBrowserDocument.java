/*
 * Tracks whether a web view's top-level document has an isolated script world that is ready, and
 * only lets scripts be evaluated while it is. Initialization opens or borrows an MdoBrowserWorld
 * and installs BOOTSTRAP, whose script posts HELLO back; receive records that sender as the
 * candidate peer, and adopt promotes it to active once loading, blockers, faults and frame
 * ownership allow. Navigation, blocker changes, faults, cancel and close bump serial and cancel
 * pending work. evaluate snapshots serial, epoch and identity so that late results are reported as
 * frame_changed. Package-visible methods check that they run on the thread that created the
 * object.
 */
package org.bratedex.android;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** Tracks one document's isolated-world state. */
final class MdoBrowserDocument implements AutoCloseable {
  /**
   * Each blocker is one distinct bit so several can be held at once in blockers; reason() reports
   * the first one set, in the order CHANNEL, BACKGROUND, MANUAL, DIALOG, CHOOSER, POPUP,
   * NAVIGATION.
   */
  static final int CHANNEL = 1 << 0;
  static final int BACKGROUND = 1 << 1;
  static final int MANUAL = 1 << 2;
  static final int DIALOG = 1 << 3;
  static final int NAVIGATION = 1 << 4;
  static final int POPUP = 1 << 5;
  static final int CHOOSER = 1 << 6;

  static final String HELLO = "mdo-browser-document-v1";
  /**
   * The script returns early in child frames. It defines a non-writable, non-configurable flag on
   * the global object, so HELLO is posted at most once per global.
   */
  static final String BOOTSTRAP =
      "(()=>{if(self!==top||globalThis.__mdoBrowserDocumentReady)return;"
          + "Object.defineProperty(globalThis,'__mdoBrowserDocumentReady',{value:true});"
          + "__mdoBrowserWorld.postMessage('" + HELLO + "')})()";

  /**
   * Captured at construction; thread() compares every later call against it.
   */
  private final Thread owner = Thread.currentThread();
  private final Object view;
  private final BooleanSupplier owned;
  private final LongSupplier epoch;
  /**
   * Starts true so adopt refuses any peer until committed() reports the first load.
   */
  private boolean loading = true;
  private boolean closed;
  private boolean started;
  private boolean initializing;
  private boolean completionRegistered;
  private Runnable initialized;
  private BooleanSupplier startupAdmission;
  private boolean realmInstalled;
  private MdoBrowserProfile physicalProfile;
  private String fault;
  /**
   * Bitmask of the flag constants that are currently held via block().
   */
  private int blockers;
  /**
   * Incremented on every event that invalidates in-flight work; evaluate compares it when a result
   * arrives.
   */
  private long serial;
  private MdoBrowserWorld world;
  private MdoBrowserWorld.Peer candidate;
  private MdoBrowserWorld.Peer active;
  /**
   * An "fd-" plus random UUID identity, kept only while the same peer stays adopted in the same
   * epoch.
   */
  private String nativeDocument;
  private long activeEpoch;

  private MdoBrowserDocument(
      Object view,
      BooleanSupplier owned,
      LongSupplier epoch)
      throws MdoBrowserWorld.Failure {
    if (view == null || owned == null || epoch == null) {
      throw new MdoBrowserWorld.Failure("world_arguments_invalid");
    }
    this.view = view;
    this.owned = owned;
    this.epoch = epoch;
  }

  /**
   * Builds an uninitialized document; the caller must then run initialize or
   * initializeInheritedProfile, and begin rejects a second run with world_install_order.
   */
  static MdoBrowserDocument prepare(
      Object webView,
      BooleanSupplier frameOwned,
      LongSupplier frameEpoch)
      throws MdoBrowserWorld.Failure {
    return new MdoBrowserDocument(webView, frameOwned, frameEpoch);
  }

  MdoBrowserDocument(
      Object webView,
      ClassLoader loader,
      MdoBrowserWorld.Scheduler scheduler,
      BooleanSupplier frameOwned,
      LongSupplier frameEpoch,
      String profile)
      throws MdoBrowserWorld.Failure {
    this(webView, loader, scheduler, frameOwned, frameEpoch, profile,
        new MdoBrowserWorld.Budget(16));
  }

  MdoBrowserDocument(
      Object webView,
      ClassLoader loader,
      MdoBrowserWorld.Scheduler scheduler,
      BooleanSupplier frameOwned,
      LongSupplier frameEpoch,
      String profile,
      MdoBrowserWorld.Budget runtimeBudget)
      throws MdoBrowserWorld.Failure {
    // Initialization runs inside the constructor with an admission that always allows startup, so
    // only closing or losing frame ownership can abort it.
    this(webView, frameOwned, frameEpoch);
    initialize(loader, scheduler, profile, runtimeBudget, () -> true);
  }

  /**
   * Only one listener may ever be registered; null or a second call throws. If initialization
   * already ended, or the document is closed while not initializing, the callback runs at once;
   * otherwise end() runs it.
   */
  void whenInitialized(Runnable callback) {
    thread();
    if (callback == null || completionRegistered) {
      throw new IllegalStateException(
          "Document initialization listener already registered");
    }
    completionRegistered = true;
    if (started || closed) {
      if (!initializing) {
        callback.run();
        return;
      }
    }
    initialized = callback;
  }

  boolean initializing() {
    thread();
    return initializing;
  }

  /**
   * Called between native steps so that a close, a frame change or a revoked admission aborts
   * initialization. closed is checked again after the suppliers run, so a close during them is
   * reported as world_closed.
   */
  private void startup() throws MdoBrowserWorld.Failure {
    if (closed || !owned.getAsBoolean()
        || startupAdmission != null && !startupAdmission.getAsBoolean()
        || closed) {
      throw new MdoBrowserWorld.Failure(
          closed ? "world_closed" : "frame_changed");
    }
  }

  /**
   * Makes initialization one-shot, including after a failed attempt, because started is never
   * reset.
   */
  private void begin(BooleanSupplier admission)
      throws MdoBrowserWorld.Failure {
    if (started) {
      throw new MdoBrowserWorld.Failure("world_install_order");
    }
    started = true;
    initializing = true;
    startupAdmission = admission;
  }

  /**
   * Errors raised by cleanup are attached to the first failure; a fatal VM error replaces it and
   * carries the first failure as suppressed.
   */
  private void closeAfterFailure(Throwable first) {
    try {
      close();
    } catch (VirtualMachineError | ThreadDeath fatal) {
      fatal.addSuppressed(first);
      throw fatal;
    } catch (RuntimeException | Error cleanup) {
      first.addSuppressed(cleanup);
    }
  }

  /**
   * Runs from finally after every attempt. initializing is cleared before the callback so the
   * callback sees the finished state. adopt then handles a HELLO that arrived while initializing
   * blocked it. Failures from the callback or adopt are thrown only if initialization itself
   * succeeded.
   */
  private void end(Throwable first) {
    initializing = false;
    startupAdmission = null;
    Runnable callback = initialized;
    initialized = null;
    try {
      if (callback != null) {
        callback.run();
      }
      if (!closed) {
        adopt();
      }
    } catch (VirtualMachineError | ThreadDeath fatal) {
      if (first != null) {
        fatal.addSuppressed(first);
      }
      throw fatal;
    } catch (RuntimeException | Error callbackFailure) {
      if (first == null) {
        throw callbackFailure;
      }
      first.addSuppressed(callbackFailure);
    }
  }

  /**
   * Copies the parent's profile assignment into this view's own profile but opens no world, and
   * sets a fault so this document never becomes ready. The parent lookup and the inheritedName
   * call happen before begin, so failures there leave the document unstarted.
   */
  void initializeInheritedProfile(
      ClassLoader loader,
      MdoBrowserDocument parent,
      Object parentView,
      BooleanSupplier launchAdmission)
      throws MdoBrowserWorld.Failure {
    thread();
    if (loader == null || parent == null || parentView == null
        || launchAdmission == null) {
      throw new MdoBrowserWorld.Failure("world_arguments_invalid");
    }
    MdoBrowserProfile assignedProfile = parent.profileFor(parentView);
    String physicalLocation = MdoBrowserProfile.inheritedName(
        view, loader, assignedProfile);
    begin(launchAdmission);
    Throwable first = null;
    try {
      startup();
      physicalProfile = MdoBrowserProfile.open(view, loader);
      startup();
      physicalProfile.inherit(assignedProfile, physicalLocation);
      startup();
      fault = "popup_world_unqualified";
    } catch (MdoBrowserWorld.Failure | RuntimeException | Error failure) {
      first = failure;
      closeAfterFailure(failure);
      throw failure;
    } finally {
      end(first);
    }
  }

  /**
   * Answers only for the parent's exact view object, compared by reference, and only while its
   * profile is assigned.
   */
  private MdoBrowserProfile profileFor(Object source)
      throws MdoBrowserWorld.Failure {
    thread();
    if (source != view || !profileAssigned()) {
      throw new MdoBrowserWorld.Failure("browser_profile_source_invalid");
    }
    return physicalProfile;
  }

  void initialize(
      ClassLoader loader,
      MdoBrowserWorld.Scheduler scheduler,
      String profile,
      MdoBrowserWorld.Budget runtimeBudget,
      BooleanSupplier launchAdmission)
      throws MdoBrowserWorld.Failure {
    thread();
    if (loader == null || scheduler == null || runtimeBudget == null
        || launchAdmission == null) {
      throw new MdoBrowserWorld.Failure("world_arguments_invalid");
    }
    runtimeBudget.used();
    begin(launchAdmission);
    Throwable first = null;
    try {
      startup();
      // With no profile name no physical profile exists, so the world is opened directly instead
      // of borrowed from a profile.
      if (profile != null) {
        physicalProfile = MdoBrowserProfile.open(view, loader);
        startup();
        physicalProfile.assign(profile);
        startup();
        physicalProfile.seal();
      }
      // Routes messages and faults from the world back into receive and failed on this document.
      MdoBrowserWorld.Receiver receiver =
          new MdoBrowserWorld.Receiver() {
            @Override
            public void message(MdoBrowserWorld.Peer peer, String payload) {
              MdoBrowserDocument.this.receive(peer, payload);
            }

            @Override
            public void fault(String reason) {
              MdoBrowserDocument.this.failed(reason);
            }
          };
      try {
        world = physicalProfile == null
            ? MdoBrowserWorld.open(
                view, loader, scheduler, receiver, runtimeBudget)
            : MdoBrowserWorld.borrow(
                view, loader, scheduler, receiver, runtimeBudget,
                physicalProfile);
      } catch (MdoBrowserWorld.Failure failure) {
        // A profile without isolated-world support stays usable but never becomes ready.
        if (physicalProfile == null
            || !"isolated_world_unsupported".equals(failure.code)) {
          throw failure;
        }
        // The fault keeps the document unready and realmInstalled stays false; returning still
        // runs end() in finally.
        fault = failure.code;
        startup();
        return;
      }
      startup();
      world.install(BOOTSTRAP);
      startup();
      // Set only after install succeeded and the startup check passed, so worldInstalled() is true
      // only for a fully installed script.
      realmInstalled = true;
    } catch (MdoBrowserWorld.Failure | RuntimeException | Error failure) {
      first = failure;
      closeAfterFailure(failure);
      throw failure;
    } finally {
      end(first);
    }
  }

  private void thread() {
    if (Thread.currentThread() != owner) {
      throw new IllegalStateException(
          "Document requires its owning UI thread");
    }
  }

  /**
   * Any payload other than HELLO faults the document. A new sender replaces the candidate, but it
   * is adopted only when no peer is active; an active peer is not displaced.
   */
  private void receive(MdoBrowserWorld.Peer source, String payload) {
    thread();
    if (closed || !owned.getAsBoolean()) {
      return;
    }
    if (!HELLO.equals(payload)) {
      failed("world_message_invalid");
      return;
    }
    candidate = source;
    if (active == null) {
      adopt();
    }
  }

  /**
   * Every condition must hold. The identity is reused only when the same peer is re-adopted in the
   * same epoch, e.g. after a blocker is released; after an epoch change the same peer gets a fresh
   * "fd-" identity.
   */
  private void adopt() {
    if (closed || initializing || world == null
        || fault != null || loading || blockers != 0
        || !owned.getAsBoolean() || !world.current(candidate)
        || active != null && active != candidate) {
      return;
    }
    long current = epoch.getAsLong();
    String identity = active == candidate && activeEpoch == current
        && nativeDocument != null
        ? nativeDocument : "fd-" + UUID.randomUUID();
    active = candidate;
    activeEpoch = current;
    nativeDocument = identity;
  }

  /**
   * Navigation and commits do not reset fault, so after a fault the document stays unready and
   * reason() keeps returning it.
   */
  private void failed(String reason) {
    thread();
    if (closed) {
      return;
    }
    fault = reason;
    serial++;
    active = null;
    nativeDocument = null;
    if (world != null) {
      world.cancelPending(reason);
    }
  }

  /**
   * Drops the active peer and sets loading until committed(). The candidate is cleared only if it
   * was the active peer, so a HELLO already sent by the new document survives.
   */
  void navigation() {
    thread();
    if (closed) {
      return;
    }
    loading = true;
    blockers &= ~NAVIGATION;
    serial++;
    nativeDocument = null;
    MdoBrowserWorld.Peer stale = active;
    active = null;
    if (candidate == stale) {
      candidate = null;
    }
    if (world != null) {
      world.invalidate(stale);
      world.cancelPending("frame_changed");
    }
  }

  /**
   * Ends loading and tries to adopt a candidate that posted HELLO before the commit.
   */
  void committed() {
    thread();
    if (closed) {
      return;
    }
    loading = false;
    adopt();
  }

  void loaded() {
    committed();
  }

  /**
   * flag must be exactly one known bit; combined masks are rejected. Setting a blocker cancels
   * pending work with the current reason, e.g. block(DIALOG, true) with nothing more urgent
   * cancels with dialog_open. Clearing a blocker retries adoption, and an unchanged mask does
   * nothing.
   */
  void block(int flag, boolean active) {
    thread();
    if (closed) {
      return;
    }
    if (flag != CHANNEL && flag != BACKGROUND && flag != MANUAL
        && flag != DIALOG && flag != NAVIGATION && flag != POPUP
        && flag != CHOOSER) {
      throw new IllegalArgumentException("Invalid document blocker");
    }
    int updated = active ? blockers | flag : blockers & ~flag;
    if (updated == blockers) {
      return;
    }
    blockers = updated;
    if (active) {
      serial++;
      if (world != null) {
        world.cancelPending(reason());
      }
    } else {
      adopt();
    }
  }

  /**
   * Returns null only when the document is ready. The last check also requires that the epoch has
   * not moved since adoption.
   */
  private String reason() {
    if (closed) {
      return "world_closed";
    }
    if (fault != null) {
      return fault;
    }
    if (!owned.getAsBoolean()) {
      return "frame_changed";
    }
    if ((blockers & CHANNEL) != 0) {
      return "main_document_changed";
    }
    if ((blockers & BACKGROUND) != 0) {
      return "world_view_unavailable";
    }
    if ((blockers & MANUAL) != 0) {
      return "user_taken_control";
    }
    if ((blockers & DIALOG) != 0) {
      return "dialog_open";
    }
    if ((blockers & CHOOSER) != 0) {
      return "file_chooser_open";
    }
    if ((blockers & POPUP) != 0) {
      return "popup_pending";
    }
    if ((blockers & NAVIGATION) != 0) {
      return "navigation_pending";
    }
    if (initializing || world == null || loading || nativeDocument == null
        || !world.current(active)
        || activeEpoch != epoch.getAsLong()) {
      return "world_not_ready";
    }
    return null;
  }

  boolean worldInstalled() {
    thread();
    return realmInstalled && !closed;
  }

  boolean ready() {
    thread();
    return reason() == null;
  }

  /**
   * Hands out the identity only while ready, so callers never receive one that evaluate would
   * reject.
   */
  String identity() {
    thread();
    return reason() == null ? nativeDocument : null;
  }

  String phase() {
    thread();
    String value = reason();
    return value == null ? "ready" : value;
  }

  int pending() {
    thread();
    return world == null ? 0 : world.pending();
  }

  int outstanding() {
    thread();
    return world == null ? 0 : world.outstanding();
  }

  int sharedOutstanding() {
    thread();
    return world == null ? 0 : world.sharedOutstanding();
  }

  int sharedLimit() {
    thread();
    return world == null ? 0 : world.sharedLimit();
  }

  /**
   * False while initializing and after close, even if a profile object is still held.
   */
  boolean profileAssigned() {
    thread();
    return !initializing && !closed && physicalProfile != null
        && physicalProfile.owns(view);
  }

  /**
   * Because serial changes, any evaluation that still completes successfully afterward is reported
   * as frame_changed.
   */
  void cancel() {
    thread();
    if (closed) {
      return;
    }
    serial++;
    if (world != null) {
      world.cancelPending("world_cancelled");
    }
  }

  /**
   * Skips the identity check and runs against whichever document is currently active.
   */
  void evaluate(
      String script,
      long timeoutMilliseconds,
      MdoBrowserWorld.Completion completion)
      throws MdoBrowserWorld.Failure {
    evaluate(null, script, timeoutMilliseconds, completion);
  }

  /**
   * Rejects the call unless the document is ready and, if given, the identity matches. The peer,
   * serial, epoch and identity are captured so the callback can detect any change made while the
   * script ran.
   */
  void evaluate(
      String expectedIdentity,
      String script,
      long timeoutMilliseconds,
      MdoBrowserWorld.Completion completion)
      throws MdoBrowserWorld.Failure {
    thread();
    if (completion == null) {
      throw new MdoBrowserWorld.Failure("world_arguments_invalid");
    }
    String value = reason();
    if (value != null) {
      throw new MdoBrowserWorld.Failure(value);
    }
    if (expectedIdentity != null
        && !expectedIdentity.equals(nativeDocument)) {
      throw new MdoBrowserWorld.Failure("frame_changed");
    }
    MdoBrowserWorld.Peer activePeer = active;
    long currentSerial = serial;
    long currentEpoch = activeEpoch;
    String currentDocument = nativeDocument;
    // Failed results pass through unchanged unless the document has closed. Successful ones are
    // downgraded to frame_changed if any captured value has changed; currentDocument is non-null
    // because reason() required it.
    activePeer.evaluate(script, timeoutMilliseconds, result -> {
      if (closed) {
        completion.complete(new MdoBrowserWorld.Result(
            false, null, "world_closed",
            result.evaluationMayHaveOccurred));
        return;
      }
      if (!result.ok) {
        completion.complete(result);
        return;
      }
      if (currentSerial != serial || currentEpoch != epoch.getAsLong()
          || !currentDocument.equals(nativeDocument)
          || !owned.getAsBoolean() || !world.current(activePeer)) {
        completion.complete(new MdoBrowserWorld.Result(
            false, null, "frame_changed",
            result.evaluationMayHaveOccurred));
        return;
      }
      completion.complete(result);
    });
  }

  /**
   * The state reset runs once, but profile and world close on every call. The listener is kept
   * during initialization so end() still runs it.
   */
  @Override
  public void close() {
    thread();
    if (!closed) {
      closed = true;
      serial++;
      active = null;
      candidate = null;
      nativeDocument = null;
    }
    if (physicalProfile != null) {
      physicalProfile.close();
    }
    if (world != null) {
      world.close();
    }
    if (!initializing) {
      initialized = null;
    }
  }

  boolean cleanupConfirmed() {
    thread();
    return !initializing && closed
        && (world == null || world.cleanupConfirmed())
        && (physicalProfile == null || physicalProfile.cleanupConfirmed());
  }

  /**
   * The caller must close first, pass the same view object and wait for initialization to end
   * before native teardown is forwarded.
   */
  void viewDestroyed(Object teardownView) {
    thread();
    if (!closed) {
      throw new IllegalStateException(
          "Close the document before native teardown");
    }
    if (teardownView != view) {
      throw new IllegalStateException(
          "Confirm only the exact native view");
    }
    if (initializing) {
      throw new IllegalStateException(
          "Native profile initialization still active");
    }
    if (world != null) {
      world.viewDestroyed(teardownView);
    }
    if (physicalProfile != null) {
      physicalProfile.viewDestroyed(teardownView);
    }
  }
}
