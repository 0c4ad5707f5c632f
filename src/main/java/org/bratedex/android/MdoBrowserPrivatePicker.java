/*
 * Runs one private native file-chooser handoff at a time, on the thread that built it. begin
 * claims a checked set of read leases and arms an expiry timer. expect binds a nonce type and a
 * single or multiple mode. open then matches the chooser callback against that nonce and asks the
 * caller's Verify step. Once verified, the files go out through the Response and the lease is
 * retired with a Result handed to its Completion. Every step re-checks owner, navigation, scope,
 * queue and clock through live, and any doubt aborts, revokes the files and answers the chooser
 * empty.
 */
package org.bratedex.android;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

final class MdoBrowserPrivatePicker implements AutoCloseable {
  static final String PREFIX = "application/x-mdo-browseruse-";
  /**
   * A null file array means reject; the supplier lets the reply re-check liveness while it
   * publishes.
   */
  interface Response { void send(MdoBrowserUploadStore.ReadLease[] files, BooleanSupplier live); }
  interface Checked { void done(boolean verdict); }
  interface Verify { void check(Checked done); }
  /**
   * ok is true only for a granted handoff, which alone carries a grant; cleanupConfirmed is false
   * on the paths that poisoned the picker.
   */
  static final class Result {
    final boolean ok;
    final String code;
    final boolean callbackAnswered;
    final boolean filesGranted;
    final boolean effectMayHaveOccurred;
    final boolean cleanupConfirmed;
    final MdoBrowserUploadStore.PickerGrant grant;
    Result(boolean ok, String code, boolean callbackAnswered, boolean filesGranted,
        boolean effectMayHaveOccurred, boolean cleanupConfirmed) {
      this(ok, code, callbackAnswered, filesGranted, effectMayHaveOccurred,
          cleanupConfirmed, null);
    }
    Result(boolean ok, String code, boolean callbackAnswered, boolean filesGranted,
        boolean effectMayHaveOccurred, boolean cleanupConfirmed,
        MdoBrowserUploadStore.PickerGrant grant) {
      this.ok = ok;
      this.code = code;
      this.callbackAnswered = callbackAnswered;
      this.filesGranted = filesGranted;
      this.effectMayHaveOccurred = effectMayHaveOccurred;
      this.cleanupConfirmed = cleanupConfirmed;
      this.grant = grant;
    }
  }
  interface Completion { void done(Result result); }
  interface Scheduler { long now(); void at(Runnable task, long at); void remove(Runnable task); }
  /**
   * Per-handoff state. phase runs 0 begun, 1 nonce bound, 2 callback accepted and verifying, 3
   * reply in progress, 4 retired; mode stays -1 until expect sets 0 for single or 1 for multiple.
   */
  static final class Lease {
    final String key = "native-picker-" + UUID.randomUUID();
    /**
     * The same object is passed to claimPicker in begin and later to pickerGrant, tying the claims
     * to this lease.
     */
    private final Object claim = new Object();
    private final MdoBrowserUploadQueue queue;
    private final MdoBrowserUploadStore.Scope scope;
    private final MdoBrowserUploadStore.ReadLease[] files;
    private BooleanSupplier current;
    private Verify verify;
    private Completion complete;
    private final long born;
    /**
     * Latest clock reading accepted by live; a reading below it means the clock went backwards,
     * and the lease is then treated as dead.
     */
    private long last;
    final long expires;
    private int phase;
    private Response response;
    private String nonce;
    private int mode = -1;
    private boolean checked;
    private boolean verdict;
    /**
     * True while verify.check runs, so a verdict given synchronously inside check is only recorded
     * and acted on after check returns.
     */
    private boolean submitting;
    /**
     * Set once files were sent, and reported as effectMayHaveOccurred if the lease is later
     * aborted.
     */
    private boolean attempted;
    private boolean cancelled;
    private Result result;
    private Runnable timer;
    private Lease(MdoBrowserUploadQueue queue, MdoBrowserUploadStore.Scope scope,
        MdoBrowserUploadStore.ReadLease[] files, BooleanSupplier current, Verify verify,
        Completion complete, long born, long expires) {
      this.queue = queue;
      this.scope = scope;
      this.files = files;
      this.current = current;
      this.verify = verify;
      this.complete = complete;
      this.born = born;
      this.last = born;
      this.expires = expires;
    }
  }
  /**
   * Holds weak references, so a scheduled task keeps neither the picker nor the lease reachable;
   * if either is gone, running does nothing.
   */
  private static final class Expiry implements Runnable {
    final WeakReference<MdoBrowserPrivatePicker> owner;
    final WeakReference<Lease> lease;
    Expiry(MdoBrowserPrivatePicker owner, Lease lease) {
      this.owner = new WeakReference<>(owner);
      this.lease = new WeakReference<>(lease);
    }
    @Override public void run() {
      MdoBrowserPrivatePicker owner = this.owner.get();
      Lease lease = this.lease.get();
      if (owner != null && lease != null) owner.expire(lease);
    }
  }
  /**
   * Thrown by a Response after it answered the chooser empty; verified turns it into a failed
   * result with callbackAnswered true and no effect.
   */
  static final class CancelledGrant extends RuntimeException {
    final String code;
    private CancelledGrant(boolean ownerChanged) {
      super("Native file grant was cancelled");
      code = ownerChanged
          ? "upload_picker_owner_changed"
          : "upload_picker_grant_unconfirmed";
    }
  }
  static CancelledGrant cancelledGrant(boolean ownerChanged) {
    return new CancelledGrant(ownerChanged);
  }
  private static IOException failure(String code) { return new IOException(code); }
  private final Object view;
  private final MdoBrowserChoosers ledger;
  private final Scheduler scheduler;
  private final BooleanSupplier owned;
  private final LongSupplier navigation;
  private final Thread thread = Thread.currentThread();
  private final List<Lease> leases = new ArrayList<>();
  private Lease active;
  private boolean closed;
  private boolean destroyed;
  private boolean failed;
  MdoBrowserPrivatePicker(Object view, MdoBrowserChoosers ledger, Scheduler scheduler,
      BooleanSupplier owned, LongSupplier navigation) {
    if (view == null || ledger == null || scheduler == null || owned == null || navigation == null) {
      throw new IllegalArgumentException("Missing private native picker owner");
    }
    this.view = view;
    this.ledger = ledger;
    this.scheduler = scheduler;
    this.owned = owned;
    this.navigation = navigation;
  }
  private void thread() {
    if (Thread.currentThread() != thread) {
      throw new IllegalStateException("Private pickers require their original UI thread");
    }
  }
  /**
   * Marks the picker failed, so begin and clean refuse until the view is destroyed; once destroyed
   * there is nothing left to mark.
   */
  private void poison() {
    if (!destroyed) {
      failed = true;
      ledger.rejectionFailed();
    }
  }
  private boolean original(Lease lease) { return lease != null && leases.contains(lease); }
  /**
   * Gate run before every step. Besides the flags, the clock must lie in [last, expires), and last
   * advances to it. Owner, navigation id, scope, queue and the caller's supplier must still agree,
   * and each file must be live, owned and in this scope. Any exception counts as not live.
   */
  private boolean live(Lease lease) {
    if (closed || destroyed || failed || active != lease || lease.cancelled || lease.current == null
        || !ledger.clean()) {
      return false;
    }
    try {
      long now = scheduler.now();
      if (now < lease.last || now >= lease.expires) return false;
      lease.last = now;
      if (!owned.getAsBoolean() || navigation.getAsLong() != lease.scope.navigation
          || !lease.current.getAsBoolean() || !lease.scope.live() || !lease.queue.ready()) {
        return false;
      }
      for (MdoBrowserUploadStore.ReadLease file : lease.files) {
        if (!file.live(now) || !lease.queue.owns(file) || file.scope != lease.scope) return false;
      }
      return true;
    } catch (RuntimeException | OutOfMemoryError ignored) {
      return false;
    }
  }
  /**
   * State errors (closed, poisoned, busy, 64 leases) are reported before argument errors. limit is
   * a timeout in scheduler time, 1 to 120000, and expiry is the earliest of now plus limit and
   * each file's own expiry: now 1000, limit 5000 and files expiring at 9000 and 4000 give 4000.
   */
  Lease begin(MdoBrowserUploadQueue queue, MdoBrowserUploadStore.Scope scope,
      MdoBrowserUploadStore.ReadLease[] files, BooleanSupplier current, Verify verify, int limit,
      Completion complete) throws IOException {
    thread();
    if (closed || destroyed) throw failure("upload_picker_closed");
    if (failed || !ledger.clean()) throw failure("upload_picker_cleanup_failed");
    if (active != null || !ledger.ready()) throw failure("upload_picker_busy");
    if (leases.size() >= 64) throw failure("upload_picker_resource_limit");
    if (queue == null || scope == null || files == null || files.length < 1 || files.length > 16
        || current == null || verify == null || complete == null || limit < 1 || limit > 120000) {
      throw failure("upload_picker_arguments_invalid");
    }
    long now = scheduler.now();
    long expires = now + (long) limit;
    if (now < 0L || expires < now || !owned.getAsBoolean() || navigation.getAsLong() != scope.navigation
        || !scope.live() || !current.getAsBoolean() || !queue.ready()) {
      throw failure("upload_picker_owner_changed");
    }
    // The copy keeps later changes to the caller's array from reaching the lease.
    files = files.clone();
    long total = 0L;
    for (int index = 0; index < files.length; index++) {
      MdoBrowserUploadStore.ReadLease file = files[index];
      if (file == null || file.scope != scope || !queue.owns(file) || !file.live(now)) {
        throw failure("upload_picker_files_invalid");
      }
      // Duplicates are found by identity, so one lease listed twice is refused.
      for (int other = 0; other < index; other++) if (files[other] == file) {
        throw failure("upload_picker_files_invalid");
      }
      total += file.file.size;
      expires = Math.min(expires, file.expires);
    }
    if (total > 67108864L) {
      throw failure("upload_picker_resource_limit");
    }
    // Listed before claiming so original recognizes it; it is removed again if any claim fails.
    Lease lease = new Lease(queue, scope, files, current, verify, complete, now, expires);
    lease.timer = new Expiry(this, lease);
    leases.add(lease);
    int claimed = 0;
    try {
      for (; claimed < files.length; claimed++) {
        if (!files[claimed].claimPicker(lease.claim, now)) {
          throw failure("upload_picker_files_claimed");
        }
      }
    } catch (IOException | RuntimeException | Error claimFailed) {
      // Only the files claimed before the failure are released.
      for (int index = 0; index < claimed; index++) {
        files[index].revoke();
      }
      leases.remove(lease);
      throw claimFailed;
    }
    // Activated before scheduling so a timer or live failure aborts through the usual path; begin
    // still returns the lease, and status then reports the failure code.
    active = lease;
    try {
      scheduler.at(lease.timer, lease.expires);
      if (active == lease && !live(lease)) abort(lease, "upload_picker_owner_changed");
    } catch (RuntimeException | OutOfMemoryError schedulerFailed) {
      abort(lease, "upload_picker_scheduler_failed");
    }
    return lease;
  }
  void expect(Lease lease, String nonce, boolean multiple) throws IOException {
    thread();
    if (!original(lease) || !live(lease)) throw failure("upload_picker_owner_changed");
    // The nonce must be the prefix plus 32 lowercase hex digits, and single mode needs exactly one
    // file.
    if (nonce == null || !nonce.matches(PREFIX + "[a-f0-9]{32}")
        || (!multiple && lease.files.length != 1)) {
      throw failure("upload_picker_arguments_invalid");
    }
    // The first call binds nonce and mode; later calls pass only with the same pair while still in
    // phase 1.
    if (lease.phase == 0) {
      lease.nonce = nonce;
      lease.mode = multiple ? 1 : 0;
      lease.phase = 1;
      return;
    }
    if (lease.phase != 1 || !lease.nonce.equals(nonce) || lease.mode != (multiple ? 1 : 0)) {
      throw failure("upload_picker_identity_conflict");
    }
  }
  boolean handles(String[] types) {
    thread();
    // While a lease is active every chooser request is claimed here; otherwise only the first 16
    // types are scanned for the prefix.
    if (active != null) return true;
    if (types == null) return false;
    for (int index = 0; index < Math.min(types.length, 16); index++) {
      String type = types[index];
      if (type != null && type.trim().startsWith(PREFIX)) return true;
    }
    return false;
  }
  /**
   * Answers empty; if the reply throws, the picker is poisoned and false tells the caller nothing
   * was answered.
   */
  private boolean reject(Response response) {
    try {
      response.send(null, () -> false);
      return true;
    } catch (RuntimeException | OutOfMemoryError rejectFailed) {
      poison();
      return false;
    }
  }
  /**
   * Returns true when this picker takes the callback; one the ledger already knows counts as
   * handled with no second answer. Before phase 2 the response goes onto the lease, so abort
   * answers it once and records callbackAnswered.
   */
  boolean rejectMetadata(Object view, Object callback, Response response) {
    thread();
    if (view != this.view || callback == null || response == null || destroyed) return false;
    if (ledger.known(callback)) return true;
    if (!ledger.claimPrivate(callback)) {
      if (active != null) abort(active, "upload_picker_callback_limit");
      return false;
    }
    if (active != null && active.phase < 2) {
      active.response = response;
      abort(active, "upload_picker_callback_invalid");
    } else {
      reject(response);
      if (active != null) abort(active, "upload_picker_callback_invalid");
    }
    return true;
  }
  boolean open(Object view, Object callback, Response response, int mode,
      String[] types, boolean capture) {
    thread();
    if (view != this.view || callback == null || response == null || destroyed) return false;
    if (ledger.known(callback)) return true;
    if (!handles(types)) return false;
    if (!ledger.claimPrivate(callback)) {
      if (active != null) abort(active, "upload_picker_callback_limit");
      return false;
    }
    Lease lease = active;
    if (lease == null) {
      reject(response);
      return true;
    }
    // Matches only when the lease awaits a callback, no capture was asked, the mode agrees and
    // types is exactly the bound nonce; a second callback during phase 2 is reported as ambiguous.
    boolean identical = lease.phase == 1 && !capture && mode == lease.mode
        && types != null && types.length == 1 && lease.nonce.equals(types[0]) && live(lease);
    if (!identical) {
      reject(response);
      abort(lease, lease.phase == 2 ? "upload_picker_callback_ambiguous" : "upload_picker_callback_mismatch");
      return true;
    }
    lease.response = response;
    lease.phase = 2;
    lease.submitting = true;
    try {
      WeakReference<MdoBrowserPrivatePicker> picker = new WeakReference<>(this);
      WeakReference<Lease> reference = new WeakReference<>(lease);
      // A verdict may come inside check or later; the weak references make a late verdict do
      // nothing once the picker or lease is gone.
      lease.verify.check(valid -> {
        MdoBrowserPrivatePicker owner = picker.get();
        Lease checked = reference.get();
        if (owner != null && checked != null) owner.checked(checked, valid);
      });
      lease.submitting = false;
      // Acts on a verdict that arrived during check, which checked deferred while submitting was
      // set.
      if (active == lease && lease.phase == 2 && lease.checked) verified(lease, lease.verdict);
    } catch (RuntimeException | OutOfMemoryError verifyFailed) {
      lease.submitting = false;
      if (active == lease && lease.phase == 2) abort(lease, "upload_picker_validation_failed");
    }
    return true;
  }
  private void checked(Lease lease, boolean valid) {
    thread();
    if (active != lease || lease.phase != 2 || lease.checked) return;
    lease.checked = true;
    lease.verdict = valid;
    if (!lease.submitting) verified(lease, valid);
  }
  private void verified(Lease lease, boolean valid) {
    thread();
    if (active != lease || lease.phase != 2) return;
    if (!valid || !live(lease)) {
      abort(lease, "upload_picker_target_changed");
      return;
    }
    MdoBrowserUploadStore.ReadLease[] files;
    // The reply gets a copy, so it cannot alter lease.files, which revoke and pickerGrant still
    // use.
    try { files = lease.files.clone(); } catch (OutOfMemoryError memory) {
      abort(lease, "upload_picker_allocation_failed");
      return;
    }
    Response response = lease.response;
    lease.response = null;
    // Phase 3 is set before sending, so an abort during the send only revokes and marks the lease
    // cancelled, leaving retirement to the code below.
    lease.phase = 3;
    lease.attempted = true;
    try {
      response.send(files, () -> live(lease));
    } catch (CancelledGrant grant) {
      revoke(lease);
      retire(lease, new Result(false, grant.code, true, false, false, !failed));
      return;
    } catch (RuntimeException | OutOfMemoryError ambiguous) {
      revoke(lease);
      poison();
      retire(lease, new Result(false, "upload_picker_response_uncertain", false, false, true, false));
      return;
    } catch (Exception send) {
      // Only a checked exception passed through the reply reaches this point.
      if (!(send instanceof IOException)) throw send;
      revoke(lease);
      retire(lease, new Result(false, "upload_picker_owner_changed", false, false, true, !failed));
      return;
    }
    // The owner can change during the send, so liveness is checked again before the claims become
    // a grant.
    try {
      if (!live(lease)) {
        revoke(lease);
        retire(lease, new Result(false, "upload_picker_owner_changed", true, false, true, true));
      } else {
        MdoBrowserUploadStore.PickerGrant grant =
            MdoBrowserUploadStore.pickerGrant(lease.files, lease.claim, scheduler.now());
        retire(lease, new Result(true, null, true, true, true, true, grant));
      }
    } catch (CancelledGrant grant) {
      revoke(lease);
      retire(lease, new Result(false, grant.code, true, false, false, !failed));
    } catch (IOException withheld) {
      revoke(lease);
      retire(lease, new Result(false, "upload_picker_owner_changed", true, false, true, !failed));
    } catch (RuntimeException | OutOfMemoryError ignored) {
      revoke(lease);
      poison();
      retire(lease, new Result(false, "upload_picker_response_uncertain", true, false, true, false));
    }
  }
  private static void revoke(Lease lease) {
    for (MdoBrowserUploadStore.ReadLease file : lease.files) file.revoke();
  }
  /**
   * Runs once per lease. Callbacks are dropped and active cleared before the completion runs, so
   * the completion may begin a new lease; a throwing completion revokes the files, poisons the
   * picker and replaces the stored result.
   */
  private void retire(Lease lease, Result result) {
    if (lease.phase == 4) return;
    lease.phase = 4;
    lease.result = result;
    try { scheduler.remove(lease.timer); } catch (RuntimeException | OutOfMemoryError ignored) {}
    Completion complete = lease.complete;
    lease.complete = null;
    lease.current = null;
    lease.verify = null;
    lease.response = null;
    lease.nonce = null;
    if (active == lease) active = null;
    if (complete != null) {
      try { complete.done(result); } catch (RuntimeException | OutOfMemoryError completionFailed) {
        revoke(lease);
        poison();
        lease.result = new Result(false, "upload_picker_completion_failed",
            result.callbackAnswered, false, result.effectMayHaveOccurred, false);
      }
    }
  }
  /**
   * After retirement only staging is revoked, and an ok result is downgraded to code. In phase 3
   * it only revokes, leaving verified to retire. Otherwise a pending response is moved to phase 3,
   * rejected once and the lease retired.
   */
  private void abort(Lease lease, String code) {
    if (!original(lease)) return;
    lease.cancelled = true;
    if (lease.phase == 4) {
      for (MdoBrowserUploadStore.ReadLease file : lease.files) file.revokeStaging();
    } else {
      revoke(lease);
    }
    if (lease.phase == 3 || lease.phase == 4) {
      if (lease.phase == 4 && lease.result.ok) {
        lease.result = new Result(false, code, lease.result.callbackAnswered, false,
            lease.result.effectMayHaveOccurred, lease.result.cleanupConfirmed);
      }
      return;
    }
    Response response = lease.response;
    lease.response = null;
    if (response != null) lease.phase = 3;
    boolean answered = response != null && reject(response);
    retire(lease, new Result(false, code, answered, false, lease.attempted, !failed));
  }
  /**
   * Timer callback. If the lease is still live, the timer fired before expiry and is re-armed at
   * the same time; otherwise, or if re-arming fails, the lease is aborted as expired.
   */
  private void expire(Lease lease) {
    thread();
    if (active != lease || lease.phase == 4) return;
    boolean valid = live(lease);
    try {
      if (valid) scheduler.at(lease.timer, lease.expires);
    } catch (RuntimeException | OutOfMemoryError expiryFailed) {
      valid = false;
    }
    if (!valid) abort(lease, "upload_picker_expired");
  }
  /**
   * Aborts a stale active lease first, so a polling caller sees the failure; the result is null
   * while still pending.
   */
  Result status(Lease lease) {
    thread();
    if (!original(lease)) throw new IllegalArgumentException("Unknown native picker lease");
    if (active == lease && !live(lease)) abort(lease, "upload_picker_owner_changed");
    return lease.result;
  }
  boolean pending() { thread(); return active != null; }
  boolean clean() { thread(); return !failed && ledger.clean(); }
  void cancel(Lease lease) { thread(); abort(lease, "upload_picker_cancelled"); }
  void cancel() { thread(); if (active != null) abort(active, "upload_picker_cancelled"); }
  void metadataFailed() { thread(); if (active != null) abort(active, "upload_picker_callback_invalid"); }
  MdoBrowserUploadStore.Spec[] manifest(Lease lease) throws IOException {
    thread();
    if (!original(lease) || !live(lease)) throw failure("upload_picker_owner_changed");
    MdoBrowserUploadStore.Spec[] values = new MdoBrowserUploadStore.Spec[lease.files.length];
    for (int index = 0; index < values.length; index++) {
      values[index] = lease.files[index].file;
    }
    return values;
  }
  int remaining(Lease lease) throws IOException {
    thread();
    if (!original(lease) || !live(lease)) throw failure("upload_picker_owner_changed");
    // Uses last as just refreshed by live: expires 4000 and last 3200 give 800.
    return (int) Math.max(0L, lease.expires - lease.last);
  }
  @Override public void close() {
    thread();
    if (closed) return;
    closed = true;
    // Indexed loop that stops once a completion has destroyed the view, since that clears the
    // list.
    for (int index = 0; index < leases.size(); index++) {
      abort(leases.get(index), "upload_picker_closed");
      if (destroyed) return;
    }
  }
  /**
   * Allowed only after close and only for the same view. It revokes every lease's files, forgets
   * all leases and clears failed, while closed keeps begin refusing.
   */
  void viewDestroyed(Object view) {
    thread();
    if (view != this.view || !closed) {
      throw new IllegalStateException("Close the exact private picker view first");
    }
    if (destroyed) return;
    destroyed = true;
    for (Lease lease : leases) revoke(lease);
    active = null;
    leases.clear();
    failed = false;
  }
}
