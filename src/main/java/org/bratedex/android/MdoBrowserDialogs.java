/*
 * Mediates native JavaScript dialogs for one view on its UI thread, keeping at most one dialog
 * pending until it is answered once. open checks ownership, navigation, clock and kind, stores a
 * Pending, tells the listener the page is blocked and schedules an Expiry. snapshot and respond
 * first revalidate through current, and finish sends the single native response, clears the
 * pending entry and unblocks. Handled tokens are remembered so a repeated native call is not
 * answered twice. A failed send or listener call sets a sticky failed flag that refuses new
 * dialogs until viewDestroyed, which must follow close, wipes all state.
 */
package org.bratedex.android;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** Serializes native JavaScript dialog calls with one bounded owner response. */
final class MdoBrowserDialogs implements AutoCloseable {
  /**
   * Added to scheduler.now() to form each deadline; open refuses start times within this amount of
   * Long.MAX_VALUE so the sum cannot overflow.
   */
  private static final long RESPONSE_MS = 120_000;
  /**
   * UTF-8 byte cap for prompt defaults and answers; longer text is refused rather than truncated.
   */
  private static final int MAX_TEXT = 8192;
  /**
   * Only the newest eight handled tokens are remembered, so an older token is no longer
   * recognised.
   */
  private static final int MAX_KNOWN = 8;

  interface Scheduler {
    long now();
    void at(Runnable runnable, long deadline);
    void remove(Runnable runnable);
  }

  interface Response {
    void send(boolean accepted, String value);
  }

  interface Listener {
    void blocked(boolean blocked);
  }

  static final class Snapshot {
    final String id;
    final String kind;
    final String url;
    final String message;
    final long navigation;
    final boolean respondable;

    Snapshot(Pending pending) {
      id = pending.id;
      kind = pending.kind;
      url = pending.url;
      message = pending.message;
      navigation = pending.navigation;
      // False while a send is in flight or after a send threw, since finish refuses both states.
      respondable = !pending.sending && !pending.unclean;
    }
  }

  static final class Result {
    final boolean ok;
    final String code;
    final boolean effectMayHaveOccurred;
    final boolean cleanupConfirmed;

    Result(boolean ok, String code, boolean effectMayHaveOccurred, boolean cleanupConfirmed) {
      this.ok = ok;
      this.code = code;
      this.effectMayHaveOccurred = effectMayHaveOccurred;
      this.cleanupConfirmed = cleanupConfirmed;
    }
  }

  private static final class Pending {
    final Object token;
    final Response response;
    final String id;
    final String kind;
    final String url;
    final String message;
    final String initial;
    final long navigation;
    final long deadline;
    Runnable timer;
    boolean sending;
    boolean unclean;

    Pending(
        Object token,
        Response response,
        String kind,
        String url,
        String message,
        String initial,
        long navigation,
        long deadline) {
      this.token = token;
      this.response = response;
      this.kind = kind;
      this.url = url;
      this.message = message;
      this.initial = initial;
      this.navigation = navigation;
      this.deadline = deadline;
      id = "dialog-" + UUID.randomUUID();
    }
  }

  /**
   * Holds the owner weakly so a scheduled timer alone does not keep it reachable, and matches by
   * id so a timer left from an earlier dialog does nothing.
   */
  private static final class Expiry implements Runnable {
    final WeakReference<MdoBrowserDialogs> owner;
    final String id;

    Expiry(MdoBrowserDialogs owner, String id) {
      this.owner = new WeakReference<>(owner);
      this.id = id;
    }

    @Override
    public void run() {
      MdoBrowserDialogs dialogs = owner.get();
      if (dialogs != null) dialogs.expire(id);
    }
  }

  private final Thread thread = Thread.currentThread();
  private final Scheduler scheduler;
  private final BooleanSupplier owned;
  private final LongSupplier navigation;
  private final Listener listener;
  private final Object view;
  /**
   * Weak references to handled tokens, oldest first; a cleared reference yields null and never
   * matches a non-null token.
   */
  private final List<WeakReference<Object>> settled = new ArrayList<>();
  private Pending active;
  private Object lastToken;
  private boolean blocked;
  private boolean closed;
  private boolean destroyed;
  private boolean failed;

  MdoBrowserDialogs(
      Object view,
      Scheduler scheduler,
      BooleanSupplier owned,
      LongSupplier navigation,
      Listener listener) {
    if (view == null || scheduler == null || owned == null || navigation == null
        || listener == null) {
      throw new IllegalArgumentException("Missing native dialog binding");
    }
    this.view = view;
    this.scheduler = scheduler;
    this.owned = owned;
    this.navigation = navigation;
    this.listener = listener;
  }

  private void thread() {
    if (Thread.currentThread() != thread) {
      throw new IllegalStateException("Dialogs require their owning UI thread");
    }
  }

  /**
   * Stops at a code point boundary once the UTF-8 size would exceed limit; null becomes empty.
   * Example with limit 4 and "aé€": 1 plus 2 bytes fit, the 3-byte euro would make 6, so "aé" is
   * returned.
   */
  private static String bounded(String value, int limit) {
    if (value == null) return "";
    int bytes = 0;
    int index = 0;
    while (index < value.length()) {
      int scalar = value.codePointAt(index);
      bytes += scalar < 0x80 ? 1 : scalar < 0x800 ? 2 : scalar < 0x10000 ? 3 : 4;
      if (bytes > limit) break;
      index += Character.charCount(scalar);
    }
    return value.substring(0, index);
  }

  /**
   * Null fits; otherwise the text fits only when bounded leaves it whole, that is at most 8192
   * UTF-8 bytes.
   */
  private static boolean textFits(String value) {
    return value == null || bounded(value, MAX_TEXT).length() == value.length();
  }

  private boolean seen(Object token) {
    if (lastToken == token || (active != null && active.token == token)) return true;
    for (int i = 0; i < settled.size(); i++) {
      if (settled.get(i).get() == token) return true;
    }
    return false;
  }

  /**
   * A no-op after teardown; at capacity the oldest entry is dropped, and an allocation failure is
   * recorded in failed instead of escaping.
   */
  private void remember(Object token) {
    if (destroyed) return;
    lastToken = token;
    try {
      if (settled.size() == MAX_KNOWN) settled.remove(0);
      settled.add(new WeakReference<>(token));
    } catch (OutOfMemoryError error) {
      failed = true;
    }
  }

  /**
   * Notifies only on the blocked-to-unblocked transition; a listener failure is recorded in
   * failed.
   */
  private void unblock() {
    if (!blocked) return;
    blocked = false;
    try {
      listener.blocked(false);
    } catch (RuntimeException | OutOfMemoryError error) {
      failed = true;
    }
  }

  private Result refusal(String code) {
    return new Result(false, code, false, clean());
  }

  /**
   * True means the caller now owns sending the single rejection; false for null, after teardown,
   * or a token already handled.
   */
  boolean rejectOnce(Object token) {
    thread();
    if (token == null || destroyed || seen(token)) return false;
    remember(token);
    return true;
  }

  /**
   * Lets the caller report a rejection send that threw; the flag stays until viewDestroyed.
   */
  void rejectionFailed() {
    thread();
    if (!destroyed) failed = true;
  }

  private void reject(Object token, Response response) {
    if (response == null || !rejectOnce(token)) return;
    try {
      response.send(false, null);
    } catch (RuntimeException | OutOfMemoryError error) {
      rejectionFailed();
    }
  }

  boolean open(
      Object token,
      Response response,
      String kind,
      String url,
      String message,
      String initial) {
    thread();
    if (token == null || response == null) {
      throw new IllegalArgumentException("Missing native dialog result");
    }
    if (destroyed) return false;
    // A repeat of the active token reports true so the caller still treats it as open; any other
    // known token gets false and no second response.
    if (seen(token)) return active != null && active.token == token;
    Pending pending = null;
    boolean registered = false;
    long exactNavigation = 0;
    try {
      // Ownership is only queried when the object is not closed, not failed and holds no active
      // dialog.
      boolean ownedPage = !closed && !failed && active == null && owned.getAsBoolean();
      exactNavigation = navigation.getAsLong();
      long startedAt = scheduler.now();
      if (!ownedPage || exactNavigation <= 0 || startedAt < 0
          || startedAt > Long.MAX_VALUE - RESPONSE_MS) {
        reject(token, response);
        return false;
      }
      if (!"alert".equals(kind) && !"confirm".equals(kind) && !"prompt".equals(kind)
          && !"beforeunload".equals(kind)) {
        reject(token, response);
        return false;
      }
      // An oversized prompt default is refused outright, unlike url and message, which are cut
      // below.
      if ("prompt".equals(kind) && !textFits(initial)) {
        reject(token, response);
        return false;
      }
      // url and message are cut to 2048 and 4096 UTF-8 bytes; only prompts keep an initial value,
      // with null becoming empty.
      pending = new Pending(
          token,
          response,
          kind,
          bounded(url, 2048),
          bounded(message, 4096),
          "prompt".equals(kind) ? (initial == null ? "" : initial) : null,
          exactNavigation,
          startedAt + RESPONSE_MS);
      pending.timer = new Expiry(this, pending.id);
      active = pending;
      registered = true;
      // Set before the callback so a reentrant finish inside it can unblock correctly.
      blocked = true;
      listener.blocked(true);
      // The listener may reenter and cancel, close or fail this object, so the state is checked
      // again before scheduling.
      if (active != pending || closed || failed) {
        return false;
      }
      scheduler.at(pending.timer, pending.deadline);
      // The scheduler may run the timer synchronously and settle the dialog before returning.
      if (active != pending) return false;
      // A deadline already passed is settled here rather than left to the timer.
      if (scheduler.now() >= pending.deadline) {
        finish(pending, false, null);
        return false;
      }
      return true;
    } catch (RuntimeException | OutOfMemoryError error) {
      // Once registered, the dialog is answered through finish so its token is remembered and the
      // page unblocked; before that, reject sends at most one rejection.
      if (registered && pending != null && active == pending) {
        finish(pending, false, null);
      } else {
        reject(token, response);
      }
      return false;
    }
  }

  private void removeTimer(Pending pending) {
    try {
      scheduler.remove(pending.timer);
    } catch (RuntimeException | OutOfMemoryError error) {
      // Terminal state and a null native result do not depend on timer cleanup.
    }
  }

  /**
   * sending is set before the native send so reentrant calls during it are refused, and the timer
   * is removed first so it cannot fire a second answer.
   */
  private Result finish(Pending pending, boolean accepted, String response) {
    if (active != pending || pending.sending || pending.unclean) {
      return refusal("dialog_not_pending");
    }
    pending.sending = true;
    removeTimer(pending);
    try {
      pending.response.send(accepted, response);
    } catch (RuntimeException | OutOfMemoryError error) {
      // After teardown there is no state left to keep, so cleanup is reported confirmed.
      if (destroyed) return new Result(false, "dialog_response_uncertain", true, true);
      // The dialog stays active but unclean, so it cannot be answered again and open refuses new
      // dialogs.
      pending.sending = false;
      pending.unclean = true;
      failed = true;
      return new Result(false, "dialog_response_uncertain", true, false);
    }
    remember(pending.token);
    if (active == pending) active = null;
    unblock();
    // The response was delivered, so the effect is reported even when an earlier or remember
    // failure makes the result not ok.
    return new Result(!failed, failed ? "dialog_cleanup_failed" : null, true, !failed);
  }

  /**
   * A timer firing before the deadline is re-armed for the same deadline; if the clock cannot be
   * read the dialog is dismissed.
   */
  private void expire(String id) {
    thread();
    Pending pending = active;
    if (pending == null || !pending.id.equals(id) || pending.sending || pending.unclean) return;
    try {
      if (scheduler.now() < pending.deadline) {
        scheduler.at(pending.timer, pending.deadline);
        return;
      }
    } catch (RuntimeException | OutOfMemoryError error) {
      // Do not return without cancelling a dialog whose schedule cannot be inspected.
    }
    finish(pending, false, null);
  }

  /**
   * Dismisses the active dialog once the page is no longer owned, the navigation number differs
   * from the one recorded, or the deadline has passed; an in-flight or unclean dialog is left
   * alone.
   */
  private void current() {
    Pending pending = active;
    if (pending == null || pending.sending || pending.unclean) return;
    try {
      if (owned.getAsBoolean() && navigation.getAsLong() == pending.navigation
          && scheduler.now() < pending.deadline) {
        return;
      }
    } catch (RuntimeException | OutOfMemoryError error) {
      // Every state that cannot be revalidated is dismissed below.
    }
    finish(pending, false, null);
  }

  Snapshot snapshot() {
    thread();
    current();
    return active == null ? null : new Snapshot(active);
  }

  boolean clean() {
    thread();
    return !failed;
  }

  /**
   * The id must match the active dialog, and hasText with null text is invalid. A prompt answered
   * without text sends its initial value, so initial "x" with hasText false sends "x"; other kinds
   * send null whatever text is given.
   */
  Result respond(String id, boolean accepted, boolean hasText, String text) {
    thread();
    current();
    Pending pending = active;
    if (closed || pending == null || !pending.id.equals(id) || pending.sending
        || pending.unclean) {
      return refusal("dialog_not_pending");
    }
    if (!textFits(text) || (hasText && text == null)) return refusal("dialog_text_invalid");
    String response;
    if ("prompt".equals(pending.kind)) response = hasText ? text : pending.initial;
    else response = null;
    return finish(pending, accepted, response);
  }

  /**
   * Rejects the active dialog through finish; a dialog mid-send or unclean is refused there and
   * stays.
   */
  void cancel() {
    thread();
    Pending pending = active;
    if (pending != null) finish(pending, false, null);
  }

  @Override
  public void close() {
    thread();
    // Stops later open and respond calls before the active dialog is rejected.
    closed = true;
    cancel();
  }

  /**
   * Requires a prior close and the same view by identity; repeats are ignored. The active dialog
   * is dropped without a response, tokens are forgotten and failed is reset, and afterwards open
   * returns false without rejecting.
   */
  void viewDestroyed(Object reported) {
    thread();
    if (!closed || reported != view) {
      throw new IllegalStateException("Close the exact dialog view before teardown");
    }
    if (destroyed) return;
    destroyed = true;
    Pending pending = active;
    if (pending != null) removeTimer(pending);
    active = null;
    lastToken = null;
    settled.clear();
    failed = false;
    unblock();
  }
}
