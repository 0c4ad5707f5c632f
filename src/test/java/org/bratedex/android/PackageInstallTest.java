/*
 * Robolectric tests that drive PackageInstall.install and check how it ends. Each rejected update,
 * whether the file is outside private storage, has the wrong hash or has no readable signature,
 * must end in a toast whose text matches failure(reason). The accepted path prepares the shadow
 * package manager so that the archive's signing matches the installed app. It then expects the
 * confirmation dialog in the resumed activity, clicks it, waits for the status broadcast and
 * compares the bytes that RecordingSession captured. The last test checks that a status broadcast
 * sent by another package starts no activity.
 */
package org.bratedex.android;

import static org.bratedex.android.MdoPackageInstallPolicy.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class PackageInstallTest {
    /**
     * Not a real APK, so the signature check can pass only when the shadow package manager
     * supplies archive info for the file.
     */
    private static final byte[] BYTES = "not an apk".getBytes();
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test public void fileOutsidePrivateStorageEndsInItsText() throws Exception {
        // The system temp directory lies outside getCacheDir and getFilesDir, and the hash
        // matches, so only the location check can fail.
        File file = File.createTempFile("update", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), BYTES);
        assertEquals(failure("更新文件不在应用私有目录中，请重新下载"), install(file, sha256(BYTES)));
    }

    @Test public void hashMismatchEndsInItsText() throws Exception {
        File file = new File(app.getCacheDir(), "update.apk");
        Files.write(file.toPath(), BYTES);
        // The digest of one zero byte differs from the digest of BYTES, and the file is in the
        // cache directory, so the hash check is the one that fails.
        assertEquals(failure("更新包 hash 不匹配，请重新下载"), install(file, sha256(new byte[1])));
    }

    @Test public void verifiedFileThatIsNoSignedApkEndsInSignatureText() throws Exception {
        File file = new File(app.getFilesDir(), "update.apk");
        Files.write(file.toPath(), BYTES);
        // Location and hash both pass here, and no archive info is registered, so signature
        // verification is the step that rejects the file.
        assertEquals(failure("无法验证安装包签名"), install(file, sha256(BYTES)));
    }

    // XsService initializes PackageInstall only after XsActivity resumed: the dialog still needs that activity.
    @Test @Config(shadows = RecordingSession.class)
    public void verifiedUpdateAsksInTheResumedActivityAndCommitsItsBytes() throws Exception {
        // Closing the Program at the end of the try block also covers assertion failures; its
        // activity field is the activity the dialog must use.
        try (XsStart.Program program = new XsStart.Program()) {
            File file = new File(app.getFilesDir(), "update.apk");
            Files.write(file.toPath(), BYTES);
            PackageInfo offered = new PackageInfo();
            offered.packageName = app.getPackageName();
            offered.setLongVersionCode(2);
            offered.signingInfo = new SigningInfo();
            shadowOf(offered.signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
            ShadowPackageManager manager = shadowOf(app.getPackageManager());
            // The installed package gets the same signing as the offered archive, so the
            // signatures match.
            manager.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = offered.signingInfo;
            manager.setPackageArchiveInfo(file.getPath(), offered);
            // The shadow reports that this app may request package installs.
            manager.setCanRequestPackageInstalls(true);
            PackageInstall.install(file.getPath(), sha256(BYTES));
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The latest toast text is the assertion message, so a missing dialog reports which
            // failure path was taken instead.
            assertNotNull(ShadowToast.getTextOfLatestToast(), dialog);
            // The dialog's context wraps the activity, so it has to be unwrapped before the
            // identity check.
            assertSame(program.activity.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
            // The not-installed notice must not appear before the user has answered the dialog.
            assertFalse(ShadowToast.showedToast(text("更新未安装；原应用仍可使用。")));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The shadow session's commit sends its status intent.
            XsStart.until(() -> shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(intent -> "org.bratedex.android.PACKAGE_INSTALL_STATUS".equals(intent.getAction())));
            // Matching the whole of BYTES shows that the file was copied into the session
            // completely and in order.
            assertArrayEquals(BYTES, RecordingSession.written.toByteArray());
        }
    }

    // Below API 33 the receiver is exported: a status that another app sends must start nothing.
    @Test public void statusSentByAnotherAppStartsNothing() throws Exception {
        PackageInstall.initialize(app);
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // Registering the package lets createPackageContext succeed, so the broadcast is sent with
        // the other package's context.
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).sendBroadcast(
                new Intent("org.bratedex.android.PACKAGE_INSTALL_STATUS")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent(app, XsActivity.class)));
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the receiver ignored EXTRA_INTENT instead of launching it.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Robolectric's session drops what is written to it.
    @Implements(PackageInstaller.Session.class)
    public static final class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so the test can read it without a handle on the shadow instance; it is never
         * reset.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation @Override protected OutputStream openWrite(String name, long offset, long length)
                throws IOException {
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                // FilterOutputStream routes array writes through write(int), so every byte goes
                // only into written.
                @Override public void write(int b) { written.write(b); }
            };
        }
    }

    private static String install(File file, String sha256) {
        // Here, not in setUp: the program test must leave initializing to the app.
        PackageInstall.initialize(RuntimeEnvironment.getApplication());
        PackageInstall.install(file.getPath(), sha256);
        // Idling the main looper runs the posted work, so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String failure(String reason) {
        // Built from the same text() parts the code uses, so the comparison holds for whatever
        // text() returns.
        return text("无法安装更新：") + text(reason) + text("\n原应用仍可使用。");
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x gives two lowercase hex digits per byte, so byte 0x0a becomes "0a" and a 32-byte
        // digest becomes 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
