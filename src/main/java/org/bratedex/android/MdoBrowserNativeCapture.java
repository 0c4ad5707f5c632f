/*
 * Wraps a CDP capture session tied to one capture plan. The constructor copies identifiers from
 * the capture, derives a plan from the target's current snapshot and a reported scale from that
 * plan, then opens the session through the binding with current as its validity probe. current
 * returns null while ownership holds and the target's snapshot still matches the plan's. Otherwise
 * it returns the reason "capture_changed". check and close forward to the session.
 */
package org.bratedex.android;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Holds a CDP capture session that stays valid only while ownership and the
 * target snapshot are unchanged.
 */
final class MdoBrowserNativeCapture implements AutoCloseable {
    interface Binding {
        MdoBrowserCdpCapture.Session open(MdoBrowserCdpCapture.Current current)
                throws IOException;
    }

    final String captureKey;
    final String nativeDocument;
    final String document;
    final long navigation;
    final MdoBrowserCapture.Plan plan;
    final double reportedScale;

    private final MdoBrowserCaptureTarget target;
    private final BooleanSupplier owned;
    private final MdoBrowserCdpCapture.Session session;

    MdoBrowserNativeCapture(MdoBrowserCdpCapture capture,
                            MdoBrowserCaptureTarget target,
                            BooleanSupplier owned,
                            Binding binding) throws IOException {
        this.target = target;
        this.owned = owned;
        captureKey = capture.captureKey;
        nativeDocument = capture.nativeDocument;
        document = capture.document;
        navigation = capture.navigation;
        plan = capture.plan(target.snapshot());
        reportedScale = capture.reportedScale(plan);
        // The session is opened last, after plan is assigned, because current reads plan.snapshot.
        session = binding.open(this::current);
    }

    private String current() {
        // Ownership is tested first; the snapshot is read only while still owned.
        return owned.getAsBoolean() && plan.snapshot.same(target.snapshot())
                ? null : "capture_changed";
    }

    void check(long viewGeneration, MdoBrowserCapture.Checked checked) {
        session.check(viewGeneration, checked);
    }

    @Override
    public void close() {
        session.close();
    }
}
