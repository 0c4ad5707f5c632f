/*
 * Exercises native input by building a lifecycle whose factory wraps each registered view in an
 * input object with a main-looper scheduler, then drives taps, keys and hovers while a recording
 * view captures every dispatched event. Tests advance Robolectric's main looper so scheduled steps
 * run, then check the single result each gesture reports, the busy and clean flags the lifecycle
 * exposes, and the invalidation listener's log. The test guard can answer at once, hold its
 * callback for later, or reject synchronously, which covers the refusal, timeout and cancel paths.
 * setUp builds a fresh view, lifecycle and input before each test.
 */
package org.bratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MdoBrowserInput on a real MdoBrowserInputTarget, owned by MdoBrowserLifecycle as MdoBrowser builds it. */
@RunWith(RobolectricTestRunner.class)
public final class MdoBrowserInputTest {
    /** Records what the view is handed; Robolectric's WebView would refuse every event. */
    static final class RecordingView extends WebView {
        /**
         * Each entry holds the event kind and action, plus the down time for touches, so a test
         * can check that press and release belong to one gesture.
         */
        final List<String> events = new ArrayList<>();
        /**
         * When false, a cancel touch is reported as not handled, which lets a test make the
         * cleanup step fail.
         */
        boolean acceptCancel = true;

        RecordingView(Context context) { super(context); }

        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            events.add("touch " + event.getActionMasked() + " " + event.getDownTime());
            // Only ACTION_CANCEL can be refused; every other touch is reported as handled.
            return event.getActionMasked() != MotionEvent.ACTION_CANCEL || acceptCancel;
        }

        @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
            events.add("mouse " + event.getActionMasked());
            return true;
        }

        @Override public boolean dispatchKeyEvent(KeyEvent event) {
            events.add("key " + event.getAction() + " " + event.getKeyCode());
            return true;
        }
    }

    /** Answers its check now, later (null answer and {@code later}) or never. */
    static final class Guard implements MdoBrowserInput.Guard {
        /**
         * A non-null value makes tap throw with this message before anything is dispatched or
         * scheduled.
         */
        String rejection;
        /**
         * Handed to complete when answering at once: null lets the gesture proceed, while a code
         * ends it with that code and nothing delivered.
         */
        String answer;
        boolean later;
        /**
         * Holds the callback when later is set, so a test can answer after a second gesture or
         * after the timeout has fired.
         */
        MdoBrowserInput.Checked pending;

        @Override public String rejection() { return rejection; }

        @Override public void check(long remaining, MdoBrowserInput.Checked result) {
            if (later) pending = result;
            else result.complete(answer);
        }
    }

    /**
     * Every result a gesture reports is appended here; only() insists there is exactly one.
     */
    private final List<MdoBrowserInput.Result> results = new ArrayList<>();
    /**
     * Each invalidation is recorded as key, epoch and reason joined by spaces.
     */
    private final List<String> invalidations = new ArrayList<>();
    private MdoBrowserLifecycle<WebView> views;
    private RecordingView view;
    private MdoBrowserInput input;

    @Before public void setUp() {
        // setup() takes the activity through create, start and resume, so the content view is
        // attached to a window.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        view = new RecordingView(controller.get());
        controller.get().setContentView(view, new ViewGroup.LayoutParams(200, 100));
        controller.windowFocusChanged(true);
        // WebView hands setFrame to its provider, a no-op here, so layout() leaves it 0x0.
        view.setRight(200);
        view.setBottom(100);
        // As MdoBrowser's constructor builds it, the browser-wide conditions left out.
        views = new MdoBrowserLifecycle<>(
            (nativeView, editable, owned) -> new MdoBrowserInput(
                new MdoBrowserInputTarget(nativeView, editable, owned),
                new MdoBrowserInput.Scheduler() {
                    // A main-looper handler, so posted steps run only when advance idles the
                    // looper.
                    private final Handler handler = new Handler(Looper.getMainLooper());
                    // Both clocks come from SystemClock, which Robolectric moves forward as the
                    // looper is idled, so delays and timeouts pass in test time.
                    @Override public long now() { return SystemClock.uptimeMillis(); }
                    @Override public long elapsed() { return SystemClock.elapsedRealtime(); }
                    @Override public void post(Runnable task, long delay) {
                        // postDelayed returns false once the looper is quitting; throwing makes
                        // that failure visible instead of dropping the step.
                        if (!handler.postDelayed(task, delay)) {
                            throw new IllegalStateException("Native input scheduler stopped");
                        }
                    }
                    @Override public void remove(Runnable task) { handler.removeCallbacks(task); }
                }),
            (key, nativeView, epoch, reason) -> invalidations.add(key + " " + epoch + " " + reason));
        // Registers the view under "main", after which input() returns the object the factory
        // built for that entry.
        views.put("main", view);
        input = views.input("main", view);
    }

    private static void advance(long millis) {
        // Runs every main-looper task that falls due within the span, moving the clock forward by
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MdoBrowserInput.Result only() {
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * The press is dispatched inside tap itself, but the release waits on the scheduler, so only
     * one event exists and the entry is busy until the looper advances.
     */
    @Test public void tapDeliversPressAndReleaseAndCompletesOnce() throws Exception {
        input.tap(20f, 30f, new Guard(), results::add);
        assertEquals(1, view.events.size());
        assertTrue(views.inputBusy("main", view));
        advance(10_000);
        // The down time is read from the third field of the recorded "touch action downTime"
        // string, so that both events can be checked against it.
        long down = Long.parseLong(view.events.get(0).split(" ")[2]);
        assertEquals(List.of("touch 0 " + down, "touch 1 " + down), view.events);
        MdoBrowserInput.Result result = only();
        assertTrue(result.ok);
        assertTrue(result.effectMayHaveOccurred);
        assertTrue(result.cleanupConfirmed);
        assertEquals(2, result.deliveredSteps);
        assertFalse(views.inputBusy("main", view));
        assertTrue(views.inputClean("main", view));
    }

    @Test public void secondGestureWhileOneRunsIsRefused() throws Exception {
        Guard guard = new Guard();
        guard.later = true;
        input.tap(20f, 30f, guard, results::add);
        // While the first tap waits on its held guard, a key is refused synchronously with
        // input_busy, and nothing is dispatched or reported; answering the held guard with null
        // then lets the tap finish.
        try {
            input.key("A", 0, new Guard(), results::add);
            fail();
        } catch (MdoBrowserInput.Failure refused) {
            assertEquals("input_busy", refused.getMessage());
        }
        assertTrue(view.events.isEmpty());
        assertTrue(results.isEmpty());
        guard.pending.complete(null);
        advance(50);
        assertTrue(only().ok);
    }

    /**
     * A guard that answers with a code ends the tap before any dispatch, so the result carries
     * that code with zero steps and no possible effect.
     */
    @Test public void guardRejectionDeliversNothing() throws Exception {
        Guard guard = new Guard();
        guard.answer = "cdp_input_target_changed";
        input.tap(20f, 30f, guard, results::add);
        advance(10_000);
        assertTrue(view.events.isEmpty());
        MdoBrowserInput.Result result = only();
        assertEquals("cdp_input_target_changed", result.code);
        assertFalse(result.effectMayHaveOccurred);
        assertTrue(result.cleanupConfirmed);
        assertEquals(0, result.deliveredSteps);
    }

    @Test public void syncRejectionRefusesBeforeAnything() {
        Guard guard = new Guard();
        guard.rejection = "input_viewport_changed";
        try {
            input.tap(20f, 30f, guard, results::add);
            fail();
        } catch (MdoBrowserInput.Failure refused) {
            assertEquals("input_viewport_changed", refused.getMessage());
        }
        assertTrue(view.events.isEmpty());
        assertTrue(results.isEmpty());
        assertFalse(views.inputBusy("main", view));
    }

    /**
     * Stopping the entry after the press makes the second event a cancel (action 3) rather than a
     * release, reported as input_cancelled with one step delivered; stop does not reach the
     * invalidation listener.
     */
    @Test public void cancelDuringTapSendsCancelAndSaysSo() throws Exception {
        input.tap(20f, 30f, new Guard(), results::add);
        views.stop("main", view);
        advance(10_000);
        assertEquals(2, view.events.size());
        assertTrue(view.events.get(1).startsWith("touch 3 "));
        MdoBrowserInput.Result result = only();
        assertEquals("input_cancelled", result.code);
        assertTrue(result.effectMayHaveOccurred);
        assertTrue(result.cleanupConfirmed);
        assertEquals(1, result.deliveredSteps);
        assertTrue(views.inputClean("main", view));
        assertTrue(invalidations.isEmpty());
    }

    /**
     * Both key down and key up for code 29 are already dispatched when navigation returns, the
     * result is frame_changed, and the listener sees "main 2 frame_changed".
     */
    @Test public void navigationDuringKeyStillReleasesTheKey() throws Exception {
        input.key("A", 2, new Guard(), results::add);
        assertTrue(views.navigation("main", view));
        assertEquals(List.of("key 0 29", "key 1 29"), view.events);
        assertEquals("frame_changed", only().code);
        assertEquals(List.of("main 2 frame_changed"), invalidations);
    }

    /**
     * With no gesture running, an explicit invalidate and hiding the view each reach the listener,
     * the second with input_view_unavailable.
     */
    @Test public void invalidateReachesListenerWhenIdle() {
        input.invalidate("input_dialog_open");
        views.visibility("main", view, false);
        assertEquals(List.of("main 1 input_dialog_open", "main 1 input_view_unavailable"),
            invalidations);
    }

    /**
     * A scale change during the tap triggers a cancel that the view refuses, so cleanup stays
     * unconfirmed; afterwards the lifecycle throws IllegalStateException from input() for this
     * entry.
     */
    @Test public void refusedReleasePoisonsInputAndEntry() throws Exception {
        view.acceptCancel = false;
        input.tap(20f, 30f, new Guard(), results::add);
        views.scaleChanged("main", view, 2d);
        MdoBrowserInput.Result result = only();
        assertEquals("input_viewport_changed", result.code);
        assertFalse(result.cleanupConfirmed);
        assertFalse(views.inputClean("main", view));
        assertFalse(input.cleanupConfirmed());
        try {
            views.input("main", view);
            fail();
        } catch (IllegalStateException failed) {
            // The lifecycle marked the entry failed.
        }
    }

    /**
     * With the guard never answering, the key ends as input_timed_out within 10 s and frees the
     * entry; the late null answer then dispatches nothing and adds no second result.
     */
    @Test public void unansweredGuardTimesOutAndLaterAnswerIsIgnored() throws Exception {
        Guard guard = new Guard();
        guard.later = true;
        input.key("Enter", 0, guard, results::add);
        advance(10_000);
        assertEquals("input_timed_out", only().code);
        assertFalse(views.inputBusy("main", view));
        guard.pending.complete(null);
        advance(1_000);
        assertTrue(view.events.isEmpty());
        assertEquals(1, results.size());
    }

    /**
     * The hover sent 50 ms after the tap has not reported 100 ms later but has 300 ms after that,
     * with one step, so its completion falls between 150 and 450 ms after the tap.
     */
    @Test public void hoverAfterTapWaitsOutDoubleTap() throws Exception {
        input.tap(20f, 30f, new Guard(), results::add);
        advance(50);
        input.hover(20f, 30f, new Guard(), results::add);
        advance(100);
        assertEquals(1, results.size());
        advance(300);
        assertEquals(2, results.size());
        assertEquals(1, results.get(1).deliveredSteps);
    }
}
