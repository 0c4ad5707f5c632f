/*
 * Holds one CDP input action parsed against a snapshot of the WebView's geometry, so it can be
 * refused if the frame or viewport changes before it runs. The constructor checks the owners, then
 * the optional popup handoff and document pair, and then parses the action against the current
 * layout. run() repeats the same ownership and layout check through current(), then dispatches to
 * the page or to the attached popup document. The current() check is also passed to the operation
 * as a callback.
 */
package org.bratedex.android;

import android.webkit.WebView;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import org.json.JSONObject;

// Current-frame native input for CDP.
final class MdoBrowserNativeInput {
  private final WebView view;
  private final MdoBrowserCdpWorker worker;
  private final MdoBrowserCdpMarker marker;
  private final BooleanSupplier owned;
  private final DoubleSupplier scale;
  private final MdoBrowserCdpInput operation;
  private final MdoBrowserCdpPopupBroker.Handoff handoff;
  private final MdoBrowserCdpPopupNative.Document documentOwner;

  MdoBrowserNativeInput(WebView view, MdoBrowserCdpWorker worker,
      MdoBrowserCdpMarker marker, BooleanSupplier owned, DoubleSupplier scale,
      JSONObject action) throws IOException {
    this(view, worker, marker, owned, scale, action, null, null);
  }

  MdoBrowserNativeInput(WebView view, MdoBrowserCdpWorker worker,
      MdoBrowserCdpMarker marker, BooleanSupplier owned, DoubleSupplier scale,
      JSONObject action, MdoBrowserCdpPopupBroker.Handoff handoff,
      MdoBrowserCdpPopupNative.Document documentOwner) throws IOException {
    if (view == null || worker == null || marker == null || owned == null ||
        scale == null) {
      throw new IllegalArgumentException("Missing native input owner");
    }
    // Handoff and documentOwner must be both null or both set. When set, the marker's lease must
    // be the document's lease, and the handoff, its ownership of the document, and the document
    // itself must all still be current.
    if (handoff == null != (documentOwner == null) ||
        handoff != null && (marker.lease() != documentOwner.lease ||
            !handoff.current() || !handoff.owns(documentOwner) ||
            !documentOwner.current())) {
      throw new IOException("cdp_input_scope_unavailable");
    }
    this.view = view;
    this.worker = worker;
    this.marker = marker;
    this.owned = owned;
    this.scale = scale;
    this.handoff = handoff;
    this.documentOwner = documentOwner;
    // The action is parsed against the layout taken at this moment, and current() later compares a
    // fresh layout with this stored one.
    operation = MdoBrowserCdpInput.parse(action, layout());
  }

  /**
   * Padding on any side makes the geometry unusable; otherwise the layout records size, scroll
   * offset and the scale supplier's value at call time.
   */
  private MdoBrowserCdpInput.Layout layout() throws IOException {
    if (view.getPaddingLeft() != 0 || view.getPaddingTop() != 0 ||
        view.getPaddingRight() != 0 || view.getPaddingBottom() != 0) {
      throw new IOException("cdp_input_layout_invalid");
    }
    return new MdoBrowserCdpInput.Layout(view.getWidth(), view.getHeight(),
        view.getScrollX(), view.getScrollY(), scale.getAsDouble());
  }

  /**
   * Returns null while the action is still valid, otherwise a failure reason. Lost ownership or a
   * stale lease or handoff gives frame_changed, and a layout that differs or cannot be read gives
   * input_viewport_changed.
   */
  private String current() {
    if (!owned.getAsBoolean() || !marker.lease().current()) {
      return "frame_changed";
    }
    if (handoff != null && (!handoff.current() || !handoff.owns(documentOwner) || !documentOwner.current())) {
      return "frame_changed";
    }
    try {
      return operation.layout.matches(layout()) ?
          null : "input_viewport_changed";
    } catch (IOException | RuntimeException ignored) {
      return "input_viewport_changed";
    }
  }

  boolean focusing() {
    return operation.kind.equals("focus");
  }

  // Rechecks frame and viewport ownership, then dispatches to the page or the
  // attached popup document.
  void run(MdoBrowserInput input,
      MdoBrowserInput.Completion completion) throws MdoBrowserInput.Failure {
    String message = current();
    if (message != null) {
      throw new MdoBrowserInput.Failure(message);
    }
    if (handoff == null) {
      // this::current is handed on so the operation can repeat the same validity check during
      // dispatch.
      operation.run(input, worker, marker, this::current, completion);
    } else {
      operation.runAttached(input, worker, marker, this::current, completion,
          handoff, documentOwner);
    }
  }
}
