/*
 * Drives one interstitial ad against a local ad server. Loading through the SDK produces a
 * template web view, recorded by Page.Loads, that is hosted in a dialog. The page's events and the
 * controller's showAd, closeAd and cancelAd calls are checked against the dialog's state, the
 * listener's ordered calls and the server's track hits.
 */
package cn.alletia.nga.plugin.tit.insert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import adserver.AdServer;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.SdkHost;
import cn.alletia.nga.plugin.tit.core.BridgeWebView;
import cn.alletia.nga.plugin.tit.core.Page;
import cn.alletia.nga.properties.NGAInsertController;
import cn.alletia.nga.properties.NGAInsertProperties;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Loads.class)
public class InsertGeneratorTest {

    @Test
    public void templatePageDrivesTheInsertDialog() throws Exception {
        AdServer server = SdkHost.startServer("app1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NGAInsertProperties props = new NGAInsertProperties(activity, "app1", "i1");
        SdkHost.Recorder recorder = new SdkHost.Recorder();
        props.setListener(recorder);
        List<String> calls = recorder.calls;
        NGASDKFactory.getNGASDK().loadAd(props);
        assertTrue(SdkHost.await(() -> !Page.loaded.isEmpty()));
        BridgeWebView page = Page.loaded.get(0);
        // Type 2 marks this ad kind; pid is the placement id plus "-2", so i1 gives i1-2.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/tpl/ad.html?appkey=app1&placementId=i1&type=2&pid=i1-2&hasClose=1",
                shadowOf(page).getLastLoadedUrl());
        String track = "/v3/track?imp=" + props.getExtraData().getImpId() + "&ev=";

        // AdReady hands the listener a controller, so showAd must follow it.
        Page.adEvent(page, "AdReady", "{}");
        ((NGAInsertController) recorder.controller).showAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog hosts the page: the page's root view is the dialog's decor view.
        assertEquals(dialog.getWindow().getDecorView(), page.getRootView());
        // With only start coordinates in the extras, ux and uy stay empty in the click track.
        Page.adEvent(page, "AdClick", "{\"extras\":{\"touchStartX\":\"1\",\"touchStartY\":\"2\"}}");
        Page.nga(page, "downloadApp", "{\"url\":\"" + server.fileUrl("g.apk", 9) + "\",\"data\":{\"downloadFeedback\":{}}}");
        assertTrue(SdkHost.await(() -> server.hits().containsAll(Arrays.asList(
                track + "imp", track + "click&x=1&y=2&ux=&uy=", track + "download"))));
        // AdClose dismisses the dialog.
        Page.adEvent(page, "AdClose", "{}");
        assertFalse(dialog.isShowing());
        ((NGAInsertController) recorder.controller).showAd();
        ((NGAInsertController) recorder.controller).closeAd();
        assertFalse(dialog.isShowing());
        ((NGAInsertController) recorder.controller).showAd();
        ((NGAInsertController) recorder.controller).cancelAd();
        assertFalse(dialog.isShowing());
        Page.adEvent(page, "AdLoadFail", "{\"code\":8,\"msg\":\"gone\"}");
        // Each showAd adds "show"; AdLoadFail arrives as "error 8 gone".
        assertEquals("[ready+controller, show, click, close, show, show, error 8 gone]", calls.toString());
        assertTrue(SdkHost.await(() -> server.logs().toString().contains("action=fetch_success`posId=i1")));
        server.stop();
    }
}
