package org.bratedex.android;

import static org.bratedex.android.MdoPackageInstallPolicy.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class PackageInstallTest {
    private static final byte[] BYTES = "not an apk".getBytes();
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PackageInstall.initialize(app);
    }

    @Test public void fileOutsidePrivateStorageEndsInItsText() throws Exception {
        File file = File.createTempFile("update", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), BYTES);
        assertEquals(failure("更新文件不在应用私有目录中，请重新下载"), install(file, sha256(BYTES)));
    }

    @Test public void hashMismatchEndsInItsText() throws Exception {
        File file = new File(app.getCacheDir(), "update.apk");
        Files.write(file.toPath(), BYTES);
        assertEquals(failure("更新包 hash 不匹配，请重新下载"), install(file, sha256(new byte[1])));
    }

    @Test public void verifiedFileThatIsNoSignedApkEndsInSignatureText() throws Exception {
        File file = new File(app.getFilesDir(), "update.apk");
        Files.write(file.toPath(), BYTES);
        assertEquals(failure("无法验证安装包签名"), install(file, sha256(BYTES)));
    }

    private static String install(File file, String sha256) {
        PackageInstall.install(file.getPath(), sha256);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String failure(String reason) {
        return text("无法安装更新：") + text(reason) + text("\n原应用仍可使用。");
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
