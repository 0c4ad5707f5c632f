/*
 * Keeps up to 64 upload jobs for one worker thread, each tied to a navigation Scope, a caller key,
 * a random ticket id and a deadline, and holding one leaf per declared file. A job moves through
 * begin (create leaves), chunk (in-order appends), seal (size check, seal and verify), then
 * access, which hands out one ReadLease per file. Leases claimed by one picker form a PickerGrant,
 * which retain turns into a Retention that can outlive the job's scope and deadline once adopted.
 * Any I/O or check failure inside a job step marks the job failed and releases its leaves, and
 * collect sweeps expired or closing jobs.
 */
package org.bratedex.android;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/**
 * Binds bounded upload leaves to the owner that created them and its navigation epoch.
 */
final class MdoBrowserUploadStore implements AutoCloseable {
  /**
   * Size of the slot table; begin reports upload_operation_limit when all 64 slots hold jobs, and
   * only collect frees a slot.
   */
  static final int TICKETS = 64;

  /**
   * Validated metadata for one file: the digest must be exactly 64 lowercase hex characters, so
   * uppercase hex is refused.
   */
  static final class Spec {
    final String name;
    final long size;
    final String sha256;

    Spec(String name, long size, String sha256) throws MdoBrowserUploadFiles.Failure {
      if (!safeName(name)
          || size < 0
          || size > MdoBrowserUploadFiles.FILE_BYTES
          || sha256 == null
          || !sha256.matches("[a-f0-9]{64}")) {
        throw fail("upload_metadata_invalid");
      }
      this.name = name;
      this.size = size;
      this.sha256 = sha256;
    }

    /**
     * Compares every field; Job.same uses it so a repeated begin with the same key must describe
     * identical files in the same order.
     */
    boolean same(Spec other) {
      return other != null
          && size == other.size
          && name.equals(other.name)
          && sha256.equals(other.sha256);
    }
  }

  /**
   * Accepts one to sixteen distinct leases, each live at now, claimed by this exact claim object,
   * and sharing one scope and one store owner.
   */
  static PickerGrant pickerGrant(ReadLease[] leases, Object claim, long now) throws IOException {
    if (leases == null || leases.length < 1 || leases.length > 16 || claim == null) {
      throw fail("upload_picker_grant_invalid");
    }
    // The clone keeps later writes to the caller's array out of the grant.
    ReadLease[] copy = leases.clone(); Scope scope = null; Object leaseOwner = null;
    for (int i = 0; i < copy.length; i++) { ReadLease lease = copy[i];
      if (lease == null || !lease.live(now) || lease.picker.get() != claim) throw fail("upload_picker_grant_invalid");
      // The first lease fixes the scope and owner that every other lease must match; tickets are
      // not compared here, retain checks them.
      if (i == 0) { scope = lease.scope; leaseOwner = lease.owner; }
      else if (lease.scope != scope || lease.owner != leaseOwner) throw fail("upload_picker_grant_invalid");
      // The same lease may not appear twice in one grant.
      for (int j = 0; j < i; j++) if (copy[j] == lease) throw fail("upload_picker_grant_invalid"); }
    return new PickerGrant(copy, claim);
  }

  /**
   * Sums the UTF-8 length code point by code point and refuses control characters, DEL and
   * unpaired surrogates; a valid pair yields a supplementary code point and passes. For "aé" the
   * count goes 1 then 3, so a limit of 2 fails.
   */
  static boolean bounded(String value, int limit) {
    if (value == null || value.isEmpty()) return false; int bytes = 0;
    for (int i = 0; i < value.length(); ) { int c = value.codePointAt(i);
      if (c < 0x20 || c == 127 || (c >= 0xd800 && c <= 0xdfff)) return false;
      bytes += c < 0x80 ? 1 : c < 0x800 ? 2 : c < 0x10000 ? 3 : 4;
      if (bytes > limit) return false; i += Character.charCount(c); }
    return true;
  }

  /**
   * Example: "nul.tar.gz" gives stem "NUL" and is refused, "COM1.txt" and "lpt²" are refused,
   * while "COM10" has a four-plus-one stem of length 5 and passes.
   */
  static boolean safeName(String value) {
    if (!bounded(value, 240) || value.endsWith(".") || value.endsWith(" ")
        || value.matches(".*[<>:\\\"/\\\\|?*].*")) return false;
    // Reject Windows reserved device names, with or without an extension.
    String stem = value.split("\\.", 2)[0].toUpperCase(Locale.ROOT);
    // A stem ending in a space, such as "CON .txt", is refused as well.
    return !stem.endsWith(" ")
        && !Arrays.asList("CON","PRN","AUX","NUL","CONIN$","CONOUT$","CLOCK$").contains(stem)
        && !((stem.startsWith("COM") || stem.startsWith("LPT"))
          && stem.length() == 4
          && "0123456789\u00b9\u00b2\u00b3".indexOf(stem.charAt(3)) >= 0);
  }

  /**
   * Accepts one to sixteen non-null specs whose sizes total at most 67,108,864 bytes (64 MiB);
   * four files of 20 MiB total 80 MiB and fail with upload_budget_exceeded.
   */
  static void manifest(Spec[] files) throws MdoBrowserUploadFiles.Failure {
    if (files == null || files.length < 1 || files.length > 16) {
      throw fail("upload_metadata_invalid");
    }
    long total = 0;
    for (Spec file : files) { if (file == null) throw fail("upload_metadata_invalid");
      total += file.size; }
    if (total > 67_108_864L) throw fail("upload_budget_exceeded");
  }

  /**
   * Cancelling is one-way, and the volatile flag lets other threads see it; afterwards writable
   * refuses every job of the scope and unadopted leases and retentions of it are dead.
   */
  static final class Scope {
    final long navigation;
    private volatile boolean cancelled;

    Scope(long navigation) {
      if (navigation <= 0) throw new IllegalArgumentException("Invalid upload epoch");
      this.navigation = navigation;
    }

    void cancel() { cancelled = true; }
    boolean live() { return !cancelled; }
  }

  /**
   * The constructor is private, so every grant has passed the checks in pickerGrant.
   */
  static final class PickerGrant {
    private final ReadLease[] files;
    private final Object claim;
    private PickerGrant(ReadLease[] files, Object claim) { this.files = files; this.claim = claim; }
    /**
     * pickerGrant requires all leases to share a scope, so the first one stands for the whole
     * grant.
     */
    Scope scope() { return files[0].scope; }
  }

  private static MdoBrowserUploadFiles.Failure fail(String code) { return new MdoBrowserUploadFiles.Failure(code); }

  /**
   * Per-ticket state indexed by file position in specs, changed only by store methods running on
   * the owner thread.
   */
  private static final class Job {
    final String id = "u-" + UUID.randomUUID(), key; final Scope scope; final Spec[] specs;
    final MdoBrowserUploadFiles.Leaf[] files; final ReadLease[] readers;
    /**
     * received counts accepted bytes per file; the last* arrays remember the latest accepted chunk
     * of each file so chunk can recognise a retransmission.
     */
    final long[] received, lastOffset; final byte[][] lastHash; final int[] lastSize;
    final long expires, size; Retention retention;
    /**
     * closing is set when release starts and retired only after every leaf closed; inputCancelled
     * is set by cancel while an adopted retention keeps the files.
     */
    Object assigner; boolean closing, retired, failed, sealed, inputCancelled;

    Job(Scope scope, String key, Spec[] specs, long expires) {
      this.scope = scope; this.key = key; this.specs = specs.clone(); this.expires = expires;
      files = new MdoBrowserUploadFiles.Leaf[specs.length]; readers = new ReadLease[specs.length]; received = new long[specs.length];
      lastOffset = new long[specs.length]; lastHash = new byte[specs.length][]; lastSize = new int[specs.length]; long total = 0;
      for (Spec spec : specs) total += spec.size; size = total;
    }

    boolean same(Spec[] other) { if (other.length != specs.length) return false;
      for (int i = 0; i < other.length; i++) if (!specs[i].same(other[i])) return false;
      return true; }
  }

  private final MdoBrowserUploadFiles files;
  private final LongSupplier clock;
  private final Object identity;
  /**
   * Captured at construction; thread() compares each call against it, so the store must be created
   * on its worker thread.
   */
  private final Thread owner = Thread.currentThread();
  /**
   * A null entry is a free slot.
   */
  private final Job[] jobs = new Job[TICKETS];
  private boolean closed;

  MdoBrowserUploadStore(MdoBrowserUploadFiles files, LongSupplier clock) { this(files, clock, new Object()); }
  /**
   * identity is stamped on every ReadLease and Retention made here and is also the monitor that
   * adopt and revokeStaging share.
   */
  MdoBrowserUploadStore(MdoBrowserUploadFiles files, LongSupplier clock, Object identity) {
    if (files == null || clock == null || identity == null) throw new IllegalArgumentException("Missing upload files/clock");
    this.files = files; this.clock = clock; this.identity = identity; }
  private void thread() { if (Thread.currentThread() != owner) throw new IllegalStateException("Upload tickets require their owning worker thread"); }
  private void active() throws MdoBrowserUploadFiles.Failure { thread(); if (closed) throw fail("upload_store_closed"); }

  /**
   * A closed store or wrong thread is reported before the scope, and a negative clock reading
   * counts as expired.
   */
  private void live(Scope scope, long deadline) throws MdoBrowserUploadFiles.Failure {
    active(); if (scope == null || !scope.live()) throw fail("upload_owner_changed");
    long now = clock.getAsLong(); if (now < 0 || now >= deadline) throw fail("upload_expired");
  }

  /**
   * Scans all slots; a ticket id that exists under another scope is still reported as not found.
   */
  private Job exact(Scope scope, String id) throws MdoBrowserUploadFiles.Failure {
    active(); for (Job job : jobs) if (job != null && job.scope == scope && job.id.equals(id)) return job;
    throw fail("upload_ticket_not_found");
  }

  /**
   * Gate for every input-side step: live scope, clock before the deadline, and none of the
   * terminal or cancelled flags.
   */
  private void writable(Job job) throws MdoBrowserUploadFiles.Failure {
    live(job.scope, job.expires);
    if (job.closing || job.retired || job.failed || job.inputCancelled) throw fail("upload_not_receiving");
  }

  /**
   * Repeatable teardown. If a leaf close throws, that leaf stays in the array, the job stays
   * closing but not retired, and false is returned; collect treats closing jobs as expired and
   * tries again. Only a fully clean pass retires the job and marks its retention cleaned.
   */
  private boolean release(Job job) {
    // closing is set first so writable refuses further input; closing the retention abandons it
    // even when adopted.
    job.closing = true; if (job.retention != null) job.retention.close();
    for (int i = 0; i < job.readers.length; i++) if (job.readers[i] != null) {
      job.readers[i].revoke(); job.readers[i] = null;
    }
    boolean clean = true; for (int i = 0; i < job.files.length; i++)
      if (job.files[i] != null) try { job.files[i].close(); job.files[i] = null; }
        catch (IOException | RuntimeException failed) { clean = false; }
    if (clean) { job.retired = true; if (job.retention != null) job.retention.cleaned = true; job.lastHash[0] = null;
      for (int i = 1; i < job.lastHash.length; i++) job.lastHash[i] = null; }
    return clean;
  }

  /**
   * Repeating begin with the same scope and key returns the existing job's snapshot instead of
   * creating another one.
   */
  Snapshot begin(Scope scope, String key, Spec[] specs, long deadline) throws IOException {
    live(scope, deadline); manifest(specs); long now = clock.getAsLong();
    // The deadline may lie at most 120,000 clock units after now; live already required it to be
    // later than now.
    if (!bounded(key, 100) || deadline - now > 120_000) throw fail("upload_metadata_invalid");
    // collect runs first so expired jobs are released and their slots freed before the key lookup
    // and slot search.
    collect(now); for (Job existing : jobs) if (existing != null && existing.scope == scope && existing.key.equals(key)) {
      if (!existing.same(specs)) throw fail("upload_identity_conflict");
      if (existing.retired || existing.closing || existing.failed) throw fail("upload_operation_retired");
      return new Snapshot(existing); }
    int slot = 0; while (slot < jobs.length && jobs[slot] != null) slot++;
    if (slot == jobs.length) throw fail("upload_operation_limit");
    // The job is in the table before any leaf exists, so a failure below can still be released now
    // and swept later.
    Job job = new Job(scope, key, specs, deadline); jobs[slot] = job;
    try { for (int i = 0; i < job.files.length; i++) { live(scope, deadline);
        // The result of takeFailedCreation goes into the slot so release closes it along with the
        // leaves already created.
        try { job.files[i] = files.create(job.specs[i].size, job.specs[i].sha256); }
        catch (IOException | RuntimeException | Error failed) { job.files[i] = files.takeFailedCreation(); throw failed; } }
      // A Failure from any live check in this block is caught too, so a scope cancelled midway
      // fails and releases the job.
      live(scope, deadline); return new Snapshot(job); }
    catch (IOException | RuntimeException | Error failed) { job.failed = true; release(job); throw failed; }
  }

  /**
   * Example with size 10: offset 0 with 4 bytes sets received to 4 and records offset 0; sending
   * that chunk again returns a snapshot without appending.
   */
  Snapshot chunk(Scope scope, String id, int index, long offset, byte[] bytes) throws IOException {
    Job job = exact(scope, id); writable(job); if (job.sealed) throw fail("upload_already_sealed");
    if (index < 0 || index >= job.files.length || bytes == null || bytes.length < 1
        || bytes.length > MdoBrowserUploadFiles.CHUNK) throw fail("upload_chunk_invalid");
    // The digest is computed before the position checks so a retransmission can be compared with
    // the stored one.
    byte[] hash; try { hash = MessageDigest.getInstance("SHA-256").digest(bytes); }
    catch (NoSuchAlgorithmException unavailable) { throw fail("upload_hash_unavailable"); }
    // Matches only a repeat of the latest accepted chunk: same offset, same length and nothing
    // accepted after it; lastHash is null before the first chunk, so offset 0 never matches then.
    if (offset == job.lastOffset[index] && job.lastHash[index] != null
        && bytes.length == job.lastSize[index] && job.received[index] == offset + bytes.length) {
      if (!Arrays.equals(hash, job.lastHash[index])) throw fail("upload_chunk_conflict");
      return new Snapshot(job); }
    // New chunks must start exactly at received and not overrun the size; with size 10 and
    // received 4, offset 4 with up to 6 bytes passes, offset 2 or 7 bytes fails.
    if (offset != job.received[index] || bytes.length > job.specs[index].size - offset) {
      throw fail("upload_chunk_invalid"); }
    // Counters change only after append returns; if append or the final live check throws, the job
    // fails and is released.
    try { job.files[index].append(offset, bytes); job.received[index] += bytes.length;
      job.lastOffset[index] = offset; job.lastHash[index] = hash; job.lastSize[index] = bytes.length;
      live(scope, job.expires); return new Snapshot(job); }
    catch (IOException | RuntimeException | Error failed) { job.failed = true; release(job); throw failed; }
  }

  Snapshot seal(Scope scope, String id) throws IOException {
    Job job = exact(scope, id); writable(job);
    // Every file must hold exactly its declared size before any leaf is sealed.
    for (int i = 0; i < job.files.length; i++) if (job.received[i] != job.specs[i].size) throw fail("upload_incomplete");
    // sealed is set only after every leaf sealed and verified and the scope is still live.
    try { for (MdoBrowserUploadFiles.Leaf file : job.files) { live(scope, job.expires); file.seal();
      file.verify(); } live(scope, job.expires); job.sealed = true; return new Snapshot(job); }
    catch (IOException | RuntimeException | Error failed) { job.failed = true; release(job); throw failed; }
  }

  Snapshot status(Scope scope, String id, long now) throws IOException {
    // A sweep that reports pending cleanup as an IOException is ignored so status can still
    // describe the job.
    thread(); try { collect(now); } catch (IOException cleanupStillPending) {}
    return new Snapshot(exact(scope, id)); }

  /**
   * Only a sealed, writable job can be claimed; the first owner wins and a repeat by the same
   * owner succeeds.
   */
  Snapshot claim(Scope scope, String id, Object owner) throws IOException {
    Job job = exact(scope, id); writable(job); if (!job.sealed) throw fail("upload_not_sealed");
    if (owner == null) throw fail("upload_assignment_owner_invalid");
    if (job.assigner != null && job.assigner != owner) {
      throw fail("upload_already_assigning"); }
    job.assigner = owner; return new Snapshot(job); }

  /**
   * Only the current assigner may cancel, and cancel's rules then apply, so a live adopted
   * retention keeps the files.
   */
  Snapshot cancelClaim(Scope scope, String id, Object owner) throws IOException {
    Job job = exact(scope, id);
    if (owner == null || job.assigner != owner) throw fail("upload_assignment_owner_changed");
    return cancel(scope, id);
  }

  /**
   * At most one lease per file: a live existing lease is returned as is, a dead one is an error
   * and is not replaced, and a new one is issued only after the leaf verifies.
   */
  ReadLease access(Scope scope, String id, int index) throws IOException {
    Job job = exact(scope, id); writable(job);
    if (!job.sealed) throw fail("upload_not_sealed"); if (index < 0 || index >= job.files.length) throw fail("upload_range_invalid");
    ReadLease lease = job.readers[index]; if (lease != null) { if (!lease.live(clock.getAsLong())) throw fail("upload_read_lease_revoked"); return lease; }
    try { job.files[index].verify(); live(scope, job.expires); lease = new ReadLease(identity, job, index); job.readers[index] = lease; return lease; }
    catch (IOException | RuntimeException | Error failed) { job.failed = true; release(job); throw failed; }
  }

  /**
   * Closing it makes every Retention bound to it dead on its next live check.
   */
  static final class RetentionOwner implements AutoCloseable {
    private final AtomicBoolean closed = new AtomicBoolean();
    boolean live() { return !closed.get(); }
    @Override public void close() { closed.set(true); }
  }

  /**
   * Once adopted, it keeps a job's files past the job's scope and deadline until its owner closes,
   * it is closed, or its leases are all revoked.
   */
  static final class Retention implements AutoCloseable {
    /**
     * abandon and adopt move only from NONE by compare-and-set; close forces ABANDONED from any
     * state.
     */
    static final int STATE_NONE = 0, STATE_ADOPTED = 1, STATE_ABANDONED = 2;
    private final Object identity; private final PickerGrant grant; private final RetentionOwner owner;
    private final Scope scope; private final String ticket, key; private final Spec[] files;
    private final long born, expires, size; private final LongSupplier clock;
    private final AtomicInteger state = new AtomicInteger(STATE_NONE);
    private volatile boolean cleaned;
    private final AtomicBoolean handed = new AtomicBoolean();
    private Retention(Object identity, Job job, PickerGrant grant, RetentionOwner owner, long now, LongSupplier clock) {
      this.identity = identity; this.grant = grant; this.owner = owner; scope = job.scope; ticket = job.id;
      key = job.key; files = job.specs.clone(); born = now; expires = job.expires; size = job.size; this.clock = clock;
    }
    Scope scope() { return scope; }
    boolean adopted() { return state.get() == STATE_ADOPTED; }
    /**
     * Adopted, owner open and now at or after born: live even after scope cancellation or expiry.
     * Unadopted with now at or after expires: dead. A reading before born is dead in both cases.
     */
    boolean live(long now) { int value = state.get(); return value != STATE_ABANDONED && owner.live()
        && now >= born && (value == STATE_ADOPTED || (scope.live() && now < expires)); }
    boolean adopt() {
      // Shares the store identity monitor with ReadLease.revokeStaging().
      synchronized (identity) { try { long first = clock.getAsLong(); if (state.get() == STATE_ADOPTED) return live(first);
        if (!live(first)) return false;
        // Every lease of the grant must be unrevoked and still bound to this retention.
        for (ReadLease read : grant.files) if (read.revoked || read.retention != this) return false;
        long after = clock.getAsLong();
        // A second reading that runs backwards or finds the retention dead refuses adoption,
        // catching expiry between the two checks.
        if (after < first || !live(after)) return false;
        // If the compare-and-set loses, another thread changed the state; adoption succeeds only
        // if that change was also an adoption.
        if (state.compareAndSet(STATE_NONE, STATE_ADOPTED)) return live(after);
        return state.get() == STATE_ADOPTED && live(after); }
      catch (RuntimeException | OutOfMemoryError unavailable) { return false; } }
    }
    void abandon() { state.compareAndSet(STATE_NONE, STATE_ABANDONED); }
    /** Marks the retention as delivered, so abandonUndelivered() leaves it alone. */
    void acknowledge() { handed.set(true); }
    /**
     * Never undoes an adoption, since abandon acts only from NONE.
     */
    void abandonUndelivered() { if (!handed.get()) abandon(); }
    /**
     * release calls this before closing leaves, so the files are never held after teardown starts.
     */
    @Override public void close() { state.set(STATE_ABANDONED); }
  }

  /** Capability for one exact sealed file; the store still rechecks readiness on each read. */
  static final class ReadLease {
    final Scope scope; final Spec file; final long expires;
    private final Object owner; private final String ticket; private final int index;
    /**
     * Holds the first claimant, set once by compare-and-set.
     */
    private final AtomicReference<Object> picker = new AtomicReference<>();
    /**
     * retain sets retention; from then on liveness follows the retention instead of the scope and
     * deadline.
     */
    private volatile Retention retention; private volatile boolean revoked;
    private ReadLease(Object owner, Job job, int index) {
      this.owner = owner; scope = job.scope; ticket = job.id; this.index = index; file = job.specs[index];
      expires = job.expires; }

    boolean live(long now) { Retention retained = retention;
      return !revoked && (retained == null ? scope.live() && now >= 0 && now < expires : retained.live(now)); }
    boolean belongs(Object candidate) { return owner == candidate; }
    /**
     * Binds the lease to the first picker that claims it. A different picker cannot
     * take over a lease that is already claimed.
     */
    boolean claimPicker(Object claimant, long now) {
      // live is checked again after the claim, so a lease that died meanwhile reports false even
      // though the claimant stays recorded.
      return claimant != null && live(now)
          && (picker.get() == claimant || picker.compareAndSet(null, claimant)) && live(now);
    }
    /**
     * Only the revoke that leaves no unrevoked lease in the grant closes the retention; with three
     * leases, the third revoke closes it.
     */
    void revoke() { revoked = true; Retention retained = retention;
      if (retained != null) { for (ReadLease read : retained.grant.files) if (!read.revoked) return;
        retained.close(); } }
    /**
     * An already-adopted retention survives; otherwise the retention is abandoned
     * and this lease is revoked.
     */
    void revokeStaging() { synchronized (owner) { Retention retained = retention;
        if (retained != null && retained.adopted()) return; if (retained != null) retained.abandon(); revoke(); }
    }
  }

  /**
   * Repeating with the same grant and owner returns the existing retention; any other pair for a
   * job that already has one conflicts.
   */
  Retention retain(PickerGrant grant, RetentionOwner owner) throws IOException {
    active(); if (grant == null || owner == null || !owner.live()) throw fail("upload_retention_owner_changed");
    if (grant.files[0].owner != identity) throw fail("upload_read_lease_invalid");
    Job job = exact(grant.files[0].scope, grant.files[0].ticket);
    if (job.retention != null) { Retention existing = job.retention;
      if (existing.grant == grant && existing.owner == owner) {
        if (job.closing || job.retired || job.failed || !existing.live(clock.getAsLong()))
          throw fail("upload_retention_retired"); return existing; }
      throw fail("upload_retention_identity_conflict"); }
    // The grant must cover every file of the job, in order, not just the first one.
    if (grant.files.length != job.readers.length) throw fail("upload_retention_manifest_invalid");
    // Each lease must be this store's current lease for file i and claimed by the grant's claim;
    // two leases for a three-file job, or swapped order, fail.
    for (int i = 0; i < grant.files.length; i++) if (grant.files[i].owner != identity
        || grant.files[i].scope != job.scope || !grant.files[i].ticket.equals(job.id)
        || grant.files[i].index != i || job.readers[i] != grant.files[i]
        || grant.files[i].picker.get() != grant.claim) throw fail("upload_retention_manifest_invalid");
    writable(job); if (!job.sealed) throw fail("upload_not_sealed");
    for (ReadLease read : grant.files) if (!read.live(clock.getAsLong())) throw fail("upload_read_lease_revoked");
    // Every leaf is verified again, with a live check after each one.
    try { for (MdoBrowserUploadFiles.Leaf file : job.files) { file.verify(); live(job.scope, job.expires); }
      // An owner closed during verification is a terminal failure for this job.
      if (!owner.live()) throw fail("upload_retention_owner_changed");
      Retention retention = new Retention(identity, job, grant, owner, clock.getAsLong(), clock);
      // From here collect and readable follow the retention rather than the job deadline.
      job.retention = retention;
      for (ReadLease read : grant.files) read.retention = retention;
      // A retention already dead at creation, for example because the owner closed, fails and
      // releases the job.
      if (!retention.live(clock.getAsLong())) throw fail("upload_retention_owner_changed");
      return retention; }
    catch (IOException | RuntimeException | Error failed) { job.failed = true; release(job); throw failed; }
  }

  /**
   * Without a retention, reads need a writable job; with one, scope, deadline and inputCancelled
   * are skipped and only the job flags, the current lease slot and lease liveness count.
   */
  private void readable(Job job, ReadLease lease) throws IOException {
    if (job.retention == null) writable(job);
    if (job.closing || job.retired || job.failed || !job.sealed || job.readers[lease.index] != lease
        || !lease.live(clock.getAsLong())) throw fail("upload_read_lease_revoked");
  }

  byte[] read(ReadLease lease, long offset, int length) throws IOException {
    active(); if (lease == null || lease.owner != identity) throw fail("upload_read_lease_invalid");
    Job job = exact(lease.scope, lease.ticket); readable(job, lease);
    // offset may equal the file size; length runs from 1 to CHUNK.
    if (offset < 0 || offset > lease.file.size || length < 1 || length > MdoBrowserUploadFiles.CHUNK) throw fail("upload_range_invalid");
    // Checked again after the read so no bytes are returned if the lease or job died meanwhile.
    try { byte[] bytes = job.files[lease.index].read(offset, length); readable(job, lease); return bytes; }
    catch (IOException | RuntimeException | Error failed) { job.failed = true; release(job); throw failed; }
  }

  Snapshot cancel(Scope scope, String id) throws IOException {
    Job job = exact(scope, id);
    // A live adopted retention keeps the files; cancellation only stops further input.
    if (job.retention != null && job.retention.adopted() && job.retention.live(clock.getAsLong())) {
      job.inputCancelled = true; return new Snapshot(job);
    }
    // Otherwise the files are released now; a failed close leaves the job closing for collect to
    // retry.
    if (!release(job)) throw fail("upload_cleanup_failed");
    return new Snapshot(job);
  }

  /** Releases the job's files regardless of any retention. */
  Snapshot releaseConfirmed(Scope scope, String id) throws IOException {
    Job job = exact(scope, id);
    // Unlike cancel, this closes even a live adopted retention.
    if (!release(job)) throw fail("upload_cleanup_failed");
    return new Snapshot(job);
  }

  static final class RetainedSnapshot {
    final String ticket, key; final long size; final Spec[] files;
    final boolean cleanupConfirmed, retained, provisional; final String state;
    RetainedSnapshot(Retention retention, long now) { ticket = retention.ticket; key = retention.key; size = retention.size;
      files = retention.files.clone(); cleanupConfirmed = retention.cleaned;
      retained = !retention.cleaned && retention.adopted() && retention.live(now);
      provisional = !retention.cleaned && !retention.adopted() && retention.live(now);
      // Precedence is released, retained, prepared; a retention neither cleaned nor live reads
      // cleanup_pending.
      state = cleanupConfirmed ? "released" : retained ? "retained" : provisional ? "prepared" : "cleanup_pending"; }
  }

  /**
   * With close true the retention is ended first; a dead retention then gets its job released, and
   * a cleaned one is reported without a table lookup.
   */
  RetainedSnapshot retained(Retention retention, boolean close) throws IOException {
    active(); if (retention == null || retention.identity != identity) throw fail("upload_retention_invalid");
    if (!retention.cleaned) { Job job = exact(retention.scope, retention.ticket);
      if (job.retention != retention) throw fail("upload_retention_invalid");
      if (close) retention.close(); if (!retention.live(clock.getAsLong()) && !release(job)) throw fail("upload_cleanup_failed"); }
    return new RetainedSnapshot(retention, clock.getAsLong());
  }

  void collect(long now) throws IOException {
    thread(); boolean clean = true;
    for (int i = 0; i < jobs.length; i++) { Job job = jobs[i]; if (job == null) continue;
      // A retained job follows its retention's liveness instead of the job deadline.
      boolean expired = job.closing || (job.retention != null
          ? !job.retention.live(now) : !job.scope.live() || now >= job.expires);
      // A failed release is remembered so the sweep reports upload_cleanup_failed after visiting
      // every slot.
      if (expired && !release(job)) clean = false;
      // A retired job keeps its slot while its scope lives, so status and a repeated begin still
      // see it; the slot frees once the scope is cancelled.
      if (job.retired && !job.scope.live()) jobs[i] = null; }
    // Failed creations held by files are collected too, and a failure there also marks the sweep
    // unclean.
    try { files.collectFailed(); } catch (IOException stillPinned) { clean = false; }
    if (!clean) throw fail("upload_cleanup_failed");
  }

  /**
   * Thread-checked pass-through to the file layer's accounting.
   */
  int reservations() { thread(); return files.reservations(); }
  long reservedBytes() { thread(); return files.reservedBytes(); }

  @Override public void close() throws IOException {
    // closed is set before teardown, so later calls are refused even if cleanup fails.
    thread(); closed = true; boolean clean = true;
    for (Job job : jobs) if (job != null && !release(job)) clean = false;
    // files is closed only when every job released cleanly.
    if (!clean) throw fail("upload_cleanup_failed"); files.close();
  }

  static final class Snapshot {
    final String ticket, key, state; final long navigation, expires, size; final Spec[] files;
    final long[] received; final boolean sealed, retained, cleanupConfirmed;
    /**
     * Arrays are copied so callers cannot change job state through a snapshot.
     */
    Snapshot(Job job) { ticket = job.id; key = job.key; navigation = job.scope.navigation;
      expires = job.expires; size = job.size; files = job.specs.clone(); received = job.received.clone();
      // A sealed job that later failed or began closing reports sealed false and state failed or
      // cleanup_pending.
      sealed = job.sealed && !job.failed && !job.closing && !job.retired;
      retained = job.retention != null && job.retention.adopted() && !job.retired && !job.closing;
      state = job.retired ? "released" : job.closing ? "cleanup_pending" : job.failed ? "failed" : retained
          ? "retained" : sealed ? "sealed" : "receiving";
      cleanupConfirmed = job.retired; }
  }
}
