package org.bratedex.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

final class MdoBrowserUploadUriRuntime {
  private static MdoBrowserUploadUris registry;
  private static HandlerThread thread;
  private static Handler handler;
  private static String packageName;

  static String authority(Context context) {
    return context.getApplicationContext().getPackageName() + ".mdo.browseruse.upload";
  }

  /**
   * packageName is null before the first publish, so any context passes until then.
   */
  private static void same(Context context) {
    if (packageName != null && !packageName.equals(context.getApplicationContext().getPackageName())) {
      throw new IllegalStateException("upload_uri_context_changed");
    }
  }

  static synchronized Uri publish(Context context, MdoBrowserUploadStore.ReadLease lease)
      throws IOException {
    same(context);
    var uploads = MdoBrowserUploadRuntime.get(context);
    if (!uploads.owns(lease)) {
      throw new MdoBrowserUploadFiles.Failure("upload_read_lease_invalid");
    }
    if (registry == null) {
      var candidate =
          new MdoBrowserUploadUris(uploads, SystemClock::elapsedRealtime);
      // packageName is set only together with the registry, so same() compares against the context
      // that created it.
      packageName = context.getApplicationContext().getPackageName();
      registry = candidate;
    }
    var token = registry.publish(lease);
    return Uri.parse("content://" + authority(context) + "/v1/" + token);
  }

  static synchronized MdoBrowserUploadUris existing(Context context) {
    same(context);
    return registry;
  }

  static String token(Context context, Uri uri) throws IOException {
    if (uri == null) {
      throw new MdoBrowserUploadFiles.Failure("upload_uri_invalid");
    }
    var raw = uri.toString();
    var prefix = "content://" + authority(context) + "/v1/";
    // 36 is the length of a UUID token. Because the length is checked first, startsWith and
    // substring only ever see URIs of exactly this shape.
    if (raw.length() != prefix.length() + 36 || !raw.startsWith(prefix)) {
      throw new MdoBrowserUploadFiles.Failure("upload_uri_invalid");
    }
    var token = raw.substring(prefix.length());
    if (!MdoBrowserUploadUris.token(token)) {
      throw new MdoBrowserUploadFiles.Failure("upload_uri_invalid");
    }
    return token;
  }

  /**
   * The thread is started once and the handler is created once and reused. If the thread has since
   * died, callers get a failure instead of a handler on a dead looper.
   */
  static synchronized Handler callbacks() throws IOException {
    if (thread == null) {
      thread = new HandlerThread("mdo-browser-upload-uri");
      thread.start();
    }
    if (!thread.isAlive()) {
      throw new MdoBrowserUploadFiles.Failure("upload_proxy_thread_unavailable");
    }
    var looper = thread.getLooper();
    if (looper == null) {
      throw new MdoBrowserUploadFiles.Failure("upload_proxy_thread_unavailable");
    }
    if (handler == null) {
      handler = new Handler(looper);
    }
    return handler;
  }
}
