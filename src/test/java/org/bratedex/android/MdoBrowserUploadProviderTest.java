/*
 * Checks that a file staged through the upload queue and published as a content URI can be queried
 * for its name and size and read back byte for byte. It then checks that deleting the URI revokes
 * it, so both query and open fail. The picked helper walks the queue through begin, chunked
 * writes, seal and access in that order, waiting on each request with run, to get the read lease
 * that publishing takes. The class installs a shadow for proxy file descriptors.
 */
package org.bratedex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProxyFileDescriptor.class)
public class MdoBrowserUploadProviderTest {
  private final Context app = RuntimeEnvironment.getApplication();

  // Runs one request on the upload worker and waits for its outcome on the main looper.
  private static MdoBrowserUploadQueue.Outcome run(
      MdoBrowserUploadQueue queue, MdoBrowserUploadStore.Scope scope,
      MdoBrowserUploadQueue.Request request) throws Exception {
    var outcome = new AtomicReference<MdoBrowserUploadQueue.Outcome>();
    assertTrue(queue.submit(scope, request, outcome::set));
    // Polls up to 500 times at 10 ms intervals, about five seconds, idling the main looper each
    // time so a callback posted there can deliver the outcome.
    for (var i = 0; i < 500 && outcome.get() == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Fails with the outcome's code as the message when the request did not succeed.
    assertTrue(outcome.get().code, outcome.get().ok());
    return outcome.get();
  }

  // Stages and seals one file as the private picker does, and returns its read lease.
  private MdoBrowserUploadStore.ReadLease picked(String name, byte[] bytes) throws Exception {
    var queue = MdoBrowserUploadRuntime.get(app);
    var scope = new MdoBrowserUploadStore.Scope(1);
    // The expected hash is lowercase hex of the SHA-256 digest, as declared in the begin request's
    // spec.
    var hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    var specs = new MdoBrowserUploadStore.Spec[] {new MdoBrowserUploadStore.Spec(name, bytes.length, hash)};
    var ticket = run(queue, scope, MdoBrowserUploadQueue.Request.begin(
        "k", specs, SystemClock.elapsedRealtime() + 60_000)).value.ticket;
    // Writes in 64 KiB slices at their own offsets: 100,000 bytes go as 65,536 at offset 0 and
    // 34,464 at offset 65,536.
    for (var offset = 0; offset < bytes.length; offset += 65536) {
      var chunk = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 65536));
      run(queue, scope, MdoBrowserUploadQueue.Request.chunk(
          ticket, 0, offset, Base64.getEncoder().encodeToString(chunk)));
    }
    run(queue, scope, MdoBrowserUploadQueue.Request.ticket("seal", ticket));
    return run(queue, scope, MdoBrowserUploadQueue.Request.access(ticket, 0)).reader;
  }

  @Test
  public void publishedUriAnswersNameSizeAndBytesUntilRevoked() throws Exception {
    var bytes = new byte[100_000];
    // A repeating byte pattern, so a misplaced chunk would change the bytes read back.
    for (var i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + 7);
    var uri = MdoBrowserUploadUriRuntime.publish(app, picked("report.pdf", bytes));
    var resolver = app.getContentResolver();

    try (var cursor = resolver.query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("report.pdf", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
    try (var in = resolver.openInputStream(uri)) {
      assertArrayEquals(bytes, in.readAllBytes());
    }
    // Closing the descriptor releases its session on the callbacks thread.
    shadowOf(MdoBrowserUploadUriRuntime.callbacks().getLooper()).idle();
    assertEquals(0, MdoBrowserUploadUriRuntime.existing(app).descriptors());

    // Deleting revokes the URI: one row is reported, after which query returns null and open
    // throws upload_uri_not_found.
    assertEquals(1, resolver.delete(uri, null, null));
    assertNull(resolver.query(uri, null, null, null, null));
    var refused = assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
    assertEquals("upload_uri_not_found", refused.getMessage());
  }
}
