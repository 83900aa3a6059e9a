/*
 * Drives one banner ad from start to finish against a local ad server. The SDK loads the ad, and
 * the test waits for the Page.Loads shadow to record the template web view the SDK built. It then
 * plays that page's NGA.adEvent and downloadApp calls and checks how the banner view, the listener
 * recorder and the server each react. The recorder stores listener callbacks as strings in arrival
 * order, so the final list checks both which callbacks fired and in what order.
 */
package cn.alletia.nga.plugin.tit.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import adserver.AdServer;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.SdkHost;
import cn.alletia.nga.plugin.event.AdEvent;
import cn.alletia.nga.plugin.event.AdEventType;
import cn.alletia.nga.plugin.tit.core.BridgeWebView;
import cn.alletia.nga.plugin.tit.core.Page;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.stat.report.Stats;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Loads.class)
public class BannerGeneratorTest {

    @Test
    public void templatePageDrivesTheBannerThroughItsListener() throws Exception {
        AdServer server = SdkHost.startServer("app1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        NGABannerProperties props = new NGABannerProperties(activity, "app1", "b1", container);
        SdkHost.Recorder recorder = new SdkHost.Recorder();
        props.setListener(recorder);
        List<String> calls = recorder.calls;
        NGASDKFactory.getNGASDK().loadAd(props);
        // Loading is asynchronous, so the template web view shows up in Page.loaded only some time
        // after loadAd returns.
        assertTrue(SdkHost.await(() -> !Page.loaded.isEmpty()));
        BannerAdView banner = (BannerAdView) container.getChildAt(0);
        BridgeWebView page = Page.loaded.get(0);
        // The impression id is read from the properties after loadAd has filled their extra data,
        // so it matches the id in the track hits the server logs.
        String track = "/v3/track?imp=" + props.getExtraData().getImpId() + "&ev=";
        // The template URL carries the app key, the placement id, type 1, pid formed from the
        // placement id plus "-1" (b1 gives b1-1) and hasClose=1.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/tpl/ad.html?appkey=app1&placementId=b1&type=1&pid=b1-1&hasClose=1",
                shadowOf(page).getLastLoadedUrl());

        // AdLoadSucc from the page makes the web view the banner's first child.
        Page.adEvent(page, "AdLoadSucc", "{}");
        assertEquals(page, banner.getChildAt(0));
        // a reloaded page loads again: the web view stays the banner's one child
        banner.onEvent(new AdEvent(AdEventType.AdLoadSucc));
        assertEquals(1, banner.getChildCount());
        // AdReady produces a single listener entry that carries a controller; the test casts that
        // controller below to show the ad.
        Page.adEvent(page, "AdReady", "{}");
        assertEquals("[ready+controller]", calls.toString());
        // The fetch_success stat reaches the server asynchronously, so the test polls the server
        // log instead of asserting at once.
        assertTrue(SdkHost.await(() -> server.logs().toString().contains("action=fetch_success`posId=b1")));
        ((cn.alletia.nga.properties.NGABannerController) recorder.controller).showAd();
        // The touch extras become the click track's query, in order: 1, 2, 3 and 4 give
        // x=1&y=2&ux=3&uy=4.
        Page.adEvent(page, "AdClick", "{\"extras\":{\"touchStartX\":\"1\",\"touchStartY\":\"2\",\"touchEndX\":\"3\",\"touchEndY\":\"4\"}}");
        // the page's download button (off Wi-Fi it only asks)
        Page.nga(page, "downloadApp", "{\"url\":\"" + server.fileUrl("g.apk", 9) + "\",\"data\":{\"downloadFeedback\":{}}}");
        // containsAll ignores order, because the impression, click and download tracks can arrive
        // in any order.
        assertTrue(SdkHost.await(() -> server.hits().containsAll(java.util.Arrays.asList(
                track + "imp", track + "click&x=1&y=2&ux=3&uy=4", track + "download"))));
        Page.adEvent(page, "AdClose", "{}");
        // AdClose hides the banner as GONE instead of removing it.
        assertEquals(View.GONE, banner.getVisibility());
        Page.adEvent(page, "AdLoadFail", "{\"code\":7,\"msg\":\"bad\",\"extras\":{\"errImg\":[\"a.png\",\"b.png\"]}}");
        assertEquals("[ready+controller, show, click, close, error 7 bad]", calls.toString());
        // AdLoadFail reaches the listener as "error 7 bad" and also sends a fetch_fail stat for
        // the same position and app.
        assertTrue(Stats.counted(server).contains("action=fetch_fail`posId=b1`appId=app1`impId="));
        // The stat extra joins code, msg and the errImg entries: 7, bad and [a.png, b.png] give
        // 7_bad_a.png|b.png.
        assertTrue(Stats.counted(server).contains("extra=7_bad_a.png|b.png`"));
        server.stop();
    }
}
