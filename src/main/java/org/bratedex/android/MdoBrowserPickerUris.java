/*
 * Turns a file-picker activity result into an array of content URIs, accepting all of them or
 * none. Each URI must pass permitted(), and any cancel, missing data, bad item count, rejected URI
 * or runtime failure yields null.
 */
package org.bratedex.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Process;

import java.util.LinkedHashSet;

final class MdoBrowserPickerUris {
  /**
   * Accepts only content URIs up to 8192 characters whose authority is up to 256 letters, digits,
   * underscores, dots or hyphens.
   */
  private static boolean permitted(Activity activity, Uri uri) {
    if (uri == null || uri.toString().length() > 8192 ||
        !"content".equals(uri.getScheme())) return false;
    String authority = uri.getAuthority();
    if (authority == null || authority.length() > 256 ||
        !authority.matches("[A-Za-z0-9_.-]+")) return false;
    ProviderInfo provider =
        activity.getPackageManager().resolveContentProvider(authority, 0);
    // Providers running under this app's own uid are refused, and the process must hold read
    // permission on the URI.
    return provider != null && provider.applicationInfo != null &&
        provider.applicationInfo.uid != Process.myUid() &&
        activity.checkUriPermission(uri, Process.myPid(), Process.myUid(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION) ==
            PackageManager.PERMISSION_GRANTED;
  }

  static Uri[] read(Activity activity, int result, Intent data,
      boolean multiple) {
    if (activity == null || result != Activity.RESULT_OK || data == null) {
      return null;
    }
    try {
      // The LinkedHashSet keeps picker order but drops repeats, so two identical items produce a
      // one-element array.
      LinkedHashSet<Uri> out = new LinkedHashSet<>();
      ClipData clip = data.getClipData();
      if (clip != null) {
        int count = clip.getItemCount();
        // Clip data must hold 1 to 16 items, and more than one only when multiple is true; two
        // items with multiple false give null.
        if (count > 16 || count < 1 || !multiple && count > 1) return null;
        for (int i = 0; i < count; ++i) {
          Uri uri = clip.getItemAt(i).getUri();
          if (!permitted(activity, uri)) return null;
          out.add(uri);
        }
      } else {
        // Without clip data, the single data URI is used.
        Uri uri = data.getData();
        if (!permitted(activity, uri)) return null;
        out.add(uri);
      }
      return out.toArray(new Uri[0]);
    } catch (RuntimeException | OutOfMemoryError ignored) {
      return null;
    }
  }
}
