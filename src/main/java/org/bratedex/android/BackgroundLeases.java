/*
 * Tracks timed leases as a map from id to absolute deadline and drives a holder from it. Every
 * acquire, renew, release and expiry first drops deadlines at or before now. Then update holds the
 * driver until the latest deadline and schedules the expiry callback for the earliest one, or
 * releases it when none remain. Any driver failure drops all leases and releases the driver, and
 * after close every call does nothing.
 */
package org.bratedex.android;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

/** Bounded set of timed leases that keep the driver held until the latest one expires. */
final class BackgroundLeases {
  static final int MAX_DURATION = 60_000, MAX_LEASES = 16;
  /**
   * Static, so ids are unique across all instances and never reused; once it reaches
   * Long.MAX_VALUE, acquire always fails.
   */
  private static final AtomicLong sequence = new AtomicLong();

  interface Driver {
    void hold(long duration);
    void release();
    long now();
    boolean schedule(Runnable runnable, long delay);
    void unschedule(Runnable runnable);
  }

  private final HashMap<Long, Long> deadlines = new HashMap<>();
  /**
   * One Runnable instance, so unschedule matches the object that schedule was given.
   */
  private final Runnable expiry = this::expire;
  private final Driver driver;
  private boolean closed;

  BackgroundLeases(Driver target) { driver = target; }

  private void prune(long now) {
    Iterator<Long> iterator = deadlines.values().iterator();
    while (iterator.hasNext()) if (iterator.next() <= now) iterator.remove();
  }

  private void clear() {
    deadlines.clear();
    try { driver.unschedule(expiry); } catch (RuntimeException ignored) {}
    try { driver.release(); } catch (RuntimeException ignored) {}
  }

  private boolean update(long now) {
    try {
      driver.unschedule(expiry);
      if (deadlines.isEmpty()) { driver.release(); return true; }
      long first = Long.MAX_VALUE, last = 0L;
      for (long deadline : deadlines.values()) {
        first = Math.min(first, deadline);
        last = Math.max(last, deadline);
      }
      // Example: with now 1000 and deadlines 5000 and 9000, this holds for 8000 and schedules the
      // expiry after 4000.
      driver.hold(Math.max(1L, last - now));
      if (!driver.schedule(expiry, Math.max(1L, first - now)))
        throw new IllegalStateException("scheduler stopped");
      return true;
    } catch (RuntimeException error) {
      clear();
      return false;
    }
  }

  synchronized long acquire(int requested) {
    if (closed || !valid(requested)) return 0L;
    long now = driver.now();
    prune(now);
    // The second test keeps now + requested from overflowing a long.
    if (deadlines.size() >= MAX_LEASES || now > Long.MAX_VALUE - requested) {
      update(now);
      return 0L;
    }
    long id;
    do {
      long last = sequence.get();
      if (last == Long.MAX_VALUE) {
        update(now);
        return 0L;
      }
      id = last + 1L;
      // Compare-and-set retries if another instance took the same value; 0 stays free to signal
      // failure.
      if (sequence.compareAndSet(last, id)) break;
    } while (true);
    deadlines.put(id, now + requested);
    return update(now) ? id : 0L;
  }

  synchronized boolean renew(long id, int requested) {
    if (closed || id <= 0 || !valid(requested)) return false;
    long now = driver.now();
    prune(now);
    // Unknown or already expired ids fail, but update still runs so the pruning reaches the
    // driver.
    if (!deadlines.containsKey(id) || now > Long.MAX_VALUE - requested) {
      update(now);
      return false;
    }
    deadlines.put(id, now + requested);
    return update(now);
  }

  synchronized void release(long id) {
    if (closed || id <= 0) return;
    long now = driver.now();
    prune(now);
    deadlines.remove(id);
    update(now);
  }

  private synchronized void expire() {
    if (closed) return;
    long now = driver.now();
    prune(now);
    update(now);
  }

  synchronized void close() {
    closed = true;
    clear();
  }

  /**
   * Inclusive range: 1000 and 60000 pass, 999 and 60001 fail.
   */
  private boolean valid(int duration) {
    return duration >= 1_000 && duration <= MAX_DURATION;
  }
}
