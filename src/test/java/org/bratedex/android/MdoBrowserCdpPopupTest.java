package org.bratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class MdoBrowserCdpPopupTest {
    private static CdpChromium chromium;

    @BeforeClass public static void start() throws Exception {
        chromium = new CdpChromium(Map.of(
                "/opener.html", new Object[] {"text/html", CdpChromium.text("<title>opener</title>")},
                "/popup.html", new Object[] {"text/html", CdpChromium.text("<title>popup</title>")}));
    }

    @AfterClass public static void stop() throws Exception {
        chromium.close();
    }

    /** Whether any client is attached to the target, as the browser lists it. */
    private static boolean attached(MdoBrowserCdpSession browser, String target) throws Exception {
        JSONArray infos = browser.call("Target.getTargets", new JSONObject(), null, 5000, false)
                .getJSONArray("targetInfos");
        for (int index = 0; index < infos.length(); index++) {
            if (target.equals(infos.getJSONObject(index).getString("targetId"))) {
                return infos.getJSONObject(index).getBoolean("attached");
            }
        }
        return false;
    }

    @Test public void popupWaitsUntilResumedLoadsAndIsReleasedOnDetach() throws Exception {
        CdpChromium.use(chromium.port);
        List<MdoBrowserCdpSession.AttachedTarget> popups = new ArrayList<>();
        List<MdoBrowserCdpSession.ControlReceipt> released = new ArrayList<>();
        List<String> others = new ArrayList<>();
        MdoBrowserCdpSession[] holder = new MdoBrowserCdpSession[1];
        // As the popup broker does: waiting pages are retained, the others released.
        MdoBrowserCdpSession browser = MdoBrowserCdpSession.openBrowser(
                MdoBrowserCdpNative.browserEndpoint(5000), 5000, () -> true, (method, id, params) -> {
                    MdoBrowserCdpSession session = holder[0];
                    if ("Target.attachedToTarget".equals(method) && id == null) {
                        MdoBrowserCdpSession.AttachedTarget target = session.attachedTarget();
                        if (target.waiting) {
                            popups.add(session.retainAttachedTarget());
                        } else {
                            others.add(target.target);
                            released.add(session.releaseUnclaimedAttachedTarget());
                        }
                    } else if ("Fetch.requestPaused".equals(method)) {
                        session.retainAttachedRequest(popups.get(0));
                    } else if ("Target.detachedFromTarget".equals(method) && popups.size() > 1
                            && popups.get(1).matchesNativeSession(params.opt("sessionId"))) {
                        session.nativeAttachedTargetDetached(popups.get(1));
                    }
                });
        holder[0] = browser;
        assertEquals(0, browser.call("Target.setAutoAttach", new JSONObject()
                .put("autoAttach", true).put("waitForDebuggerOnStart", true).put("flatten", true)
                .put("filter", new JSONArray().put(new JSONObject().put("type", "page")
                        .put("exclude", false)).put(new JSONObject().put("exclude", true))),
                null, 5000, true).length());
        CdpChromium.await("the opener's release", () -> browser.pendingControls() == 0,
                () -> browser.poll(20, 250));
        assertTrue(released.get(0).result().ok);
        String opener = others.get(0);
        assertFalse(attached(browser, opener));

        MdoBrowserCdpSession page = MdoBrowserCdpSession.open(opener, 5000, () -> true,
                (method, id, params) -> { });
        String root = page.call("Page.getFrameTree", new JSONObject(), null, 5000, false)
                .getJSONObject("frameTree").getJSONObject("frame").getString("id");
        MdoBrowserCdpSession.Navigation navigation = page.navigateRoot(
                chromium.url("/opener.html"), root, 10_000);
        CdpChromium.await("the opener's navigation", () -> navigation.result() != null,
                () -> page.poll(20, 250));
        // The opener stays blocked while its popup waits, so it opens it after replying.
        page.call("Runtime.evaluate", new JSONObject().put("expression",
                "setTimeout(() => window.open('/popup.html')); 0"), null, 5000, false);
        CdpChromium.await("the popup", () -> !popups.isEmpty(), () -> browser.poll(20, 250));
        MdoBrowserCdpSession.AttachedTarget popup = popups.get(0);
        assertTrue(popup.waiting);
        assertEquals("page", popup.type);
        browser.protectAttachedTarget(popup, 5000);
        browser.confirmProtectedAttachment(popup, 1000);
        assertFalse(popup.resumeConfirmed());
        assertNull(browser.peekAttachedResponse(popup));

        browser.resumeProtectedAttachment(popup, () -> true, () -> false, 5000);
        assertTrue(popup.resumeConfirmed());
        MdoBrowserCdpSession.AttachedResponse[] responses = {null};
        CdpChromium.await("the popup's response", () -> responses[0] != null, () -> {
            browser.poll(20, 250);
            browser.continueProtectedRequest(popup, () -> true, () -> false, 5000);
            responses[0] = browser.nextAttachedResponse(popup, () -> true, () -> true, () -> false);
        });
        MdoBrowserCdpSession.AttachedResponse response = responses[0];
        assertEquals("pass", response.metadata().kind);
        assertEquals("text/html", response.metadata().mime);
        assertEquals("popup.html", response.metadata().name);
        assertEquals(1, popup.retainedResponseCount());
        response.pass(5000);
        assertEquals(0, popup.retainedResponseCount());
        JSONObject[] frame = {null};
        CdpChromium.await("the popup's document", () -> frame[0] != null
                && frame[0].getString("url").endsWith("/popup.html"), () -> {
            browser.poll(20, 250);
            frame[0] = browser.callAttachedDocument(popup, () -> true, () -> false,
                    "Page.getFrameTree", new JSONObject(), null, 5000, false)
                    .getJSONObject("frameTree").getJSONObject("frame");
        });
        assertEquals(chromium.url("/popup.html"), frame[0].getString("url"));

        assertTrue(attached(browser, popup.target));
        browser.detachProtectedAttachment(popup, () -> true, 5000);
        assertTrue(popup.detachConfirmed());
        assertFalse(attached(browser, popup.target));
        // A second popup that Chromium detaches by itself, as its page closes.
        page.call("Runtime.evaluate", new JSONObject().put("expression",
                "setTimeout(() => window.open('/popup.html')); 0"), null, 5000, false);
        CdpChromium.await("the second popup", () -> popups.size() > 1, () -> browser.poll(20, 250));
        browser.call("Target.closeTarget", new JSONObject().put("targetId", popups.get(1).target),
                null, 5000, true);
        CdpChromium.await("the second popup's detach", popups.get(1)::detachConfirmed,
                () -> browser.poll(20, 250));
        page.close();
        browser.close();
        assertEquals(2, browser.closeState());
    }
}
