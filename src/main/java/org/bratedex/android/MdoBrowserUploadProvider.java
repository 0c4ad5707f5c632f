package org.bratedex.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class MdoBrowserUploadProvider extends ContentProvider {
  private static final int DEADLINE = 5_000;

  @Override
  public boolean onCreate() {
    return true;
  }

  private MdoBrowserUploadUris uris() throws IOException {
    var uris = MdoBrowserUploadUriRuntime.existing(getContext());
    if (uris == null) throw new MdoBrowserUploadFiles.Failure("upload_uri_not_found");
    return uris;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    MdoBrowserUploadUris.FileInfo info;
    try {
      var token = MdoBrowserUploadUriRuntime.token(getContext(), uri);
      info = uris().info(token);
    } catch (IOException refused) {
      return null;
    }
    var columns = projection != null
        ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    var row = new Object[columns.length];
    for (var i = 0; i < columns.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = info.name;
      else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = info.size;
    }
    var cursor = new MatrixCursor(columns, 1);
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    MdoBrowserUploadUris.Session session;
    try {
      var token = MdoBrowserUploadUriRuntime.token(getContext(), uri);
      session = uris().reserve(token);
    } catch (IOException refused) {
      throw new FileNotFoundException(refused.getMessage());
    }
    Handler handler;
    StorageManager storage;
    try {
      handler = MdoBrowserUploadUriRuntime.callbacks();
      storage = getContext().getSystemService(StorageManager.class);
      if (storage == null) throw new MdoBrowserUploadFiles.Failure("upload_proxy_unavailable");
    } catch (IOException | RuntimeException failed) {
      session.beforeOpenFailure();
      throw new FileNotFoundException("upload_proxy_unavailable");
    }
    if (!session.enter()) throw new FileNotFoundException("upload_uri_revoked");
    ParcelFileDescriptor descriptor;
    try {
      descriptor = storage.openProxyFileDescriptor(
          ParcelFileDescriptor.MODE_READ_ONLY, new Reader(session), handler);
    } catch (IOException | RuntimeException failed) {
      session.openFailure();
      throw new FileNotFoundException("upload_proxy_open_failed");
    }
    if (session.returned()) return descriptor;
    try {
      descriptor.close();
    } catch (IOException failed) {
      session.closeFailure();
    }
    throw new FileNotFoundException("upload_uri_revoked");
  }

  private static final class Reader extends ProxyFileDescriptorCallback {
    private final MdoBrowserUploadUris.Session session;

    Reader(MdoBrowserUploadUris.Session session) {
      this.session = session;
    }

    @Override
    public long onGetSize() throws ErrnoException {
      try {
        return session.size();
      } catch (IOException failure) {
        throw fail(failure);
      }
    }

    @Override
    public int onRead(long offset, int size, byte[] data) throws ErrnoException {
      try {
        return session.read(offset, size, data, DEADLINE);
      } catch (IOException failure) {
        throw fail(failure);
      }
    }

    // A failed size or read ends the session; the descriptor's release still frees its slot.
    private ErrnoException fail(IOException failure) {
      session.cancel();
      return new ErrnoException(failure.getMessage(), OsConstants.EIO);
    }

    @Override
    public void onRelease() {
      session.released();
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    try {
      var token = MdoBrowserUploadUriRuntime.token(getContext(), uri);
      uris().revoke(token);
      return 1;
    } catch (IOException refused) {
      return 0;
    }
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("upload_uri_read_only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("upload_uri_read_only");
  }
}
