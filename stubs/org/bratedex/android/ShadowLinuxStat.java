// Stand-in (for the tests and the start, through robolectric.properties) for the device's lstat and
// getuid. Robolectric's ShadowLinux makes up
// st_mode from File.canRead/canWrite/canExecute, copying the owner's bits to group and other, and
// its lstat and getuid both report uid 0, so a private 0700 directory looks like 0777 and
// MdoBrowserUploadRuntime refuses its cache ("upload_cache_authority_invalid"). This shadow answers
// lstat with the file's real mode, owner and size from the host file system, and getuid with the
// uid this JVM runs as.
package org.bratedex.android;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxStat extends ShadowLinux {
  @Implementation
  @Override
  protected StructStat lstat(String path) throws ErrnoException {
    try {
      var stat = Files.readAttributes(Path.of(path), "unix:mode,uid,gid,size", LinkOption.NOFOLLOW_LINKS);
      return new StructStat(0, 0, (int) stat.get("mode"), 1, (int) stat.get("uid"), (int) stat.get("gid"),
          0, (long) stat.get("size"), 0, 0, 0, 0, 0);
    } catch (IOException missing) {
      // Every read failure gives ENOENT here; the real lstat also reports EACCES, ENOTDIR and
      // others.
      throw new ErrnoException("lstat", OsConstants.ENOENT);
    }
  }

  @Implementation
  protected int getuid() {
    try {
      return (int) Files.getAttribute(Path.of("/proc/self"), "unix:uid");
    } catch (IOException unavailable) {
      throw new IllegalStateException(unavailable);
    }
  }
}
