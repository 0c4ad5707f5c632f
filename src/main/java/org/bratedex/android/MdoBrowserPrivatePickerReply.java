/*
 * Answers a WebView file-chooser callback exactly once: with null to reject, or with Uris
 * published from each read lease while the liveness check holds. Any failure before the answer
 * sends null instead, revokes the files and throws CancelledGrant, whose code tells whether the
 * owner changed.
 */
package org.bratedex.android;

import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.function.BooleanSupplier;

final class MdoBrowserPrivatePickerReply
    implements MdoBrowserPrivatePicker.Response {
  private final Context context;
  private ValueCallback<Uri[]> callback;
  private boolean sent;
  MdoBrowserPrivatePickerReply(
      Context context,
      ValueCallback<Uri[]> callback
  ) {
    if (context == null || callback == null) {
      throw new IllegalArgumentException("Missing original native picker reply");
    }
    this.context = context.getApplicationContext();
    this.callback = callback;
  }
  public void send(
      MdoBrowserUploadStore.ReadLease[] files,
      BooleanSupplier live
  ) {
    if (sent) {
      throw new IllegalStateException("upload_picker_response_retired");
    }
    sent = true;
    ValueCallback<Uri[]> answer = callback;
    callback = null;
    // A rejection counts as granted, so it ends without an exception.
    boolean granted = files == null;
    boolean ownerChanged = false;
    Uri[] uris = null;
    try {
      if (files != null) {
        if (files.length < 1
            || files.length > 16
            || live == null) {
          throw new IllegalStateException("upload_picker_grant_invalid");
        }
        Uri[] published = new Uri[files.length];
        for (int index = 0; index < files.length; index++) {
          if (!live.getAsBoolean()) {
            ownerChanged = true;
            throw new IllegalStateException("upload_picker_owner_changed");
          }
          published[index] = MdoBrowserUploadUriRuntime.publish(
              context,
              files[index]
          );
        }
        // Liveness is read again after publishing, since it can change meanwhile; uris is set only
        // once every file was published.
        granted = live.getAsBoolean();
        if (!granted) {
          ownerChanged = true;
          throw new IllegalStateException("upload_picker_owner_changed");
        }
        uris = published;
      }
    } catch (Exception | OutOfMemoryError failed) {
      granted = false;
    }
    try {
      answer.onReceiveValue(uris);
    } catch (Throwable replyFailed) {
      if (files != null) {
        for (MdoBrowserUploadStore.ReadLease file : files) {
          if (file != null) file.revoke();
        }
      }
      throw replyFailed;
    }
    if (!granted && files != null) {
      for (MdoBrowserUploadStore.ReadLease file : files) {
        if (file != null) file.revoke();
      }
    }
    if (!granted) throw MdoBrowserPrivatePicker.cancelledGrant(ownerChanged);
  }
}
