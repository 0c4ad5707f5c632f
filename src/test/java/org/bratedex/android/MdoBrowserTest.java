package org.bratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

/** Plays the agent page: every command goes through MdoBrowser.request over the host's message port. */
@RunWith(RobolectricTestRunner.class)
public final class MdoBrowserTest {
    private Activity activity;
    private FrameLayout root;
    private MdoBrowser browser;
    private RoboWebMessagePort page;

    @Before public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        WebView host = new WebView(activity);
        root.addView(host);
        activity.setContentView(root);
        host.loadUrl("http://127.0.0.1:8080/");
        browser = new MdoBrowser(activity, root, host);
        browser.attach(host.getUrl());
        shadowOf(host).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        page = shadowOf(host).getCreatedPorts().get(0)[1];
    }

    private JSONObject send(String identity, String command, JSONObject message) throws Exception {
        String id = UUID.randomUUID().toString();
        message.put("channel", "mdo-browser").put("id", id).put("command", command).put("browser", identity);
        int before = page.getReceivedMessages().size();
        page.postMessage(new WebMessage(message.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> received = page.getReceivedMessages();
        for (int i = received.size() - 1; i >= before; i--) {
            JSONObject reply = new JSONObject(received.get(i));
            if (id.equals(reply.optString("id"))) return reply;
        }
        throw new AssertionError("no reply to " + command);
    }

    private WebView create(String identity) throws Exception {
        JSONObject created = send(identity, "create", new JSONObject().put("url", "about:blank"));
        assertTrue(created.toString(), created.getJSONObject("result").getBoolean("created"));
        return (WebView) root.getChildAt(root.getChildCount() - 1);
    }

    /** The renderer's window.open, which ShadowWebView can't run. */
    private boolean openWindow(WebView view) {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, view.new WebViewTransport());
        return shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message);
    }

    @Test public void stateReportsTheLegacyFrameRouteForAPlainBrowser() throws Exception {
        create("b1");
        JSONObject state = send("b1", "state", new JSONObject()).getJSONObject("result");
        assertEquals("legacy", state.getJSONObject("frame_automation").getString("route"));
        assertEquals("android-main-document-v1", state.getJSONObject("isolated_world").getString("adapter"));
    }

    @Test public void resumeAfterPauseLetsAPlainBrowserOpenPopupsAgain() throws Exception {
        WebView view = create("b1");
        browser.pause();
        assertFalse(openWindow(view));
        browser.resume();
        assertTrue(openWindow(view));
        JSONObject listed = send("b1", "popups", new JSONObject().put("action", "list")).getJSONObject("result");
        assertEquals(1, listed.getJSONArray("popups").length());
    }

    @Test public void popupCreateAskingForAutomationIsRefusedWithTheBrowserUseReason() throws Exception {
        String reason = send("", "capabilities", new JSONObject())
                .getJSONObject("result").getJSONObject("browser_use").getString("reason");
        create("b1");
        JSONObject refused = send("b2", "create", new JSONObject()
                .put("automation", true).put("popup", "p1").put("opener", "b1"));
        assertEquals(reason, refused.getString("error"));
    }

    @Test public void closeRetiresTheBrowserCleanly() throws Exception {
        create("b1");
        int children = root.getChildCount();
        JSONObject closed = send("b1", "close", new JSONObject()).getJSONObject("result");
        assertTrue(closed.toString(), closed.getBoolean("world_cleanup_confirmed"));
        assertTrue(closed.getBoolean("native_view_closed"));
        assertTrue(closed.getBoolean("popup_cleanup_confirmed"));
        assertEquals(children - 1, root.getChildCount());
        assertEquals("Browser is not ready", send("b1", "state", new JSONObject()).getString("error"));
    }
}
