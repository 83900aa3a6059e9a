/*
 * Tests APK downloads started through the template page's downloadApp bridge call and through
 * ApkDownloadTask directly, fetched from the AdServer's /redirect files. Before each test the SDK
 * is inited, the test waits until the ApkDownloader singleton isn't downloading, and a fresh
 * BridgeWebView page is built with the device info. installed() judges a finished download by its
 * size, its last byte and the install intent. Every download lands at the same APK path in the
 * public downloads directory.
 */
package cn.alletia.nga.plugin.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import adserver.AdServer;
import cn.alletia.nga.SdkHost;
import cn.alletia.nga.manager.SdkManager;
import cn.alletia.nga.plugin.tit.core.BridgeHost;
import cn.alletia.nga.plugin.tit.core.BridgeWebView;
import cn.alletia.nga.plugin.tit.core.Page;
import cn.alletia.nga.stat.report.Stats;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The template page's downloadApp: the APK download from the stand-in's files. */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {

    /**
     * The length requested through each URL's size parameter, and the length installed() expects
     * the saved file to have.
     */
    private static final int SIZE = 300000;
    private static AdServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All downloads here write to this one path, so the checks on whether it exists depend on what
     * earlier steps left there.
     */
    private final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "nga_game.apk");
    private BridgeWebView page;

    @BeforeClass
    public static void startServer() {
        server = SdkHost.startServer("app1");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        assertNull(SdkHost.init("app1"));
        // the downloader takes one download at a time
        assertTrue(SdkHost.await(() -> !ApkDownloader.getInstance().downloading));
        BridgeHost host = new BridgeHost(app);
        host.setDeviceInfo(SdkManager.getInstance().getDeviceInfo());
        page = host.build();
    }

    private String downloadApp(String file) {
        // The finish feedback URL tags the request with the first five characters of file;
        // "a.apk?size=300000" gives f=a.apk, which the tests then look for in the server's hits.
        String url = "http://127.0.0.1:" + server.getPort() + "/redirect/" + file;
        Page.nga(page, "downloadApp", "{\"url\":\"" + url + "\",\"data\":{\"downloadFeedback\":{\"finish\":[\""
                + server.baseUrl() + "track?ev=finish&f=" + file.substring(0, 5) + "\"]}}}");
        return url;
    }

    private Intent installed() throws Exception {
        // peek leaves the started activity queued; the get below consumes it, so each installed()
        // call waits for a new start.
        assertTrue(SdkHost.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(SIZE, apk.length());
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // The last byte must match the server's byte pattern, which shows the whole file arrived
        // and not just the right length.
        assertEquals(AdServer.byteAt(SIZE - 1), bytes[SIZE - 1]);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void onWifiTheApkIsDownloadedInstalledAndReported() throws Exception {
        SdkHost.network(ConnectivityManager.TYPE_WIFI);
        String url = downloadApp("a.apk?size=" + SIZE);
        Intent install = installed();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("下载完成", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(SdkHost.await(() -> server.hits().contains("/v3/track?ev=finish&f=a.apk")));
        // a1 carries the URL exactly as it was requested.
        assertTrue(Stats.counted(server).contains("action=download_success`a1=" + url));

        // a failed download removes what lies at the APK's path
        url = downloadApp("b.apk?status=500");
        assertTrue(SdkHost.await(() -> !apk.exists()));
        assertTrue(Stats.counted(server).contains("action=download_fail`a1=" + url));
        // A failed download never calls its finish feedback URL.
        assertFalse(server.hits().contains("/v3/track?ev=finish&f=b.apk"));
        // A value that is not a URL also fails, and its report carries the raw value in a1.
        Page.nga(page, "downloadApp", "{\"url\":\"no-url\",\"data\":{\"downloadFeedback\":{}}}");
        assertTrue(SdkHost.await(() -> Stats.counted(server).contains("action=download_fail`a1=no-url")));
        // its failure reaches the downloader on the main looper, which the next test doesn't share
        assertTrue(SdkHost.await(() -> !ApkDownloader.getInstance().downloading));
    }

    @Test
    public void aResultReceiverHearsTheStartAndTheResult() throws Exception {
        final List<Integer> results = new CopyOnWriteArrayList<>();
        // The task is built directly, without the page or the network check, and its callbacks do
        // nothing; only the ResultReceiver is observed.
        ApkDownloadTask task = new ApkDownloadTask(app, new DownloadCallback() {
            public void onSuccess() { }

            public void onFailure() { }
        });
        // A ResultReceiver with a null handler runs onReceiveResult on whichever thread sends the
        // result, so the results list is a concurrent one.
        task.setResultReceiver(new ResultReceiver(null) {
            protected void onReceiveResult(int resultCode, Bundle data) {
                results.add(resultCode);
            }
        });
        task.execute("http://127.0.0.1:" + server.getPort() + "/redirect/d.apk?size=" + SIZE);
        installed();
        // The receiver gets code 0 at the start and 2 with the successful result, and no other
        // codes.
        assertEquals("[0, 2]", results.toString());
    }

    @Test
    public void offWifiTheDialogAsksFirst() throws Exception {
        // On a mobile network the download has to wait for the user to agree.
        SdkHost.network(ConnectivityManager.TYPE_MOBILE);
        // The old APK is removed first, so the exists check below shows that nothing was written
        // before the dialog's positive button was pressed.
        apk.delete();
        downloadApp("c.apk?size=" + SIZE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(apk.exists());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        installed();
        // Accepting the download also dismisses the dialog.
        assertFalse(dialog.isShowing());
        assertTrue(SdkHost.await(() -> server.hits().contains("/v3/track?ev=finish&f=c.apk")));
    }
}
