/*
 * Extends the dialog target with popup window handling for a single WebView. onCreateWindow
 * accepts requests only from its own view while the attached check passes, wraps the transport
 * message in Transport and passes it to the Windows callback. onCloseWindow forwards close
 * requests for its own view. A Transport must be built on the main thread from a message whose
 * handler runs there, and it sends the child at most once.
 */
package org.bratedex.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;

import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

class MdoBrowserWindowTarget extends MdoBrowserDialogTarget {
  interface Windows {
    boolean create(
        WebView parent, boolean userInitiated, MdoBrowserPopups.Transport<WebView> transport);

    void close(WebView view);
  }

  static final class Transport implements MdoBrowserPopups.Transport<WebView> {
    private final Message message;
    private final Handler target;
    private final WebViewTransport transport;
    private boolean sent;

    /**
     * Rejects a message that lacks a WebViewTransport or a target, a target handler that is not on
     * the current looper, and any construction off the main thread.
     */
    Transport(Message message) {
      if (
          message == null
              || !(message.obj instanceof WebViewTransport)
              || message.getTarget() == null
              || message.getTarget().getLooper() != Looper.myLooper()
              || Looper.myLooper() != Looper.getMainLooper()) {
        throw new IllegalArgumentException("popup_transport_invalid");
      }
      this.message = message;
      this.target = message.getTarget();
      this.transport = (WebViewTransport) message.obj;
    }

    @Override
    public Object token() {
      return message;
    }

    @Override
    public void send(WebView child, Runnable ready) {
      if (sent) throw new IllegalStateException("popup_transport_already_sent");
      sent = true;
      transport.setWebView(child);
      if (!target.sendMessage(message)) {
        throw new IllegalStateException("popup_transport_queue_stopped");
      }
      if (!target.post(ready)) {
        throw new IllegalStateException("popup_transport_barrier_stopped");
      }
    }
  }

  private final Windows windows;
  private final BooleanSupplier owned;

  MdoBrowserWindowTarget(
      WebView view,
      BooleanSupplier attached,
      LongSupplier elapsed,
      MdoBrowserDialogs.Listener listener,
      LongConsumer cancel,
      Windows windows) {
    super(view, attached, elapsed, listener, cancel);
    // The attached supplier is also kept as owned and is checked before each popup is created.
    this.owned = attached;
    this.windows = windows;
  }

  @Override
  public boolean onCreateWindow(
      WebView view, boolean dialog, boolean user, Message message) {
    // Returning false means no popup was created. Runtime failures and out-of-memory errors while
    // building the transport or calling create are reported this way instead of propagating.
    if (view != this.view || windows == null) return false;
    try {
      if (!owned.getAsBoolean()) return false;
      return windows.create(view, user, new Transport(message));
    } catch (RuntimeException | OutOfMemoryError failure) {
      return false;
    }
  }

  @Override
  public void onCloseWindow(WebView view) {
    if (view != this.view || windows == null) return;
    windows.close(view);
  }
}
