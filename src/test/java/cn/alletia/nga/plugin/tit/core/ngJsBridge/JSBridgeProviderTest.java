/*
 * Tests the NGA methods of the JS bridge on a BridgeHost whose attached view and listener both
 * record ad events. It covers event dispatch, environment and stat info, stat URL firing, server
 * calls with their JavaScript callback, window opening, and unknown methods. setUp builds a fresh
 * host and web view per test. Tests that need SDK state call initSdk, which starts a local ad
 * server once and points ApiConfig at it before initialising the SDK.
 */
package cn.alletia.nga.plugin.tit.core.ngJsBridge;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import adserver.AdServer;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.activity.ProxyActivity;
import cn.alletia.nga.manager.SdkManager;
import cn.alletia.nga.plugin.event.AdEvent;
import cn.alletia.nga.plugin.event.AdEventListener;
import cn.alletia.nga.plugin.event.AdEventType;
import cn.alletia.nga.plugin.tit.core.BridgeHost;
import cn.alletia.nga.plugin.tit.core.BridgeWebView;
import cn.alletia.nga.plugin.tit.core.Page;
import cn.alletia.nga.plugin.tit.core.WebPageActivity;
import cn.alletia.nga.setting.ApiConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeProviderTest {

    /**
     * Static, so one server started by initSdk can be reused by later tests in the class.
     */
    private static AdServer server;

    private Application app;
    private BridgeHost host;
    private BridgeWebView view;
    /**
     * Events that reached the host's view through its AdEventListener side.
     */
    private final List<AdEvent> viewEvents = new ArrayList<AdEvent>();
    /**
     * Events that reached the listener set on the host.
     */
    private final List<AdEvent> listenerEvents = new ArrayList<AdEvent>();

    /** a view that listens, as BannerAdView does */
    private class ListeningView extends View implements AdEventListener {
        ListeningView() {
            super(app);
        }

        @Override
        public void onEvent(AdEvent event) {
            viewEvents.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new BridgeHost(app);
        // The view is a ListeningView, so the bridge can deliver events to the view as well as to
        // the listener.
        host.setView(new ListeningView());
        host.setListener(listenerEvents::add);
        view = host.build();
    }

    private String nga(String method, String args) {
        // With null args the "args" key is left out entirely, which is how getStatInfo and
        // getAdData are called.
        String call = "{\"clz\":\"NGA\",\"method\":\"" + method + "\"" + (args == null ? "" : ",\"args\":" + args) + "}";
        return Page.prompt(view, call, "");
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms each round (about 10 s in
     * all), then asserts so a timeout fails the test.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private void initSdk() throws Exception {
        if (server == null) {
            server = AdServer.start(0, "app1");
            // ApiConfig.baseUrl must point at the local server before init, or initialisation
            // would contact another host.
            ApiConfig.baseUrl = server.baseUrl();
        }
        NGASDKFactory.getNGASDK().init(app, "app1", null);
        waitFor(() -> SdkManager.getInstance().isInitialized());
        // The host gets the SDK's app and device info, which getStatInfo reports back.
        host.setAppInfo(SdkManager.getInstance().getAppInfo());
        host.setDeviceInfo(SdkManager.getInstance().getDeviceInfo());
    }

    @Test
    public void adEventReachesViewAndListener() throws Exception {
        nga("adEvent", "{\"type\":\"AdClick\",\"data\":{\"extras\":{\"touchStartX\":\"3\"}}}");
        assertEquals(1, viewEvents.size());
        assertEquals(AdEventType.AdClick, listenerEvents.get(0).getType());
        assertEquals("3", listenerEvents.get(0).getJson().getJSONObject("extras").getString("touchStartX"));
        // An unknown event type is dropped, so neither list grows.
        nga("adEvent", "{\"type\":\"NoSuchEvent\"}");
        assertEquals(1, listenerEvents.size());
        nga("adEvent", "{\"type\":\"AdDownload\"}");
        assertEquals(AdEventType.AdDownload, listenerEvents.get(1).getType());
    }

    @Test
    public void envStatInfoAdDataStatUrlsAndCallServer() throws Exception {
        // getEnv is called before initSdk, so system_version needs no SDK state.
        assertEquals(Build.VERSION.RELEASE, nga("getEnv", "{\"key\":\"system_version\"}"));
        initSdk();
        JSONObject stat = new JSONObject(nga("getStatInfo", null));
        assertEquals(app.getPackageName(), stat.getString("pkgName"));
        assertEquals("Android", stat.getString("os"));
        assertEquals(Build.MODEL, stat.getString("model"));
        // getAdData returns the view's current URL.
        view.setCurrentUrl("http://ad.example/target");
        assertEquals("http://ad.example/target", nga("getAdData", null));
        // Only the http URL is requested; the ftp entry is skipped, which the hit count of 1
        // confirms.
        nga("callStatUrls", "{\"urls\":[\"" + server.baseUrl() + "track?n=1\",\"ftp://not.sent\"]}");
        waitFor(() -> server.hits().contains("/v3/track?n=1"));
        assertEquals(1, server.hits().size());
        // callServer answers by loading a javascript: URL that calls onCallback with the callback
        // id, followed by URL-encoded JSON.
        nga("callServer", "{\"callbackId\":\"9\",\"api\":\"sdk.echo\",\"data\":{\"data\":{\"a\":1}}}");
        waitFor(() -> String.valueOf(shadowOf(view).getLastLoadedUrl()).contains("onCallback(9,"));
        // Everything after the first comma is the encoded payload, which is decoded here.
        String js = java.net.URLDecoder.decode(shadowOf(view).getLastLoadedUrl().split(",", 2)[1], "UTF-8");
        assertTrue(js, js.contains("\"result\":true") && js.contains("\"a\":1"));
        // With the server stopped, the same call reports result false through the callback instead
        // of failing silently.
        server.stop();
        nga("callServer", "{\"callbackId\":\"10\",\"api\":\"sdk.echo\",\"data\":{\"data\":{}}}");
        waitFor(() -> String.valueOf(shadowOf(view).getLastLoadedUrl()).contains("onCallback(10,"));
        js = java.net.URLDecoder.decode(shadowOf(view).getLastLoadedUrl().split(",", 2)[1], "UTF-8");
        assertTrue(js, js.contains("\"result\":false"));
    }

    @Test
    public void openWindowSelfShowsTheUrlInAProxiedWebPage() {
        // The target "self" starts ProxyActivity with className set to WebPageActivity, and
        // building that Intent shows a BridgeWebView loaded with the URL.
        nga("openWindow", "{\"target\":\"self\",\"url\":\"http://ad.example/land\"}");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WebPageActivity.class.getName(), intent.getStringExtra("className"));
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
        View page = ((ViewGroup) proxy.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(page instanceof BridgeWebView);
        assertEquals("http://ad.example/land", shadowOf((BridgeWebView) page).getLastLoadedUrl());
    }

    @Test
    public void openWindowSystemHandsTheUrlToTheSystem() {
        // The target "system" sends an ACTION_VIEW Intent for the URL to other apps.
        nga("openWindow", "{\"target\":\"system\",\"url\":\"http://ad.example/land\"}");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://ad.example/land", intent.getDataString());
    }

    @Test
    public void unknownMethodCallsBackNotFound() {
        // An unknown method returns its callbackId at once and also calls back with a
        // NotFoundException.
        assertEquals("7", nga("noSuchMethod", "{\"callbackId\":\"7\"}"));
        String js = shadowOf(view).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:if(window.JSBridge && JSBridge.onCallback) JSBridge.onCallback(7,"));
        assertTrue(js, js.contains("NotFoundException"));
    }
}
