/*
 * Adapts the browser input target interface onto one WebView by building platform MotionEvent and
 * KeyEvent objects and dispatching them straight to the view. The document identity comes from the
 * injected epoch supplier. Interactivity combines the admitted supplier with the view's window
 * state. The only mutable state is the time of the last dispatched touch release, which hoverDelay
 * reads so synthetic mouse hover is held off for a double-tap window after a touch ends. Text
 * bypasses key events and is committed through a freshly created InputConnection.
 */
package org.bratedex.android;

import android.os.SystemClock;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

final class MdoBrowserInputTarget implements MdoBrowserInput.Target {
    private final WebView view;
    private final LongSupplier epoch;
    private final BooleanSupplier admitted;
    /**
     * -1 means no release has been dispatched yet. Otherwise it holds an uptimeMillis value, and
     * hoverDelay subtracts it from the caller's time, so that time is taken to be on the same
     * clock.
     */
    private long touchReleasedAt = -1L;

    MdoBrowserInputTarget(WebView view, LongSupplier epoch,
                          BooleanSupplier admitted) {
        if (view == null || epoch == null || admitted == null) {
            throw new IllegalArgumentException("Missing input binding");
        }
        this.view = view;
        this.epoch = epoch;
        this.admitted = admitted;
    }
    @Override public long document() { return epoch.getAsLong(); }
    @Override public int width() { return view.getWidth(); }
    @Override public int height() { return view.getHeight(); }
    /** Software input requires the whole WebView to be physically usable. */
    @Override public boolean interactive() {
        return admitted.getAsBoolean()
                && view.isAttachedToWindow()
                && view.isShown()
                && view.hasWindowFocus();
    }
    @Override public boolean focused() { return view.hasFocus(); }
    /**
     * Focus is requested only when the view passes every interactive check, so a hidden or
     * unfocused window never takes focus.
     */
    @Override public boolean acquireFocus() { return interactive() && view.requestFocus(); }

    @Override
    public boolean touch(int action, long downTime, long eventTime, float x, float y) {
        // The meta state is 0, so touches carry no modifier keys. The finally block returns the
        // pooled event even if dispatch throws.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        boolean dispatched;
        try {
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            dispatched = view.dispatchTouchEvent(event);
            // The release time is recorded only when the view consumed the up or cancel event; an
            // ignored release does not delay hover.
            if (dispatched && (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL)) {
                touchReleasedAt = SystemClock.uptimeMillis();
            }
        } finally {
            event.recycle();
        }
        return dispatched;
    }

    @Override
    public long hoverDelay(long at) {
        if (touchReleasedAt < 0L) return 0L;
        // The wait is the platform double-tap timeout, with a 150 ms floor.
        long threshold = Math.max(
                150,
                ViewConfiguration.getDoubleTapTimeout());
        // Example with a 300 ms threshold and a release at 1000: at 1100 the delay is 300 - 100 =
        // 200. At 1400 or later it is 0. A time before the release clamps elapsed to 0, giving the
        // full 300.
        return Math.max(0L, threshold - Math.max(0L, at - touchReleasedAt));
    }

    @Override
    public boolean wheel(long at, float x, float y, float deltaX, float deltaY) {
        TypedValue config = new TypedValue();
        // The theme's list item height, in pixels, is the distance per wheel tick. If the theme
        // lacks the attribute, nothing is dispatched and false is returned.
        if (!view.getContext().getTheme().resolveAttribute(
                android.R.attr.listPreferredItemHeight, config, true)) return false;
        float perTick = config.getDimension(view.getResources().getDisplayMetrics());
        // Index 0 feeds the horizontal scroll axis and index 1 the vertical one below.
        float[] ticks = MdoBrowserWheel.ticks(deltaX, deltaY, perTick);
        MotionEvent.PointerProperties[] properties =
                { new MotionEvent.PointerProperties() };
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coordinates =
                { new MotionEvent.PointerCoords() };
        coordinates[0].x = x;
        coordinates[0].y = y;
        coordinates[0].setAxisValue(MotionEvent.AXIS_HSCROLL, ticks[0]);
        coordinates[0].setAxisValue(MotionEvent.AXIS_VSCROLL, ticks[1]);
        // A single mouse pointer with down and event time both set to at. Scroll and hover are not
        // touch events, so they go through dispatchGenericMotionEvent.
        MotionEvent event = MotionEvent.obtain(at, at, MotionEvent.ACTION_SCROLL,
                1, properties, coordinates, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_MOUSE, 0);
        try { return view.dispatchGenericMotionEvent(event); }
        finally { event.recycle(); }
    }

    @Override
    public boolean hover(long at, float x, float y) {
        MotionEvent.PointerProperties[] properties =
                { new MotionEvent.PointerProperties() };
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coordinates =
                { new MotionEvent.PointerCoords() };
        coordinates[0].x = x;
        coordinates[0].y = y;
        MotionEvent event = MotionEvent.obtain(at, at, MotionEvent.ACTION_HOVER_MOVE,
                1, properties, coordinates, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_MOUSE, 0);
        try { return view.dispatchGenericMotionEvent(event); }
        finally { event.recycle(); }
    }

    @Override
    public boolean key(boolean down, long downTime, long eventTime, String key, int modifiers) {
        int code;
        // A single character maps by offset: anything at or above 'A' counts from KEYCODE_A,
        // anything else from KEYCODE_0. For example, 'C' gives KEYCODE_A + 2 and '7' gives
        // KEYCODE_0 + 7.
        if (key.length() == 1) {
            char value = key.charAt(0);
            code = value >= 'A'
                    ? KeyEvent.KEYCODE_A + value - 'A'
                    : KeyEvent.KEYCODE_0 + value - '0';
        } else {
            code = switch (key) {
                case "Backspace" -> KeyEvent.KEYCODE_DEL;
                case "Tab" -> KeyEvent.KEYCODE_TAB;
                case "Enter" -> KeyEvent.KEYCODE_ENTER;
                case "Delete" -> KeyEvent.KEYCODE_FORWARD_DEL;
                case "Escape" -> KeyEvent.KEYCODE_ESCAPE;
                case "PageUp" -> KeyEvent.KEYCODE_PAGE_UP;
                case "PageDown" -> KeyEvent.KEYCODE_PAGE_DOWN;
                case "End" -> KeyEvent.KEYCODE_MOVE_END;
                case "Home" -> KeyEvent.KEYCODE_MOVE_HOME;
                case "ArrowLeft" -> KeyEvent.KEYCODE_DPAD_LEFT;
                case "ArrowRight" -> KeyEvent.KEYCODE_DPAD_RIGHT;
                case "ArrowUp" -> KeyEvent.KEYCODE_DPAD_UP;
                case "ArrowDown" -> KeyEvent.KEYCODE_DPAD_DOWN;
                case "Space" -> KeyEvent.KEYCODE_SPACE;
                // Names not listed throw instead of being dropped, so the caller learns the key
                // was not sent.
                default -> throw new IllegalArgumentException("Unsupported content key");
            };
        }
        // Bit 1 is Shift, bit 2 is Ctrl and bit 4 is Alt; other bits are ignored. For example,
        // modifiers 5 gives META_SHIFT_ON | META_ALT_ON.
        int platformModifiers = (modifiers & 1) != 0 ? KeyEvent.META_SHIFT_ON : 0;
        platformModifiers |= (modifiers & 2) != 0 ? KeyEvent.META_CTRL_ON : 0;
        platformModifiers |= (modifiers & 4) != 0 ? KeyEvent.META_ALT_ON : 0;
        // Repeat count 0, virtual keyboard device, scan code 0 and no flags; down chooses
        // ACTION_DOWN or ACTION_UP.
        KeyEvent event = new KeyEvent(downTime, eventTime, down
                ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code, 0,
                platformModifiers, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                0, InputDevice.SOURCE_KEYBOARD);
        return view.dispatchKeyEvent(event);
    }

    @Override
    public boolean text(String value) {
        EditorInfo editor = new EditorInfo();
        InputConnection connection = view.onCreateInputConnection(editor);
        // Fails when the view offers no connection or reports TYPE_NULL, meaning no editable
        // field. A cursor position of 1 leaves the cursor after the committed text.
        return connection != null && editor.inputType != EditorInfo.TYPE_NULL
                && connection.commitText(value, 1);
    }
}
