/*
 * Keeps one process-wide runtime that owns the download queue and a download budget, tied to a
 * single application context. get creates it lazily under the class lock and refuses a later call
 * that resolves to a different application context. The queue receives open as a lazy factory and
 * the elapsed-realtime clock. open checks that the canonical cache directory is the data
 * directory's cache child, is a real directory and is owned by this uid. It then creates a private
 * staging subdirectory, rechecks its type, owner and mode, and hands it to the files object. Any
 * error becomes a Failure carrying a fixed reason string.
 */
package org.bratedex.android;

import android.content.Context;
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

/** Process-lifetime authority for the MDO-private download staging cache. */
final class MdoBrowserDownloadRuntime {
    /**
     * Guarded by the class lock in get; once set it is never replaced for the life of the process.
     */
    private static MdoBrowserDownloadRuntime instance;

    final MdoBrowserDownloadQueue files;
    final MdoBrowserCdpDownloads.Budget budget = new MdoBrowserCdpDownloads.Budget();
    private final Context application;

    private MdoBrowserDownloadRuntime(Context source) {
        application = source;
        // The directory is not touched here: open runs only when the queue invokes the supplier,
        // so constructing the runtime does no disk work.
        files = new MdoBrowserDownloadQueue(
                () -> open(source), SystemClock::elapsedRealtime);
    }

    static synchronized MdoBrowserDownloadRuntime get(Context source) {
        if (source == null) throw new IllegalArgumentException("download_cache_authority_invalid");
        Context application = source.getApplicationContext();
        if (application == null) throw new IllegalStateException("download_cache_authority_invalid");
        if (instance != null) {
            // Contexts are compared by identity, so a different application context object is
            // refused even if it points at the same files.
            if (instance.application != application) {
                throw new IllegalStateException("download_cache_authority_changed");
            }
            return instance;
        }
        instance = new MdoBrowserDownloadRuntime(application);
        return instance;
    }

    private static MdoBrowserDownloadFiles open(Context source) throws IOException {
        // Refuses the main looper thread so the filesystem checks below never block the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new MdoBrowserDownloadFiles.Failure("download_cache_wrong_thread");
        }
        try {
            File data = source.getDataDir().getCanonicalFile();
            File cache = source.getCacheDir().getCanonicalFile();
            // Both sides are compared as strings after canonicalization, so a cache directory
            // reached through a symlink or located elsewhere is refused.
            if (!cache.getPath().equals(new File(data, "cache").getPath())) throw
                    new MdoBrowserDownloadFiles.Failure("download_cache_authority_invalid");
            // lstat does not follow links, so a symlink in place of the directory fails the
            // S_ISDIR test.
            StructStat stat = Os.lstat(cache.getPath());
            if (!OsConstants.S_ISDIR(stat.st_mode) || stat.st_uid != Os.getuid()) throw
                    new MdoBrowserDownloadFiles.Failure("download_cache_authority_invalid");
            Path root = cache.toPath().resolve("mdo-browser-use-download-v1");
            if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(root,
                    PosixFilePermissions.asFileAttribute(
                            PosixFilePermissions.fromString("rwx------")));
            stat = Os.lstat(root.toString());
            // The 0077 mask catches any group or other permission bit. A pre-existing directory
            // with a looser mode is refused, not repaired.
            if (!OsConstants.S_ISDIR(stat.st_mode) || stat.st_uid != Os.getuid()
                    || (stat.st_mode & 0077) != 0) throw
                    new MdoBrowserDownloadFiles.Failure("download_cache_authority_invalid");
            return new MdoBrowserDownloadFiles(root);
        } catch (ErrnoException | IOException | RuntimeException error) {
            // A Failure raised above keeps its own reason; everything else, including
            // ErrnoException from lstat, is reported as unavailable.
            if (error instanceof MdoBrowserDownloadFiles.Failure) {
                throw (MdoBrowserDownloadFiles.Failure) error;
            }
            throw new MdoBrowserDownloadFiles.Failure("download_cache_authority_unavailable");
        }
    }
}
