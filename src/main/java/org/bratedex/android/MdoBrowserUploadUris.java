/*
 * Maps random UUID tokens to upload read leases, with up to 16 grants, and tracks descriptor
 * sessions on them, up to 64. An Entry pairs a token with its lease and cached name and size. It
 * stays live only while the registry is open, the queue is ready, the entry is not revoked and the
 * lease is live by the injected clock; collect drops dead entries lazily. A Session moves from
 * RESERVED to OPENING to RETURNED, and ends as RELEASED with its slot freed or as UNCERTAIN with
 * its slot kept. While any session is UNCERTAIN, reserve refuses new ones.
 */
package org.bratedex.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

final class MdoBrowserUploadUris implements AutoCloseable {
  static final int GRANTS = 16;
  static final int DESCRIPTORS = 64;
  static final int REQUEST_BYTES = 1048576;

  private static final int RESERVED = 0;
  private static final int OPENING = 1;
  private static final int RETURNED = 2;
  private static final int UNCERTAIN = 3;
  private static final int RELEASED = 4;

  final static class FileInfo {
    final String name;
    final long size;

    private FileInfo(MdoBrowserUploadStore.ReadLease lease) {
      name = lease.file.name;
      size = lease.file.size;
    }
  }

  /**
   * Handle for one descriptor slot. Transitions go through synchronized owner methods, while phase
   * and closed are volatile so that live() can read them without the lock.
   */
  static final class Session {
    private final MdoBrowserUploadUris owner;
    private final Entry entry;
    private final int slot;
    private final AtomicBoolean reading = new AtomicBoolean();
    private volatile int phase = RESERVED;
    private volatile boolean closed;

    private Session(MdoBrowserUploadUris owner, Entry entry, int slot) {
      this.owner = owner;
      this.entry = entry;
      this.slot = slot;
    }

    boolean enter() {
      return owner.enter(this);
    }

    boolean returned() {
      return owner.returned(this);
    }

    void beforeOpenFailure() {
      owner.beforeOpenFailure(this);
    }

    void openFailure() {
      owner.openFailure(this);
    }

    void closeFailure() {
      owner.closeFailure(this);
    }

    void cancel() {
      owner.cancel(this);
    }

    void released() {
      owner.released(this);
    }

    long size() throws IOException {
      if (!live()) throw fail("upload_uri_revoked");
      return entry.info.size;
    }

    /**
     * A session can read only after enter has moved it past RESERVED, before it is closed, and
     * while its entry is live.
     */
    private boolean live() {
      return !closed && (phase == OPENING || phase == RETURNED) && owner.live(entry);
    }

    /**
     * deadline is in milliseconds and must be between 1 and 5000. length may exceed neither output
     * nor 1 MiB. Only one read per session runs at a time; a concurrent call fails with
     * upload_proxy_read_busy instead of waiting.
     */
    int read(long offset, int length, byte[] output, int deadline) throws IOException {
      if (
          offset < 0
              || length < 0
              || output == null
              || length > output.length
              || length > REQUEST_BYTES
              || deadline < 1
              || deadline > 5_000) {
        throw fail("upload_range_invalid");
      }
      if (!reading.compareAndSet(false, true)) {
        throw fail("upload_proxy_read_busy");
      }
      var complete = false;
      try {
        var limit = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(deadline);
        if (!live()) throw fail("upload_uri_revoked");
        // Reading at or past the end returns 0; otherwise the count is clipped to the file. For
        // example, with size 100, offset 90 and length 50, count is 10.
        var count = offset >= entry.info.size ? 0 : (int) Math.min(length, entry.info.size - offset);
        var copied = 0;
        while (copied < count) {
          if (!live()) throw fail("upload_uri_revoked");
          var remaining = limit - System.nanoTime();
          if (remaining <= 0) throw fail("upload_read_timeout");
          // Each queue call gets the time that is left, clamped to 1–5000 ms. For example, 2.4 ms
          // left truncates to 2, and 0.4 ms left becomes 1.
          var wait = (int) Math.max(1L, Math.min(5_000L, TimeUnit.NANOSECONDS.toMillis(remaining)));
          var chunk = Math.min(MdoBrowserUploadFiles.CHUNK, count - copied);
          var read = owner.queue.read(entry.lease, offset + copied, chunk, wait);
          // A reply of any length other than the requested chunk is treated as a failure rather
          // than partially copied.
          if (read.length != chunk) throw fail("upload_proxy_read_unconfirmed");
          // Liveness is checked again after the queue call, so no bytes are copied out if the
          // grant was revoked while the read was waiting.
          if (!live()) throw fail("upload_uri_revoked");
          System.arraycopy(read, 0, output, copied, chunk);
          copied += chunk;
        }
        if (!live()) throw fail("upload_uri_revoked");
        if (limit - System.nanoTime() <= 0) throw fail("upload_read_timeout");
        complete = true;
        return count;
      } finally {
        // On any failure the first length bytes of output are zeroed, so no partial data is left
        // for the caller. reading is cleared last so that a new read can start.
        if (!complete) Arrays.fill(output, 0, length, (byte) 0);
        reading.set(false);
      }
    }
  }

  private final static class Entry {
    final String token = UUID.randomUUID().toString();
    final MdoBrowserUploadStore.ReadLease lease;
    final FileInfo info;
    volatile boolean revoked;

    Entry(MdoBrowserUploadStore.ReadLease lease) {
      this.lease = lease;
      this.info = new FileInfo(lease);
    }
  }

  private final MdoBrowserUploadQueue queue;
  private final LongSupplier clock;
  /**
   * Fixed slot arrays in which null means free. Entry slots are reused after collect, and session
   * slots after released.
   */
  private final Entry[] entries = new Entry[GRANTS];
  private final Session[] sessions = new Session[DESCRIPTORS];
  private volatile boolean closed;

  MdoBrowserUploadUris(MdoBrowserUploadQueue queue, LongSupplier clock) {
    if (queue == null || clock == null) throw new IllegalArgumentException("Missing URI ownership");
    this.queue = queue;
    this.clock = clock;
  }

  private static MdoBrowserUploadFiles.Failure fail(String code) {
    return new MdoBrowserUploadFiles.Failure(code);
  }

  /**
   * Accepts only lowercase hex in the 8-4-4-4-12 layout, which matches what UUID.toString
   * produces.
   */
  static boolean token(String value) {
    return value != null
        && value.length() == 36
        && value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
  }

  private boolean live(Entry entry) {
    return !closed && queue.ready() && !entry.revoked && entry.lease.live(clock.getAsLong());
  }

  /**
   * Each dead entry is marked revoked before its slot is cleared, so sessions still holding that
   * entry see it as not live.
   */
  private void collect() {
    for (var i = 0; i < entries.length; i++) {
      if (entries[i] != null && !live(entries[i])) {
        entries[i].revoked = true;
        entries[i] = null;
      }
    }
  }

  private Entry find(String token) throws IOException {
    if (closed) throw fail("upload_uri_closed");
    if (!token(token)) throw fail("upload_uri_invalid");
    collect();
    for (var entry : entries) if (entry != null && entry.token.equals(token)) return entry;
    throw fail("upload_uri_not_found");
  }

  /**
   * Publishing the same lease twice returns the existing token instead of taking a second slot.
   * The call fails with upload_uri_limit only when all 16 slots still hold live entries after
   * collect.
   */
  synchronized String publish(MdoBrowserUploadStore.ReadLease lease) throws IOException {
    if (closed) throw fail("upload_uri_closed");
    if (!queue.ready()) throw fail("upload_worker_closed");
    if (!queue.owns(lease)) throw fail("upload_read_lease_invalid");
    if (!lease.live(clock.getAsLong())) throw fail("upload_read_lease_revoked");
    collect();
    for (var entry : entries) if (entry != null && entry.lease == lease) return entry.token;
    var slot = 0;
    while (slot < entries.length && entries[slot] != null) slot++;
    if (slot == entries.length) throw fail("upload_uri_limit");
    var entry = new Entry(lease);
    entries[slot] = entry;
    return entry.token;
  }

  synchronized FileInfo info(String token) throws IOException {
    return find(token).info;
  }

  synchronized Session reserve(String token) throws IOException {
    var entry = find(token);
    // A single UNCERTAIN session blocks every new reservation.
    for (var session : sessions) if (session != null && session.phase == UNCERTAIN) {
      throw fail("upload_proxy_unclean");
    }
    var slot = 0;
    while (slot < sessions.length && sessions[slot] != null) slot++;
    if (slot == sessions.length) throw fail("upload_proxy_limit");
    var session = new Session(this, entry, slot);
    sessions[slot] = session;
    return session;
  }

  /**
   * A session counts only if this registry created it and it still occupies its slot. For stale
   * handles, transitions leave the slot table untouched.
   */
  private boolean original(Session session) {
    return session.owner == this && sessions[session.slot] == session;
  }

  /**
   * When a session cannot open, a session still in RESERVED is released so that its slot frees at
   * once.
   */
  private synchronized boolean enter(Session session) {
    if (!original(session) || session.phase != RESERVED || session.closed || !live(session.entry)) {
      beforeOpenFailure(session);
      return false;
    }
    session.phase = OPENING;
    return true;
  }

  /**
   * Repeated calls are harmless once the session is RETURNED. On failure the session is marked
   * closed but keeps its slot.
   */
  private synchronized boolean returned(Session session) {
    if (!original(session) || session.closed || !live(session.entry)) {
      session.closed = true;
      return false;
    }
    if (session.phase == RETURNED) return true;
    if (session.phase != OPENING) {
      session.closed = true;
      return false;
    }
    session.phase = RETURNED;
    return true;
  }

  private synchronized void beforeOpenFailure(Session session) {
    if (original(session) && session.phase == RESERVED) released(session);
  }

  /**
   * An open or close that failed midway leaves the descriptor state unknown, so the slot is kept
   * as UNCERTAIN instead of being freed.
   */
  private synchronized void openFailure(Session session) {
    if (original(session) && session.phase == OPENING) {
      session.closed = true;
      session.phase = UNCERTAIN;
    }
  }

  private synchronized void closeFailure(Session session) {
    if (original(session) && (session.phase == OPENING || session.phase == RETURNED)) {
      session.closed = true;
      session.phase = UNCERTAIN;
    }
  }

  /**
   * Only a RESERVED session is freed here. An OPENING or RETURNED session is just marked closed
   * and keeps its slot.
   */
  private synchronized void cancel(Session session) {
    session.closed = true;
    if (original(session) && session.phase == RESERVED) released(session);
  }

  private synchronized void released(Session session) {
    session.closed = true;
    if (original(session)) {
      session.phase = RELEASED;
      sessions[session.slot] = null;
    }
  }

  /**
   * Revokes both the entry and its underlying lease; collect then frees the entry's slot because
   * the entry is no longer live.
   */
  synchronized void revoke(String token) throws IOException {
    var entry = find(token);
    entry.revoked = true;
    entry.lease.revoke();
    collect();
  }

  /**
   * The count is taken after collect, so expired leases are not included.
   */
  synchronized int grants() {
    collect();
    var count = 0;
    for (var entry : entries) if (entry != null) count++;
    return count;
  }

  synchronized int descriptors() {
    var count = 0;
    for (var session : sessions) if (session != null) count++;
    return count;
  }

  synchronized int uncertain() {
    var count = 0;
    for (var session : sessions) if (session != null && session.phase == UNCERTAIN) count++;
    return count;
  }

  @Override
  public synchronized void close() {
    if (closed) return;
    closed = true;
    for (var entry : entries) if (entry != null) {
      entry.revoked = true;
      entry.lease.revoke();
    }
    collect();
    for (var session : sessions) if (session != null) {
      session.closed = true;
      if (session.phase == RESERVED) released(session);
    }
  }
}
