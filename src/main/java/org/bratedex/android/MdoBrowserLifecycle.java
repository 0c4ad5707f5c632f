/*
 * Keeps a registry of native browser views, keyed by string and tied to the thread that built it.
 * Each registered view gets an input binding from the factory, an epoch that rises on every
 * navigation, hidden, manual and failed flags, and a scale. Popup children pass admission, then an
 * optional construction reservation, then registration, and receive a Fresh birth record. The
 * opener claims that record once, can then prepare and commit an Independent cutover, and can
 * finally take manual control. State changes that can make an input stale go through settle, which
 * records failures. Removed popup views wait in the retiring map until viewDestroyed, and a weak
 * history refuses any view registered before.
 */
package org.bratedex.android;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.ToDoubleFunction;

/**
 * Each package-visible method calls thread() first, directly or through checkNew, so the plain
 * fields are only touched on the constructing thread.
 */
final class MdoBrowserLifecycle<T> implements AutoCloseable {
  interface Factory<T> {
    /**
     * create gets suppliers, not snapshots. The epoch supplier reads the entry's live epoch. The
     * current supplier is true only while that exact entry is registered and is not in background,
     * hidden, manual or failed.
     */
    MdoBrowserInput create(T view, LongSupplier epoch, BooleanSupplier current);
  }

  interface Invalidated<T> {
    /**
     * Called from the input's invalidation observer with the entry's epoch as it is at callback
     * time, not at registration.
     */
    void changed(String key, T view, long epoch, String reason);
  }

  // Birth record of a popup child, bound to the opener and the opener's epoch.
  static final class Fresh<T> {
    /**
     * Weak references keep a leftover birth record from holding the lifecycle or the views alive.
     * Once the lifecycle or the child is collected, current() is false.
     */
    private final WeakReference<MdoBrowserLifecycle<T>> owner;
    private final String key;
    private final WeakReference<T> view;
    private final String parentKey;
    private final WeakReference<T> parent;
    /**
     * Opener epoch at birth. popupView rejects the child once the opener has navigated past this
     * value.
     */
    private final long parentEpoch;
    /**
     * Only ever cleared. That happens on navigation before a claim, on hiding, on manual takeover,
     * on background, on retire, on viewDestroyed and on failed registration.
     */
    private final AtomicBoolean live = new AtomicBoolean(true);
    /**
     * Set only by viewDestroyed, either through the retiring map or through a construction's
     * birth.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean();
    private final AtomicBoolean humanOwned = new AtomicBoolean();
    /**
     * Set by commitIndependent. From then on, current() here is false, so claim, attached and
     * further cutovers fail.
     */
    private volatile Independent<T> independent;
    /**
     * Set by the first successful claim. attached requires it, and a second claim is rejected.
     */
    private boolean claimed;

    private Fresh(
        MdoBrowserLifecycle<T> owner,
        String key,
        T view,
        String parentKey,
        T parent,
        long parentEpoch
    ) {
      this.owner = new WeakReference<>(owner);
      this.key = key;
      this.view = new WeakReference<>(view);
      this.parentKey = parentKey;
      this.parent = new WeakReference<>(parent);
      this.parentEpoch = parentEpoch;
    }

    /**
     * Reads only atomics, the volatile field and weak references, and does not check the calling
     * thread.
     */
    boolean current() {
      return independent == null && live.get() && !destroyed.get()
          && owner.get() != null && view.get() != null;
    }

    boolean destroyed() {
      return destroyed.get();
    }

    boolean humanOwned() {
      return humanOwned.get();
    }

    /**
     * First-owner path. It succeeds once, and only while the child is still at epoch 1, that is,
     * before the child has navigated.
     */
    T claim(T opener) {
      MdoBrowserLifecycle<T> lifecycle = owner.get();
      if (lifecycle == null) {
        throw new IllegalStateException("popup_child_owner_lost");
      }
      return lifecycle.popupView(this, opener, true);
    }

    /**
     * Re-fetches a child that was already claimed. It throws before any claim.
     */
    T attached(T opener) {
      MdoBrowserLifecycle<T> lifecycle = owner.get();
      if (lifecycle == null) {
        throw new IllegalStateException("popup_child_owner_lost");
      }
      return lifecycle.popupView(this, opener, false);
    }
  }

  /**
   * Cutover token for a claimed popup child. It counts as current only after commit, and stops
   * being current when retire marks it retired, the view is destroyed or the lifecycle is
   * collected.
   */
  static final class Independent<T> {
    private final Fresh<T> birth;
    /**
     * Child epoch at preparation. commitIndependent refuses the token if the child navigated in
     * between.
     */
    private final long preparedEpoch;
    private final AtomicBoolean retired = new AtomicBoolean();

    private Independent(Fresh<T> birth, long preparedEpoch) {
      this.birth = birth;
      this.preparedEpoch = preparedEpoch;
    }

    boolean current() {
      return birth.independent == this && !retired.get() && !birth.destroyed.get()
          && birth.owner.get() != null && birth.view.get() != null;
    }

    boolean destroyed() {
      return birth.destroyed();
    }

    boolean humanOwned() {
      return birth.humanOwned();
    }

    T view() {
      MdoBrowserLifecycle<T> lifecycle = birth.owner.get();
      if (lifecycle == null) {
        throw new IllegalStateException("popup_child_owner_lost");
      }
      return lifecycle.independentView(this);
    }

    /**
     * Returns false instead of throwing when the lifecycle is gone. It accepts a busy input as
     * well as a clean one.
     */
    boolean ownsControl(T expected) {
      MdoBrowserLifecycle<T> lifecycle = birth.owner.get();
      return lifecycle != null && lifecycle.independentControlCurrent(this, expected);
    }

    void takeControl() {
      MdoBrowserLifecycle<T> lifecycle = birth.owner.get();
      if (lifecycle == null) {
        throw new IllegalStateException("popup_child_owner_lost");
      }
      lifecycle.takeIndependentControl(this);
    }
  }

  /**
   * One-shot request to measure a view's first scale. It stays valid only while its entry keeps
   * the same epoch, still points to this request and has no finite scale.
   */
  static final class InitialScale<T> {
    private final WeakReference<MdoBrowserLifecycle<T>> owner;
    private final WeakReference<T> view;
    private final String key;
    final long epoch;
    /**
     * Set by cancel or by a measurement that throws. A cancelled request is never current again.
     */
    private boolean cancelled;
    /**
     * Once submitted, cancel leaves the entry linked to this request, so complete can still find
     * and unlink it.
     */
    private boolean submitted;

    private InitialScale(
        MdoBrowserLifecycle<T> owner,
        String key,
        T view,
        long epoch
    ) {
      this.owner = new WeakReference<>(owner);
      this.view = new WeakReference<>(view);
      this.key = key;
      this.epoch = epoch;
    }

    /**
     * Calls lifecycle.thread(), so a request checked off the owning thread throws.
     */
    private boolean current() {
      MdoBrowserLifecycle<T> lifecycle = owner.get();
      T nativeView = view.get();
      if (lifecycle == null || nativeView == null) return false;
      lifecycle.thread();
      MdoBrowserLifecycle<T>.Entry entry = lifecycle.current(key, nativeView);
      return !cancelled && entry != null && entry.epoch == epoch
          && entry.initialScale == this && !Double.isFinite(entry.scale);
    }

    boolean forView(T nativeView) {
      return view.get() == nativeView && current();
    }

    T currentView() {
      return current() ? view.get() : null;
    }

    /**
     * Accepts at most once. A stale or mismatched view cancels the request, and the caller must
     * ask initialScale for a new one.
     */
    boolean submit(T nativeView) {
      if (submitted) return false;
      if (!forView(nativeView)) {
        cancel();
        return false;
      }
      submitted = true;
      return true;
    }

    /**
     * Without the lifecycle or the view, only the flag is set.
     */
    void cancel() {
      MdoBrowserLifecycle<T> lifecycle = owner.get();
      T nativeView = view.get();
      if (lifecycle == null || nativeView == null) {
        cancelled = true;
        return;
      }
      lifecycle.thread();
      cancelled = true;
      MdoBrowserLifecycle<T>.Entry entry = lifecycle.current(key, nativeView);
      if (entry == null || entry.initialScale != this) return;
      // Clears the want only if it still names this request's epoch, so a newer want recorded by
      // initialScale survives.
      if (entry.scaleWantedEpoch == epoch) entry.scaleWantedEpoch = 0L;
      if (!submitted) entry.initialScale = null;
    }

    // Applies the measured scale and, if a scale is still wanted, returns the next request.
    InitialScale<T> complete(ToDoubleFunction<? super T> measure) {
      MdoBrowserLifecycle<T> lifecycle = owner.get();
      T nativeView = view.get();
      if (lifecycle == null || nativeView == null) return null;
      lifecycle.thread();
      MdoBrowserLifecycle<T>.Entry entry = lifecycle.current(key, nativeView);
      // Another request or a re-registered key owns the entry now, so nothing here is cleared.
      if (entry == null || entry.initialScale != this) return null;
      double scale = Double.NaN;
      boolean measured = false;
      // A throwing measure cancels the request and leaves measured false, so no scale is applied.
      if (current()) {
        try {
          scale = measure.applyAsDouble(nativeView);
          measured = true;
        } catch (RuntimeException ignored) {
          cancelled = true;
        }
      }
      // Rechecked because measure may navigate, rescale or remove the view. A stale result is
      // dropped.
      boolean stillCurrent = measured && current();
      entry = lifecycle.current(key, nativeView);
      if (entry == null || entry.initialScale != this) return null;
      // Unlinking first means scaleChanged finds no request to cancel and does not touch this one.
      entry.initialScale = null;
      if (entry.scaleWantedEpoch == epoch) entry.scaleWantedEpoch = 0L;
      if (stillCurrent) lifecycle.scaleChanged(key, nativeView, scale);
      entry = lifecycle.current(key, nativeView);
      // Example: this request was submitted at epoch 1, a navigation moved the entry to epoch 2,
      // and initialScale was called again. That call stored a want of 2 but returned null, because
      // this request was submitted. Here nothing is measured, the want 2 is kept since it differs
      // from 1, and a fresh request for epoch 2 is returned.
      if (entry != null && entry.scaleWantedEpoch == entry.epoch
          && !Double.isFinite(entry.scale)) {
        return lifecycle.initialScale(key, nativeView);
      }
      return null;
    }
  }

  // Reservation for a popup child whose native view is still being constructed.
  static final class Construction<T> {
    private final WeakReference<MdoBrowserLifecycle<T>> owner;
    private final String key;
    private final String parentKey;
    private final WeakReference<T> parent;
    /**
     * Opener epoch at reservation. start and putPopup both require the opener to still be at it.
     */
    private final long epoch;
    /**
     * Set by start, which must happen before putPopup accepts a view.
     */
    private boolean started;
    /**
     * Set by cancelBeforeStart or by viewDestroyed. A disposed reservation can neither start nor
     * bind.
     */
    private boolean disposed;
    /**
     * Holds the child view from the moment putPopup attaches it until registration completes or
     * viewDestroyed clears it.
     */
    private T nativeView;
    private Fresh<T> birth;

    private Construction(
        MdoBrowserLifecycle<T> owner,
        String key,
        String parentKey,
        T parent,
        long epoch
    ) {
      this.owner = new WeakReference<>(owner);
      this.key = key;
      this.parentKey = parentKey;
      this.parent = new WeakReference<>(parent);
      this.epoch = epoch;
    }

    boolean started() {
      MdoBrowserLifecycle<T> lifecycle = owner.get();
      if (lifecycle != null) lifecycle.thread();
      return started;
    }

    /**
     * Fails if the lifecycle is closed, this was already started or disposed, or it is no longer
     * the reservation for its key. It also fails if the opener has navigated, failed, been hidden
     * or gone manual, or the lifecycle is in background.
     */
    void start() {
      MdoBrowserLifecycle<T> lifecycle = owner.get();
      if (lifecycle == null) {
        throw new IllegalStateException("Native constructor owner lost");
      }
      lifecycle.thread();
      MdoBrowserLifecycle<T>.Entry opener = lifecycle.current(parentKey, parent.get());
      if (lifecycle.closed || started || disposed
          || lifecycle.constructing.get(key) != this || opener == null
          || opener.epoch != epoch || opener.failed || opener.hidden
          || opener.manual || lifecycle.background) {
        throw new IllegalStateException("Native constructor unavailable");
      }
      started = true;
    }

    /**
     * Only legal before start. The reservation is removed only if it still holds the key. With the
     * lifecycle gone this does nothing, and disposed stays false.
     */
    void cancelBeforeStart() {
      MdoBrowserLifecycle<T> lifecycle = owner.get();
      if (lifecycle == null) return;
      lifecycle.thread();
      if (started) {
        throw new IllegalStateException("Native constructor already started");
      }
      if (lifecycle.constructing.get(key) == this) lifecycle.constructing.remove(key);
      disposed = true;
    }

    boolean destroyed() {
      MdoBrowserLifecycle<T> lifecycle = owner.get();
      if (lifecycle != null) lifecycle.thread();
      return disposed || (birth != null && birth.destroyed());
    }
  }

  private final Factory<T> factory;
  private final Invalidated<T> invalidated;
  /**
   * Insertion ordered. Parent lookups scan in this order and take the first entry whose view is
   * the parent.
   */
  private final Map<String, Entry> entries = new LinkedHashMap<>();
  // Popup children that are not (or no longer) registered but whose native view still exists.
  private final Map<T, Fresh<T>> retiring =
      new IdentityHashMap<>();
  /**
   * Weak records of every view ever registered. Records of collected views are pruned inside
   * remember, and at most 256 live records are allowed.
   */
  private final List<History> history = new ArrayList<>();
  /**
   * Pending popup reservations by key. They count toward the eight-view limit and block their key.
   */
  private final Map<String, Construction<T>> constructing = new LinkedHashMap<>();
  /**
   * The thread that constructed the lifecycle becomes the only thread allowed to use it.
   */
  private final Thread owner = Thread.currentThread();
  /**
   * One-way. Once closed, current() returns null for every key.
   */
  private boolean closed;
  /**
   * While true, popup admission and binding fail and every input's current supplier reports false.
   */
  private boolean background;
  /**
   * Sticky. After any failed cleanup, cleanupConfirmed stays false.
   */
  private boolean cleanupFailed;

  MdoBrowserLifecycle(Factory<T> factory) {
    this(factory, (key, view, epoch, reason) -> {});
  }

  MdoBrowserLifecycle(Factory<T> factory, Invalidated<T> invalidated) {
    if (factory == null || invalidated == null) {
      throw new IllegalArgumentException("Missing native input factory/observer");
    }
    this.factory = factory;
    this.invalidated = invalidated;
  }

  private void thread() {
    if (Thread.currentThread() != owner) {
      throw new IllegalStateException("Browser lifecycle requires its owning UI thread");
    }
  }

  /**
   * Matches by view identity. A key re-registered with another view yields null, so handles bound
   * to the old view stop working.
   */
  private Entry current(String key, T nativeView) {
    Entry entry = entries.get(key);
    return closed || entry == null || entry.view != nativeView ? null : entry;
  }

  boolean owns(String key, T nativeView) {
    thread();
    return current(key, nativeView) != null;
  }

  /**
   * Example: 5 registered, 2 retiring and 1 reserved give 8, so checkNew rejects any further key.
   */
  int size() {
    thread();
    return entries.size() + retiring.size() + constructing.size();
  }

  T get(String key) {
    thread();
    Entry entry = entries.get(key);
    return entry == null ? null : entry.view;
  }

  /**
   * Returns registered views, retiring views and reservations that still hold a view. A
   * reservation keeps its view when its opener check failed after the view was attached, until
   * viewDestroyed clears it.
   */
  List<T> values() {
    thread();
    List<T> out = new ArrayList<>();
    for (Entry entry : entries.values()) out.add(entry.view);
    out.addAll(retiring.keySet());
    for (Construction<T> construction : constructing.values()) {
      if (construction.nativeView != null) out.add(construction.nativeView);
    }
    return out;
  }

  /**
   * The key must be 1 to 100 characters long and unused among registered, reserved and retiring
   * views.
   */
  void checkNew(String key) {
    thread();
    if (closed) throw new IllegalStateException("Browser lifecycle closed");
    if (key == null || key.isEmpty() || key.length() > 100) {
      throw new IllegalArgumentException("Invalid native view binding");
    }
    if (entries.containsKey(key)) {
      throw new IllegalStateException("Browser identity is already owned");
    }
    if (constructing.containsKey(key)) {
      throw new IllegalStateException("Native browser constructor is pending");
    }
    for (Fresh<T> retired : retiring.values()) {
      if (retired.key.equals(key)) {
        throw new IllegalStateException("Native browser identity is retiring");
      }
    }
    if (size() >= 8) {
      throw new IllegalStateException("Native browser view limit reached (8)");
    }
  }

  // Records every registered native view weakly so a view is never bound twice.
  private void remember(T nativeView, Fresh<T> fresh) {
    if (nativeView == null) {
      throw new IllegalArgumentException("Invalid native view binding");
    }
    Iterator<History> cursor = history.iterator();
    while (cursor.hasNext()) {
      T prior = cursor.next().view.get();
      // Collected views are dropped here, so the 256 cap counts only views still reachable.
      if (prior == null) cursor.remove();
      else if (prior == nativeView) {
        throw new IllegalStateException("Native view was already registered");
      }
    }
    if (history.size() >= 256) {
      throw new IllegalStateException("Native view history limit reached");
    }
    history.add(new History(nativeView, fresh));
  }

  /**
   * Registers a view with no birth record, so it is never parked in retiring.
   */
  void put(String key, T nativeView) {
    put(key, nativeView, null);
  }

  /**
   * Finds the opener by identity. Unlike popupAdmission, this path does not check the opener's
   * failed, hidden, manual or background state; popupView checks those at claim time.
   */
  Fresh<T> putPopup(String key, T parent, T nativeView) {
    thread();
    Entry opener = null;
    String parentKey = null;
    for (Map.Entry<String, Entry> candidate : entries.entrySet()) {
      if (candidate.getValue().view == parent) {
        parentKey = candidate.getKey();
        opener = candidate.getValue();
        break;
      }
    }
    if (opener == null || parent == nativeView) {
      throw new IllegalStateException("popup_child_opener_invalid");
    }
    Fresh<T> birth = new Fresh<>(
        this, key, nativeView, parentKey, parent, opener.epoch);
    put(key, nativeView, birth);
    return birth;
  }

  /**
   * An unregistered parent leaves parentReady false and is rejected like an unusable one.
   */
  void popupAdmission(String key, T parent) {
    checkNew(key);
    boolean parentReady = false;
    for (Entry opener : entries.values()) {
      if (opener.view == parent) {
        parentReady = !background && !opener.failed && !opener.hidden
            && !opener.manual;
        break;
      }
    }
    if (!parentReady) throw new IllegalStateException("popup_child_opener_invalid");
  }

  /**
   * After this, the caller must call start and then putPopup, or call cancelBeforeStart, to free
   * the key slot.
   */
  Construction<T> reservePopup(String key, T parent) {
    popupAdmission(key, parent);
    for (Map.Entry<String, Entry> candidate : entries.entrySet()) {
      if (candidate.getValue().view == parent) {
        Construction<T> construction = new Construction<>(
            this, key, candidate.getKey(), parent, candidate.getValue().epoch);
        constructing.put(key, construction);
        return construction;
      }
    }
    throw new IllegalStateException("popup_child_opener_invalid");
  }

  Fresh<T> putPopup(Construction<T> construction, T nativeView) {
    thread();
    if (construction == null || construction.owner.get() != this
        || !construction.started || construction.disposed
        || constructing.get(construction.key) != construction
        || construction.nativeView != null || nativeView == null
        || nativeView == construction.parent.get()) {
      throw new IllegalStateException("Native constructor binding invalid");
    }
    // Checked again before the view is attached, so a reused view never enters the reservation.
    for (History prior : history) {
      if (prior.view.get() == nativeView) {
        throw new IllegalStateException("Native view was already registered");
      }
    }
    // Stored before the opener check. If that check throws, the reservation still holds the view,
    // and viewDestroyed can dispose both.
    construction.nativeView = nativeView;
    Entry opener = current(construction.parentKey, construction.parent.get());
    if (opener == null || opener.epoch != construction.epoch || opener.failed
        || opener.hidden || opener.manual || background) {
      throw new IllegalStateException("popup_child_opener_invalid");
    }
    Fresh<T> birth = new Fresh<>(this, construction.key, nativeView,
        construction.parentKey, opener.view, construction.epoch);
    construction.birth = birth;
    put(construction.key, nativeView, birth, construction);
    return birth;
  }

  private void put(String key, T nativeView, Fresh<T> birth) {
    put(key, nativeView, birth, null);
  }

  private void put(
      String key,
      T nativeView,
      Fresh<T> birth,
      Construction<T> construction
  ) {
    // Reservations skip checkNew because they already hold the key slot and already count toward
    // the limit.
    if (construction == null) checkNew(key);
    else if (closed || constructing.get(key) != construction
        || construction.nativeView != nativeView) {
      throw new IllegalStateException("Native constructor binding lost");
    }
    remember(nativeView, birth);
    Entry entry = new Entry(nativeView);
    entry.fresh = birth;
    // During factory.create a popup child is parked in retiring. If creation fails, the native
    // view stays tracked there until viewDestroyed; it leaves only after registration succeeds.
    if (birth != null) retiring.put(nativeView, birth);
    if (construction != null) {
      constructing.remove(key);
      construction.nativeView = null;
    }
    try {
      entry.input = factory.create(
          nativeView,
          () -> entry.epoch,
          () -> current(key, nativeView) == entry && !background
              && !entry.hidden && !entry.manual && !entry.failed);
      if (entry.input == null) {
        throw new IllegalStateException("Missing native input binding");
      }
    // Rechecked because factory code may close the lifecycle, register the key or kill the birth
    // record while it runs.
    if (closed || entries.containsKey(key)
        || (birth != null && (!birth.current()
        || retiring.get(nativeView) != birth))) {
        throw new IllegalStateException(
            "Native view binding changed during creation");
      }
      // The observer is installed only after those checks. It reads the entry's epoch on each
      // callback.
      entry.input.observeInvalidation(reason ->
          invalidated.changed(key, nativeView, entry.epoch, reason));
      entries.put(key, entry);
      if (birth != null) retiring.remove(nativeView);
    } catch (RuntimeException | Error failure) {
      if (birth != null) birth.live.set(false);
      if (entry.input != null) {
        try {
          entry.input.close();
        } catch (RuntimeException | Error ignored) {
          cleanupFailed = true;
        }
      }
      throw failure;
    }
  }

  private T popupView(Fresh<T> birth, T parent, boolean firstOwner) {
    thread();
    T child = birth.view.get();
    T opener = birth.parent.get();
    Entry currentChild = current(birth.key, child);
    Entry currentParent = current(birth.parentKey, opener);
    if (birth.owner.get() != this || !birth.current() || parent == null
        || opener != parent || currentChild == null
        || currentChild.fresh != birth || currentParent == null
        || currentParent.epoch != birth.parentEpoch || currentParent.failed
        || currentParent.hidden || currentParent.manual || currentChild.failed
        || currentChild.hidden || currentChild.manual || background
        || (firstOwner && (birth.claimed || currentChild.epoch != 1L))
        || (!firstOwner && !birth.claimed)) {
      throw new IllegalStateException("popup_child_owner_lost");
    }
    if (firstOwner) birth.claimed = true;
    return child;
  }

  /**
   * Needs a claimed, current child whose input is neither busy nor unconfirmed. The token records
   * the child's epoch at this point.
   */
  Independent<T> prepareIndependent(Fresh<T> birth, T parent, T child) {
    thread();
    if (birth == null || popupView(birth, parent, false) != child) {
      throw new IllegalStateException("popup_child_owner_lost");
    }
    Entry entry = current(birth.key, child);
    if (entry.input.busy() || !entry.input.cleanupConfirmed()) {
      throw new IllegalStateException("popup_child_input_busy");
    }
    return new Independent<>(birth, entry.epoch);
  }

  void commitIndependent(Independent<T> cutover, T parent, T child) {
    thread();
    if (cutover == null
        || popupView(cutover.birth, parent, false) != child) {
      throw new IllegalStateException("popup_child_owner_lost");
    }
    Entry entry = current(cutover.birth.key, child);
    // Rejects the commit if the child navigated since prepare, or its input became busy or
    // unclean.
    if (entry.epoch != cutover.preparedEpoch || entry.input.busy()
        || !entry.input.cleanupConfirmed()) {
      throw new IllegalStateException("popup_child_owner_lost");
    }
    cutover.birth.independent = cutover;
  }

  private T independentView(Independent<T> cutover) {
    thread();
    Fresh<T> birth = cutover.birth;
    T child = birth.view.get();
    Entry entry = current(birth.key, child);
    // Unlike independentControlCurrent, this requires a clean input; a merely busy input is not
    // enough.
    if (!cutover.current() || entry == null || entry.fresh != birth
        || entry.failed || entry.hidden || entry.manual || background
        || !entry.input.cleanupConfirmed()) {
      throw new IllegalStateException("popup_child_owner_lost");
    }
    return child;
  }

  private boolean independentControlCurrent(Independent<T> cutover, T child) {
    thread();
    if (cutover == null || child == null) return false;
    Fresh<T> birth = cutover.birth;
    Entry entry = current(birth.key, child);
    return cutover.current() && birth.view.get() == child && entry != null
        && entry.fresh == birth && !entry.failed && !entry.hidden
        && !entry.manual && !background
        && (entry.input.busy() || entry.input.cleanupConfirmed());
  }

  /**
   * Goes through manual, which marks the record human-owned and invalidates the input. It then
   * verifies that settle did not fail the entry.
   */
  private void takeIndependentControl(Independent<T> cutover) {
    thread();
    if (cutover == null || cutover.birth.humanOwned()) {
      throw new IllegalStateException("popup_child_owner_lost");
    }
    T child = independentView(cutover);
    Fresh<T> birth = cutover.birth;
    manual(birth.key, child, true);
    Entry entry = current(birth.key, child);
    if (entry == null || entry.fresh != birth || !entry.manual
        || !birth.humanOwned() || birth.destroyed() || entry.failed) {
      throw new IllegalStateException("popup_child_owner_lost");
    }
  }

  /**
   * The caller must call remove first. Otherwise this throws and no state changes.
   */
  void viewDestroyed(T nativeView) {
    thread();
    for (Entry entry : entries.values()) {
      if (entry.view == nativeView) {
        throw new IllegalStateException("Native view is still registered");
      }
    }
    // Destroyed views are only flagged in history, so nativeDestroyed can still answer and the
    // view stays barred from registration.
    for (History entry : history) {
      if (entry.view.get() == nativeView) entry.destroyed = true;
    }
    Fresh<T> retired = retiring.remove(nativeView);
    if (retired != null) {
      retired.live.set(false);
      retired.destroyed.set(true);
    }
    Iterator<Construction<T>> pending =
        constructing.values().iterator();
    while (pending.hasNext()) {
      Construction<T> construction = pending.next();
      if (construction.nativeView == nativeView) {
        construction.disposed = true;
        construction.nativeView = null;
        if (construction.birth != null) {
          construction.birth.live.set(false);
          construction.birth.destroyed.set(true);
        }
        pending.remove();
      }
    }
  }

  /**
   * Returns false for views never registered or already pruned from history.
   */
  boolean nativeDestroyed(T nativeView) {
    thread();
    for (History entry : history) {
      if (entry.view.get() == nativeView) {
        return entry.destroyed || (entry.fresh != null
            && entry.fresh.destroyed());
      }
    }
    return false;
  }

  /**
   * A popup child moves to retiring because its native view still exists, and any cutover token
   * stops being current.
   */
  private void retire(Entry entry) {
    if (entry.fresh != null) {
      entry.fresh.live.set(false);
      if (entry.fresh.independent != null) {
        entry.fresh.independent.retired.set(true);
      }
      retiring.put(entry.view, entry.fresh);
    }
  }

  // Runs an input action and marks the entry failed unless its input is clean or still busy.
  private void settle(Entry entry, Runnable action) {
    try {
      action.run();
    } catch (RuntimeException ignored) {
      entry.failed = true;
      cleanupFailed = true;
    }
    // Example: an input that reports neither clean nor busy after a cancel that returned normally
    // is still marked failed.
    if (!entry.input.cleanupConfirmed() && !entry.input.busy()) {
      entry.failed = true;
      cleanupFailed = true;
    }
  }

  boolean navigation(String key, T nativeView) {
    thread();
    Entry entry = current(key, nativeView);
    if (entry == null) return false;
    // Raised before invalidating, so the input's suppliers and the observer already see the new
    // epoch. An unclaimed popup can no longer be claimed.
    entry.epoch++;
    if (entry.fresh != null && !entry.fresh.claimed) entry.fresh.live.set(false);
    settle(entry, () -> entry.input.invalidate("frame_changed"));
    // False if the entry is gone, including when the invalidation observer removed or replaced it.
    return current(key, nativeView) == entry;
  }

  void visibility(String key, T nativeView, boolean visible) {
    thread();
    Entry entry = current(key, nativeView);
    if (entry == null) return;
    // Showing the view again only clears the flag. It neither invalidates the input nor revives
    // the birth record.
    entry.hidden = !visible;
    if (!visible) {
      if (entry.fresh != null) entry.fresh.live.set(false);
      settle(entry, () -> entry.input.invalidate("input_view_unavailable"));
    }
  }

  void manual(String key, T nativeView, boolean manual) {
    thread();
    Entry entry = current(key, nativeView);
    if (entry == null) return;
    entry.manual = manual;
    if (manual) {
      if (entry.fresh != null) {
        entry.fresh.humanOwned.set(true);
        entry.fresh.live.set(false);
      }
      settle(entry, () -> entry.input.invalidate("user_taken_control"));
    }
  }

  void stop(String key, T nativeView) {
    thread();
    Entry entry = current(key, nativeView);
    if (entry != null) settle(entry, entry.input::cancel);
  }

  void stopAll() {
    thread();
    // Iterates a copy so that the map can change during the cancel callbacks.
    for (Entry entry : new ArrayList<>(entries.values())) {
      settle(entry, entry.input::cancel);
    }
  }

  void background(boolean occupied) {
    thread();
    if (closed) return;
    // Leaving background only clears the flag. Birth records killed while in background stay dead.
    background = occupied;
    if (occupied) {
      for (Entry entry : new ArrayList<>(entries.values())) {
        if (entry.fresh != null) entry.fresh.live.set(false);
        settle(entry, () -> entry.input.invalidate("input_view_unavailable"));
      }
    }
  }

  long epoch(String key, T nativeView) {
    thread();
    Entry entry = current(key, nativeView);
    // Zero means unregistered, because entries start at epoch 1 and only count up.
    return entry == null ? 0L : entry.epoch;
  }

  boolean inputBusy(String key, T nativeView) {
    thread();
    Entry entry = current(key, nativeView);
    return entry != null && entry.input.busy();
  }

  boolean inputClean(String key, T nativeView) {
    thread();
    Entry entry = current(key, nativeView);
    return entry != null && !entry.failed && entry.input.cleanupConfirmed();
  }

  double scale(String key, T nativeView) {
    thread();
    Entry entry = current(key, nativeView);
    return entry == null ? Double.NaN : entry.scale;
  }

  /**
   * Returns null once a finite scale exists, or when the linked request is submitted or still
   * current. The want is recorded at the entry's epoch even then.
   */
  InitialScale<T> initialScale(String key, T nativeView) {
    thread();
    Entry entry = current(key, nativeView);
    if (entry == null || Double.isFinite(entry.scale)) return null;
    entry.scaleWantedEpoch = entry.epoch;
    if (entry.initialScale != null) {
      if (entry.initialScale.submitted || entry.initialScale.current()) return null;
      entry.initialScale.cancel();
      // Restored because cancel clears a want that matches the old request's epoch, which can
      // equal the current epoch, for example a cancelled request at epoch 3.
      entry.scaleWantedEpoch = entry.epoch;
    }
    entry.initialScale = new InitialScale<>(this, key, nativeView, entry.epoch);
    return entry.initialScale;
  }

  void scaleChanged(String key, T nativeView, double value) {
    thread();
    Entry entry = current(key, nativeView);
    if (entry == null) return;
    if (entry.initialScale != null) entry.initialScale.cancel();
    entry.scaleWantedEpoch = 0L;
    // Values outside (0, 32], and non-finite values, become NaN. For example, 40 or 0 clears the
    // scale.
    if (!Double.isFinite(value) || !(value > 0) || !(value <= 32)) value = Double.NaN;
    // Double.compare treats NaN as equal to NaN, so an invalid value over an unset scale, or an
    // unchanged scale, invalidates nothing.
    if (Double.compare(value, entry.scale) == 0) return;
    entry.scale = value;
    settle(entry, () -> entry.input.invalidate("input_viewport_changed"));
  }

  MdoBrowserInput input(String key, T nativeView) {
    thread();
    Entry entry = current(key, nativeView);
    // A failed entry refuses to hand out its input, even though it stays registered.
    if (entry == null || entry.failed) {
      throw new IllegalStateException("Native input binding is unavailable");
    }
    return entry.input;
  }

  T remove(String key) {
    thread();
    Entry entry = entries.remove(key);
    if (entry == null) return null;
    // Retired before close, so the birth record is already dead and parked when the input's close
    // callbacks run.
    retire(entry);
    settle(entry, entry.input::close);
    return entry.view;
  }

  boolean cleanupConfirmed() {
    thread();
    if (cleanupFailed) return false;
    for (Entry entry : entries.values()) {
      if (!entry.input.cleanupConfirmed()) return false;
    }
    return true;
  }

  /**
   * Idempotent. The entries are cleared before any input closes, so the current suppliers report
   * false during close.
   */
  @Override
  public void close() {
    thread();
    if (closed) return;
    closed = true;
    List<Entry> removed = new ArrayList<>(entries.values());
    entries.clear();
    for (Fresh<T> retired : retiring.values()) retired.live.set(false);
    for (Entry entry : removed) {
      retire(entry);
      settle(entry, entry.input::close);
    }
  }

  private final class Entry {
    final T view;
    Fresh<T> fresh;
    MdoBrowserInput input;
    InitialScale<T> initialScale;
    /**
     * Starts at 1. claim relies on this to detect a popup child that has not navigated yet.
     */
    long epoch = 1;
    /**
     * Zero means no scale is wanted. Otherwise it names the epoch for which a scale was requested.
     */
    long scaleWantedEpoch;
    boolean hidden;
    boolean manual;
    boolean failed;
    /**
     * NaN until a valid scale in (0, 32] is applied.
     */
    double scale = Double.NaN;

    Entry(T view) {
      this.view = view;
    }
  }

  private final class History {
    final WeakReference<T> view;
    final Fresh<T> fresh;
    /**
     * Set by viewDestroyed. The record stays until its view is collected.
     */
    boolean destroyed;

    History(T view, Fresh<T> fresh) {
      this.view = new WeakReference<>(view);
      this.fresh = fresh;
    }
  }
}
