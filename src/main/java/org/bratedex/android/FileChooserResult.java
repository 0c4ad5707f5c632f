/*
 * Turns a file chooser's Intent result into a de-duplicated, order-preserving array of content
 * URIs. It returns null when the result was cancelled or holds no usable URI.
 */
package org.bratedex.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.util.LinkedHashSet;

/** Extracts content URIs from a file chooser result. */
final class FileChooserResult {
  static Uri[] parse(int resultCode, Intent data, boolean multiple) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    LinkedHashSet<Uri> uris = new LinkedHashSet<>();
    ClipData clip = data.getClipData();
    if (clip != null) {
      for (int i = 0; i < clip.getItemCount(); ++i) {
        add(uris, clip.getItemAt(i).getUri());
        // In single mode, stop after the first accepted item; rejected items don't count.
        if (!multiple && !uris.isEmpty()) break;
      }
    }
    // Falls back to the single data URI only when the clip yielded nothing.
    if (uris.isEmpty()) add(uris, data.getData());
    return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
  }

  private static void add(LinkedHashSet<Uri> uris, Uri uri) {
    if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
        && uri.getAuthority() != null && !uri.getAuthority().isEmpty()) uris.add(uri);
  }
}
