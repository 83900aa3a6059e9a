/*
 * Tests startup install against an NGLog.conf written into the app's files directory. It covers
 * per-module log levels by package prefix and the server URL override, which takes effect only for
 * a debuggable app. It also checks that uninstall releases the settings singletons, and that a
 * failed native library load is recovered from the APK.
 */
package cn.brivovia.library.startup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import cn.brivovia.library.base.ThreadSetting;
import cn.brivovia.library.base.UtilSetting;
import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.NGASDK;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.setting.ApiConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupManagerTest {

    /**
     * Each call overwrites NGLog.conf with the same content. cn.alletia is set to DEBUG, the
     * longer prefix cn.alletia.nga.net is set to ERROR, and ServerHttpUrl points at port 1.
     */
    private static Application app() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileWriter conf = new FileWriter(new File(app.getFilesDir(), "NGLog.conf"));
        conf.write("# levels per module\ncn.alletia=DEBUG\ncn.alletia.nga.net=ERROR\n"
                + "ServerHttpUrl=http://127.0.0.1:1/v3/\n");
        conf.close();
        return app;
    }

    @Test
    public void installReadsTheConfigAndUninstallReleases() throws Exception {
        // The URL is recorded first so it can be compared after install, because this app is not
        // flagged debuggable.
        String base = ApiConfig.baseUrl;
        StartupManager.install(app());
        // not debuggable: the server URL stays
        assertEquals(base, ApiConfig.baseUrl);
        // cn.alletia.nga.manager.X matches only the cn.alletia entry, so it gets DEBUG. ApiClient
        // matches the longer net prefix, so it gets ERROR. other.Module matches no entry.
        assertTrue(Logger.getLogger("cn.alletia.nga.manager.X").isDebugEnabled());
        assertFalse(Logger.getLogger("cn.alletia.nga.net.ApiClient").isDebugEnabled());
        assertFalse(Logger.getLogger("other.Module").isDebugEnabled());
        // This must not throw after install.
        ThreadSetting.getInstance();

        // After uninstallAll, UtilSetting.getInstance is expected to throw NullPointerException,
        // and fail catches the case where it returns instead.
        StartupManager.uninstallAll();
        try {
            UtilSetting.getInstance();
            fail("released");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void debugModeMovesTheServerUrl() throws Exception {
        Application app = app();
        // The flag is set before init because the server URL is expected to move only for a
        // debuggable app.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        NGASDKFactory.getNGASDK().init(app, "", new NGASDK.InitCallback() {
            public void success() {
            }

            public void fail(Throwable t) {
            }
        });
        // The assertion runs right after init returns, so the URL from NGLog.conf must already be
        // applied by then.
        assertEquals("http://127.0.0.1:1/v3/", ApiConfig.baseUrl);
    }

    @Test
    public void soLoadRecoveryExtractsTheLibraryFromTheApk() throws Exception {
        Application app = app();
        // The fake APK holds the same library name under two ABIs with different bytes, so the
        // copied content shows which entry was taken.
        File apk = File.createTempFile("app", ".apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("lib/armeabi/libdemo.so"));
        zip.write(new byte[]{1, 2, 3});
        zip.putNextEntry(new ZipEntry("lib/x86/libdemo.so"));
        zip.write(new byte[]{9});
        zip.close();
        // sourceDir is pointed at the temporary zip, so recovery reads the library from there.
        app.getApplicationInfo().sourceDir = apk.getPath();
        StartupManager.install(app);

        UtilSetting.getInstance().onLoadFailed(new UnsatisfiedLinkError("demo"), "demo");
        // The test expects the armeabi copy (bytes 1, 2, 3), not the x86 one (byte 9), under
        // dataDir/lib1 with the zip's entry path kept.
        File so = new File(app.getApplicationInfo().dataDir + "/lib1/lib/armeabi/libdemo.so");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(so.toPath()));
    }
}
