package org.bratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

/** Plays the agent page on the browser channel of the running program, as XsActivity joins MdoBrowser. */
@RunWith(RobolectricTestRunner.class)
public final class MdoBrowserTest {
    private XsStart.Program program;

    @Before public void start() {
        program = new XsStart.Program();
    }

    @After public void close() {
        program.close();
    }

    private JSONObject send(String identity, String command, JSONObject message) throws Exception {
        message.put("channel", "mdo-browser").put("command", command).put("browser", identity);
        return new JSONObject(program.page(message));
    }

    private WebView create(String identity, String url) throws Exception {
        int children = program.root.getChildCount();
        JSONObject created = send(identity, "create", new JSONObject().put("url", url));
        assertTrue(created.toString(), created.getJSONObject("result").getBoolean("created"));
        assertEquals(children + 1, program.root.getChildCount());
        return (WebView) program.root.getChildAt(children);
    }

    private String url(String identity) throws Exception {
        return send(identity, "state", new JSONObject()).getJSONObject("result").getString("url");
    }

    /** The renderer's window.open, which ShadowWebView can't run. */
    private boolean openWindow(WebView view) {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, view.new WebViewTransport());
        return shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message);
    }

    @Test public void capabilitiesThenTwoBrowsersAndOnlyHttpUrls() throws Exception {
        JSONObject capabilities = send("", "capabilities", new JSONObject()).getJSONObject("result");
        assertFalse(capabilities.getJSONObject("browser_use").getBoolean("available"));
        assertEquals("http://localhost/one", create("one", "http://localhost/one").getUrl());
        assertEquals("http://localhost/two", create("two", "http://localhost/two").getUrl());
        assertEquals("Only HTTP(S) navigation is supported",
                send("three", "create", new JSONObject().put("url", "file:///sdcard/a.html")).getString("error"));
    }

    @Test public void stateReportsTheLegacyFrameRouteForAPlainBrowser() throws Exception {
        create("one", "http://localhost/one");
        JSONObject state = send("one", "state", new JSONObject()).getJSONObject("result");
        assertEquals("http://localhost/one", state.getString("url"));
        assertEquals("legacy", state.getJSONObject("frame_automation").getString("route"));
        assertEquals("android-main-document-v1", state.getJSONObject("isolated_world").getString("adapter"));
    }

    @Test public void navigationCommandsMoveThroughHistory() throws Exception {
        WebView view = create("one", "http://localhost/one");
        String accepted = "{\"result\":{\"accepted\":true}}";
        assertEquals(accepted, strip(send("one", "navigate", new JSONObject().put("url", "http://localhost/two"))));
        assertEquals("http://localhost/two", url("one"));
        for (String command : new String[] {"forward", "reload", "stop"}) {
            assertEquals(accepted, strip(send("one", command, new JSONObject())));
        }
        assertEquals(1, shadowOf(view).getReloadInvocations());
        assertFalse(send("one", "state", new JSONObject()).getJSONObject("result").getBoolean("loading"));
        shadowOf(view).setCanGoBack(true);
        assertEquals(accepted, strip(send("one", "back", new JSONObject())));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    private static String strip(JSONObject reply) {
        reply.remove("channel");
        reply.remove("id");
        return reply.toString();
    }

    @Test public void boundsPlaceTheBrowserInPagePixelsTimesScale() throws Exception {
        WebView view = create("one", "http://localhost/one");
        send("one", "bounds", new JSONObject().put("bounds", new JSONObject()
                .put("x", 10).put("y", 20).put("width", 300).put("height", 200).put("scale", 2)));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(20, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(600, params.width);
        assertEquals(400, params.height);
    }

    @Test public void takeoverRefusesTheAgentUntilTheUserReleases() throws Exception {
        create("one", "http://localhost/one");
        assertTrue(send("one", "takeover", new JSONObject()).getJSONObject("result").getBoolean("manual"));
        assertEquals("The user has taken control",
                send("one", "stop", new JSONObject().put("agent", true)).getString("error"));
        assertEquals("Only the user can return manual control",
                send("one", "release", new JSONObject().put("agent", true)).getString("error"));
        assertFalse(send("one", "release", new JSONObject()).getJSONObject("result").getBoolean("manual"));
        assertTrue(send("one", "stop", new JSONObject().put("agent", true)).getJSONObject("result")
                .getBoolean("accepted"));
    }

    @Test public void agentCommandsOutsideTheAdmissionRuleGetTheBrowserUseReason() throws Exception {
        String reason = send("", "capabilities", new JSONObject())
                .getJSONObject("result").getJSONObject("browser_use").getString("reason");
        create("one", "http://localhost/one");
        assertEquals(reason, send("one", "navigate", new JSONObject()
                .put("url", "http://localhost/agent").put("agent", true)).getString("error"));
        assertEquals(reason, send("two", "create", new JSONObject()
                .put("automation", true).put("popup", "p1").put("opener", "one")).getString("error"));
    }

    @Test public void closeRetiresTheBrowserAndRefusesLaterCommands() throws Exception {
        create("one", "http://localhost/one");
        int children = program.root.getChildCount();
        JSONObject closed = send("one", "close", new JSONObject()).getJSONObject("result");
        assertTrue(closed.toString(), closed.getBoolean("world_cleanup_confirmed"));
        assertTrue(closed.getBoolean("native_view_closed"));
        assertTrue(closed.getBoolean("popup_cleanup_confirmed"));
        assertEquals(children - 1, program.root.getChildCount());
        assertEquals("Browser is not ready", send("one", "state", new JSONObject()).getString("error"));
    }

    @Test public void resumeAfterPauseLetsABrowserOpenPopupsAgain() throws Exception {
        WebView view = create("one", "http://localhost/one");
        program.activity.pause();
        assertFalse(openWindow(view));
        program.activity.resume();
        assertTrue(openWindow(view));
        JSONObject listed = send("one", "popups", new JSONObject().put("action", "list")).getJSONObject("result");
        assertEquals(1, listed.getJSONArray("popups").length());
    }

    @Test public void serviceStopDetachesTheBrowserChannel() throws Exception {
        List<RoboWebMessagePort[]> ports = shadowOf(program.host).getCreatedPorts();
        RoboWebMessagePort browser = ports.get(ports.size() - 1)[0];
        assertFalse(browser.isClosed());
        program.page(new JSONObject().put("notification", "stop"));
        assertTrue(browser.isClosed());
    }
}
