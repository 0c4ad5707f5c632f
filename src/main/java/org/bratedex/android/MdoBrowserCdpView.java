/*
 * Wraps a WebView in a marker by adapting main-thread posting and the view's JavaScript evaluation
 * to the marker's Ui and View interfaces. It must be constructed on the main looper. The view is
 * held weakly, and the checks for whether it is still usable go through the Owner callback plus
 * the view's JavaScript setting. Instances built through network additionally answer lease and
 * popup checks for that exact view instance, and close hands off to the marker.
 */
package org.bratedex.android;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.ref.WeakReference;

/** WebView-backed marker view bound to its UI owner on the main thread. */
final class MdoBrowserCdpView implements AutoCloseable {
    /**
     * Static, so one budget object is shared by every view instance and its marker.
     */
    private static final MdoBrowserCdpMarker.Budget CALLBACKS = new MdoBrowserCdpMarker.Budget(16);
    /**
     * Held weakly, so this wrapper does not keep the WebView alive; once cleared, current() is
     * false and evaluate throws.
     */
    private final WeakReference<WebView> original;
    private final boolean physical;
    private final Owner actionOwner;
    private final MdoBrowserCdpMarker marker;

    MdoBrowserCdpView(WebView view, Owner owner) {
        this(view, owner, new MdoBrowserCdpMarker.DocumentQuota());
    }

    MdoBrowserCdpView(WebView view, Owner owner, MdoBrowserCdpMarker.DocumentQuota quota) {
        this(view, owner, quota, false);
    }

    private MdoBrowserCdpView(WebView view, Owner owner, MdoBrowserCdpMarker.DocumentQuota quota, boolean physical) {
        // These constructors pass the same owner for both the marker checks and the popup action
        // check.
        this(view, owner, owner, quota, physical);
    }

    private MdoBrowserCdpView(WebView view, Owner owner, Owner actionOwner,
            MdoBrowserCdpMarker.DocumentQuota quota, boolean physical) {
        // Construction off the main looper is rejected with the same exception as a null argument.
        if (view == null || owner == null || actionOwner == null || Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalArgumentException("View marker requires its UI owner");
        }
        original = new WeakReference<>(view);
        this.physical = physical;
        this.actionOwner = actionOwner;
        Handler handler = new Handler(Looper.getMainLooper());
        MdoBrowserCdpMarker.Ui ui = new MdoBrowserCdpMarker.Ui() {
            @Override public boolean onThread() {
                return Looper.myLooper() == Looper.getMainLooper();
            }

            @Override public boolean post(Runnable task) {
                return handler.post(task);
            }

            @Override public void remove(Runnable task) {
                handler.removeCallbacks(task);
            }
        };
        MdoBrowserCdpMarker.View adapter = new MdoBrowserCdpMarker.View() {
            @Override public boolean owns(Object candidate) {
                // Identity comparison: only the exact wrapped instance matches, and only while it
                // is still current.
                return candidate != null && original.get() == candidate && current();
            }

            @Override public boolean current() {
                WebView value = original.get();
                // A view whose JavaScript is disabled counts as not current, even if its owner
                // accepts it.
                return value != null && owner.current(value) && value.getSettings().getJavaScriptEnabled();
            }

            @Override public void evaluate(String source, MdoBrowserCdpMarker.Reply reply) {
                WebView value = original.get();
                if (value == null || !owner.current(value)) {
                    // Throws rather than returning quietly when the view is gone or its owner
                    // rejects it; the JavaScript setting is not rechecked here.
                    throw new IllegalStateException("Native marker owner changed");
                }
                // A null reply passes a null callback, so the script result is dropped.
                value.evaluateJavascript(source, reply == null ? null : reply::done);
            }
        };
        // The physical flag picks the network factory; otherwise a plain marker is built with the
        // same Ui, adapter, budget and quota.
        marker = physical ? MdoBrowserCdpMarker.network(ui, adapter, CALLBACKS, quota)
                : new MdoBrowserCdpMarker(ui, adapter, CALLBACKS, quota);
    }

    static MdoBrowserCdpView network(WebView view, Owner owner, MdoBrowserCdpMarker.DocumentQuota quota) {
        return new MdoBrowserCdpView(view, owner, quota, true);
    }

    static MdoBrowserCdpView network(WebView view, Owner owner, Owner actionOwner,
            MdoBrowserCdpMarker.DocumentQuota quota) {
        return new MdoBrowserCdpView(view, owner, actionOwner, quota, true);
    }

    MdoBrowserCdpMarker marker() {
        return marker;
    }

    MdoBrowserCdpMarker.Lease physicalLease(WebView view) throws IOException {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IOException("cdp_requires_ui_thread");
        }
        // Only physical instances whose marker lease is still current can hand it out; any
        // mismatch surfaces as an IOException.
        if (view == null || original.get() != view || !physical || !marker.lease().current()) {
            throw new IOException("cdp_popup_native_source_invalid");
        }
        return marker.lease();
    }

    boolean popupCurrent(WebView view) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Popup ownership requires its UI thread");
        }
        // Unlike the adapter's checks, this uses actionOwner, which differs from owner only when
        // built through the four-argument network factory.
        return view != null && original.get() == view && physical && marker.lease().current()
                && actionOwner.current(view) && view.getSettings().getJavaScriptEnabled();
    }

    @Override public void close() {
        marker.close();
    }

    interface Owner {
        boolean current(WebView view);
    }
}
