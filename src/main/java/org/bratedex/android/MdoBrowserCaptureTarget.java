/*
 * Wraps a WebView so capture code can read its state, wait for rendered content and draw a region
 * into a bitmap. snapshot reports the document, navigation number, size, scroll and scale only
 * while the view is admitted, attached, shown and unpadded; ready asks the WebView for a
 * visual-state callback and relays it to the main thread; draw renders a plan's region onto a
 * white ARGB bitmap wrapped in a Raster. That Raster encodes off the main thread into a
 * size-capped buffer and must be closed to free the bitmap.
 */
package org.bratedex.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Exposes the WebView as one bounded rendering target.
 */
final class MdoBrowserCaptureTarget implements MdoBrowserCapture.Target {
    private final WebView view;
    private final Supplier<String> document;
    private final LongSupplier navigation;
    private final DoubleSupplier scale;
    private final BooleanSupplier admitted;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Request ids start at 1 and rise by one per ready call, so each Ready can recognise its own
     * completion.
     */
    private long nextVisual = 1L;

    MdoBrowserCaptureTarget(
        WebView view,
        Supplier<String> document,
        LongSupplier navigation,
        DoubleSupplier scale,
        BooleanSupplier admitted
    ) {
        if (view == null || document == null || navigation == null
            || scale == null || admitted == null) {
            throw new IllegalArgumentException("Missing capture view/owner");
        }
        this.view = view;
        this.document = document;
        this.navigation = navigation;
        this.scale = scale;
        this.admitted = admitted;
    }

    @Override
    public MdoBrowserCapture.Snapshot snapshot() {
        // Any failed admission or visibility check, or any nonzero padding, yields no snapshot
        // rather than a partial one.
        if (!admitted.getAsBoolean() || !view.isAttachedToWindow() || !view.isShown()
            || view.getWindowVisibility() != View.VISIBLE
            || view.getPaddingLeft() != 0 || view.getPaddingTop() != 0
            || view.getPaddingRight() != 0 || view.getPaddingBottom() != 0) {
            return null;
        }
        String current = document.get();
        double ratio = scale.getAsDouble();
        // A missing document or a NaN or infinite scale also yields null.
        if (current == null || !Double.isFinite(ratio)) {
            return null;
        }
        return new MdoBrowserCapture.Snapshot(
            current,
            navigation.getAsLong(),
            view.getWidth(),
            view.getHeight(),
            view.getScrollX(),
            view.getScrollY(),
            ratio
        );
    }

    @Override
    public void ready(Runnable callback) {
        long request = nextVisual;
        nextVisual++;
        view.postVisualStateCallback(request, new Ready(request, callback, handler));
    }

    @Override
    public MdoBrowserCapture.Raster draw(MdoBrowserCapture.Plan plan) {
        Bitmap bitmap = Bitmap.createBitmap(
            plan.outputWidth,
            plan.outputHeight,
            Bitmap.Config.ARGB_8888
        );
        try {
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            bitmap.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(bitmap);
            // Scales by output size over plan size on each axis; a plan 400 wide drawn into 800
            // output pixels is stretched by 2.0.
            canvas.scale(
                (float) (plan.outputWidth / plan.width),
                (float) (plan.outputHeight / plan.height)
            );
            // Shifts the plan's top-left corner to the bitmap origin, then clips to the view's own
            // bounds in view coordinates.
            canvas.translate((float) -plan.x, (float) -plan.y);
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
            view.draw(canvas);
            return new Pixels(bitmap);
        } catch (RuntimeException | OutOfMemoryError failure) {
            try {
                bitmap.recycle();
            } catch (RuntimeException | OutOfMemoryError cleanup) {
                throw new MdoBrowserCapture.Cleanup();
            }
            throw failure;
        }
    }

    private static final class Ready extends WebView.VisualStateCallback {
        final long original;
        final Runnable complete;
        final Handler handler;
        final AtomicBoolean sent = new AtomicBoolean();

        Ready(long original, Runnable complete, Handler handler) {
            this.original = original;
            this.complete = complete;
            this.handler = handler;
        }

        @Override
        public void onComplete(long callback) {
            // Completions for other request ids are ignored, and the flag lets the callback be
            // posted at most once.
            if (callback != original || !sent.compareAndSet(false, true)) {
                return;
            }
            try {
                // Posting through the main-looper handler runs the caller's callback on the UI
                // thread.
                handler.post(complete);
            } catch (RuntimeException | OutOfMemoryError ignored) {
                // A failed post drops the callback.
            }
        }
    }

    private static final class Pixels implements MdoBrowserCapture.Raster {
        private Bitmap bitmap;

        Pixels(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public byte[] encode(String format, int maximum) {
            // Compression is refused on the main thread, so callers must run encode on the worker.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Bitmap encoding requires the worker");
            }
            Bitmap current = bitmap;
            if (current == null) {
                throw new IllegalStateException("Capture bitmap was already released");
            }
            MdoBrowserCaptureBuffer output = new MdoBrowserCaptureBuffer(maximum);
            // Any format other than "png" falls back to JPEG; quality 80 matters only for JPEG, as
            // PNG is lossless.
            Bitmap.CompressFormat target = "png".equals(format)
                ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
            // Output past the byte limit aborts with the buffer's Limit exception rather than a
            // false return.
            if (!current.compress(target, 80, output)) {
                throw new IllegalStateException("Native bitmap encoding failed");
            }
            return output.toByteArray();
        }

        @Override
        public void close() {
            // The field is cleared before recycling, so a second close does nothing and a later
            // encode throws.
            Bitmap current = bitmap;
            bitmap = null;
            if (current != null) {
                current.recycle();
            }
        }
    }
}
