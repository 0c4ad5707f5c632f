/*
 * Lazily builds one process-wide upload queue tied to the application's cache and data
 * directories. The queue receives a file opener, a poster to the main thread, the elapsed-realtime
 * clock and a check for being off the main thread; the opener lambda runs only when the queue
 * invokes it. open confirms that the cache directory is exactly the canonical data/cache directory
 * and is owned by this uid. It then creates or checks a private upload subdirectory and takes the
 * cache lease on it.
 */
package org.bratedex.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

final class MdoBrowserUploadRuntime {
  private static MdoBrowserUploadQueue queue;
  private static File cache;
  private static File data;

  /**
   * Every call returns the same queue. A later call whose context resolves to a different cache or
   * data directory throws rather than reusing a queue bound to the old paths.
   */
  static synchronized MdoBrowserUploadQueue get(Context context) {
    var application = context.getApplicationContext();
    var current = application.getCacheDir();
    var directory = application.getDataDir();
    if (queue != null) {
      if (!cache.equals(current) || !data.equals(directory)) {
        throw new IllegalStateException("upload_cache_authority_changed");
      }
      return queue;
    }
    cache = current;
    data = directory;
    var posts = new Handler(Looper.getMainLooper());
    return queue = new MdoBrowserUploadQueue(
        () -> open(current, directory),
        posts::post,
        SystemClock::elapsedRealtime,
        () -> Looper.myLooper() != Looper.getMainLooper());
  }

  /**
   * An ErrnoException from lstat becomes upload_cache_authority_unavailable, while other
   * exceptions propagate unchanged.
   */
  private static MdoBrowserUploadFiles open(File current, File directory) throws IOException {
    try {
      var root = directory.getCanonicalFile();
      var canonical = current.getCanonicalFile();
      // Canonical paths resolve symlinks, so the check rejects a cache directory that links
      // elsewhere or is not exactly the cache child of the data directory.
      if (!canonical.getPath().equals(new File(root, "cache").getPath())) {
        throw new MdoBrowserUploadFiles.Failure("upload_cache_authority_invalid");
      }
      var info = Os.lstat(canonical.getPath());
      // lstat does not follow links, so the cache itself must be a real directory owned by the
      // running uid.
      if (!OsConstants.S_ISDIR(info.st_mode) || info.st_uid != Os.getuid()) {
        throw new MdoBrowserUploadFiles.Failure("upload_cache_authority_invalid");
      }
      var uploadDirectory = canonical.toPath().resolve("mdo-browser-use-upload-v1");
      // An existing entry is never replaced here; the lstat check below rejects it unless it is a
      // private directory.
      if (!Files.exists(uploadDirectory, LinkOption.NOFOLLOW_LINKS)) {
        Files.createDirectory(
            uploadDirectory,
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
      }
      // For example, mode 0700 passes the check below, but 0750 fails because 0750 & 0077 is 0050.
      var uploadInfo = Os.lstat(uploadDirectory.toString());
      // The upload directory must be owned by this uid with no group or other access.
      if (!OsConstants.S_ISDIR(uploadInfo.st_mode)
          || uploadInfo.st_uid != Os.getuid()
          || (uploadInfo.st_mode & 0077) != 0) {
        throw new MdoBrowserUploadFiles.Failure("upload_cache_authority_invalid");
      }
      var files = new MdoBrowserUploadFiles(uploadDirectory);
      // If the lease cannot be taken, the files object is closed before the error is rethrown, so
      // a half-opened handle is never returned. A close failure is dropped so that the caller sees
      // the original error.
      try {
        files.acquireCacheLease();
      } catch (IOException | RuntimeException | Error failure) {
        try {
          files.close();
        } catch (IOException ignored) {
        }
        throw failure;
      }
      return files;
    } catch (ErrnoException error) {
      throw new MdoBrowserUploadFiles.Failure("upload_cache_authority_unavailable");
    }
  }
}
