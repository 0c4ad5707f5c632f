/*
 * Drives the running program through its page entry point, sending JSON commands on the
 * "mdo-browser" channel and page events keyed by "page". Each test checks the JSON replies, the
 * children of the root layout, and the last line the program printed. A fresh XsStart.Program is
 * started before each test and closed after it, so browsers do not carry over between tests. The
 * helpers build the command envelope, create a browser and return its WebView, read the URL from
 * state, and fetch the newest printed message, which is where the page receives answers to dialogs
 * and file inputs. Coverage runs from creation and navigation through bounds, manual takeover,
 * popups, dialogs, file choosers, uploads, renderer loss, close and service stop.
 */
package org.bratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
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
        // Adds the channel, command and identity to the caller's message in place. An empty
        // identity is used for program-wide commands such as capabilities.
        message.put("channel", "mdo-browser").put("command", command).put("browser", identity);
        return new JSONObject(program.page(message));
    }

    private WebView create(String identity, String url) throws Exception {
        // Counting children first means the new WebView is found at the index just past them, and
        // a successful create must add exactly one child.
        int children = program.root.getChildCount();
        JSONObject created = send(identity, "create", new JSONObject().put("url", url));
        assertTrue(created.toString(), created.getJSONObject("result").getBoolean("created"));
        assertEquals(children + 1, program.root.getChildCount());
        return (WebView) program.root.getChildAt(children);
    }

    private String url(String identity) throws Exception {
        return send(identity, "state", new JSONObject()).getJSONObject("result").getString("url");
    }

    /** An event of the page in a browser, which the start's stand-in for the renderer plays. */
    private JSONObject page(String identity, String event, Object value) throws Exception {
        // The page key names the browser and the event key carries the value, with no channel
        // field.
        return new JSONObject(program.page(new JSONObject().put("page", identity).put(event, value)));
    }

    private String last() {
        // The newest printed line; this throws if nothing has been printed yet.
        return program.printed.get(program.printed.size() - 1);
    }

    private JSONObject action(String action) throws Exception {
        return new JSONObject().put("action", action);
    }

    /**
     * Browser use is reported unavailable, two browsers can coexist, and a file URL is refused
     * with the HTTP(S) error text.
     */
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
        // A plain browser reports the legacy frame route and the main-document isolated-world
        // adapter.
        assertEquals("legacy", state.getJSONObject("frame_automation").getString("route"));
        assertEquals("android-main-document-v1", state.getJSONObject("isolated_world").getString("adapter"));
    }

    /**
     * Forward, reload and stop are each accepted, but only reload shows up in the view's
     * invocation count. After stop, state is not loading, and back reaches the view once the
     * shadow reports it can go back.
     */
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

    /**
     * Drops channel and id so a reply compares as its bare result. This mutates the reply it is
     * given.
     */
    private static String strip(JSONObject reply) {
        reply.remove("channel");
        reply.remove("id");
        return reply.toString();
    }

    /**
     * Bounds arrive in page pixels and are multiplied by scale: x 10 and y 20 at scale 2 become
     * margins of 20 and 40, and 300 by 200 becomes 600 by 400.
     */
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

    /**
     * After takeover, agent-flagged commands and an agent release are refused. Only a release
     * without the agent flag ends manual control, after which the agent's stop is accepted.
     */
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

    /**
     * Because browser use is unavailable, an agent navigate and an automation popup create both
     * fail with exactly the reason that capabilities reports.
     */
    @Test public void agentCommandsOutsideTheAdmissionRuleGetTheBrowserUseReason() throws Exception {
        String reason = send("", "capabilities", new JSONObject())
                .getJSONObject("result").getJSONObject("browser_use").getString("reason");
        create("one", "http://localhost/one");
        assertEquals(reason, send("one", "navigate", new JSONObject()
                .put("url", "http://localhost/agent").put("agent", true)).getString("error"));
        assertEquals(reason, send("two", "create", new JSONObject()
                .put("automation", true).put("popup", "p1").put("opener", "one")).getString("error"));
    }

    /**
     * Close confirms world, native view and popup cleanup, removes the view from the root, and
     * later commands get "Browser is not ready".
     */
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

    /**
     * While the activity is paused, a page open is not handled; after resume it is handled and
     * shows up as one listed popup.
     */
    @Test public void resumeAfterPauseLetsABrowserOpenPopupsAgain() throws Exception {
        create("one", "http://localhost/one");
        program.activity.pause();
        assertFalse(page("one", "open", true).getBoolean("handled"));
        program.activity.resume();
        assertTrue(page("one", "open", true).getBoolean("handled"));
        JSONObject listed = send("one", "popups", new JSONObject().put("action", "list")).getJSONObject("result");
        assertEquals(1, listed.getJSONArray("popups").length());
    }

    /**
     * The confirm is listed as a pending dialog of kind confirm, and an unknown dialog id gets
     * dialog_not_pending. Accepting the listed dialog makes the program print the page's answer
     * with value true.
     */
    @Test public void confirmIsListedAndTheUsersAnswerReachesThePage() throws Exception {
        create("one", "http://localhost/one");
        assertTrue(page("one", "confirm", "Leave?").getBoolean("handled"));
        JSONObject dialog = send("one", "dialog", action("list")).getJSONObject("result")
                .getJSONArray("dialogs").getJSONObject(0);
        assertEquals("confirm", dialog.getString("kind"));
        assertEquals("dialog_not_pending", send("one", "dialog", action("respond").put("dialog", "dialog-none")
                .put("accept", true)).getJSONObject("result").getJSONObject("error").getString("code"));
        assertTrue(send("one", "dialog", action("respond").put("dialog", dialog.getString("id"))
                .put("accept", true)).getJSONObject("result").getBoolean("responded"));
        assertEquals("{\"page\":\"one\",\"answered\":\"confirm\",\"value\":true}", last());
    }

    /**
     * An open announces a popup on the mdo-browser-popup channel, and create with that popup id
     * and its opener attaches it. A second open's popup is then dismissed, which leaves the list
     * empty.
     */
    @Test public void popupIsAdoptedByCreateWithItsOpenerAndAnotherDismissed() throws Exception {
        create("one", "http://localhost/one");
        page("one", "open", true);
        assertEquals("{\"channel\":\"mdo-browser-popup\",\"browser\":\"one\"}", last());
        JSONObject listed = send("one", "popups", action("list")).getJSONObject("result").getJSONArray("popups")
                .getJSONObject(0);
        assertTrue(listed.getBoolean("user_initiated"));
        String popup = listed.getString("id");
        assertTrue(send("pop", "create", new JSONObject().put("popup", popup).put("opener", "one"))
                .getJSONObject("result").getBoolean("popup_attached"));
        page("one", "open", true);
        String other = send("one", "popups", action("list")).getJSONObject("result").getJSONArray("popups")
                .getJSONObject(0).getString("id");
        assertTrue(send("one", "popups", action("dismiss").put("popup", other)).getJSONObject("result")
                .getBoolean("dismissed"));
        assertEquals(0, send("one", "popups", action("list")).getJSONObject("result").getJSONArray("popups").length());
    }

    /**
     * With interception on, the file input is listed as a chooser, and cancelling it answers the
     * page with null. With interception off, a user pick of two temp files answers with their URIs
     * in pick order.
     */
    @Test public void interceptedFileInputIsCancelledAndOtherwiseGetsTheUsersPick() throws Exception {
        create("one", "http://localhost/one");
        JSONObject input = new JSONObject().put("accept", new JSONArray().put("text/plain")).put("multiple", true);
        send("one", "chooser", action("set_interception").put("enabled", true));
        page("one", "file_input", input);
        String chooser = send("one", "chooser", action("list")).getJSONObject("result").getJSONArray("choosers")
                .getJSONObject(0).getString("id");
        assertTrue(send("one", "chooser", action("cancel").put("chooser", chooser)).getJSONObject("result")
                .getBoolean("cancelled"));
        assertEquals("{\"page\":\"one\",\"answered\":\"file_input\",\"value\":null}", last());
        send("one", "chooser", action("set_interception").put("enabled", false));
        page("one", "file_input", input);
        File a = File.createTempFile("first", ".txt"), b = File.createTempFile("second", ".txt");
        program.page(new JSONObject().put("user", "pick").put("files", new JSONArray().put(a.getPath()).put(b.getPath())));
        assertEquals(new JSONArray().put(XsFiles.uri(a.getPath()).toString()).put(XsFiles.uri(b.getPath()).toString())
                .toString(), new JSONObject(last()).getJSONArray("value").toString());
    }

    /**
     * Begin declares one file by name, size and lowercase SHA-256 hex, bound to the navigation
     * number read from state. A single chunk at offset 0 then carries all the bytes as base64, and
     * state counts one staged file of that size.
     */
    @Test public void uploadStagedThroughTheChannelShowsInState() throws Exception {
        create("one", "http://localhost/one");
        long navigation = send("one", "state", new JSONObject()).getJSONObject("result").getLong("navigation");
        byte[] bytes = "staged note".getBytes();
        String ticket = send("one", "upload", action("begin").put("upload_key", "notes").put("navigation", navigation)
                .put("files", new JSONArray().put(new JSONObject().put("name", "note.txt").put("size", bytes.length)
                        .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))))))
                .getJSONObject("result").getString("ticket");
        send("one", "upload", action("chunk").put("ticket", ticket).put("navigation", navigation).put("file", 0)
                .put("offset", 0).put("base64", Base64.getEncoder().encodeToString(bytes)));
        JSONObject state = send("one", "state", new JSONObject()).getJSONObject("result");
        assertEquals(1, state.getInt("upload_staging_files"));
        assertEquals(bytes.length, state.getInt("upload_staging_bytes"));
    }

    /**
     * A gone event sets process_failed along with the reload message. Creating again under the
     * same identity clears the flag and lets the browser navigate again.
     */
    @Test public void crashedRendererReportsProcessFailedUntilCreateRestoresTheBrowser() throws Exception {
        create("one", "http://localhost/one");
        assertTrue(page("one", "gone", true).getBoolean("handled"));
        JSONObject state = send("one", "state", new JSONObject()).getJSONObject("result");
        assertTrue(state.getBoolean("process_failed"));
        assertEquals("Browser process stopped; reload to restore the page", state.getString("error"));
        create("one", "http://localhost/one");
        assertFalse(send("one", "state", new JSONObject()).getJSONObject("result").has("process_failed"));
        assertTrue(send("one", "navigate", new JSONObject().put("url", "http://localhost/two"))
                .getJSONObject("result").getBoolean("accepted"));
        assertEquals("http://localhost/two", url("one"));
    }

    @Test public void serviceStopDetachesTheBrowserChannel() throws Exception {
        // The first end of the most recently created message port is taken as the browser channel,
        // and the stop notification must close it.
        List<RoboWebMessagePort[]> ports = shadowOf(program.host).getCreatedPorts();
        RoboWebMessagePort browser = ports.get(ports.size() - 1)[0];
        assertFalse(browser.isClosed());
        program.page(new JSONObject().put("notification", "stop"));
        assertTrue(browser.isClosed());
    }
}
