package org.bratedex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class MdoBrowserCdpInterceptionTest {
    private static final byte[] PAGE = CdpChromium.text("<title>page</title>page");
    private static final byte[] FILE = new byte[300_000];
    private static CdpChromium chromium;
    private final List<MdoBrowserCdpResponse> paused = new ArrayList<>();
    private final List<MdoBrowserCdpSession.ControlReceipt> continued = new ArrayList<>();
    private final List<MdoBrowserCdpSession.Offer> offers = new ArrayList<>();
    private final List<String> refused = new ArrayList<>();
    private long budget;
    private MdoBrowserCdpSession session;
    private String root;

    @BeforeClass public static void start() throws Exception {
        new Random(7).nextBytes(FILE);
        chromium = new CdpChromium(Map.of("/page.html", new Object[] {"text/html", PAGE},
                "/file.bin", new Object[] {"application/octet-stream", FILE,
                        "attachment; filename=\"data.bin\""}));
    }

    @AfterClass public static void stop() throws Exception {
        chromium.close();
    }

    /** Opens the page with Fetch enabled; candidates are retained, everything else continued. */
    @Before public void open() throws Exception {
        CdpChromium.use(chromium.port);
        JSONArray targets = new JSONArray(new String(MdoBrowserCdpNative.discover(5000),
                StandardCharsets.UTF_8));
        String target = null;
        for (int index = 0; index < targets.length(); index++) {
            if ("page".equals(targets.getJSONObject(index).getString("type"))) {
                target = targets.getJSONObject(index).getString("id");
            }
        }
        session = MdoBrowserCdpSession.open(target, 5000, () -> true, (method, id, params) -> {
            if ("Fetch.requestPaused".equals(method)) {
                paused.add(session.pausedResponse());
                if (session.pausedResponse().kind.equals("candidate")) {
                    if (budget == 0) {
                        offers.add(session.retainPausedResponse());
                    } else {
                        try {
                            session.takePausedBody(budget, 60_000);
                        } catch (IOException refusal) {
                            refused.add(refusal.getMessage());
                        }
                    }
                } else {
                    continued.add(session.continuePausedRequest());
                }
            }
        });
        root = session.call("Page.getFrameTree", new JSONObject(), null, 5000, false)
                .getJSONObject("frameTree").getJSONObject("frame").getString("id");
        session.call("Network.enable", new JSONObject(), null, 5000, false);
        session.call("Fetch.enable", new JSONObject().put("patterns", new JSONArray()
                .put(new JSONObject().put("urlPattern", "*").put("requestStage", "Response"))),
                null, 5000, true);
    }

    @After public void close() {
        session.close();
    }

    private MdoBrowserCdpSession.NavigationResult settle(MdoBrowserCdpSession.Navigation navigation)
            throws Exception {
        CdpChromium.await("the navigation's result", () -> navigation.result() != null, () -> {
            session.serviceBodies(100);
            session.poll(20, 250);
        });
        return navigation.result();
    }

    private MdoBrowserCdpSession.Body accept() throws Exception {
        CdpChromium.await("an offer", () -> !offers.isEmpty(), () -> session.poll(20, 250));
        MdoBrowserCdpSession.Offer offer = offers.get(0);
        offer.accept(1 << 20, 60_000);
        CdpChromium.await("the offer's result", () -> offer.result() != null,
                () -> session.serviceBodies(1000));
        assertTrue(offer.result().accepted);
        return offer.result().body;
    }

    private MdoBrowserCdpSession.BodyResult finish(MdoBrowserCdpSession.Body body) throws Exception {
        CdpChromium.await("the body's result", () -> body.result() != null,
                () -> session.serviceBodies(1000));
        return body.result();
    }

    @Test public void continuedDocumentResponseLoads() throws Exception {
        MdoBrowserCdpSession.NavigationResult result = settle(session.navigateRoot(
                chromium.url("/page.html"), root, 10_000));
        assertTrue(result.ok && result.loaderPresent && !result.download);
        MdoBrowserCdpResponse page = paused.get(0);
        assertEquals("pass", page.kind);
        assertEquals(root, page.frame);
        assertEquals("page.html", page.name);
        assertEquals("text/html", page.mime);
        assertEquals(PAGE.length, page.declaredLength);
        assertTrue(continued.get(0).result().ok);
        assertEquals(0, session.pendingControls());
    }

    @Test public void retainedDownloadIsReadInChunksAndEndsTheNavigationAsADownload()
            throws Exception {
        MdoBrowserCdpSession.Navigation navigation = session.navigateRoot(
                chromium.url("/file.bin"), root, 30_000);
        MdoBrowserCdpSession.Body body = accept();
        MdoBrowserCdpResponse file = offers.get(0).metadata();
        assertEquals("candidate", file.kind);
        assertEquals("data.bin", file.name);
        assertEquals("application/octet-stream", file.mime);
        assertEquals(FILE.length, file.declaredLength);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int[] chunks = {0};
        boolean[] eof = {false};
        CdpChromium.await("the body's last chunk", () -> eof[0], () -> {
            if (body.ready()) {
                session.requestBodyRead(body);
            }
            session.serviceBodies(1000);
            MdoBrowserCdpSession.BodyChunk chunk = session.takeBodyChunk(body);
            if (chunk != null) {
                assertEquals(received.size(), chunk.offset);
                received.write(chunk.data);
                eof[0] = chunk.eof;
                chunk.close();
                chunks[0]++;
            }
        });
        assertTrue(chunks[0] > 1);
        assertArrayEquals(FILE, received.toByteArray());
        MdoBrowserCdpSession.BodyResult done = finish(body);
        assertTrue(done.ok && done.eof && done.streamCloseConfirmed && done.requestAbortConfirmed);
        assertEquals(FILE.length, done.bytes);
        MdoBrowserCdpSession.NavigationResult result = settle(navigation);
        assertTrue(result.acknowledged && result.ok && result.downloadKnown && result.download
                && result.loaderPresent);
        assertNull(result.nativeError);
        assertTrue(navigation.matchesDownloadLoader(root, offers.get(0).networkIdentity()));
        assertEquals(0, session.pendingOffers() + session.pendingBodies());
    }

    @Test public void cancelledBodyAndCancelledTransfersSettle() throws Exception {
        MdoBrowserCdpSession.Navigation first = session.navigateRoot(chromium.url("/file.bin"), root, 30_000);
        MdoBrowserCdpSession.Body body = accept();
        session.requestBodyRead(body);
        session.serviceBodies(1000);
        body.cancel();
        assertFalse(body.ready());
        MdoBrowserCdpSession.BodyResult cancelled = finish(body);
        assertFalse(cancelled.ok);
        assertEquals("cdp_body_cancelled", cancelled.code);
        assertTrue(cancelled.streamCloseConfirmed && cancelled.requestAbortConfirmed);
        // Chromium aborts a navigation to the same URL while the first still runs: settle it first.
        settle(first);
        offers.clear();
        session.navigateRoot(chromium.url("/file.bin"), root, 30_000);
        CdpChromium.await("the second offer", () -> !offers.isEmpty(), () -> session.poll(20, 250));
        assertEquals(1, session.pendingOffers());
        session.cancelTransfers();
        CdpChromium.await("the transfers to settle",
                () -> session.pendingOffers() + session.pendingBodies() + session.pendingControls() == 0,
                () -> session.serviceBodies(1000));
        assertTrue(offers.get(0).result().requestAbortConfirmed);
    }

    @Test public void bodyOverItsBudgetIsRefusedAndItsRequestAborted() throws Exception {
        budget = FILE.length - 1;
        session.navigateRoot(chromium.url("/file.bin"), root, 30_000);
        CdpChromium.await("the refusal", () -> !refused.isEmpty(), () -> session.poll(20, 250));
        assertEquals("cdp_offer_byte_limit", refused.get(0));
        CdpChromium.await("the request's abort", () -> session.pendingOffers() == 0,
                () -> session.serviceBodies(1000));
    }
}
