// Stand-in for the documents app and for the apps that share files, which can't be had off the device:
// a content provider that serves the files a start line names (content://xs.files/<absolute path>) with
// their names, sizes and bytes, as another app's provider. XsStart installs it.
package org.bratedex.android;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public final class XsFiles extends ContentProvider {
    static final String AUTHORITY = "xs.files";

    static Uri uri(String path) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .path(new File(path).getAbsolutePath()).build();
    }

    /** Installs the documents app that holds this provider, with a uid of its own. */
    static void install(Application app) {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.name = XsFiles.class.getName();
        provider.packageName = "org.example.documents";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        provider.applicationInfo.uid = Process.myUid() + 1;
        PackageInfo documents = new PackageInfo();
        documents.packageName = provider.packageName;
        documents.applicationInfo = provider.applicationInfo;
        documents.providers = new ProviderInfo[] {provider};
        Shadows.shadowOf(app.getPackageManager()).installPackage(documents);
        Robolectric.buildContentProvider(XsFiles.class).create(provider);
    }

    @Override public boolean onCreate() { return true; }

    /**
     * Projection, selection and order are ignored: a query on an existing file gives one row with
     * its display name and size, and a missing file gives null.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        File file = new File(uri.getPath());
        if (!file.isFile()) return null;
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override public String getType(Uri uri) {
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    /**
     * The mode is ignored: every open is read-only.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
