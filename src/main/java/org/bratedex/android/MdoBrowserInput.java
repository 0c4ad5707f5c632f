package org.bratedex.android;

import java.nio.charset.StandardCharsets;

/**
 * Owner-thread native input for one browser view: at most one gesture at a
 * time, a guard consulted before its first event, exactly one completion,
 * and a press that is always released (UP when the gesture holds, CANCEL for
 * an aborted touch; a pressed key always gets its UP).
 */
final class MdoBrowserInput implements AutoCloseable {
    private static final long DEADLINE_MS = 10_000;
    /** DOWN to UP of a tap or key, well below the long-press timeout. */
    private static final long PRESS_MS = 50;
    private static final int ACTION_DOWN = 0;
    private static final int ACTION_UP = 1;
    private static final int ACTION_CANCEL = 3;

    interface Target {
        long document();

        int width();

        int height();

        boolean interactive();

        boolean focused();

        boolean acquireFocus();

        boolean touch(int action, long downTime, long eventTime, float x, float y);

        /** Milliseconds a mouse event at {@code at} still has to wait after the last touch. */
        long hoverDelay(long at);

        boolean wheel(long at, float x, float y, float deltaX, float deltaY);

        boolean hover(long at, float x, float y);

        boolean key(boolean down, long downTime, long eventTime, String key, int modifiers);

        boolean text(String value);
    }

    interface Scheduler {
        /** Event time base. */
        long now();

        /** Deadline time base. */
        long elapsed();

        void post(Runnable task, long delay);

        void remove(Runnable task);
    }

    interface Guard {
        /** Synchronous veto, consulted before every step. */
        String rejection();

        /** Called once before the first event; may complete now, later or never. */
        void check(long remaining, Checked result);
    }

    interface Checked {
        void complete(String failure);
    }

    interface Completion {
        /** Called once on the owner thread after the gesture has left the input. */
        void complete(Result result);
    }

    interface Listener {
        void invalidated(String reason);
    }

    static final class Result {
        final boolean ok;
        final String code;
        final boolean effectMayHaveOccurred;
        final boolean cleanupConfirmed;
        final int deliveredSteps;

        Result(String code, boolean effectMayHaveOccurred, boolean cleanupConfirmed,
            int deliveredSteps) {
            ok = code == null;
            this.code = code;
            this.effectMayHaveOccurred = effectMayHaveOccurred;
            this.cleanupConfirmed = cleanupConfirmed;
            this.deliveredSteps = deliveredSteps;
        }
    }

    static final class Failure extends Exception {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    private final Thread owner = Thread.currentThread();
    private final Target target;
    private final Scheduler scheduler;
    private Listener listener;
    private Gesture active;
    private boolean closed;
    private boolean poisoned;

    MdoBrowserInput(Target target, Scheduler scheduler) {
        if (target == null || scheduler == null) {
            throw new IllegalArgumentException("Missing native input target/scheduler");
        }
        this.target = target;
        this.scheduler = scheduler;
    }

    private void thread() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Input requires its owning UI thread");
        }
    }

    void observeInvalidation(Listener listener) {
        thread();
        this.listener = listener;
    }

    void focus(Guard guard, Completion completion) throws Failure {
        start(new Gesture("focus", 0, 0, 0, 0, null, 0, null, guard, completion));
    }

    void tap(float x, float y, Guard guard, Completion completion) throws Failure {
        point(x, y);
        start(new Gesture("tap", x, y, 0, 0, null, 0, null, guard, completion));
    }

    void hover(float x, float y, Guard guard, Completion completion) throws Failure {
        point(x, y);
        start(new Gesture("hover", x, y, 0, 0, null, 0, null, guard, completion));
    }

    void wheel(float x, float y, float deltaX, float deltaY, Guard guard,
        Completion completion) throws Failure {
        point(x, y);
        if (!MdoBrowserWheel.delta(deltaX) || !MdoBrowserWheel.delta(deltaY)) {
            throw new Failure("input_scroll_invalid");
        }
        start(new Gesture("wheel", x, y, deltaX, deltaY, null, 0, null, guard, completion));
    }

    void key(String key, int modifiers, Guard guard, Completion completion) throws Failure {
        // The target maps any single character to a key code, so only listed keys pass.
        if (key == null || (modifiers & ~7) != 0 || !key.matches(
            "[A-Z0-9]|Enter|Tab|Backspace|Delete|Escape|Space|Arrow(Left|Right|Up|Down)"
                + "|Home|End|Page(Up|Down)")) {
            throw new Failure("input_key_invalid");
        }
        start(new Gesture("key", 0, 0, 0, 0, key, modifiers, null, guard, completion));
    }

    void text(String text, Guard guard, Completion completion) throws Failure {
        if (text == null || text.length() > 8192
            || text.getBytes(StandardCharsets.UTF_8).length > 16384) {
            throw new Failure("input_request_invalid");
        }
        start(new Gesture("text", 0, 0, 0, 0, null, 0, text, guard, completion));
    }

    private void point(float x, float y) throws Failure {
        thread();
        int width;
        int height;
        try {
            width = target.width();
            height = target.height();
        } catch (RuntimeException ignored) {
            throw new Failure("input_view_unavailable");
        }
        if (!(x >= 0) || !(y >= 0) || x >= width || y >= height) {
            throw new Failure("input_coordinate_invalid");
        }
    }

    private void start(Gesture gesture) throws Failure {
        thread();
        if (closed) {
            throw new Failure("input_closed");
        }
        if (gesture.guard == null || gesture.completion == null) {
            throw new Failure("input_request_invalid");
        }
        if (active != null) {
            throw new Failure("input_busy");
        }
        if (poisoned) {
            throw new Failure("input_cleanup_failed");
        }
        String rejection;
        try {
            gesture.document = target.document();
            gesture.width = target.width();
            gesture.height = target.height();
            rejection = target.interactive() ? null : "input_view_unavailable";
        } catch (RuntimeException ignored) {
            rejection = "input_view_unavailable";
        }
        if (rejection == null) {
            rejection = gesture.rejection();
        }
        if (rejection != null) {
            throw new Failure(rejection);
        }
        active = gesture;
        try {
            gesture.deadline = scheduler.elapsed() + DEADLINE_MS;
            scheduler.post(gesture.watchdog, DEADLINE_MS);
        } catch (RuntimeException ignored) {
            gesture.finish("input_scheduler_unavailable");
            return;
        }
        if (gesture.kind.equals("focus")) {
            // The page-side check needs the view to own focus already.
            String failure = gesture.check();
            if (failure != null) {
                gesture.finish(failure);
                return;
            }
            gesture.effect = true;
            try {
                if (!target.acquireFocus() || !target.focused()) {
                    gesture.finish("input_focus_lost");
                    return;
                }
            } catch (RuntimeException ignored) {
                gesture.finish("input_focus_lost");
                return;
            }
            gesture.delivered = 1;
        }
        gesture.requestGuard();
    }

    boolean busy() {
        thread();
        return active != null;
    }

    boolean cleanupConfirmed() {
        thread();
        return !busy() && !poisoned;
    }

    /** Aborts the running gesture with {@code reason}, then always tells the listener. */
    void invalidate(String reason) {
        thread();
        Gesture gesture = active;
        if (gesture != null) {
            gesture.abort(reason);
        }
        Listener observer = listener;
        if (observer == null) {
            return;
        }
        try {
            observer.invalidated(reason);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            poisoned = true;
        }
    }

    void cancel() {
        thread();
        Gesture gesture = active;
        if (gesture != null) {
            gesture.abort("input_cancelled");
        }
    }

    @Override
    public void close() {
        thread();
        closed = true;
        Gesture gesture = active;
        if (gesture != null) {
            gesture.abort("input_closed");
        }
    }

    private final class Gesture {
        final String kind;
        final float x;
        final float y;
        final float deltaX;
        final float deltaY;
        final String key;
        final int modifiers;
        final String text;
        final Guard guard;
        final Completion completion;
        final Runnable watchdog = this::expire;
        final Runnable step = this::step;
        long document;
        int width;
        int height;
        long deadline;
        long downTime;
        int ticket;
        int delivered;
        boolean checking;
        boolean pressed;
        boolean effect;
        boolean done;

        Gesture(String kind, float x, float y, float deltaX, float deltaY, String key,
            int modifiers, String text, Guard guard, Completion completion) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
            this.key = key;
            this.modifiers = modifiers;
            this.text = text;
            this.guard = guard;
            this.completion = completion;
        }

        String rejection() {
            String code;
            try {
                code = guard.rejection();
            } catch (RuntimeException ignored) {
                return "input_guard_failed";
            }
            return code == null || code.matches("[a-z][a-z0-9_]{0,63}")
                ? code : "input_guard_failed";
        }

        /** Null when the next effectful step may run. */
        String check() {
            if (closed) {
                return "input_closed";
            }
            try {
                if (target.document() != document) {
                    return "frame_changed";
                }
                if (target.width() != width || target.height() != height) {
                    return "input_viewport_changed";
                }
                if (!target.interactive()) {
                    return "input_view_unavailable";
                }
            } catch (RuntimeException ignored) {
                return "input_view_unavailable";
            }
            String rejection = rejection();
            if (rejection != null) {
                return rejection;
            }
            try {
                return scheduler.elapsed() >= deadline ? "input_timed_out" : null;
            } catch (RuntimeException ignored) {
                return "input_scheduler_unavailable";
            }
        }

        void requestGuard() {
            long remaining;
            try {
                remaining = deadline - scheduler.elapsed();
            } catch (RuntimeException ignored) {
                finish("input_scheduler_unavailable");
                return;
            }
            if (remaining <= 0) {
                finish("input_timed_out");
                return;
            }
            int issued = ++ticket;
            checking = true;
            try {
                guard.check(remaining, failure -> checked(issued, failure));
            } catch (RuntimeException | OutOfMemoryError ignored) {
                if (active == this && ticket == issued) {
                    finish("input_guard_failed");
                }
            }
        }

        private void checked(int issued, String failure) {
            thread();
            if (active != this || done || !checking || ticket != issued) {
                return;
            }
            checking = false;
            ++ticket;
            if (failure != null) {
                finish(failure.matches("[a-z][a-z0-9_]{0,63}") ? failure : "input_guard_failed");
                return;
            }
            if (kind.equals("hover") || kind.equals("wheel")) {
                // Mouse events wait until the last touch can no longer make them a double tap.
                long wait;
                try {
                    wait = target.hoverDelay(scheduler.now());
                } catch (RuntimeException ignored) {
                    wait = 0;
                }
                if (wait > 0) {
                    later(wait);
                    return;
                }
            }
            step();
        }

        private void later(long delay) {
            try {
                scheduler.post(step, delay);
            } catch (RuntimeException ignored) {
                abort("input_scheduler_unavailable");
            }
        }

        /** Runs the gesture's next step: its first event, or the release of its press. */
        private void step() {
            if (active != this || done || checking) {
                return;
            }
            String failure = check();
            if (failure == null && kind.equals("focus")) {
                try {
                    failure = target.focused() ? null : "input_focus_lost";
                } catch (RuntimeException ignored) {
                    failure = "input_focus_lost";
                }
            }
            if (failure != null) {
                abort(failure);
                return;
            }
            if (pressed) {
                release(false);
                if (active == this) {
                    finish(poisoned ? "input_cleanup_failed" : null);
                }
                return;
            }
            if (kind.equals("focus")) {
                finish(null);
                return;
            }
            effect = true;
            boolean accepted;
            try {
                long now = scheduler.now();
                switch (kind) {
                    case "tap":
                        downTime = now;
                        pressed = true;
                        accepted = target.touch(ACTION_DOWN, now, now, x, y);
                        break;
                    case "key":
                        downTime = now;
                        pressed = true;
                        accepted = target.key(true, now, now, key, modifiers);
                        break;
                    case "hover":
                        accepted = target.hover(now, x, y);
                        break;
                    case "wheel":
                        accepted = target.wheel(now, x, y, deltaX, deltaY);
                        break;
                    default:
                        accepted = target.text(text);
                        break;
                }
            } catch (RuntimeException ignored) {
                // A press that threw may still have gone down: it is released below.
                abort("input_not_delivered");
                return;
            }
            if (!accepted) {
                // The view did not take the press, so there is nothing to release.
                pressed = false;
                finish("input_not_delivered");
                return;
            }
            delivered++;
            if (pressed) {
                later(PRESS_MS);
            } else {
                finish(null);
            }
        }

        /** Ends a press: UP, or CANCEL for a touch that must not click. A failure poisons the input. */
        private void release(boolean aborted) {
            if (!pressed) {
                return;
            }
            pressed = false;
            try {
                long now = scheduler.now();
                boolean released = kind.equals("key")
                    ? target.key(false, downTime, now, key, modifiers)
                    : target.touch(aborted ? ACTION_CANCEL : ACTION_UP, downTime, now, x, y);
                if (!released) {
                    poisoned = true;
                } else if (!aborted || kind.equals("key")) {
                    // A CANCEL undoes the press; it is no delivered step.
                    delivered++;
                }
            } catch (RuntimeException ignored) {
                poisoned = true;
            }
        }

        void expire() {
            if (active != this || done) {
                return;
            }
            long remaining;
            try {
                remaining = deadline - scheduler.elapsed();
            } catch (RuntimeException ignored) {
                abort("input_scheduler_unavailable");
                return;
            }
            if (remaining <= 0) {
                abort("input_timed_out");
                return;
            }
            try {
                scheduler.post(watchdog, remaining);
            } catch (RuntimeException ignored) {
                abort("input_scheduler_unavailable");
            }
        }

        void abort(String code) {
            if (active != this || done) {
                return;
            }
            release(true);
            finish(code);
        }

        void finish(String code) {
            if (active != this || done) {
                return;
            }
            done = true;
            active = null;
            ++ticket;
            try {
                scheduler.remove(watchdog);
                scheduler.remove(step);
            } catch (RuntimeException ignored) {
                // A stale task finds the gesture done and does nothing.
            }
            try {
                completion.complete(new Result(code, effect, !poisoned, delivered));
            } catch (RuntimeException ignored) {
                // The gesture is over either way; the caller owns its reply.
            }
        }
    }
}
