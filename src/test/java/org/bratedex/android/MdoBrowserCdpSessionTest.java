package org.bratedex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class MdoBrowserCdpSessionTest {
    private static CdpChromium chromium;

    @BeforeClass public static void start() throws Exception {
        chromium = new CdpChromium(Map.of("/page.html",
                new Object[] {"text/html", CdpChromium.text("<title>page</title>page")}));
    }

    @AfterClass public static void stop() throws Exception {
        chromium.close();
    }

    private static MdoBrowserCdpSession open(List<String> seen) throws Exception {
        CdpChromium.use(chromium.port);
        JSONArray targets = new JSONArray(new String(MdoBrowserCdpNative.discover(5000),
                StandardCharsets.UTF_8));
        for (int index = 0; index < targets.length(); index++) {
            JSONObject target = targets.getJSONObject(index);
            if ("page".equals(target.getString("type"))) {
                return MdoBrowserCdpSession.open(target.getString("id"), 5000, () -> true,
                        (method, session, params) -> seen.add(method + " "
                                + params.optJSONArray("args")));
            }
        }
        throw new AssertionError("no page target");
    }

    @Test public void callReturnsAfterTheEventsBeforeItsReplyInWireOrder() throws Exception {
        List<String> seen = new ArrayList<>();
        try (MdoBrowserCdpSession session = open(seen)) {
            session.call("Runtime.enable", new JSONObject(), null, 5000, false);
            assertTrue(seen.toString(), seen.get(0).startsWith("Runtime.executionContextCreated"));
            seen.clear();
            JSONObject result = session.call("Runtime.evaluate", new JSONObject()
                    .put("expression", "console.log('a'); console.log('b'); 2")
                    .put("returnByValue", true), null, 5000, false);
            assertEquals(2, result.getJSONObject("result").getInt("value"));
            assertEquals("[Runtime.consoleAPICalled [{\"type\":\"string\",\"value\":\"a\"}], "
                    + "Runtime.consoleAPICalled [{\"type\":\"string\",\"value\":\"b\"}]]",
                    seen.toString());
            MdoBrowserCdpSession.Failure unknown = assertThrows(MdoBrowserCdpSession.Failure.class,
                    () -> session.call("Nothing.there", new JSONObject(), null, 5000, true));
            assertEquals("cdp_method_unsupported", unknown.getMessage());
            assertEquals(-32601, unknown.protocolCode);
            assertFalse(unknown.effectMayHaveOccurred);
        }
    }

    @Test public void navigationSettlesThroughPollAndItsFrameDigestMatches() throws Exception {
        MdoBrowserCdpSession session = open(new ArrayList<>());
        String root = session.call("Page.getFrameTree", new JSONObject(), null, 5000, false)
                .getJSONObject("frameTree").getJSONObject("frame").getString("id");
        String url = chromium.url("/page.html#part");
        MdoBrowserCdpSession.Navigation navigation = session.navigateRoot(url, root, 10_000);
        assertNull(navigation.result());
        CdpChromium.await("the navigation's result", () -> navigation.result() != null,
                () -> session.poll(20, 250));
        MdoBrowserCdpSession.NavigationResult result = navigation.result();
        assertTrue(result.acknowledged && result.ok && result.loaderPresent);
        JSONObject frame = session.call("Page.getFrameTree", new JSONObject(), null, 5000, false)
                .getJSONObject("frameTree").getJSONObject("frame");
        assertTrue(navigation.matchesCommittedLoader(root, frame.getString("loaderId")));
        assertArrayEquals(MdoBrowserCdpSession.navigationDigest(url),
                MdoBrowserCdpSession.navigationFrameDigest(frame));
        session.close();
        assertEquals(2, session.closeState());
    }

    @Test public void validateAcceptsWhatJsonObjectWritesAndNothingLoose() throws Exception {
        byte[] written = new JSONObject().put("url", "http://a/b?c=\"d\"").put("text", "é\u2028\t")
                .put("list", new JSONArray().put(new JSONObject().put("n", -1.5e-3)).put(true))
                .toString().getBytes(StandardCharsets.UTF_8);
        MdoBrowserCdpNative.validate(written, written.length);
        assertEquals("cdp_packet_limit", assertThrows(IOException.class,
                () -> MdoBrowserCdpNative.validate(written, written.length - 1)).getMessage());
        assertEquals("cdp_packet_invalid", assertThrows(IOException.class,
                () -> MdoBrowserCdpNative.validate(CdpChromium.text("{\"a\":1,\"\\u0061\":2}"),
                        64)).getMessage());
    }

    @Test public void peerDroppingTheSocketFailsTheCallAndClosesTheSession() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream input = socket.getInputStream();
                    Matcher key = Pattern.compile("Sec-WebSocket-Key: (\\S+)").matcher(
                            MdoBrowserCdpNative.head(input, System.nanoTime() + 5_000_000_000L));
                    key.find();
                    String accept = Base64.getEncoder().encodeToString(MessageDigest
                            .getInstance("SHA-1").digest(CdpChromium.text(key.group(1)
                                    + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")));
                    socket.getOutputStream().write(CdpChromium.text("HTTP/1.1 101 Switching "
                            + "Protocols\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n"));
                    input.read();
                } catch (Exception ignored) {
                    // The session sees the drop.
                }
            });
            peer.start();
            CdpChromium.use(server.getLocalPort());
            MdoBrowserCdpSession session = MdoBrowserCdpSession.open("peer", 5000, () -> true,
                    (method, id, params) -> { });
            MdoBrowserCdpSession.Failure failure = assertThrows(MdoBrowserCdpSession.Failure.class,
                    () -> session.call("Page.reload", new JSONObject(), null, 5000, true));
            assertEquals("cdp_connection_closed", failure.getMessage());
            assertTrue(failure.effectMayHaveOccurred);
            assertEquals(2, session.closeState());
            peer.join(30_000);
            assertFalse("timed out waiting for the peer to end", peer.isAlive());
        }
    }
}
