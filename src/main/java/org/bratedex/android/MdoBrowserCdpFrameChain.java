/*
 * Parses and checks a pinned frame chain from a JSON request, then compares it with the live frame
 * inventory. parse reads "frame_chain", which runs from the target frame up to "f0", and an
 * optional "frame_snapshot" tree; any malformed entry raises the same IOException code. When a
 * snapshot is given, parse also checks that the chain's documents and parent links agree with it.
 * validate refreshes the inventory through the frames object and requires it to be complete. It
 * then matches each chain pin, and, when a snapshot exists, the whole inventory, against the pins,
 * selecting each chain frame as it passes.
 */
package org.bratedex.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pins a frame chain, ordered from the target frame up to the top frame "f0",
 * together with each frame's document, and optionally a full frame snapshot.
 * Frame IDs, parent links and document IDs are required to match the current
 * frame inventory when validated.
 */
final class MdoBrowserCdpFrameChain {
    /**
     * Used only through String.matches, so the whole string must match; callers prefix it with
     * "f-" or "fd-".
     */
    static final String UUID =
            "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-"
                    + "[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
    final List<Pin> chain;
    /**
     * Empty when the request has no "frame_snapshot"; validate then skips the whole-inventory
     * comparison.
     */
    final List<Pin> snapshot;

    /**
     * parent is null for every chain pin and for the snapshot's top frame.
     */
    static final class Pin {
        final String frame;
        final String document;
        final String parent;

        Pin(String frame, String document, String parent) {
            this.frame = frame;
            this.document = document;
            this.parent = parent;
        }
    }

    private MdoBrowserCdpFrameChain(List<Pin> chain, List<Pin> snapshot) {
        this.chain = Collections.unmodifiableList(chain);
        this.snapshot = Collections.unmodifiableList(snapshot);
    }

    /**
     * Non-strings, including JSONObject.NULL, give false, so one check covers both type and
     * format.
     */
    static boolean frame(Object value) {
        return value instanceof String
                && (value.equals("f0")
                || ((String) value).matches("f-" + UUID));
    }

    static boolean document(Object value) {
        return value instanceof String && ((String) value).matches("fd-" + UUID);
    }

    private static IOException invalid() {
        return new IOException("cdp_input_frame_pins_invalid");
    }

    static MdoBrowserCdpFrameChain parse(JSONObject request) throws IOException {
        try {
            JSONArray values = request.optJSONArray("frame_chain");
            // A chain must hold 1 to 32 entries.
            if (values == null || values.length() < 1 || values.length() > 32) throw invalid();
            List<Pin> chain = new ArrayList<>();
            List<Pin> snapshot = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.optJSONObject(i);
                // Exactly two keys, so any extra key rejects the entry.
                if (item == null || item.length() != 2
                        || !frame(item.opt("frame"))
                        || !document(item.opt("document")))
                    throw invalid();
                String frame = item.getString("frame");
                String document = item.getString("document");
                // Rejects duplicate frames and places "f0" at the last index only; with three
                // entries, "f0" must be at index 2 and nowhere else.
                if (!seen.add(frame)
                        || frame.equals("f0") != (i == values.length() - 1))
                    throw invalid();
                chain.add(new Pin(frame, document, null));
            }
            if (request.has("frame_snapshot")) {
                JSONArray trees = request.optJSONArray("frame_snapshot");
                if (trees == null || trees.length() < 1 || trees.length() > 32)
                    throw invalid();
                // The set is reused here to reject duplicate frames inside the snapshot.
                seen.clear();
                for (int i = 0; i < trees.length(); i++) {
                    JSONObject item = trees.optJSONObject(i);
                    if (item == null || item.length() != 3
                            || !frame(item.opt("frame"))
                            || !document(item.opt("document"))
                            || !item.has("parent"))
                        throw invalid();
                    String frame = item.getString("frame");
                    Object parentValue = item.opt("parent");
                    String parent;
                    if (frame.equals("f0")) {
                        // The top frame's parent may be JSON null or an empty string, and both are
                        // stored as null.
                        if (parentValue != JSONObject.NULL && !"".equals(parentValue))
                            throw invalid();
                        parent = null;
                    } else if (frame(parentValue) && !frame.equals(parentValue)) {
                        parent = (String) parentValue;
                    } else {
                        throw invalid();
                    }
                    if (!seen.add(frame))
                        throw invalid();
                    snapshot.add(new Pin(
                            frame, item.getString("document"), parent));
                }
                // Only "f0" can have a null parent, so every upward walk below must end at this
                // root or fail.
                if (!seen.contains("f0")) throw invalid();
                for (Pin pin : snapshot) {
                    Set<String> visited = new HashSet<>();
                    // Walks up through parent links; visited catches cycles such as A to B to A,
                    // and a parent missing from the snapshot throws.
                    while (pin.parent != null) {
                        if (!visited.add(pin.frame)) throw invalid();
                        Pin parent = null;
                        for (Pin candidate : snapshot)
                            if (candidate.frame.equals(pin.parent))
                                parent = candidate;
                        if (parent == null) throw invalid();
                        pin = parent;
                    }
                }
                for (int i = 0; i < chain.size(); i++) {
                    Pin leaf = chain.get(i);
                    Pin tree = null;
                    for (Pin candidate : snapshot)
                        if (candidate.frame.equals(leaf.frame))
                            tree = candidate;
                    // Each chain frame's parent is the next entry, and "f0" expects none; for
                    // [f-a, f-b, f0], f-a must have parent f-b and f-b must have parent f0.
                    String parent = i + 1 < chain.size()
                            ? chain.get(i + 1).frame
                            : null;
                    if (tree == null
                            || !tree.document.equals(leaf.document)
                            || !java.util.Objects.equals(tree.parent, parent))
                        throw invalid();
                }
            }
            return new MdoBrowserCdpFrameChain(chain, snapshot);
        } catch (JSONException error) {
            // getString failures map to the same invalid-pins code as the other checks.
            throw invalid();
        }
    }

    void validate(
            MdoBrowserCdpFrames frames,
            MdoBrowserCdpWorker.Deadline deadline) throws IOException {
        // The inventory is fetched fresh on every call, so the checks run against current state.
        JSONObject inventory = frames.refresh(deadline);
        try {
            if (!Boolean.TRUE.equals(inventory.opt("complete")))
                throw new IOException("cdp_input_frame_not_ready");
            JSONArray current = inventory.getJSONArray("frames");
            // Filled only in the snapshot loop, where it rejects an inventory that lists the same
            // frame id twice.
            Set<String> expected = new HashSet<>();
            for (int i = 0; i < chain.size(); i++) {
                Pin pin = chain.get(i);
                JSONObject descriptor = null;
                for (int j = 0; j < current.length(); j++)
                    if (pin.frame.equals(current.getJSONObject(j).opt("id")))
                        descriptor = current.getJSONObject(j);
                // The inventory reports the top frame's parent as JSON null, hence JSONObject.NULL
                // rather than Java null.
                Object expectedParent = i + 1 < chain.size()
                        ? chain.get(i + 1).frame
                        : JSONObject.NULL;
                // Each pinned frame must exist with the same document, have finished loading and
                // be isolated.
                if (descriptor == null
                        || !pin.document.equals(descriptor.opt("document"))
                        || !Boolean.FALSE.equals(descriptor.opt("loading"))
                        || !Boolean.TRUE.equals(descriptor.opt("isolated"))
                        || !Objects.equals(
                        expectedParent,
                        descriptor.opt("parent")))
                    throw new IOException("cdp_input_frame_changed");
                // Frames are selected one by one, so earlier pins may already be selected when a
                // later pin fails.
                frames.select(pin.frame, pin.document);
            }
            if (!snapshot.isEmpty()) {
                // Equal counts plus a distinct matching pin for each descriptor make the inventory
                // and snapshot correspond one to one.
                if (current.length() != snapshot.size())
                    throw new IOException("cdp_input_snapshot_changed");
                for (int i = 0; i < current.length(); i++) {
                    JSONObject descriptor = current.getJSONObject(i);
                    Pin pin = null;
                    for (Pin candidate : snapshot)
                        if (candidate.frame.equals(descriptor.opt("id")))
                            pin = candidate;
                    // A snapshot pin's null parent is mapped to JSONObject.NULL to match how the
                    // inventory reports the top frame.
                    if (pin == null
                            || !expected.add(pin.frame)
                            || !pin.document.equals(descriptor.opt("document"))
                            || !Boolean.FALSE.equals(descriptor.opt("loading"))
                            || !Boolean.TRUE.equals(descriptor.opt("isolated"))
                            || !Objects.equals(
                                    pin.parent == null ? JSONObject.NULL : pin.parent,
                                    descriptor.opt("parent")))
                        throw new IOException("cdp_input_snapshot_changed");
                }
            }
        } catch (JSONException error) {
            // A malformed inventory, such as a missing "frames" array, ends up here.
            throw new IOException("cdp_input_frame_result_invalid");
        }
    }
}
