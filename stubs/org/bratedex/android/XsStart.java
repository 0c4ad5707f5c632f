// Stand-in for Android's launcher and for the agent page, which can't be had off the device: under
// Robolectric it starts the app as Android would (XsActivity launched, XsService started and bound from it,
// the ShadowNativeHost stand-in serving the page) and then plays the page's and the user's part from a file
// of JSON lines (-Dxs.script=FILE), printing one reply a line:
//   {"shares":"peek","args":[]}       a call on the shares interface (the page token goes first)
//   {"intent":{"action":"android.intent.action.SEND","type":"text/plain","text":"…"}}   a share from another app
//   {"notification":"stop"}           the notification's Stop action
//   {"channel":"mdo-browser","command":"capabilities"}   a message on the browser channel (an id is added)
package org.bratedex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public final class XsStart {
    static final String SHARED = "window.dispatchEvent(new Event('mdo-shares-ready'));";

    static final class Program implements AutoCloseable {
        final Application app = RuntimeEnvironment.getApplication();
        final ServiceController<XsService> service = Robolectric.buildService(XsService.class).create();
        final ActivityController<XsActivity> activity;
        final FrameLayout root;
        final WebView host;
        final TextView status;
        private int commands = 1;
        private RoboWebMessagePort page;

        Program() {
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, XsService.class), service.get().onBind(null));
            activity = Robolectric.buildActivity(XsActivity.class).setup();
            root = (FrameLayout) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
            host = (WebView) root.getChildAt(0);
            status = (TextView) root.getChildAt(1);
            shadowOf(host).performSuccessfulPageLoadClientCallbacks();
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, commands++);
            until(() -> !shadowOf(host).getCreatedPorts().isEmpty());
            // The page runs MdoBrowser.attach's script and keeps its end of the channel.
            shadowOf(host).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
            List<RoboWebMessagePort[]> ports = shadowOf(host).getCreatedPorts();
            page = ports.get(ports.size() - 1)[1];
        }

        MdoShares shares() {
            return (MdoShares) shadowOf(host).getJavascriptInterface(XsActivity.SHARES);
        }

        String page(JSONObject line) throws Exception {
            if (line.has("shares")) {
                JSONArray args = line.optJSONArray("args");
                for (Method method : MdoShares.class.getMethods()) {
                    if (!method.getName().equals(line.getString("shares"))
                            || method.getAnnotation(JavascriptInterface.class) == null) continue;
                    ArrayList<Object> values = new ArrayList<>();
                    values.add(ReflectionHelpers.getField(shares(), "token"));
                    for (int i = 0; args != null && i < args.length(); ++i) values.add(args.get(i));
                    return String.valueOf(method.invoke(shares(), values.toArray()));
                }
                throw new IllegalArgumentException("unknown shares call");
            }
            if (line.has("intent")) {
                JSONObject value = line.getJSONObject("intent");
                Intent intent = new Intent(value.getString("action")).setType(value.optString("type", null));
                if (value.has("text")) intent.putExtra(Intent.EXTRA_TEXT, value.getString("text"));
                int toasts = ShadowToast.shownToastCount();
                host.evaluateJavascript("", null);
                activity.newIntent(intent);
                until(() -> SHARED.equals(shadowOf(host).getLastEvaluatedJavascript())
                        || ShadowToast.shownToastCount() > toasts);
                return new JSONObject().put("received", ShadowToast.shownToastCount() == toasts).toString();
            }
            if (line.has("channel")) {
                if (!line.has("id")) line.put("id", UUID.randomUUID().toString());
                int seen = page.getReceivedMessages().size();
                page.postMessage(new WebMessage(line.toString()));
                String[] reply = new String[1];
                until(() -> {
                    List<String> received = page.getReceivedMessages();
                    for (int i = seen; i < received.size() && reply[0] == null; ++i) {
                        if (received.get(i).contains(line.optString("id"))) reply[0] = received.get(i);
                    }
                    return reply[0] != null;
                });
                // The browsers' renderer: their later loads finish.
                for (int i = 0; i < root.getChildCount(); ++i) {
                    if (root.getChildAt(i) instanceof WebView) {
                        shadowOf((WebView) root.getChildAt(i)).performSuccessfulPageLoadClientCallbacks();
                    }
                }
                return reply[0];
            }
            if ("stop".equals(line.optString("notification"))) {
                Notification notification = shadowOf(service.get()).getLastForegroundNotification();
                Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
                service.withIntent(stop).startCommand(0, commands++);
                until(() -> shadowOf(service.get()).isStoppedBySelf());
                return state();
            }
            throw new IllegalArgumentException("unknown line");
        }

        String state() throws Exception {
            return new JSONObject().put("url", host.getUrl()).put("status", status.getText()).toString();
        }

        @Override public void close() {
            activity.pause().stop().destroy();
            service.destroy();
            until(() -> shadowOf(service.get()).isStoppedBySelf());
        }
    }

    static void until(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }

    @Test public void start() throws Exception {
        try (Program program = new Program()) {
            System.out.println(program.state());
            for (String line : Files.readAllLines(Paths.get(System.getProperty("xs.script")))) {
                if (!line.isBlank()) System.out.println(program.page(new JSONObject(line)));
            }
        }
    }
}
