/*
 * Tracks at most one file-chooser candidate reported by a browser event and answers chooser
 * requests against it. A Request is parsed from JSON arguments and run against the frames object,
 * while the instance moves from begin through armed to receiving one event, after which the
 * candidate can be required, validated or listed for 120 seconds. A bad event or a backward clock
 * records a fault that makes later calls fail with the same code until disable resets every field.
 */
package org.bratedex.android;

import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maintains the exact current file-chooser candidate and serializes its decisions.
 */
final class MdoBrowserCdpChoosers {
    static final class Candidate {
        /**
         * The id is "nc-" plus a random UUID, the exact shape the chooser_target regex accepts.
         */
        final String id = "nc-" + UUID.randomUUID();
        final MdoBrowserCdpFrames.Route route;
        final int backend;
        final String mode;
        final long born;
        final long expires;

        Candidate(MdoBrowserCdpFrames.Route route, int backend, String mode, long born) {
            this.route = route;
            this.backend = backend;
            this.mode = mode;
            this.born = born;
            // A candidate lives 120000 ms from its birth; event checks that born leaves room for
            // this addition.
            expires = born + 120000L;
        }
    }

    static final class Request {
        final String action;
        final String chooser;
        final String document;
        final MdoBrowserCdpFrameChain pins;

        private Request(String action, String chooser, String document, MdoBrowserCdpFrameChain pins) {
            this.action = action;
            this.chooser = chooser;
            this.document = document;
            this.pins = pins;
        }

        static Request parse(JSONObject args) throws IOException {
            String action = args.optString("action", "");
            // Only these four actions are accepted; the three non-target actions carry no chooser,
            // document or pins.
            if (!Arrays.asList("chooser_arm", "chooser_disarm", "chooser_list", "chooser_target").contains(action)) {
                throw problem("cdp_chooser_request_invalid");
            }
            if (!action.equals("chooser_target")) {
                return new Request(action, null, null, null);
            }
            Object choice = args.opt("chooser");
            Object document = args.opt("local_document");
            if (!(choice instanceof String)
                || !((String) choice).matches("nc-[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
                || !(document instanceof String)
                || !((String) document).matches("d-[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")) {
                throw problem("cdp_chooser_request_invalid");
            }
            MdoBrowserCdpFrameChain pin = MdoBrowserCdpFrameChain.parse(args);
            // The first pin is the target frame and must agree with the request's own frame and
            // document fields.
            MdoBrowserCdpFrameChain.Pin requested = pin.chain.get(0);
            if (!requested.frame.equals(args.opt("frame")) || !requested.document.equals(args.opt("document"))) {
                throw problem("cdp_chooser_request_invalid");
            }
            return new Request(action, (String) choice, (String) document, pin);
        }

        JSONObject run(MdoBrowserCdpFrames frames, MdoBrowserCdpWorker.Deadline deadline) throws IOException {
            if (action.equals("chooser_arm")) {
                return frames.armChoosers(deadline);
            }
            if (action.equals("chooser_disarm")) {
                return frames.disarmChoosers(deadline);
            }
            if (action.equals("chooser_list")) {
                return frames.listChoosers(deadline);
            }
            // Pins and the parent chain are checked both before and after chooserTarget, and the
            // chooser is checked last, so a target is returned only if nothing changed during the
            // call.
            pins.validate(frames, deadline);
            MdoBrowserCdpFileInput.parents(pins, frames, deadline);
            JSONObject target = frames.chooserTarget(chooser, pins.chain.get(0), document, deadline);
            pins.validate(frames, deadline);
            MdoBrowserCdpFileInput.parents(pins, frames, deadline);
            pins.validate(frames, deadline);
            frames.validateChooser(chooser);
            return target;
        }
    }

    private final MdoBrowserCdpFrames frames;
    private final LongSupplier clock;
    /**
     * requested is set by begin, arming lasts until armed is called, and seen marks that the
     * single allowed event has arrived.
     */
    private boolean requested;
    private boolean arming;
    private boolean seen;
    /**
     * A recorded fault code that healthy rethrows until disable clears it.
     */
    private String fault;
    private Candidate active;

    MdoBrowserCdpChoosers(MdoBrowserCdpFrames frames) {
        this(frames, SystemClock::elapsedRealtime);
    }

    MdoBrowserCdpChoosers(MdoBrowserCdpFrames frames, LongSupplier clock) {
        if (frames == null || clock == null) throw new IllegalArgumentException("Missing native chooser owner");
        this.frames = frames;
        this.clock = clock;
    }

    private static IOException problem(String code) {
        return new IOException(code);
    }

    /**
     * Unlike problem, this records the code as a fault that blocks later calls.
     */
    private IOException fail(String code) {
        fault = code;
        return problem(code);
    }

    private void healthy() throws IOException {
        if (fault != null) throw problem(fault);
    }

    boolean requested() {
        return requested;
    }

    boolean begin() throws IOException {
        healthy();
        // A second begin while events are requested returns false and leaves the current state
        // untouched.
        if (requested) return false;
        requested = true;
        arming = true;
        seen = false;
        active = null;
        return true;
    }

    void armed() throws IOException {
        healthy();
        if (!requested) throw problem("cdp_chooser_not_armed");
        arming = false;
    }

    void disable() {
        requested = false;
        arming = false;
        seen = false;
        active = null;
        fault = null;
    }

    void event(String session, JSONObject args) throws IOException {
        // Events are ignored while not requested; an event during arming or after one candidate
        // was seen faults, since only one chooser may be reported per arming.
        if (!requested) return;
        try {
            healthy();
            if (arming) throw fail("cdp_chooser_arming_event");
            if (seen) throw fail("cdp_chooser_ambiguous");
            Iterator<String> fields = args.keys();
            while (fields.hasNext()) {
                // Only frameId, backendNodeId and mode may appear; any extra key faults.
                if (!Arrays.asList("frameId", "backendNodeId", "mode").contains(fields.next())) {
                    throw fail("cdp_chooser_metadata_invalid");
                }
            }
            Object frameValue = args.opt("frameId");
            Object backendValue = args.opt("backendNodeId");
            Object modeValue = args.opt("mode");
            if (!(frameValue instanceof String) || !MdoBrowserCdpJson.token((String) frameValue)
                || !(backendValue instanceof Integer) || ((Integer) backendValue).intValue() <= 0
                || !(modeValue instanceof String) || !Arrays.asList("selectSingle", "selectMultiple").contains((String) modeValue)) {
                throw fail("cdp_chooser_metadata_invalid");
            }
            MdoBrowserCdpFrames.Route route = frames.eventRoute((String) frameValue, session);
            long born = clock.getAsLong();
            // Rejects a clock so large that born + 120000 would overflow.
            if (born > Long.MAX_VALUE - 120000L) throw fail("cdp_chooser_clock_invalid");
            Candidate candidate = new Candidate(route, ((Integer) backendValue).intValue(), (String) modeValue, born);
            seen = true;
            active = candidate;
        } catch (IOException failure) {
            // Every failure becomes a sticky fault; messages EventFailure does not allow are
            // reported as cdp_chooser_frame_unavailable, and runtime errors as invalid metadata.
            String code = MdoBrowserCdpSession.EventFailure.allowed(failure.getMessage())
                ? failure.getMessage()
                : "cdp_chooser_frame_unavailable";
            fault = code;
            throw new MdoBrowserCdpSession.EventFailure(code);
        } catch (RuntimeException failure) {
            fault = "cdp_chooser_metadata_invalid";
            throw new MdoBrowserCdpSession.EventFailure(fault);
        }
    }

    private long remaining(Candidate candidate) throws IOException {
        long now = clock.getAsLong();
        // A clock reading before birth faults; otherwise born 1000 gives expires 121000, so now
        // 120500 leaves 500 ms and now 121000 or later leaves 0.
        if (now < candidate.born) throw fail("cdp_chooser_clock_changed");
        return now >= candidate.expires ? 0L : candidate.expires - now;
    }

    Candidate require(String id) throws IOException {
        healthy();
        Candidate candidate = active;
        // Checks run in order: fault, armed state, same candidate id, not expired, then the frame
        // route is still valid.
        if (!requested || arming) throw problem("cdp_chooser_not_armed");
        if (candidate == null || !candidate.id.equals(id)) throw problem("cdp_chooser_changed");
        if (remaining(candidate) == 0L) throw problem("cdp_chooser_expired");
        frames.validate(candidate.route);
        return candidate;
    }

    void validate(Candidate candidate) throws IOException {
        // Fails when the current candidate is a different object, even if require succeeds.
        if (candidate == null || require(candidate.id) != candidate) throw problem("cdp_chooser_changed");
    }

    JSONObject snapshot() throws IOException {
        healthy();
        try {
            JSONArray choosers = new JSONArray();
            Candidate candidate = active;
            // Remaining time is read again after validate, so a candidate that expires meanwhile
            // is left out instead of listed with no time left.
            if (requested && !arming && candidate != null && remaining(candidate) > 0L) {
                validate(candidate);
                long remaining = remaining(candidate);
                if (remaining > 0L) {
                    choosers.put(new JSONObject()
                        .put("id", candidate.id)
                        .put("frame", candidate.route.frame)
                        .put("frame_document", candidate.route.document)
                        .put("mode", candidate.mode)
                        .put("multiple", candidate.mode.equals("selectMultiple"))
                        .put("remaining_ms", remaining)
                        .put("frame_scope", "native-frame-tree")
                        .put("assignment_supported", false));
                }
            }
            // event_verified is true only when exactly one live chooser was listed.
            return new JSONObject().put("ok", true)
                .put("armed", requested && !arming)
                .put("events_requested", requested)
                .put("event_verified", choosers.length() == 1)
                .put("choosers", choosers)
                .put("assignment_supported", false);
        } catch (JSONException failure) {
            throw problem("cdp_chooser_result_invalid");
        }
    }
}
