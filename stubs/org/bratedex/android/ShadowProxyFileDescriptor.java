// Stand-in (tests only) for the platform's proxy file descriptor bridge: on a device,
// StorageManager.openProxyFileDescriptor mounts an AppFuse bridge through the storage service and
// the kernel turns each read of the returned descriptor into a ProxyFileDescriptorCallback call on
// the given handler. Under Robolectric the bridge can't be mounted ("Failed to mount proxy bridge").
// This shadow plays the bridge: on the callback's handler it asks onGetSize and reads the whole file
// through onRead in FUSE-sized requests (128 KiB) into a temporary copy, returns a read-only
// descriptor on that copy, and calls onRelease on the handler once the descriptor is closed. Unlike
// the kernel it reads eagerly, at open time, so a failing read fails the open.
package org.bratedex.android;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ShadowProxyFileDescriptor extends ShadowStorageManager {
  @Implementation
  protected ParcelFileDescriptor openProxyFileDescriptor(
      int mode, ProxyFileDescriptorCallback callback, Handler handler) throws IOException {
    var copy = File.createTempFile("proxy-fd", null);
    var filled = new FutureTask<Void>(() -> {
      try (var out = new FileOutputStream(copy)) {
        var size = callback.onGetSize();
        var buffer = new byte[131072];
        for (long offset = 0; offset < size; ) {
          var read = callback.onRead(offset, (int) Math.min(buffer.length, size - offset), buffer);
          if (read <= 0) throw new IOException("short proxy read");
          out.write(buffer, 0, read);
          offset += read;
        }
      }
      return null;
    });
    if (!handler.post(filled)) throw new IOException("proxy handler gone");
    try {
      filled.get(10, TimeUnit.SECONDS);
    } catch (ExecutionException | InterruptedException | TimeoutException failed) {
      copy.delete();
      throw new IOException(failed);
    }
    // With a writable mode, writes land in the copy and never reach onWrite, unlike the device
    // bridge, which passes them to the callback.
    return ParcelFileDescriptor.open(copy, mode, handler, closed -> {
      copy.delete();
      callback.onRelease();
    });
  }
}
