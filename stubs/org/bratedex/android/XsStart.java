// Stand-in for Android's launcher and for the agent page, which can't be had off the device: under
// Robolectric it starts the app as Android would (XsActivity launched, XsService started and bound from it,
// the ShadowNativeHost stand-in serving the page) and then plays the page's and the user's part from a file
// of JSON lines (-Dxs.script=FILE), printing one reply a line:
//   {"shares":"peek","args":[]}       a call on the shares interface (the page token goes first)
//   {"intent":{"action":"android.intent.action.SEND","type":"text/plain","text":"…"}}   a share from another app,
//                                     with "files":["path"] as its streams (XsFiles serves them)
//   {"runtime":"install","file":"path","sha256":"hex"}   the runtime's app update (ShadowNativeHost.install)
//   {"runtime":"lease","duration":5000}, {"runtime":"renew","lease":…,"duration":…}, {"runtime":"release",
//   "lease":…}                        the runtime's background leases; {"clock":6000} lets that time pass
//   {"user":"dialog","button":"positive"}   the user presses a button of the dialog shown
//   {"notification":"stop"}           the notification's Stop action
//   {"channel":"mdo-browser","command":"capabilities"}   a message on the browser channel (an id is added)
//   {"page":"one","confirm":"text"}   the page in a browser (or "host") calls its WebChromeClient as the renderer
//                                     would: alert, confirm, prompt, open (window.open, true when the user's),
//                                     close, file_input {"accept":[…],"multiple":true}, beforeunload; or its
//                                     WebViewClient: error {"code":-2,"description":"…"}, http_error 503,
//                                     ssl_error 3, gone true (the renderer crashed), link "mailto:…"
//   {"user":"pick","files":["path"]}  the user's pick in the system picker last started (XsFiles serves them);
//   {"user":"cancel"}                 or its cancel
//   {"user":"leave"}, {"user":"return"}   the activity leaves the foreground (paused, stopped) and comes back
// It stands in for the renderer too: a created browser's first load finishes as its later loads do. What the
// page gets later (a dialog's or file input's answer) and what MdoBrowser posts without an id print as they come;
// a dialog cancelled (which Robolectric's ShadowJsResult only records) prints after the line that cancelled it.
// A string "$name" or "$name.0.key" stands for the value of the first key name in the latest line printed with one.
package org.bratedex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
        final List<String> printed = new ArrayList<>();
        private final Map<String, WebView> views = new HashMap<>();
        /** The dialogs' results handed to the program and not yet answered: the page's name and the kind. */
        private final Map<JsResult, String[]> results = new LinkedHashMap<>();
        private int commands = 1;
        private RoboWebMessagePort page;

        Program() {
            // A new process: the upload runtime an earlier test left behind holds that test's app directories.
            ReflectionHelpers.setStaticField(MdoBrowserUploadRuntime.class, "queue", null);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, XsService.class), service.get().onBind(null));
            activity = Robolectric.buildActivity(XsActivity.class).setup();
            root = (FrameLayout) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
            host = (WebView) root.getChildAt(0);
            status = (TextView) root.getChildAt(1);
            // The host's load is reported finished at once, without fetching anything.
            shadowOf(host).performSuccessfulPageLoadClientCallbacks();
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, commands++);
            until(() -> !shadowOf(host).getCreatedPorts().isEmpty());
            // The page runs MdoBrowser.attach's script and keeps its end of the channel.
            shadowOf(host).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
            List<RoboWebMessagePort[]> ports = shadowOf(host).getCreatedPorts();
            page = ports.get(ports.size() - 1)[1];
            page.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override public void onMessage(WebMessagePort port, WebMessage message) {
                    if (!message.getData().contains("\"id\"")) print(message.getData());
                }
            });
            XsFiles.install(app);
        }

        void print(String line) {
            printed.add(line);
            System.out.println(line);
        }

        /** Replaces each "$name.path" string with the value under the first key name of the latest printed line. */
        Object resolve(Object value) throws JSONException {
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                    String key = keys.next();
                    object.put(key, resolve(object.get(key)));
                }
            } else if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); ++i) {
                    ((JSONArray) value).put(i, resolve(((JSONArray) value).get(i)));
                }
            } else if (value instanceof String && ((String) value).startsWith("$")) {
                String[] path = ((String) value).substring(1).split("\\.");
                for (int i = printed.size() - 1; i >= 0; --i) {
                    Object found;
                    try { found = find(new JSONTokener(printed.get(i)).nextValue(), path[0]); }
                    catch (JSONException notJson) { continue; }
                    if (found == null) continue;
                    for (int j = 1; j < path.length; ++j) {
                        found = found instanceof JSONArray ? ((JSONArray) found).get(Integer.parseInt(path[j]))
                                : ((JSONObject) found).get(path[j]);
                    }
                    return found;
                }
                throw new IllegalArgumentException("nothing printed has " + value);
            }
            return value;
        }

        private static Object find(Object value, String key) throws JSONException {
            Object found = null;
            if (value instanceof JSONObject) {
                if (((JSONObject) value).has(key)) return ((JSONObject) value).get(key);
                for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext() && found == null;) {
                    found = find(((JSONObject) value).get(keys.next()), key);
                }
            } else if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length() && found == null; ++i) {
                    found = find(((JSONArray) value).get(i), key);
                }
            }
            return found;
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
                ArrayList<Uri> streams = new ArrayList<>();
                JSONArray files = value.optJSONArray("files");
                for (int i = 0; files != null && i < files.length(); ++i) streams.add(XsFiles.uri(files.getString(i)));
                if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
                } else if (!streams.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
                }
                int toasts = ShadowToast.shownToastCount();
                // On a device, evaluating an empty script does nothing. Here it replaces the last
                // script ShadowWebView records, so the wait below matches only a SHARED dispatched
                // for this intent.
                host.evaluateJavascript("", null);
                activity.newIntent(intent);
                // Only shares reach the page: MdoShares leaves other intents alone.
                if (!Intent.ACTION_SEND.equals(intent.getAction())
                        && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                    return new JSONObject().put("received", false).toString();
                }
                until(() -> SHARED.equals(shadowOf(host).getLastEvaluatedJavascript())
                        || ShadowToast.shownToastCount() > toasts);
                return new JSONObject().put("received", ShadowToast.shownToastCount() == toasts).toString();
            }
            if (line.has("channel")) {
                if (!line.has("id")) line.put("id", UUID.randomUUID().toString());
                int seen = page.getReceivedMessages().size(), children = root.getChildCount();
                page.postMessage(new WebMessage(line.toString()));
                String[] reply = new String[1];
                until(() -> {
                    List<String> received = page.getReceivedMessages();
                    for (int i = seen; i < received.size() && reply[0] == null; ++i) {
                        if (received.get(i).contains(line.optString("id"))) reply[0] = received.get(i);
                    }
                    return reply[0] != null;
                });
                // The browsers' renderer: a created browser's first load finishes, and their later loads.
                if ("create".equals(line.optString("command")) && root.getChildCount() > children) {
                    WebView view = (WebView) root.getChildAt(children);
                    views.put(line.getString("browser"), view);
                    // A created browser's first load is reported as a success at its URL, or at
                    // about:blank when it has none, with no page fetched.
                    ReflectionHelpers.callInstanceMethod(shadowOf(view), "performSuccessfulPageLoad",
                            ClassParameter.from(String.class, view.getUrl() == null ? "about:blank" : view.getUrl()));
                    until(() -> true);
                }
                // After each channel message, every WebView in the root is told again that its
                // load succeeded; a renderer reports each load only once, as it ends.
                for (int i = 0; i < root.getChildCount(); ++i) {
                    if (root.getChildAt(i) instanceof WebView) {
                        shadowOf((WebView) root.getChildAt(i)).performSuccessfulPageLoadClientCallbacks();
                    }
                }
                return reply[0];
            }
            if (line.has("page")) {
                String name = line.getString("page");
                WebView view = "host".equals(name) ? host : views.get(name);
                WebChromeClient client = shadowOf(view).getWebChromeClient();
                WebViewClient loads = shadowOf(view).getWebViewClient();
                Object handled = null;
                if (line.has("alert") || line.has("confirm") || line.has("prompt") || line.has("beforeunload")) {
                    String kind = line.has("alert") ? "alert" : line.has("confirm") ? "confirm"
                            : line.has("prompt") ? "prompt" : "beforeunload";
                    JsResult result = "prompt".equals(kind) ? new JsPromptResult(this::answer)
                            : new JsResult(this::answer);
                    results.put(result, new String[] {name, kind});
                    String text = line.getString(kind);
                    // Each dialog gets the view's current URL, and a prompt's default value is
                    // always empty.
                    handled = "alert".equals(kind) ? client.onJsAlert(view, view.getUrl(), text, result)
                            : "confirm".equals(kind) ? client.onJsConfirm(view, view.getUrl(), text, result)
                            : "prompt".equals(kind)
                            ? client.onJsPrompt(view, view.getUrl(), text, "", (JsPromptResult) result)
                            : client.onJsBeforeUnload(view, view.getUrl(), text, result);
                } else if (line.has("error")) {
                    JSONObject error = line.getJSONObject("error");
                    // An error's code and description default to 0 and an empty string when the
                    // line leaves them out.
                    loads.onReceivedError(view, request(view.getUrl()), new WebResourceError() {
                        @Override public int getErrorCode() { return error.optInt("code"); }
                        @Override public CharSequence getDescription() { return error.optString("description"); }
                    });
                } else if (line.has("http_error")) {
                    // The response has a fixed reason phrase and no headers or body.
                    loads.onReceivedHttpError(view, request(view.getUrl()), new WebResourceResponse(
                            "text/html", "utf-8", line.getInt("http_error"), "HTTP error", null, null));
                } else if (line.has("ssl_error")) {
                    SslErrorHandler handler = new SslErrorHandler();
                    // The certificate names only the page's host, with an empty issuer and no
                    // validity dates.
                    SslCertificate certificate = new SslCertificate(
                            Uri.parse(view.getUrl()).getHost(), "", (Date) null, null);
                    loads.onReceivedSslError(view, handler,
                            new SslError(line.getInt("ssl_error"), certificate, view.getUrl()));
                    // handled stays null when the client neither cancelled nor proceeded during
                    // the call.
                    handled = shadowOf(handler).wasCancelCalled() ? "cancelled"
                            : shadowOf(handler).wasProceedCalled() ? "proceeded" : null;
                } else if (line.has("gone")) {
                    boolean crashed = line.getBoolean("gone");
                    handled = loads.onRenderProcessGone(view, new RenderProcessGoneDetail() {
                        @Override public boolean didCrash() { return crashed; }
                        // The exit priority is fixed at BOUND.
                        @Override public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_BOUND; }
                    });
                } else if (line.has("link")) {
                    handled = loads.shouldOverrideUrlLoading(view, request(line.getString("link")));
                } else if (line.has("open")) {
                    // The new window is always requested as a non-dialog; only the user-gesture
                    // flag comes from the line, and the message's target and what-value are fixed.
                    Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, view.new WebViewTransport());
                    handled = client.onCreateWindow(view, false, line.getBoolean("open"), message);
                } else if (line.has("close")) {
                    client.onCloseWindow(view);
                } else {
                    JSONObject input = line.getJSONObject("file_input");
                    JSONArray accept = input.optJSONArray("accept");
                    String[] types = new String[accept == null ? 0 : accept.length()];
                    for (int i = 0; i < types.length; ++i) types[i] = accept.getString(i);
                    boolean multiple = input.optBoolean("multiple");
                    handled = client.onShowFileChooser(view, uris -> answered(name, "file_input",
                            uris == null ? JSONObject.NULL : Arrays.stream(uris).map(Uri::toString).toArray()),
                            new WebChromeClient.FileChooserParams() {
                        @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
                        @Override public String[] getAcceptTypes() { return types; }
                        @Override public boolean isCaptureEnabled() { return false; }
                        @Override public CharSequence getTitle() { return null; }
                        @Override public String getFilenameHint() { return null; }
                        @Override public Intent createIntent() {
                            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType(types.length == 1 ? types[0] : "*/*")
                                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
                        }
                    });
                }
                until(() -> true);
                return new JSONObject().put("page", name).put("handled", handled == null ? JSONObject.NULL : handled)
                        .toString();
            }
            if ("pick".equals(line.optString("user")) || "cancel".equals(line.optString("user"))) {
                ShadowActivity.IntentForResult started = shadowOf(activity.get()).getNextStartedActivityForResult();
                Intent data = null;
                JSONArray files = line.optJSONArray("files");
                for (int i = 0; files != null && i < files.length(); ++i) {
                    Uri uri = XsFiles.uri(files.getString(i));
                    // The first picked URI becomes the result's data and starts a ClipData with an
                    // empty label; later URIs are only added to the clip.
                    if (data != null) data.getClipData().addItem(new ClipData.Item(uri));
                    else (data = new Intent().setData(uri)).setClipData(ClipData.newRawUri("", uri));
                }
                shadowOf(activity.get()).receiveResult(started.intent,
                        data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
                until(() -> true);
                return new JSONObject().put("user", line.getString("user")).put("request", started.requestCode)
                        .toString();
            }
            if ("leave".equals(line.optString("user")) || "return".equals(line.optString("user"))) {
                if ("leave".equals(line.getString("user"))) activity.pause().stop();
                else activity.restart().resume();
                until(() -> true);
                return new JSONObject().put("user", line.getString("user")).toString();
            }
            if ("dialog".equals(line.optString("user"))) {
                int toasts = ShadowToast.shownToastCount();
                // Any button value other than "negative" presses the positive button.
                ShadowAlertDialog.getLatestAlertDialog().getButton("negative".equals(line.getString("button"))
                        ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
                return shown(toasts);
            }
            if ("install".equals(line.optString("runtime"))) {
                int toasts = ShadowToast.shownToastCount();
                ShadowNativeHost.install(line.getString("file"), line.getString("sha256"));
                return shown(toasts);
            }
            if (line.has("runtime")) {
                String call = line.getString("runtime");
                JSONObject answer = new JSONObject();
                if ("lease".equals(call)) answer.put("lease", NativeHost.leaseAcquire(line.getInt("duration")));
                else if ("renew".equals(call)) {
                    answer.put("renewed", NativeHost.leaseRenew(line.getLong("lease"), line.getInt("duration")));
                } else NativeHost.leaseRelease(line.getLong("lease"));
                return answer.put("held", held()).toString();
            }
            if (line.has("clock")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(line.getLong("clock")));
                return new JSONObject().put("held", held()).toString();
            }
            if ("stop".equals(line.optString("notification"))) {
                Notification notification = shadowOf(service.get()).getLastForegroundNotification();
                // The first action of the last foreground notification is taken to be Stop, and
                // its saved intent is delivered as a new start command.
                Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
                service.withIntent(stop).startCommand(0, commands++);
                until(() -> shadowOf(service.get()).isStoppedBySelf());
                return state();
            }
            throw new IllegalArgumentException("unknown line");
        }

        /** What the user sees now: the toasts shown since the first of them, and the dialog showing. */
        private String shown(int toasts) throws JSONException {
            until(() -> true);
            JSONArray texts = new JSONArray();
            List<Toast> all = shadowOf(app).getShownToasts();
            for (int i = toasts; i < all.size(); ++i) texts.put(ReflectionHelpers.getField(Shadow.extract(all.get(i)), "text"));
            JSONObject seen = new JSONObject().put("toasts", texts);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                seen.put("dialog", new JSONObject().put("title", shadowOf(dialog).getTitle())
                        .put("message", shadowOf(dialog).getMessage()));
            }
            return seen.toString();
        }

        /** A main-frame GET of url, as the renderer hands it to the WebViewClient. */
        private static WebResourceRequest request(String url) {
            // Every request is a main-frame GET that is not a redirect, always with a user gesture
            // and never with headers.
            return new WebResourceRequest() {
                @Override public Uri getUrl() { return Uri.parse(url); }
                @Override public boolean isForMainFrame() { return true; }
                @Override public boolean isRedirect() { return false; }
                @Override public boolean hasGesture() { return true; }
                @Override public String getMethod() { return "GET"; }
                @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
            };
        }

        /** Prints what the page gets from a dialog: its result, a prompt's text, or null for a prompt cancelled. */
        private void answer(JsResult result) {
            String[] dialog = results.remove(result);
            answered(dialog[0], dialog[1], !(result instanceof JsPromptResult) ? result.getResult()
                    : result.getResult() ? ((JsPromptResult) result).getStringResult() : JSONObject.NULL);
        }

        /** Answers each dialog that the program cancelled: ShadowJsResult only records a cancel. */
        void cancelled() {
            for (JsResult result : new ArrayList<>(results.keySet())) {
                if (shadowOf(result).wasCancelled()) answer(result);
            }
        }

        private static boolean held() {
            // Only the latest wake lock is checked.
            return ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld();
        }

        private void answered(String name, String kind, Object value) {
            try {
                print(new JSONObject().put("page", name).put("answered", kind)
                        .put("value", value instanceof Object[] ? new JSONArray(value) : value).toString());
            } catch (JSONException error) {
                throw new AssertionError(error);
            }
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
            program.print(program.state());
            for (String line : Files.readAllLines(Paths.get(System.getProperty("xs.script")))) {
                if (line.isBlank()) continue;
                program.print(program.page((JSONObject) program.resolve(new JSONObject(line))));
                program.cancelled();
            }
        }
    }
}
