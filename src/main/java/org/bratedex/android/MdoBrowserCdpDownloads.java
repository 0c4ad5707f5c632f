/*
 * Tracks downloads that a DevTools-protocol connection intercepts as paused responses. It holds up
 * to RECEIPTS rows, and each row links a retained offer, an optional file-queue ticket and an
 * immutable Snapshot that callers read by id. Protocol events and turns arrive through the current
 * Connection on one worker thread, which the first protocol call latches. Callers list, accept,
 * cancel, read and release rows, and each turn feeds body chunks into the queue while summarize
 * rebuilds every row's snapshot from the offer, body and ticket results. All mutable state is
 * guarded by gate. After a disconnect, rearm on the constructing thread starts the next Connection
 * generation, and close cancels every row and parks live tickets in retiring until the queue
 * confirms cleanup.
 */
package org.bratedex.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.bratedex.android.MdoBrowserCdpNetworkFrames.Origin;
import org.bratedex.android.MdoBrowserDownloadQueue.Ticket;

final class MdoBrowserCdpDownloads implements AutoCloseable {
    /**
     * RECEIPTS sizes both slot arrays and caps the Budget, and the two FETCH_TURN bounds are the
     * only timeouts attachedTurn accepts.
     */
    static final int RECEIPTS = 32, FETCH_TURN_MS = 10, FETCH_TURN_MAX_MS = 5_000;
    /**
     * Default per-row byte ceiling of 33,554,432 bytes, which holds until accept records the
     * caller's maximum.
     */
    static final long MAX = 32L * 1024 * 1024;
    /**
     * gate serialises every read and write of the fields below; a null slot in rows is free for
     * the next admitted download.
     */
    private final Object gate = new Object(); private final Row[] rows = new Row[RECEIPTS];
    /**
     * Holds tickets released by close until the queue reports file cleanup; retiringFiles clears
     * confirmed entries and counts the rest.
     */
    private final Ticket[] retiring = new Ticket[RECEIPTS];
    /**
     * The constructing thread is captured here and only rearm insists on it. Each admitted row
     * holds one budget charge until it is retired or its admission fails.
     */
    private final Thread uiOwner = Thread.currentThread(); private final MdoBrowserDownloadQueue files; private final Budget budget;
    /**
     * worker and original stay null until the first protocol call of a generation latches them;
     * serial gives each new row a larger sequence, which list sorts by.
     */
    private Connection current; private Thread worker; private Object original; private long serial;
    /**
     * Counts Connection generations including the first; rearm refuses to create any more once
     * this reaches 4096.
     */
    private int generations;
    private boolean closed, disconnected, quiescing, sourceCleanupUnconfirmed;
    /**
     * Volatile so failure() can read it without gate. It is set by admission refusals and by
     * disconnect and cleared by rearm, and pending() treats any non-null value as outstanding
     * work.
     */
    private volatile String failure;
    MdoBrowserCdpDownloads(MdoBrowserDownloadQueue files, Budget budget) {
        if (files == null || budget == null) throw new IllegalArgumentException("Missing native download services");
        // The first generation is created eagerly, so connection() never returns null.
        this.files = files; this.budget = budget; current = new Connection(this); generations = 1;
    }
    Connection connection() { synchronized (gate) { return current; } }
    /** Recreates the live attachment only from ordered disconnect and source closure edges. */
    Connection rearm() throws IOException {
        final Connection connection;
        synchronized (gate) {
            // Rows from the old generation survive a rearm, so it is only allowed from the
            // constructing thread and only after every cleanup edge below is confirmed.
            active(); if (Thread.currentThread() != uiOwner) throw new IOException("download_requires_ui_thread");
            // A rearm needs a disconnect that has already happened, confirmed cleanup on the
            // current connection, and, when the latched original was a Network binding, that
            // binding's own confirmed cleanup.
            if (!disconnected || !current.cleanupConfirmed || original instanceof MdoBrowserCdpBinding.Network reclaim
                && !reclaim.cleanupConfirmed()) throw new IOException("download_connection_retiring");
            // summarize first so the check sees fresh offer results; one row with unconfirmed
            // source cleanup blocks the whole rearm.
            for (Row row : rows) if (row != null) {
                summarize(row); if (!row.snapshot.sourceCleanupConfirmed) throw new IOException("download_source_cleanup_unconfirmed");
            }
            if (generations >= 4096) throw new IOException("download_generation_limit");
            // Clearing original, worker and the flags lets the first protocol call on the new
            // connection latch a fresh worker and owner.
            connection = new Connection(this); generations++; current = connection; original = null;
            worker = null; disconnected = false; quiescing = false; failure = null;
        }
        return connection;
    }
    /**
     * Guards every protocol entry. The first caller in a generation becomes worker and original,
     * and any later call from another thread or with another owner object fails; for example, if
     * thread A latched a binding, thread B passing the same binding still gets
     * cdp_download_owner_changed.
     */
    private void protocol(Connection connection, Object connected) throws IOException {
        synchronized (gate) {
            if (connected == null) throw new IOException("cdp_download_owner_changed");
            if (closed) throw new IOException("cdp_download_owner_closed");
            if (connection != current) throw new IOException("cdp_download_connection_changed");
            if (disconnected) throw new IOException("cdp_download_connection_closed");
            if (worker == null) { worker = Thread.currentThread(); original = connected; }
            if (worker != Thread.currentThread() || original != connected) throw new IOException("cdp_download_owner_changed");
        }
    }
    private void event(Connection connection, MdoBrowserCdpBinding.Network binding, String method, String sessionId, JSONObject params) throws IOException {
        synchronized (gate) {
            protocol(connection, binding);
            // Only paused Fetch requests are handled; every other event passes the ownership check
            // and is then ignored.
            if (!"Fetch.requestPaused".equals(method)) return;
            // While quiescing, or when the paused response is not a download candidate, the
            // request is let through unchanged instead of being admitted.
            if (quiescing) { binding.continuePausedRequest(); return; }
            if (!binding.pausedResponse().kind.equals("candidate")) { binding.continuePausedRequest(); return; }
            // A paused request reported with a session id is aborted and recorded as an unproven
            // frame rather than admitted.
            if (sessionId != null) { failure = "download_frame_unproven"; binding.abortPausedRequest(); return; }
            // pausedOrigin is called only as a probe; an unproven-frame error becomes an abort
            // with a failure code, and any other error propagates to the caller.
            try { binding.pausedOrigin(); } catch (IOException e) {
                if (!"download_frame_unproven".equals(e.getMessage())) throw e;
                failure = "download_frame_unproven"; binding.abortPausedRequest(); return;
            }
            int slot = 0; while (slot < rows.length && rows[slot] != null) slot++;
            // Both limits abort the request. This return sits before the try, so nothing is
            // released here, and a failed acquire never took a charge.
            if (slot == rows.length || !budget.acquire()) { failure = "download_receipt_limit"; binding.abortPausedRequest(); return; }
            MdoBrowserCdpSession.Offer offer = null; boolean detached = false;
            try {
                // Returning from inside the try runs the finally block below, which gives back the
                // charge that was just acquired.
                if (binding.pendingOffers() >= 8) { failure = "download_pending_limit"; binding.abortPausedRequest(); return; }
                offer = binding.retainPausedResponse();
                Row row = new Row(++serial, offer, offer.sourceEpoch(), connection);
                // An unproven epoch does not refuse admission; the row is kept with its error
                // preset so the snapshot can report why it failed.
                if ("unproven".equals(offer.sourceEpochKind())) {
                    row.error = "download_frame_unproven";
                    row.failureSource = "native_frame";
                }
                // A frame that is already stale is revoked at once, so the row enters the table as
                // cancelling instead of pending.
                if (!row.origin.current()) {
                    revokeFrame(row);
                    publish(row, "cancelling", row.error, 0, null, false, true, false, row.failureSource);
                } else publish(row, "pending", null, 0, null, false, true, false, null);
                rows[slot] = row;
                // Once the row is stored it owns the budget charge and the offer, so the finally
                // block must not undo either.
                detached = true;
            } finally {
                // Any exception before the row is stored returns the charge, cancels the offer and
                // drops its request association, so nothing is left held without a row.
                if (!detached) {
                    budget.release();
                    if (offer != null) { offer.cancel(); offer.retireRequestAssociation(); }
                }
            }
        }
    }
    /**
     * Slots are reused in any order, so the result is sorted by sequence; for example, rows with
     * sequences 5 in slot 0 and 3 in slot 1 list as 3 then 5. summarize can retire a released row,
     * which is why retired rows are filtered out.
     */
    Snapshot[] list() throws IOException {
        synchronized (gate) { active(); List<Snapshot> out = new ArrayList<>();
            for (Row row : rows) if (row != null) { summarize(row); if (!row.retired) out.add(row.snapshot); }
            out.sort(Comparator.comparingLong(snapshot -> snapshot.sequence)); return out.toArray(new Snapshot[0]); }
    }
    Snapshot get(String id) throws IOException { synchronized (gate) { Row row = find(id); summarize(row); return row.snapshot; } }
    MdoBrowserDownloadQueue.Read read(String id, long offset, int limit) throws IOException {
        synchronized (gate) { Row row = find(id); summarize(row);
            // Bytes are served only from a verified completed row whose ticket is still held and
            // not being released.
            if (!row.snapshot.state.equals("completed") || !row.snapshot.verified || row.releasing || row.ticket == null)
                throw new IOException("download_not_completed"); return files.read(row.ticket, offset, limit); }
    }
    private void active() throws IOException { if (closed) throw new IOException("download_owner_closed"); }
    private Row find(String id) throws IOException {
        // Ids are "d-" plus a UUID, 38 characters, so anything longer than 100 characters is
        // refused before the scan.
        active(); if (id == null || id.length() > 100) throw new IOException("download_identity_invalid");
        for (Row row : rows) if (row != null && row.id.equals(id)) return row;
        throw new IOException("download_identity_unavailable");
    }
    Snapshot accept(String id, long maximum, int pageMillis) throws IOException {
        synchronized (gate) { Row row = find(id); summarize(row);
            // Repeated or late accepts return the current snapshot instead of failing, which makes
            // accept idempotent.
            if (row.snapshot.terminal() || row.accepted || row.cancelled || row.releasing) return row.snapshot;
            // Rows kept from an earlier generation can be inspected but not accepted, and the same
            // holds for a disconnected current generation.
            if (row.connection != current) throw new IOException("download_generation_retired");
            if (disconnected) throw new IOException("download_connection_closed");
            // The frame check runs before the offer is touched; revokeFrame records
            // download_frame_changed unless an earlier error or a cancel already explains the
            // failure.
            if (!row.origin.current()) { revokeFrame(row); summarize(row); throw new IOException(row.error == null ? "download_frame_changed" : row.error); }
            try { row.offer.accept(maximum, pageMillis); } catch (IOException e) {
                // Only the byte-limit refusal is turned into a policy failure with a cancel and a
                // returned snapshot; every other accept error propagates.
                if (!"cdp_offer_byte_limit".equals(e.getMessage())) throw e;
                row.maximum = maximum; row.accepted = true; row.error = "download_limit"; row.failureSource = "policy"; row.offer.cancel();
                publish(row, "cancelling", row.error, 0, null, false, true, false, row.failureSource);
                return row.snapshot;
            }
            row.maximum = maximum; row.accepted = true;
            // Received bytes carry over from the previous snapshot, because acceptance itself
            // moves no data.
            publish(row, "receiving", null, row.snapshot.received, null, false, row.snapshot.cacheCleanupConfirmed, false, null);
            return row.snapshot;
        }
    }
    Snapshot cancel(String id) throws IOException { synchronized (gate) { Row row = find(id); summarize(row);
        // A user cancel stops the offer and the ticket and publishes cancelling; summarize later
        // reports cancelled only once the request abort is confirmed.
        if (row.snapshot.terminal() || row.releasing) return row.snapshot; row.cancelled = true; row.offer.cancel();
        if (row.ticket != null) files.cancel(row.ticket);
        publish(row, "cancelling", "cancelled", row.snapshot.received, null, false, row.snapshot.cacheCleanupConfirmed, false, "user");
        return row.snapshot; } }
    Release release(String id) throws IOException {
        synchronized (gate) { Row row = find(id); summarize(row);
            // A second release returns the same handle, even after the row has started releasing.
            if (row.release != null) return row.release;
            if (!row.snapshot.terminal()) throw new IOException("download_not_terminal");
            if (!row.snapshot.sourceCleanupConfirmed) throw new IOException("download_source_cleanup_unconfirmed");
            // Setting releasing switches summarize to the release branch, which follows the ticket
            // to released and then retires the row.
            row.release = new Release(this, row); row.releasing = true;
            publish(row, "releasing", null, row.snapshot.received, null, false, row.snapshot.cacheCleanupConfirmed, true, null);
            if (row.ticket != null) files.release(row.ticket); return row.release;
        }
    }
    /**
     * Only messages that already look like internal codes pass through; for example,
     * cdp_body_limit is kept while any free-form text becomes download_controller_failed.
     */
    private static String safe(Throwable e) {
        String message = e.getMessage();
        return message != null && message.matches("(?:cdp|download)_[a-z_]{1,80}") ? message : "download_controller_failed";
    }
    /**
     * The source counts as clean when the offer result confirms the request abort, or when its
     * finished body confirms both stream close and request abort; with no result yet it is not
     * clean.
     */
    private static boolean sourceClean(Row row) {
        MdoBrowserCdpSession.OfferResult result = row.offer.result();
        if (result == null) return false;
        if (result.requestAbortConfirmed) return true;
        MdoBrowserCdpSession.BodyResult body = result.body == null ? null : result.body.result();
        return body != null && body.streamCloseConfirmed && body.requestAbortConfirmed;
    }
    /**
     * A new Snapshot is built only when some field would differ, including the live frame-current
     * flag and the source request reference, so an unchanged row keeps the same snapshot object.
     */
    private void publish(Row row, String state, String error, long received, String sha, boolean verified,
                         boolean cache, boolean source, String failureSource) {
        Snapshot old = row.snapshot;
        if (old == null || old.maximum != row.maximum || !old.state.equals(state) || !Objects.equals(old.error, error)
                || old.received != received || !Objects.equals(old.sha256, sha) || old.verified != verified
                || old.cacheCleanupConfirmed != cache || old.sourceCleanupConfirmed != source
                || old.frameCurrent != row.origin.current() || !Objects.equals(old.sourceRequest, row.offer.sourceRequestReference())
                || !Objects.equals(old.failureSource, failureSource))
            row.snapshot = new Snapshot(row, state, error, received, sha, verified, cache, source, failureSource);
    }
    /**
     * The charged flag makes the budget release happen once, and clearing the slot frees it for
     * admission.
     */
    private void retire(Row row) {
        row.offer.retireRequestAssociation(); row.retired = true;
        if (row.charged) { row.charged = false; budget.release(); }
        for (int i = 0; i < rows.length; i++) if (rows[i] == row) rows[i] = null;
    }
    /**
     * Derives a row's visible state from the offer result, the body result and the ticket
     * snapshot; it is called after every step that can change them, and retired rows are left
     * untouched.
     */
    private void summarize(Row row) {
        if (row.retired) return;
        Snapshot before = row.snapshot;
        // The source request reference can change without any state change, so the snapshot is
        // republished with identical fields to pick it up.
        if (before != null && !Objects.equals(before.sourceRequest, row.offer.sourceRequestReference())) {
            publish(row, before.state, before.error, before.received, before.sha256, before.verified,
                before.cacheCleanupConfirmed, before.sourceCleanupConfirmed, before.failureSource);
        }
        if (row.releasing) {
            MdoBrowserDownloadQueue.Snapshot ticket = row.ticket == null ? null : row.ticket.snapshot();
            // With no ticket, or a ticket released with its file cleaned up, the release is
            // complete: the row is published as released, finished and retired in the same call.
            if (ticket == null || ticket.state.equals("released") && ticket.fileCleanupConfirmed) {
                publish(row, "released", null, row.snapshot.received, null, false, true, sourceClean(row), null);
                row.releaseDone = true; retire(row); return;
            }
            // A ticket error before file cleanup leaves the row releasing, with that code and a
            // cache failure source; without an error the previous snapshot stays as it is.
            if (ticket.code != null && !ticket.fileCleanupConfirmed) {
                publish(row, "releasing", ticket.code, row.snapshot.received, null, false, false, sourceClean(row), "cache");
                return;
            }
        } else {
            MdoBrowserCdpSession.OfferResult offer = row.offer.result();
            // The attached response is dropped once the offer was declined or the body has a final
            // result, because no more chunks will come from it.
            if (offer != null && (!offer.accepted || offer.body != null && offer.body.result() != null)) row.response = null;
            if (offer != null) {
                if (!offer.accepted) {
                    // A declined offer reads as cancelled only when the user cancelled and the
                    // abort was confirmed; otherwise it fails with the row's own error or the
                    // offer code.
                    boolean clean = row.cancelled && offer.requestAbortConfirmed;
                    publish(row, clean ? "cancelled" : "failed", clean ? "cancelled" : row.error == null ? offer.code : row.error,
                        0, null, false, true, offer.requestAbortConfirmed, clean ? "user" : row.failureSource == null ? "native_protocol" : row.failureSource);
                    return;
                }
                row.body = offer.body; MdoBrowserDownloadQueue.Snapshot file = row.ticket == null ? null : row.ticket.snapshot();
                MdoBrowserCdpSession.BodyResult source = row.body.result(); boolean free = sourceClean(row);
                boolean cache = file == null || file.fileCleanupConfirmed; long bytes = file == null ? 0 : file.bytes;
                // A completed queue file is the only route to a verified completed snapshot, and
                // it carries the file's size and hash.
                if (file != null && file.completed()) {
                    publish(row, "completed", null, file.bytes, file.sha256, true, false, true, null); return;
                }
                String fileCode = file == null ? null : file.code;
                // Error precedence is user cancel, then the row's own error, then the body code
                // when the body failed and the file code is missing or download_source_failed,
                // else the file code.
                String error = row.cancelled ? "cancelled" : row.error != null ? row.error
                    : (fileCode == null || fileCode.equals("download_source_failed")) && source != null && !source.ok
                    ? source.code : fileCode;
                // The failure source follows the chosen error: user for cancels, the row's
                // recorded source, timeout for download_timeout, native_protocol for source-side
                // or missing file codes, and cache otherwise.
                String failureSource = error == null ? null : row.cancelled ? "user" : row.failureSource != null ? row.failureSource
                    : "download_timeout".equals(fileCode) ? "timeout"
                    : fileCode == null || fileCode.equals("download_source_failed") || fileCode.equals("download_cancelled") ? "native_protocol" : "cache";
                // With the body finished and file cleanup confirmed the row becomes terminal,
                // cancelled only for a user cancel whose source is clean, and failed otherwise.
                if (source != null && cache) {
                    publish(row, row.cancelled && free ? "cancelled" : "failed", error == null ? "download_source_failed" : error, bytes, null, false, cache, free, failureSource == null ? "native_protocol" : failureSource);
                    return;
                }
                // Still in flight: cancelling once there is an error or a cancel, verifying after
                // end of stream, otherwise receiving.
                publish(row, error != null || row.cancelled ? "cancelling" : row.eof ? "verifying" : "receiving",
                    error, bytes, null, false, cache, free, failureSource);
                return;
            }
            // With no offer result after a disconnect, the row fails here because no further turn
            // will advance it.
            if (disconnected) publish(row, "failed", "download_connection_closed", row.snapshot.received, null, false, row.ticket == null, false, "native_protocol");
        }
    }
    /**
     * One step of a row's pipeline under gate: check the frame, propagate a cancel, open a ticket,
     * and exchange at most one pending read and chunk with the source.
     */
    private void advance(Row row, MdoBrowserCdpBinding.Network binding) throws IOException {
        synchronized (gate) {
            if (closed || row.retired) return;
            if (row.releasing) { summarize(row); return; }
            // A stale frame revokes the row unless the source has already delivered the whole body
            // with every cleanup confirmed.
            summarize(row); if (!row.snapshot.terminal() && !row.origin.current() && !sourceCompleted(row)) revokeFrame(row);
            MdoBrowserCdpSession.OfferResult offer = row.offer.result(); if (offer == null) return;
            if (!offer.accepted) { summarize(row); return; }
            row.body = offer.body;
            if (row.cancelled) row.body.cancel();
            // A body that finished before any ticket existed cannot be copied, so the row takes
            // the body's code, or download_source_already_consumed when it has none.
            if (row.ticket == null && !row.cancelled && row.body.result() != null && row.error == null) {
                row.error = row.body.result().code == null ? "download_source_already_consumed" : row.body.result().code;
                row.failureSource = "native_protocol";
            }
            if (row.ticket == null && !row.cancelled && row.error == null) {
                try { row.ticket = files.begin(row.body);
                } catch (IOException failed) { row.error = safe(failed); row.failureSource = "cache"; row.body.cancel(); }
            }
            // Rows from an attached source carry their response and read through it, while the
            // others go through the binding; reading marks one outstanding request, and a chunk is
            // taken only while it is set and the queue can accept data.
            if (row.ticket != null && !row.cancelled && row.error == null && !row.eof && row.body.result() == null) {
                if (row.reading && files.writable(row.ticket)) {
                    MdoBrowserCdpSession.BodyChunk chunk = row.response == null ? binding.takeBodyChunk(row.body)
                        : row.response.takeChunk(row.body);
                    if (chunk != null) {
                        boolean retained = false; row.reading = false;
                        try {
                            retained = files.offer(row.ticket, chunk);
                            if (retained) row.eof = chunk.eof;
                        } finally { if (!retained) { chunk.close(); row.body.cancel(); } }
                    }
                }
                // A new read is requested only when none is outstanding, more data is expected,
                // the body is ready and the queue has room.
                if (!row.reading && !row.eof && row.body.ready() && files.writable(row.ticket)) {
                    if (row.response == null) binding.requestBodyRead(row.body);
                    else row.response.requestRead(row.body);
                    row.reading = true;
                }
            }
            summarize(row);
        }
    }
    /**
     * An earlier error or a user cancel takes precedence over the frame-change code, and a failed
     * ticket cancel is ignored because the offer is already cancelled.
     */
    private void revokeFrame(Row row) { if (row.error == null && !row.cancelled) { row.error = "download_frame_changed"; row.failureSource = "native_frame"; } row.offer.cancel(); if (row.ticket != null) try { files.cancel(row.ticket); } catch (IOException ignored) {} }
    private static boolean sourceCompleted(Row row) { MdoBrowserCdpSession.OfferResult offer = row.offer.result(); MdoBrowserCdpSession.BodyResult body = offer == null || offer.body == null ? null : offer.body.result(); return body != null && body.ok && body.eof && body.streamCloseConfirmed && body.requestAbortConfirmed; }
    private void turn(Connection connection, MdoBrowserCdpBinding.Network owner) throws IOException {
        // Rows from other generations are only summarized; a failure in one row is stored on that
        // row, its offer and ticket are cancelled, and the loop goes on.
        synchronized (gate) { protocol(connection, owner); for (int i = 0; i < rows.length; i++) { Row row = rows[i];
            if (row == null) continue; if (row.connection != connection) { summarize(row); continue; }
            try { advance(row, owner); } catch (IOException failed) { row.error = safe(failed); row.failureSource = "native_protocol"; row.offer.cancel(); if (row.ticket != null) files.cancel(row.ticket); } } }
    }
    /**
     * Advances this generation's rows, then outside gate takes at most one response from the
     * attached source. It returns true when a response was consumed, by retaining, passing or
     * aborting it.
     */
    private boolean attachedTurn(Connection connection, MdoBrowserCdpPopupBroker.Handoff owner, AttachedSource source, int timeoutMillis) throws IOException {
        synchronized (gate) { protocol(connection, owner);
            // The timeout must lie between FETCH_TURN_MS and FETCH_TURN_MAX_MS, which is 10 to
            // 5,000 milliseconds inclusive.
            if (timeoutMillis < FETCH_TURN_MS || timeoutMillis > FETCH_TURN_MAX_MS) throw new IOException("cdp_arguments_invalid");
            for (Row row : rows) if (row != null && row.connection == connection) {
                try { advance(row, null); } catch (IOException failed) { row.error = safe(failed); row.failureSource = "native_protocol"; row.offer.cancel(); if (row.ticket != null) files.cancel(row.ticket); }
            }
        }
        if (source == null) return false;
        MdoBrowserCdpSession.AttachedResponse response = null;
        try {
            response = source.next(); if (response == null) return false;
            // quiescing is read under gate, but the pass and abort calls that follow run without
            // holding it.
            boolean quiescing; synchronized (gate) { quiescing = this.quiescing; }
            if (!quiescing && response.metadata().kind.equals("candidate")) {
                // A candidate that cannot be retained is aborted, yet the turn still reports that
                // a response was consumed.
                if (!retainAttached(connection, owner, source, response)) response.abort(timeoutMillis);
                return true;
            }
            if (!quiescing && response.metadata().kind.equals("pass")) response.pass(timeoutMillis);
            else response.abort(timeoutMillis);
            return true;
        } catch (IOException failed) {
            String code = failed.getMessage();
            // Listed codes abort the response and report whether one had been taken.
            // cdp_attach_owner_changed is swallowed only while the handoff is still current, and
            // every other code is rethrown.
            if (!Arrays.asList("cdp_binding_owner_changed", "cdp_popup_document_retired",
                    "cdp_frame_retired", "cdp_frame_root_changed", "download_frame_unproven",
                    "cdp_attach_response_admission_required", "cdp_popup_response_admission_required")
                    .contains(code) && (!"cdp_attach_owner_changed".equals(code) || !owner.current())) throw failed;
            if (response != null) response.abort(timeoutMillis);
            return response != null;
        }
    }
    private boolean retainAttached(Connection connection, MdoBrowserCdpPopupBroker.Handoff owner, AttachedSource source,
                                   MdoBrowserCdpSession.AttachedResponse response) throws IOException {
        // Admission mirrors event: a free slot and a budget charge are needed, and refusal sets
        // failure and returns false so the caller aborts.
        synchronized (gate) { protocol(connection, owner); int slot = 0; while (slot < rows.length && rows[slot] != null) slot++;
            if (slot == rows.length || !budget.acquire()) { failure = "download_receipt_limit"; return false; }
            MdoBrowserCdpSession.Offer offer = null; boolean detached = false;
            try {
                offer = source.retain(response); var origin = offer.sourceEpoch(); Row row = new Row(++serial, offer, origin, connection, response);
                if (!origin.current()) { revokeFrame(row); publish(row, "cancelling", row.error, 0, null, false, true, false, row.failureSource); }
                else publish(row, "pending", null, 0, null, false, true, false, null);
                rows[slot] = row; detached = true; return true;
            } catch (IOException retainFailure) {
                // Only the source's body-limit refusal becomes a pending-limit failure; the
                // finally block still returns the charge and cancels any offer.
                if (!"cdp_body_limit".equals(retainFailure.getMessage())) throw retainFailure;
                failure = "download_pending_limit";
            } finally { if (!detached) { budget.release(); if (offer != null) { offer.cancel(); offer.retireRequestAssociation(); } } }
        }
        return false;
    }
    String failure() { return failure; }
    /**
     * After close has seen an unconfirmed source this stays false, even though the retired rows
     * are gone from the table.
     */
    boolean sourcesClean() { synchronized (gate) { if (sourceCleanupUnconfirmed) return false; for (Row row : rows) if (row != null && !sourceClean(row)) return false; return true; } }
    /** Stops download admission and cancels the sources that are still active. */
    void quiesce() { synchronized (gate) { if (closed || disconnected || quiescing) return; quiescing = true;
            // Rows that are terminal, or whose source already finished cleanly, are left alone so
            // their outcome is kept.
            for (Row row : rows) if (row != null) { summarize(row); if (row.snapshot.terminal() || sourceCompleted(row)) continue;
                // Rows with no error, or only a cancel, become user cancellations; rows already
                // failing keep their own error and are merely summarized.
                boolean clean = row.snapshot.error == null || "cancelled".equals(row.snapshot.error);
                if (clean) row.cancelled = true; row.offer.cancel(); if (row.ticket != null) try { files.cancel(row.ticket); } catch (IOException ignored) {}
                if (clean) publish(row, "cancelling", "cancelled", row.snapshot.received, null, false, row.snapshot.cacheCleanupConfirmed, false, "user"); else summarize(row); } } }
    /**
     * Lets a Release handle refresh its row under gate.
     */
    private void refresh(Row row) { synchronized (gate) { summarize(row); } }
    /**
     * Any recorded failure or non-terminal row counts as pending, and this is what makes
     * navigationAllowed return false.
     */
    boolean pending() { synchronized (gate) { if (failure != null) return true; for (Row row : rows) if (row != null) { summarize(row); if (!row.retired && !row.snapshot.terminal()) return true; } return false; } }
    int retiringFiles() {
        synchronized (gate) { int count = 0; for (int index = 0; index < retiring.length; index++) {
            Ticket ticket = retiring[index]; if (ticket == null) continue; MdoBrowserDownloadQueue.Snapshot state = ticket.snapshot();
            // An entry is cleared only when the ticket reached released or closed with file
            // cleanup confirmed; the count is the tickets still waiting.
            if (state.fileCleanupConfirmed && (state.state.equals("released") || state.state.equals("closed"))) retiring[index] = null; else count++;
        } return count; }
    }
    private void disconnect(Connection connection, boolean sourceCleanupConfirmed) {
        // Calls for a stale or closed generation are ignored; the cleanup flag is OR-ed in, so a
        // later confirmation still counts after the first disconnect.
        synchronized (gate) { if (closed || connection != current) return;
            connection.cleanupConfirmed |= sourceCleanupConfirmed;
            if (disconnected) return; disconnected = true; failure = "download_connection_closed";
            for (Row row : rows) if (row != null && row.connection == connection) {
                // Cache, timeout, frame and policy errors seen only in the snapshot are copied
                // onto the row first, so the disconnect code below does not replace them.
                summarize(row); if (row.error == null && row.snapshot.error != null && ("cache".equals(row.snapshot.failureSource)
                        || "timeout".equals(row.snapshot.failureSource) || "native_frame".equals(row.snapshot.failureSource) || "policy".equals(row.snapshot.failureSource))) {
                    row.error = row.snapshot.error; row.failureSource = row.snapshot.failureSource;
                }
                MdoBrowserCdpSession.OfferResult offer = row.offer.result();
                MdoBrowserCdpSession.BodyResult source = offer != null && offer.body != null ? offer.body.result() : null;
                // Unless the body finished successfully with stream close and abort confirmed, the
                // row is cancelled with the body code, the offer code or
                // download_connection_closed, in that order.
                if (source == null || !source.ok || !source.streamCloseConfirmed || !source.requestAbortConfirmed) {
                    if (row.error == null && !row.cancelled) { row.error = source != null ? source.code : offer != null ? offer.code : "download_connection_closed";
                        if (row.error == null) row.error = "download_connection_closed"; row.failureSource = "native_protocol"; }
                    row.offer.cancel(); if (row.ticket != null) try { files.cancel(row.ticket); } catch (IOException ignored) {}
                }
                summarize(row);
            }
        }
    }
    @Override public void close() {
        // Runs once. Each row can have at most one ticket and there are RECEIPTS slots, so
        // indexOf(null) finds a free retiring slot for every ticket.
        synchronized (gate) { if (closed) return; closed = true;
            for (Row row : rows) { if (row == null) continue; row.offer.cancel();
                if (row.ticket != null) { retiring[Arrays.asList(retiring).indexOf(null)] = row.ticket;
                    try { files.release(row.ticket); } catch (IOException ignored) {} }
                // An unclean source is remembered in sourceCleanupUnconfirmed because the row is
                // about to be retired and its state discarded.
                if (!sourceClean(row)) sourceCleanupUnconfirmed = true;
                publish(row, "closed", "download_owner_closed", row.snapshot.received, null, false, row.ticket == null, sourceClean(row), "owner");
                row.releaseDone = true; retire(row);
            }
            original = null; worker = null;
        }
    }
    /**
     * next returns null when no response is waiting; retain turns a candidate response into an
     * offer owned by a new row.
     */
    interface AttachedSource {
        MdoBrowserCdpSession.AttachedResponse next() throws IOException;
        MdoBrowserCdpSession.Offer retain(MdoBrowserCdpSession.AttachedResponse response) throws IOException;
    }
    /**
     * Locks on itself rather than gate; acquire fails at RECEIPTS charges, and releasing more than
     * were acquired throws IllegalStateException.
     */
    static final class Budget { private int used; synchronized boolean acquire() { if (used >= RECEIPTS) return false; used++; return true; }
        synchronized void release() { if (used <= 0) throw new IllegalStateException("Download receipt budget underflow"); used--; } synchronized int used() { return used; } }
    /**
     * Mutated only under gate. ticket, snapshot and releaseDone are volatile for reads made
     * outside the lock, and charged starts true because admission acquires the budget before
     * building a row.
     */
    private static final class Row {
        final String id = "d-" + UUID.randomUUID(); final long sequence, expected; final MdoBrowserCdpSession.Offer offer;
        final Origin origin; final Connection connection; MdoBrowserCdpSession.AttachedResponse response; long maximum = MAX; boolean accepted, reading, eof, cancelled, releasing, retired, charged = true;
        volatile boolean releaseDone;
        MdoBrowserCdpSession.Body body; volatile Ticket ticket; volatile Snapshot snapshot; Release release; String error, failureSource;
        Row(long sequence, MdoBrowserCdpSession.Offer offer, Origin origin, Connection connection) { this(sequence, offer, origin, connection, null); }
        Row(long sequence, MdoBrowserCdpSession.Offer offer, Origin origin, Connection connection,
            MdoBrowserCdpSession.AttachedResponse response) {
            // expected is the offer's declared length; json reports a negative value as null,
            // meaning the size is unknown.
            this.sequence = sequence; this.offer = offer; expected = offer.metadata().declaredLength;
            this.origin = origin; this.connection = connection; this.response = response;
        }
    }
    /**
     * One attachment generation. Its identity is compared with owner.current on every call, so
     * events from a replaced connection are refused.
     */
    static final class Connection implements MdoBrowserCdpNetworks.Events {
        private boolean cleanupConfirmed;
        private final MdoBrowserCdpDownloads owner;
        private Connection(MdoBrowserCdpDownloads owner) { this.owner = owner; }
        @Override public void event(MdoBrowserCdpBinding.Network binding, String method, String sessionId, JSONObject params) throws IOException {
            owner.event(this, binding, method, sessionId, params); } @Override public void turn(MdoBrowserCdpBinding.Network binding) throws IOException {
            owner.turn(this, binding); }
        @Override public boolean navigationAllowed() {
                // Navigation is allowed only on the live, open, connected, non-quiescing
                // generation with no pending rows and no recorded failure.
                synchronized (owner.gate) { return owner.current == this && !owner.closed && !owner.disconnected && !owner.quiescing && !owner.pending(); }
        }
        void attach(MdoBrowserCdpPopupBroker.Handoff handoff) throws IOException {
            // A handoff that is no longer current is refused before protocol can latch it as the
            // owner.
            if (handoff == null || !handoff.current()) throw new IOException("cdp_download_owner_changed");
            owner.protocol(this, handoff);
        }
        boolean attachedTurn(MdoBrowserCdpPopupBroker.Handoff handoff, AttachedSource source, int timeoutMillis) throws IOException {
            return owner.attachedTurn(this, handoff, source, timeoutMillis);
        }
        void disconnect() { disconnect(false); }
        void disconnect(boolean sourceCleanupConfirmed) { owner.disconnect(this, sourceCleanupConfirmed); }
        /**
         * True only after this live generation has been quiesced and disconnected and every row
         * source, plus any source seen at close, is confirmed clean.
         */
        boolean retirementQuiescent() {
            synchronized (owner.gate) {
                return owner.current == this && owner.quiescing && owner.disconnected && owner.sourcesClean();
            }
        }
    }
    /**
     * Immutable view of a row at one moment; publish replaces it as a whole instead of changing
     * fields.
     */
    static final class Snapshot {
        final String id, name, mime, state, error, sha256, failureSource, sourceFrame, sourceDocument, sourceRequest;
        final String sourceEpochKind; final long sequence, expected, maximum, received; final boolean verified, cacheCleanupConfirmed;
        final boolean sourceCleanupConfirmed, frameCurrent, root;
        private Snapshot(Row row, String state, String error, long received, String sha, boolean verified, boolean cache, boolean source, String failureSource) {
            id = row.id; name = row.offer.metadata().name; mime = row.offer.metadata().mime; sequence = row.sequence;
            expected = row.expected; maximum = row.maximum; this.state = state; this.error = error; this.received = received;
            sha256 = sha; this.verified = verified; cacheCleanupConfirmed = cache; sourceCleanupConfirmed = source;
            this.failureSource = failureSource; frameCurrent = row.origin.current(); root = row.origin.root;
            sourceFrame = row.origin.frame; sourceDocument = row.origin.document;
            sourceRequest = row.offer.sourceRequestReference();
            // A navigation-candidate epoch that has a source request reference is reported as
            // original_navigation; every other kind is reported unchanged.
            sourceEpochKind = "navigation_candidates".equals(row.offer.sourceEpochKind()) && sourceRequest != null ? "original_navigation" : row.offer.sourceEpochKind();
        }
        /**
         * released, releasing, cancelling and closed are not terminal here, so release and read
         * look for completed, failed or cancelled.
         */
        boolean terminal() { return state.equals("completed") || state.equals("failed") || state.equals("cancelled"); }
        /**
         * size and sha256 appear only for a verified completed download; interrupt_reason is
         * always 0, and an empty source document becomes null.
         */
        JSONObject json() throws JSONException { JSONObject value = new JSONObject().put("id", id).put("name", name).put("mime", mime).put("state", state).put("received", received).put("expected_size", expected < 0 ? JSONObject.NULL : expected).put("max_bytes", maximum).put("interrupt_reason", 0).put("failure_source", failureSource == null ? "" : failureSource).put("error", error == null ? "" : error).put("native", new JSONObject().put("cache_cleanup_confirmed", cacheCleanupConfirmed).put("source_cleanup_confirmed", sourceCleanupConfirmed).put("source_frame", sourceFrame).put("source_document", sourceDocument.isEmpty() ? JSONObject.NULL : sourceDocument).put("source_is_root", root).put("source_current", frameCurrent).put("source_epoch_kind", sourceEpochKind).put("source_request_ref", sourceRequest == null ? JSONObject.NULL : sourceRequest)); if (verified && state.equals("completed")) value.put("size", received).put("sha256", sha256); return value; }
    }
    static final class Release {
        private final MdoBrowserCdpDownloads owner;
        private final Row row;
        private Release(MdoBrowserCdpDownloads owner, Row row) { this.owner = owner; this.row = row; }
        /**
         * Each query refreshes the row under gate first, so polling finished drives the release to
         * completion without another turn.
         */
        boolean finished() { owner.refresh(row); return row.releaseDone; } boolean released() { return finished() && row.snapshot.state.equals("released"); } Snapshot snapshot() { owner.refresh(row); return row.snapshot; }
    }
}
