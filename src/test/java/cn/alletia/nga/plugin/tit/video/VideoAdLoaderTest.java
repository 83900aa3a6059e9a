/*
 * Tests the video ad's path from loading to showing. Loading reports ready with a controller.
 * showAd starts ProxyActivity with VideoAdActivity named in its Intent, and the test builds that
 * Intent itself to get the video page. On Wi-Fi a 5-second countdown runs on the main looper,
 * after which the template page replaces the video and its AdClose closes the ad. Off Wi-Fi, a
 * blank video URL, a cleared cache or a position without a video each reach the listener as an
 * error.
 */
package cn.alletia.nga.plugin.tit.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import adserver.AdServer;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.SdkHost;
import cn.alletia.nga.activity.ProxyActivity;
import cn.alletia.nga.plugin.tit.core.BridgeWebView;
import cn.alletia.nga.plugin.tit.core.Page;
import cn.alletia.nga.properties.NGAVideoController;
import cn.alletia.nga.properties.NGAVideoProperties;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Loads.class)
public class VideoAdLoaderTest {

    /**
     * One server serves both tests and is stopped after the last one.
     */
    private static AdServer server;
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty recorder.
     */
    private final SdkHost.Recorder recorder = new SdkHost.Recorder();
    private final List<String> calls = recorder.calls;
    private NGAVideoController controller;
    private Activity activity;

    @BeforeClass
    public static void startServer() {
        server = SdkHost.startServer("app1");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private void load(String positionId) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NGAVideoProperties props = new NGAVideoProperties(activity, "app1", positionId);
        props.setListener(recorder);
        NGASDKFactory.getNGASDK().loadAd(props);
        // Loading ends when the listener receives its first call, either ready or an error.
        assertTrue(SdkHost.await(() -> !calls.isEmpty()));
        controller = (NGAVideoController) recorder.controller;
    }

    /** showAd, then the video page ProxyActivity hosts, built from the Intent showAd started */
    private ProxyActivity show(boolean noVideoUrl) {
        controller.showAd();
        // showAd starts the Intent from the ad's activity, so that activity's shadow holds it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoAdActivity.class.getName(), intent.getStringExtra("className"));
        if (noVideoUrl) {
            // Blanking every "url" value in the content JSON leaves the player nothing to play.
            intent.putExtra("content", intent.getStringExtra("content").replaceAll("\"url\":\"[^\"]*\"", "\"url\":\"\""));
        }
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    @Test
    public void onWifiTheVideoPlaysCountsDownCompletesAndShowsTheTemplate() throws Exception {
        SdkHost.network(ConnectivityManager.TYPE_WIFI);
        load("v1");
        assertEquals("[ready+controller]", calls.toString());
        assertTrue(controller.hasCacheAd());
        ProxyActivity proxy = show(false);
        ViewGroup container = (ViewGroup) ((ViewGroup) proxy.findViewById(android.R.id.content)).getChildAt(0);
        // The countdown is the second child of the container's second child.
        TextView countdown = (TextView) ((ViewGroup) container.getChildAt(1)).getChildAt(1);
        assertEquals("广告 5s", countdown.getText().toString());
        // The countdown drops one second per second: 5s becomes 3s after 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("广告 3s", countdown.getText().toString());
        // The remaining 3000 ms end the countdown and the video completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(SdkHost.await(() -> calls.contains("completed")));
        // The template is the newest loaded bridge view and takes the container's first slot.
        BridgeWebView template = Page.loaded.get(Page.loaded.size() - 1);
        assertEquals(template, container.getChildAt(0));
        // The impression id comes from the Intent's impId extra.
        String track = "/v3/track?imp=" + proxy.getIntent().getStringExtra("impId") + "&ev=";
        assertTrue(SdkHost.await(() -> server.hits().containsAll(Arrays.asList(track + "imp", track + "show", track + "complete"))));
        Page.adEvent(template, "AdClose", "{}");
        assertTrue(SdkHost.await(() -> calls.contains("close")));
        assertTrue(proxy.isFinishing());
        assertEquals("[ready+controller, show, completed, close]", calls.toString());
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        SdkHost.network(ConnectivityManager.TYPE_MOBILE);
        load("v2");
        ProxyActivity proxy = show(false);
        // Off Wi-Fi, showing reports error 13002 with no playback.
        assertTrue(SdkHost.await(() -> calls.contains("error 13002 No WIFI, Video Ad Error")));
        // no video plays off Wi-Fi; back closes the ad
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(calls.contains("completed") || calls.contains("close"));
        // Back on the proxy closes the ad.
        proxy.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(SdkHost.await(() -> calls.contains("close")));
        SdkHost.network(ConnectivityManager.TYPE_WIFI);
        show(true);
        // A blank URL on Wi-Fi reports error 1.
        assertTrue(SdkHost.await(() -> calls.contains("error 1 Play Video Ad Error 0")));
        // With the cache emptied, showAd reports error 13001 synchronously, so no await is needed.
        VideoAdLoader.cache.clear();
        controller.showAd();
        assertTrue(calls.contains("error 13001 No Video Ad Data"));
        calls.clear();
        // For a position that has no video, loading itself reports 13001 and leaves nothing
        // cached.
        load("novideo1");
        assertEquals("[error 13001 No Video Ad Data]", calls.toString());
        assertFalse(controller.hasCacheAd());
    }
}
