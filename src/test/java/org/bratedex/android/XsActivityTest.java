/*
 * Robolectric tests that start the whole app through XsStart.Program and then act as the page,
 * another app, the notification or the runtime would. They cover shares of text and files read
 * back through MdoShares, the service's Stop action, wake-lock leases taken through NativeHost,
 * and the host WebView's file chooser. Each test closes its Program in try-with-resources, so the
 * activity and service are torn down before the next test.
 */
package org.bratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public final class XsActivityTest {
    @Test public void startShowsThePageThatTheRuntimeServes() throws Exception {
        try (XsStart.Program program = new XsStart.Program()) {
            String url = program.host.getUrl();
            assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/"));
            // From Android 13 on, the service's notification shows only once the user allows it.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(program.activity.get())
                    .getLastRequestedPermission().requestedPermissions[0]);
        }
    }

    @Test public void textShareReachesThePage() throws Exception {
        try (XsStart.Program program = new XsStart.Program()) {
            JSONObject peek = new JSONObject("{\"shares\":\"peek\"}");
            // With nothing shared yet, peek returns null, which Program.page turns into the string
            // "null".
            assertEquals("null", program.page(peek));
            // A share counts as received when it ends with the page told of it and no new toast
            // shown.
            assertEquals("{\"received\":true}", program.page(new JSONObject()
                    .put("intent", new JSONObject().put("action", Intent.ACTION_SEND)
                            .put("type", "text/plain").put("text", "hello share"))));
            JSONObject share = new JSONObject(program.page(peek));
            assertEquals("hello share", share.getString("text"));
            // Called directly with a made-up token instead of the interface's own, peek sees no
            // share even though one is pending.
            assertEquals("null", program.shares().peek("0123456789abcdef0123456789abcdef"));
            // Acknowledging the share's id removes it, so the next peek is empty again.
            assertEquals("true", program.page(new JSONObject().put("shares", "acknowledge")
                    .put("args", new JSONArray().put(share.getString("id")))));
            assertEquals("null", program.page(peek));
        }
    }

    @Test public void sharedFileIsCopiedForThePageToRead() throws Exception {
        try (XsStart.Program program = new XsStart.Program()) {
            File file = File.createTempFile("note", ".txt");
            Files.write(file.toPath(), "shared bytes".getBytes());
            // The file's path goes in as the share's stream, which XsFiles serves under a content
            // URI; the share then lists a copy under the original file name.
            assertEquals("{\"received\":true}", program.page(new JSONObject().put("intent", new JSONObject()
                    .put("action", Intent.ACTION_SEND).put("type", "text/plain")
                    .put("files", new JSONArray().put(file.getPath())))));
            JSONObject share = new JSONObject(program.page(new JSONObject("{\"shares\":\"peek\"}")));
            JSONObject copied = share.getJSONArray("files").getJSONObject(0);
            assertEquals(file.getName(), copied.getString("name"));
            // read takes the share id, the copied file's id and 0, and answers with the bytes in
            // Base64.
            String read = program.page(new JSONObject().put("shares", "read").put("args", new JSONArray()
                    .put(share.getString("id")).put(copied.getString("id")).put(0)));
            assertEquals("shared bytes", new String(Base64.getDecoder().decode(read)));
        }
    }

    @Test public void notificationStopEndsTheService() throws Exception {
        try (XsStart.Program program = new XsStart.Program()) {
            // The Stop action makes the service stop itself; the returned state holds the host's
            // status text afterwards.
            JSONObject state = new JSONObject(program.page(new JSONObject().put("notification", "stop")));
            assertEquals("服务已停止。请重新打开应用。", state.getString("status"));
        }
    }

    @Test public void leaseHoldsTheWakeLockUntilItExpires() throws Exception {
        try (XsStart.Program program = new XsStart.Program()) {
            // A 5 s lease returns a positive id and takes the wake lock.
            long first = NativeHost.leaseAcquire(5_000);
            assertTrue(first > 0);
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            long second = NativeHost.leaseAcquire(2_000);
            // After 3 s, the 2 s lease has lapsed but the 5 s one still holds the lock, so
            // renewing the second fails. The first, renewed for 10 s at t = 3 s, lapses at 13 s.
            // The lock is therefore still held at 12 s and released at 13.001 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_000));
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertFalse(NativeHost.leaseRenew(second, 2_000));
            assertTrue(NativeHost.leaseRenew(first, 10_000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_000));
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_001));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    @Test public void leasesRefuseOutOfRangeDurationsAndPastTheLimit() throws Exception {
        try (XsStart.Program program = new XsStart.Program()) {
            // 999 ms and 60 001 ms are refused with 0, while 1 000 ms is accepted below.
            assertEquals(0L, NativeHost.leaseAcquire(999));
            assertEquals(0L, NativeHost.leaseAcquire(60_001));
            // Only MAX_LEASES leases can be open at once; the next one is refused.
            for (int i = 0; i < BackgroundLeases.MAX_LEASES; ++i) assertTrue(NativeHost.leaseAcquire(1_000) > 0);
            assertEquals(0L, NativeHost.leaseAcquire(1_000));
            // Stopping the service releases the wake lock and refuses new leases, though none of
            // the open leases were released.
            program.page(new JSONObject().put("notification", "stop"));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(0L, NativeHost.leaseAcquire(1_000));
        }
    }

    @Test public void hostSaveChooserFallsBackToTheActivityAndOpenToTheBrowser() throws Exception {
        try (XsStart.Program program = new XsStart.Program()) {
            WebChromeClient client = shadowOf(program.host).getWebChromeClient();
            ShadowActivity activity = shadowOf(program.activity.get());
            AtomicReference<Uri[]> picked = new AtomicReference<>();
            assertTrue(client.onShowFileChooser(program.host, picked::set, chooser(
                    WebChromeClient.FileChooserParams.MODE_SAVE)));
            ShadowActivity.IntentForResult save = activity.getNextStartedActivityForResult();
            // The save chooser's request code falls outside 0x6000–0x7fff and the open chooser's
            // falls inside it; this is how the test tells the two routes apart.
            assertTrue(save.requestCode < 0x6000 || save.requestCode > 0x7fff);
            Uri file = Uri.parse("content://org.example.files/doc/1");
            // The content URI in the activity result reaches the page's callback as the single
            // picked value.
            activity.receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(file));
            assertEquals(file, picked.get()[0]);
            assertTrue(client.onShowFileChooser(program.host, value -> {}, chooser(
                    WebChromeClient.FileChooserParams.MODE_OPEN)));
            int open = activity.getNextStartedActivityForResult().requestCode;
            assertTrue(open >= 0x6000 && open <= 0x7fff);
        }
    }

    /**
     * Builds chooser parameters with the given mode, any type, no capture and a plain
     * ACTION_GET_CONTENT intent.
     */
    private static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }
}
