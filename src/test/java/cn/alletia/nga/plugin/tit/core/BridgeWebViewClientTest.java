/*
 * Tests the WebViewClient that BridgeHost.build installs on its BridgeWebView. It covers how tel,
 * mailto and sms URLs route to other apps, which schemes load inside the view, the file-URL access
 * settings, how visit history drops repeats, and how portal API URLs are served from assets. setUp
 * builds a fresh host and view for each test and reads the installed client back from the view's
 * shadow.
 */
package cn.alletia.nga.plugin.tit.core;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeWebViewClientTest {

    private Application app;
    private BridgeHost host;
    private BridgeWebView view;
    private WebViewClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new BridgeHost(app);
        view = host.build();
        client = shadowOf(view).getWebViewClient();
    }

    /**
     * Returns the next activity Intent the application started, or null when the URL started none,
     * so a refused URL shows up as null.
     */
    private Intent route(String url) {
        client.shouldOverrideUrlLoading(view, url);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void telMailtoAndSmsGoToTheirApps() {
        Intent dial = route("tel:10086");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        Intent mail = route("mailto:a@b.example");
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:a@b.example", mail.getDataString());
        // An sms URL becomes smsto with the number only, and its body query moves to the sms_body
        // extra: "sms:10086?body=hello" gives "smsto:10086" plus "hello".
        Intent sms = route("sms:10086?body=hello");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }

    @Test
    public void httpAndFileUrlsLoadInTheBridgeOthersAreRefused() {
        route("https://ad.example/a.html");
        assertEquals("https://ad.example/a.html", shadowOf(view).getLastLoadedUrl());
        route("file:///android_asset/b.html");
        assertEquals("file:///android_asset/b.html", shadowOf(view).getLastLoadedUrl());
        // ftp starts no activity and loads nothing, so the last loaded URL is still the file one.
        assertNull(route("ftp://ad.example/c"));
        assertEquals("file:///android_asset/b.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void fileUrlScriptsReachNeitherOtherFilesNorOtherOrigins() {
        assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void historyKeepsEachNewPageOnce() {
        client.doUpdateVisitedHistory(view, "http://a.example/", false);
        // The repeat visit of a.example, reported as a reload, adds no second entry to
        // host.history.
        client.doUpdateVisitedHistory(view, "http://a.example/", true);
        client.doUpdateVisitedHistory(view, "http://b.example/", false);
        assertEquals(Arrays.asList("http://a.example/", "http://b.example/"), host.history);
    }

    @Test
    public void portalApiUrlsAreServedFromAssets() throws Exception {
        // the framework's assets are in every app's AssetManager
        WebResourceResponse res = client.shouldInterceptRequest(view, "http://portal.example/api/get=images%2Fclock_font.png");
        assertEquals("image/png", res.getMimeType());
        assertTrue(res.getData().read() >= 0);
        assertNull(client.shouldInterceptRequest(view, "http://portal.example/api/get=none.js"));
    }
}
