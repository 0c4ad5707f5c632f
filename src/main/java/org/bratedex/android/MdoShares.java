/*
 * Receives files and text sent to the app through Android share intents, copies them into one
 * directory per share under the app's private files, and exposes them to a WebView page through
 * JavaScript bridge methods. receive checks the intent on the calling thread and passes the URIs
 * and text to a single background worker. The worker copies each stream, writing receiving.json
 * while it works and ready.json when it finishes, then fires a 'mdo-shares-ready' event in the
 * page. A page can call the bridge only after ready() gives it a token; it then uses peek to find
 * the oldest share, bind to fix a destination, plan to store a delivery plan, read to fetch bytes
 * in chunks and acknowledge to delete the share. One static lock serializes inbox checks and
 * manifest writes between the worker and bridge calls.
 */
package org.bratedex.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class MdoShares {

    /**
     * Static, so every instance shares it; it guards the inbox size checks, directory creation and
     * all ready.json reads and writes.
     */
    private static final Object LOCK = new Object();
    /**
     * One worker thread with a queue of four; once both are full, execute throws a rejection under
     * the default abort policy, and receive turns that into the failure notice. Daemon threads do
     * not keep the process alive.
     */
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4), runnable -> {
                Thread thread = new Thread(runnable, "mdo-share");
                thread.setDaemon(true);
                return thread;
            });

    private final Context app;
    private final WeakReference<Activity> activity;
    private final WeakReference<WebView> web;
    private final File root;
    /**
     * Volatile because the UI thread writes it while bridge and worker threads read it; an empty
     * value means no page is authorized.
     */
    private volatile String token = "";

    /**
     * The activity and WebView are held weakly so they can be collected after destruction, while
     * the application context stays strong for the background worker.
     */
    MdoShares(Activity host, WebView view) {
        app = host.getApplicationContext();
        activity = new WeakReference<>(host);
        web = new WeakReference<>(view);
        root = new File(app.getFilesDir(), "mdo-shares");
    }

    /**
     * Gives 32 hex characters; it is used for share IDs, file IDs and page tokens alike.
     */
    static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Checks a page-supplied ID with MdoShareFiles.id before building any path from it.
     */
    private File directory(String id) throws Exception {
        if (!MdoShareFiles.id(id)) throw new IOException("Invalid share ID");
        return MdoShareFiles.child(root, id);
    }

    /**
     * Fails when only receiving.json exists, and peek relies on that failure to find unfinished
     * entries; the ID check rejects a manifest whose stored ID does not match its directory.
     */
    private JSONObject load(String id) throws Exception {
        JSONObject value = new JSONObject(MdoShareFiles.text(
                MdoShareFiles.child(directory(id), "ready.json"), MdoShareFiles.MANIFEST_LIMIT));
        if (!id.equals(value.getString("id"))) throw new IOException("Share identity changed");
        return value;
    }

    private void save(JSONObject share) throws Exception {
        MdoShareFiles.atomic(directory(share.getString("id")), "ready.json", share.toString());
    }

    /**
     * An empty token never matches, so every bridge call is refused before ready() and after
     * detach().
     */
    private boolean allowed(String value) {
        return value != null && !token.isEmpty() && token.equals(value);
    }

    void detach() {
        token = "";
        web.clear();
        activity.clear();
    }

    /**
     * Each call makes a new token, so a token an earlier page load held stops working; the token
     * is set as a window global before the event is sent.
     */
    void ready() {
        WebView view = web.get();
        if (view == null) return;
        token = id();
        view.evaluateJavascript("window.__mdoShareToken=" + JSONObject.quote(token)
                + ";window.dispatchEvent(new Event('mdo-shares-ready'));", null);
    }

    /**
     * Sends only the event, never the token, and does nothing while no page holds a token.
     */
    private void notifyReady() {
        Activity context = activity.get();
        if (context == null) return;
        context.runOnUiThread(() -> {
            WebView view = web.get();
            if (view != null && !token.isEmpty()) {
                view.evaluateJavascript("window.dispatchEvent(new Event('mdo-shares-ready'));", null);
            }
        });
    }

    /**
     * Chooses the message from the language of the first configured locale: Chinese, Russian, or
     * English as the fallback.
     */
    private void notice() {
        Activity context = activity.get();
        if (context == null) return;
        context.runOnUiThread(() -> {
            String language = app.getResources().getConfiguration().getLocales()
                    .get(0).getLanguage();
            String message = "zh".equals(language)
                    ? "无法接收分享。请检查文件大小、读取权限、存储空间或待处理分享。"
                    : "ru".equals(language)
                    ? "Не удалось принять данные. Проверьте размер, доступ, свободное место и очередь."
                    : "Could not receive this share. Check file size, read access, storage and pending shares.";
            Toast.makeText(app, message, Toast.LENGTH_LONG).show();
        });
    }

    void receive(Intent intent, boolean startup) {
        // Shares relaunched from recents were already handled.
        if (startup || intent == null
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return;
        }
        try {
            // A LinkedHashSet keeps the sender's order and drops a URI that appears in both
            // EXTRA_STREAM and the ClipData.
            LinkedHashSet<Uri> uris = new LinkedHashSet<>();
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<?> values = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (values != null) {
                    for (Object value : values) {
                        if (!(value instanceof Uri)) throw new IOException("Invalid shared stream");
                        uris.add((Uri) value);
                        if (uris.size() > MdoShareFiles.FILE_COUNT) {
                            throw new IOException("Too many shared files");
                        }
                    }
                }
            } else {
                Parcelable value = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (value != null) {
                    if (!(value instanceof Uri)) throw new IOException("Invalid shared stream");
                    uris.add((Uri) value);
                }
            }
            // ClipData URIs are merged in as well, and the count limit is checked again as each
            // one is added.
            ClipData clip = intent.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); ++i) {
                    Uri item = clip.getItemAt(i).getUri();
                    if (item != null) uris.add(item);
                    if (uris.size() > MdoShareFiles.FILE_COUNT) {
                        throw new IOException("Too many shared files");
                    }
                }
            }
            // Only content URIs are accepted, and any URI string longer than 8192 characters is
            // rejected.
            for (Uri item : uris) {
                if (!"content".equals(item.getScheme())
                        || item.toString().length() > 8192) {
                    throw new IOException("Share requires a content URI");
                }
            }
            // EXTRA_TEXT takes precedence; the text items from ClipData are joined with newlines
            // only when it is missing, and items that carry a URI are skipped.
            CharSequence extra = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            String text = extra == null ? "" : extra.toString();
            if (extra == null && clip != null) {
                for (int i = 0; i < clip.getItemCount(); ++i) {
                    ClipData.Item item = clip.getItemAt(i);
                    if (item.getUri() != null || item.getText() == null) continue;
                    if (text.length() + item.getText().length() > 32768) {
                        throw new IOException("Shared text is too large");
                    }
                    text += (text.isEmpty() ? "" : "\n") + item.getText();
                }
            }
            // The character check above does not bound bytes: 20000 three-byte characters pass it
            // but come to 60000 UTF-8 bytes and fail here. A share with no text and no URIs is
            // also rejected.
            if (text.getBytes("UTF-8").length > 32768
                    || text.isEmpty() && uris.isEmpty()) {
                throw new IOException("Invalid shared text");
            }
            // Copied into an effectively final local so the lambda can capture it.
            String shared = text;
            WORK.execute(() -> receiveFiles(uris, shared));
        } catch (Exception failure) {
            notice();
        }
    }

    private void receiveFiles(Set<Uri> uris, String text) {
        JSONObject value = new JSONObject();
        File directory = null;
        try {
            String id = id();
            // The capacity check and directory creation happen under the lock, so concurrent
            // receives cannot both pass a full-inbox check.
            synchronized (LOCK) {
                if (!root.isDirectory() && !root.mkdirs()) {
                    throw new IOException("Invalid share inbox");
                }
                if (Files.isSymbolicLink(root.toPath())) throw new IOException("Invalid share inbox");
                File[] entries = root.listFiles();
                if ((entries != null && entries.length >= MdoShareFiles.BATCH_COUNT)
                        || MdoShareFiles.bytes(root) >= MdoShareFiles.INBOX_LIMIT) {
                    throw new IOException("Share inbox is full");
                }
                directory = directory(id);
                // mkdir fails if the directory already exists, so a repeated ID never merges into
                // another share.
                if (!directory.mkdir()) throw new IOException("Cannot create inbox entry");
                value.put("id", id).put("created", System.currentTimeMillis())
                        .put("text", text).put("files", new JSONArray());
                // receiving.json is written first, so an entry left by a crash still holds its ID,
                // creation time and text for peek to report.
                MdoShareFiles.atomic(directory, "receiving.json", value.toString());
            }
            long total = 0;
            for (Uri uri : uris) {
                String mime = null;
                try {
                    mime = app.getContentResolver().getType(uri);
                } catch (RuntimeException ignored) {
                }
                if (mime == null) mime = "application/octet-stream";
                // Parameters are dropped and the type is lowercased, so "Text/Plain;
                // charset=UTF-8" becomes "text/plain"; anything that does not match the pattern
                // falls back to octet-stream.
                mime = mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                if (mime.length() > 127 || !mime.matches("[a-z0-9.+-]+/[a-z0-9.+-]+")) {
                    mime = "application/octet-stream";
                }
                String name = "shared-file";
                try (Cursor cursor = app.getContentResolver().query(
                        uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                } catch (RuntimeException ignored) {
                }
                // The display name is only stored in the manifest; the bytes go to a random ID
                // plus .bin, so the sender's name never becomes a path.
                name = MdoShareFiles.filename(name);
                String fileId = id();
                File out = MdoShareFiles.child(directory, fileId + ".bin");
                // Per-file cap, per-share cap and remaining inbox space.
                long limit = Math.min(MdoShareFiles.FILE_LIMIT, MdoShareFiles.BATCH_LIMIT - total);
                synchronized (LOCK) {
                    // Free inbox space is read again under the lock for each file, because it
                    // already includes the bytes this share has copied.
                    limit = Math.min(limit, MdoShareFiles.INBOX_LIMIT - MdoShareFiles.bytes(root));
                }
                try (AssetFileDescriptor fd = app.getContentResolver()
                        .openAssetFileDescriptor(uri, "r", new CancellationSignal())) {
                    // A provider may return null instead of throwing; that counts as a failure of
                    // the whole share.
                    if (fd == null) throw new IOException("Shared file is unavailable");
                    try (InputStream input = fd.createInputStream()) {
                        String digest = MdoShareFiles.copy(input, out, limit);
                        // The running total uses the size actually written, which reduces the
                        // batch allowance left for the next file.
                        total += out.length();
                        value.getJSONArray("files").put(new JSONObject()
                                .put("id", fileId).put("name", name)
                                .put("mime", mime == null
                                        ? "application/octet-stream" : mime)
                                .put("bytes", out.length()).put("sha256", digest));
                    }
                }
            }
            // ready.json is saved before receiving.json is deleted, so the entry always has at
            // least one manifest.
            synchronized (LOCK) {
                save(value);
                Files.deleteIfExists(new File(directory, "receiving.json").toPath());
            }
            notifyReady();
        } catch (Exception failure) {
            // On failure the copied files are deleted, but the directory is recreated with a
            // ready.json that has no files and an "incomplete" error, so the page still sees the
            // share and can acknowledge it.
            if (directory != null) {
                try {
                    synchronized (LOCK) {
                        MdoShareFiles.remove(directory);
                        directory.mkdir();
                        value.put("files", new JSONArray()).put("error", "incomplete");
                        save(value);
                    }
                } catch (Exception ignored) {
                }
            }
            notice();
            notifyReady();
        }
    }

    /**
     * Returns the oldest share by its created time as JSON, or the string "null" when there is
     * none or on any error.
     */
    @JavascriptInterface
    public String peek(String pageToken) {
        if (!allowed(pageToken)) return "null";
        synchronized (LOCK) {
            try {
                JSONObject best = null;
                File[] entries = root.listFiles();
                if (entries == null) return "null";
                for (File entry : entries) {
                    if (!MdoShareFiles.id(entry.getName())) continue;
                    try {
                        JSONObject share = load(entry.getName());
                        if (best == null || share.getLong("created") < best.getLong("created")) {
                            best = share;
                        }
                    } catch (Exception invalid) {
                        // An entry without ready.json is only abandoned when no receive is running.
                        if (WORK.getActiveCount() != 0) continue;
                        // Rebuilds the manifest from receiving.json, or from the directory name
                        // and modification time if that is unreadable, then saves it as ready.json
                        // marked "interrupted" so later calls load it normally.
                        JSONObject share;
                        try {
                            share = new JSONObject(MdoShareFiles.text(
                                    MdoShareFiles.child(entry, "receiving.json"), MdoShareFiles.MANIFEST_LIMIT));
                        } catch (Exception missing) {
                            share = new JSONObject().put("id", entry.getName())
                                    .put("created", entry.lastModified()).put("text", "");
                        }
                        share.put("error", "interrupted").put("files", new JSONArray());
                        save(share);
                        if (best == null || share.getLong("created") < best.getLong("created")) {
                            best = share;
                        }
                    }
                }
                return best == null ? "null" : best.toString();
            } catch (Exception failure) {
                return "null";
            }
        }
    }

    /**
     * Both IDs are 1 to 128 characters and cannot start with a dot. Once a destination is saved,
     * later calls succeed only with the same project and session, though the create flag may
     * change.
     */
    @JavascriptInterface
    public String bind(String pageToken, String shareId, String projectId,
            String sessionId, boolean create) {
        if (!allowed(pageToken)) return "null";
        synchronized (LOCK) {
            try {
                if (!projectId.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,127}")
                        || !sessionId.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,127}")) return "null";
                JSONObject share = load(shareId);
                JSONObject bound = share.optJSONObject("destination");
                if (bound != null && (!projectId.equals(bound.getString("project_id"))
                        || !sessionId.equals(bound.getString("session_id")))) return "null";
                share.put("destination", new JSONObject()
                        .put("project_id", projectId)
                        .put("session_id", sessionId).put("create", create));
                save(share);
                return share.toString();
            } catch (Exception failure) {
                return "null";
            }
        }
    }

    @JavascriptInterface
    public boolean plan(String pageToken, String shareId, String json, boolean allowReplace) {
        if (!allowed(pageToken) || json == null
                || json.getBytes(StandardCharsets.UTF_8).length
                > MdoShareFiles.PLAN_LIMIT) return false;
        synchronized (LOCK) {
            try {
                JSONObject share = load(shareId);
                if (!share.has("destination")) return false;
                JSONObject delivery = new JSONObject(json);
                if (!allowReplace && share.has("delivery")
                        && !share.getJSONObject("delivery").toString()
                        .equals(delivery.toString())) {
                    return false;
                }
                share.put("delivery", delivery);
                save(share);
                return true;
            } catch (Exception failure) {
                return false;
            }
        }
    }

    /**
     * Returns at most 65536 bytes from offset as Base64, "" at end of file and null on any
     * refusal; listed files above 8388608 bytes are not served. For a 100000-byte file, offset 0
     * gives 65536 bytes, offset 65536 gives 34464 and offset 100000 gives "". A single read may
     * return fewer bytes than requested, so callers should advance by the decoded length.
     */
    @JavascriptInterface
    public String read(String pageToken, String shareId, String fileId, int offset) {
        if (!allowed(pageToken) || !MdoShareFiles.id(fileId)
                || offset < 0 || offset > 8388608) return null;
        synchronized (LOCK) {
            try {
                JSONObject share = load(shareId);
                JSONArray files = share.getJSONArray("files");
                boolean found = false;
                for (int i = 0; i < files.length(); ++i) {
                    if (fileId.equals(files.getJSONObject(i).getString("id"))
                            && files.getJSONObject(i).getLong("bytes")
                            <= 8388608L) found = true;
                }
                if (!found) return null;
                File file = MdoShareFiles.child(directory(shareId), fileId + ".bin");
                try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                    if (offset > input.length()) return null;
                    input.seek(offset);
                    byte[] buffer = new byte[65536];
                    int length = input.read(buffer);
                    return length < 0 ? "" : Base64.encodeToString(buffer, 0, length, Base64.NO_WRAP);
                }
            } catch (Exception failure) {
                return null;
            }
        }
    }

    /**
     * Deletes the share directory with all its files and manifests; directory() validates the ID
     * first.
     */
    @JavascriptInterface
    public boolean acknowledge(String pageToken, String shareId) {
        if (!allowed(pageToken)) return false;
        synchronized (LOCK) {
            try {
                MdoShareFiles.remove(directory(shareId));
                return true;
            } catch (Exception failure) {
                return false;
            }
        }
    }
}
