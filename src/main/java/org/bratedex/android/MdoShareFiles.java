/*
 * Holds the filesystem helpers for a share inbox. They check ids and entry names, clean up
 * incoming filenames, and copy streams under size and time caps while hashing them. They also
 * write metadata by atomic replace, read bounded text, and measure or delete directory trees. Each
 * helper that inspects paths throws IOException when it meets a symbolic link or a name that could
 * leave the inbox directory.
 */
package org.bratedex.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

final class MdoShareFiles {
  static final int FILE_COUNT = 32;
  static final int BATCH_COUNT = 8;
  static final long FILE_LIMIT = 64L * 1024 * 1024;
  static final long BATCH_LIMIT = 128L * 1024 * 1024;
  static final long INBOX_LIMIT = 256L * 1024 * 1024;
  static final int MANIFEST_LIMIT = 1_200_000, PLAN_LIMIT = 1_100_000;

  /**
   * matches needs the whole string to fit, so it must be exactly 32 lowercase hex characters;
   * uppercase or null fails.
   */
  static boolean id(String value) { return value != null && value.matches("[0-9a-f]{32}"); }

  static File child(File root, String name) throws IOException {
    if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
        || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
      throw new IOException("Invalid inbox name");
    }
    File file = new File(root, name);
    // The link test does not follow the link, and the canonical parent must equal the canonical
    // root, so the entry must sit directly inside root.
    if (Files.isSymbolicLink(file.toPath())
        || !file.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) {
      throw new IOException("Inbox link is not allowed");
    }
    return file;
  }

  // Sanitizes a shared name and truncates its stem so the whole name stays within 180 UTF-8 bytes.
  static String filename(String raw) {
    String value = raw == null ? "shared-file" : raw.replace('\\', '/');
    // Keeps only the last path segment. For example, "a\\b/c:d.txt" becomes "a/b/c:d.txt", then
    // "c:d.txt", then "c_d.txt".
    value = value.substring(value.lastIndexOf('/') + 1).replaceAll("[\\p{Cntrl}:<>\"|?*]", "_").trim();
    if (value.isEmpty() || value.equals(".") || value.equals("..")) value = "shared-file";
    String suffix = "";
    int dot = value.lastIndexOf('.');
    // dot > 0 means a leading-dot name like ".bashrc" gets no suffix; a suffix keeps at most 16
    // characters, counting the dot.
    if (dot > 0 && value.length() - dot <= 16) suffix = value.substring(dot);
    value = suffix.isEmpty() ? value : value.substring(0, dot);
    StringBuilder out = new StringBuilder();
    int limit = 180 - suffix.getBytes(StandardCharsets.UTF_8).length;
    for (int i = 0; i < value.length(); ) {
      int code = value.codePointAt(i);
      // UTF-8 byte length of the code point: ASCII takes 1, "é" takes 2, CJK takes 3 and emoji
      // take 4.
      int size = code < 0x80 ? 1 : code < 0x800 ? 2 : code < 0x10000 ? 3 : 4;
      // Stops at the first code point that no longer fits, so surrogate pairs are never split.
      // With 200 'a' and ".txt", the limit is 176, so 176 a's are kept.
      if (size > limit) break;
      out.appendCodePoint(code);
      limit -= size;
      i += Character.charCount(code);
    }
    return out.toString() + suffix;
  }

  // Copies the stream into a new file within size and time limits and returns its SHA-256 hex digest.
  static String copy(InputStream input, File output, long limit) throws Exception {
    // Refuses an existing output, including a dangling link, so nothing is overwritten.
    if (limit < 0 || limit > FILE_LIMIT || Files.exists(output.toPath(), LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("Invalid share file or limit");
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // The 60-second deadline is checked only after each read returns, so a read that blocks is not
    // cut short.
    long total = 0, deadline = System.nanoTime() + 60_000_000_000L;
    boolean complete = false;
    try {
      try (FileOutputStream out = new FileOutputStream(output)) {
        byte[] buffer = new byte[65536];
        for (int count; (count = input.read(buffer)) != -1; ) {
          total += count;
          // Checked before writing, so bytes past the limit never reach disk; a total exactly
          // equal to the limit is accepted.
          if (total > limit || Thread.currentThread().isInterrupted()
              || System.nanoTime() > deadline) {
            throw new IOException("Share exceeds its size or time limit");
          }
          out.write(buffer, 0, count);
          digest.update(buffer, 0, count);
        }
        out.getFD().sync();
        // Once the data is synced, a failing close keeps the file.
        complete = true;
      }
      StringBuilder value = new StringBuilder();
      for (byte item : digest.digest()) {
        // Two lowercase hex digits per byte, giving 64 characters for SHA-256.
        value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      }
      return value.toString();
    } finally {
      // Any failure before the sync, including a limit breach, deletes the partial file while the
      // exception still propagates.
      if (!complete) Files.deleteIfExists(output.toPath());
    }
  }

  static void atomic(File root, String name, String value) throws IOException {
    // The temp file is created in the same directory, so the move stays on one file system and can
    // be atomic.
    File target = child(root, name), temp = File.createTempFile(".manifest-", ".part", root);
    try {
      try (FileOutputStream out = new FileOutputStream(temp)) {
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.getFD().sync();
      }
      // Readers see either the old or the new content, never a partial write. If atomic moves are
      // unsupported, the move throws and the target is untouched; after a successful move the
      // finally delete finds nothing.
      Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } finally { Files.deleteIfExists(temp.toPath()); }
  }

  static String text(File file, int limit) throws IOException {
    if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) || file.length() > limit) {
      throw new IOException("Invalid inbox metadata");
    }
    byte[] bytes = Files.readAllBytes(file.toPath());
    // Checked again because the file may grow between the length check and the read.
    if (bytes.length > limit) throw new IOException("Inbox metadata is too large");
    return new String(bytes, StandardCharsets.UTF_8);
  }

  // Sums file sizes recursively, stopping early once the inbox limit is exceeded.
  static long bytes(File file) throws IOException {
    long total = 0;
    File[] children = file.listFiles();
    // listFiles gives null for a non-directory or an I/O error, so a plain file passed in yields
    // 0, not its length.
    if (children == null) return 0;
    for (File child : children) {
      if (Files.isSymbolicLink(child.toPath())) throw new IOException("Unexpected inbox link");
      total += child.isDirectory() ? bytes(child) : child.length();
      // The early return means the result is exact only up to INBOX_LIMIT; beyond that it only
      // shows the limit was passed.
      if (total > INBOX_LIMIT) return total;
    }
    return total;
  }

  static void remove(File file) throws IOException {
    // Checked before listing, so a link to a directory is never followed into its target.
    if (Files.isSymbolicLink(file.toPath())) throw new IOException("Unexpected inbox link");
    File[] children = file.listFiles();
    if (children != null) for (File child : children) remove(child);
    // Children are removed first because deleting a non-empty directory throws.
    Files.deleteIfExists(file.toPath());
  }
}
