/*
 * Writes download files through an MdoBrowserUploadFiles store that holds a cache lease, hashing
 * each file with SHA-256 as it is written and sealing it with the hex digest. create returns a
 * Writer that accepts contiguous appends; finish seals the file, and only then do sha256, verify
 * and read work. Store errors are remapped from upload_ codes to download_ codes, and every call
 * must come from the thread that created the object.
 */
package org.bratedex.android;

import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Owns bounded, checksum-sealed download files.
 */
final class MdoBrowserDownloadFiles implements AutoCloseable {
  /**
   * A file must declare a size from 1 to 64 MiB (67,108,864 bytes), which create enforces.
   */
  static final long FILE_BYTES = 64L * 1024L * 1024L;
  static final long TOTAL_BYTES = 128L * 1024L * 1024L;
  static final int FILES = 32;
  static final int CHUNK = 64 * 1024;

  private final Thread owner = Thread.currentThread();
  private final MdoBrowserUploadFiles files;
  private boolean closed;

  static final class Failure extends IOException {
    final String code;
    Failure(String code) {
      super(code);
      this.code = code;
    }
  }

  /**
   * If acquiring the lease fails, the store is closed, errors from that close are ignored, and the
   * original cause is thrown, mapped when it is an IOException.
   */
  MdoBrowserDownloadFiles(Path root) throws IOException {
    MdoBrowserUploadFiles authority = null;
    try {
      authority = new MdoBrowserUploadFiles(root, true);
      authority.acquireCacheLease();
      files = authority;
    } catch (IOException cause) {
      if (authority != null) {
        try {
          authority.close();
        } catch (IOException | RuntimeException ignored) {
        }
      }
      throw mapped(cause);
    } catch (RuntimeException | Error cause) {
      if (authority != null) {
        try {
          authority.close();
        } catch (IOException | RuntimeException ignored) {
        }
      }
      throw cause;
    }
  }

  /**
   * An upload code followed by 1 to 80 lowercase letters or underscores keeps its suffix, e.g.
   * upload_quota_full becomes download_quota_full; any other cause becomes
   * download_cache_io_failed.
   */
  private static Failure mapped(IOException cause) {
    String code = cause instanceof MdoBrowserUploadFiles.Failure
        ? ((MdoBrowserUploadFiles.Failure) cause).code : null;
    return new Failure(code != null && code.matches("upload_[a-z_]{1,80}")
        ? "download_" + code.substring("upload_".length())
        : "download_cache_io_failed");
  }

  private void thread() {
    if (Thread.currentThread() != owner) {
      throw new IllegalStateException(
          "Downloads require their owning file worker");
    }
  }

  private void active() throws Failure {
    thread();
    if (closed) {
      throw new Failure("download_cache_closed");
    }
  }

  /**
   * Each writer gets its own digest. The leaf is attached only after the store creates the stream,
   * so if creation fails the writer is dropped.
   */
  Writer create(long size) throws IOException {
    active();
    if (size < 1 || size > FILE_BYTES) {
      throw new Failure("download_metadata_invalid");
    }
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException cause) {
      throw new Failure("download_hash_unavailable");
    }
    Writer writer = new Writer(digest);
    try {
      writer.leaf = files.createStream(size);
      return writer;
    } catch (IOException cause) {
      throw mapped(cause);
    }
  }

  int reservations() {
    thread();
    return files.reservations();
  }

  long reservedBytes() {
    thread();
    return files.reservedBytes();
  }

  int recoveredFiles() {
    thread();
    return files.recoveredFiles();
  }

  long recoveredBytes() {
    thread();
    return files.recoveredBytes();
  }

  void collectFailed() throws IOException {
    thread();
    try {
      files.collectFailed();
    } catch (IOException cause) {
      throw mapped(cause);
    }
  }

  @Override
  public void close() throws IOException {
    thread();
    // closed is set before the store closes, so later calls fail with download_cache_closed even
    // if that close throws.
    closed = true;
    try {
      files.close();
    } catch (IOException cause) {
      throw mapped(cause);
    }
  }

  final class Writer implements AutoCloseable {
    private final MessageDigest sourceDigest;
    private MdoBrowserUploadFiles.Leaf leaf;
    private long written;
    private boolean finished;
    private boolean released;
    private boolean failed;
    private String sourceSha;

    private Writer(MessageDigest digest) {
      sourceDigest = digest;
    }

    private void usable() throws Failure {
      active();
      if (released || failed || leaf == null) {
        throw new Failure("download_file_unavailable");
      }
    }

    /**
     * offset must equal the bytes written so far, e.g. after one 65,536-byte chunk the next offset
     * must be 65,536. The digest is updated only after the leaf accepts the chunk. An IOException
     * is mapped but leaves the writer usable, while a runtime error disables it.
     */
    void append(long offset, byte[] chunk) throws IOException {
      usable();
      if (finished) {
        throw new Failure("download_already_sealed");
      }
      if (offset != written) {
        throw new Failure("download_chunk_invalid");
      }
      try {
        leaf.append(offset, chunk);
        sourceDigest.update(chunk);
        written += chunk.length;
      } catch (IOException cause) {
        throw mapped(cause);
      } catch (RuntimeException | Error cause) {
        failed = true;
        throw cause;
      }
    }

    /**
     * size must equal the bytes written; once sealed, a repeated call returns. Each of the 32
     * digest bytes becomes two lowercase hex characters, e.g. 0xA7 gives "a7", and both buffers
     * are zeroed afterward. Any failure disables the writer.
     */
    void finish(long size) throws IOException {
      usable();
      if (size != written) {
        throw new Failure("download_incomplete");
      }
      if (finished) {
        return;
      }
      try {
        if (sourceSha == null) {
          char[] chars = new char[64];
          byte[] value = null;
          try {
            value = sourceDigest.digest();
            for (int i = 0; i < value.length; i++) {
              int b = value[i] & 0xFF;
              chars[i * 2] = "0123456789abcdef".charAt(b >>> 4);
              chars[i * 2 + 1] = "0123456789abcdef".charAt(b & 0x0F);
            }
            sourceSha = new String(chars);
          } finally {
            if (value != null) {
              Arrays.fill(value, (byte) 0);
            }
            Arrays.fill(chars, '\0');
          }
        }
        leaf.sealStream(size, sourceSha);
        finished = true;
      } catch (IOException cause) {
        failed = true;
        throw mapped(cause);
      } catch (RuntimeException | Error cause) {
        failed = true;
        throw cause;
      }
    }

    /**
     * Also asks the leaf, so a writer counts as sealed only if the leaf still reports itself
     * sealed.
     */
    boolean sealed() {
      thread();
      return !released && !failed && finished && leaf.sealed();
    }

    long size() {
      thread();
      return written;
    }

    String sha256() throws IOException {
      usable();
      if (!finished) throw new Failure("download_not_sealed");
      return sourceSha;
    }

    void verify() throws IOException {
      usable();
      if (!finished) throw new Failure("download_not_sealed");
      try {
        leaf.verify();
      } catch (IOException cause) {
        throw mapped(cause);
      }
    }

    byte[] read(long offset, int length) throws IOException {
      usable();
      if (!finished) throw new Failure("download_not_sealed");
      try {
        return leaf.read(offset, length);
      } catch (IOException cause) {
        throw mapped(cause);
      }
    }

    @Override
    public void close() throws IOException {
      thread();
      if (released) {
        return;
      }
      try {
        // released is set only after the leaf closes, so a close that throws can be tried again.
        leaf.close();
        released = true;
      } catch (IOException cause) {
        throw mapped(cause);
      }
    }
  }
}
