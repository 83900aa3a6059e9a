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
import cn.alletia.nga.properties.NGAdController;
import cn.alletia.nga.properties.NGAdListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        List<String> calls = new CopyOnWriteArrayList<>();
        NGAInsertController[] controller = new NGAInsertController[1];
        NGAInsertProperties props = new NGAInsertProperties(activity, "app1", "i1");
        props.setListener(new NGAdListener() {
            public void onReadyAd(NGAdController c) {
                controller[0] = (NGAInsertController) c;
                calls.add("ready");
            }

            public void onShowAd() {
                calls.add("show");
            }

            public void onClickAd() {
                calls.add("click");
            }

            public void onCloseAd() {
                calls.add("close");
            }

            public void onErrorAd(int code, String msg) {
                calls.add(code + " " + msg);
            }
        });
        NGASDKFactory.getNGASDK().loadAd(props);
        assertTrue(SdkHost.await(() -> !Page.loaded.isEmpty()));
        BridgeWebView page = Page.loaded.get(0);
        assertEquals("http://127.0.0.1:" + server.getPort() + "/tpl/ad.html?appkey=app1&placementId=i1&type=2&pid=i1-2&hasClose=1",
                shadowOf(page).getLastLoadedUrl());
        String track = "/v3/track?imp=" + props.getExtraData().getImpId() + "&ev=";

        Page.adEvent(page, "AdReady", "{}");
        controller[0].showAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getWindow().getDecorView(), page.getRootView());
        Page.adEvent(page, "AdClick", "{\"extras\":{\"touchStartX\":\"1\",\"touchStartY\":\"2\"}}");
        Page.nga(page, "downloadApp", "{\"url\":\"" + server.fileUrl("g.apk", 9) + "\",\"data\":{\"downloadFeedback\":{}}}");
        assertTrue(SdkHost.await(() -> server.hits().containsAll(Arrays.asList(
                track + "imp", track + "click&x=1&y=2&ux=&uy=", track + "download"))));
        Page.adEvent(page, "AdClose", "{}");
        assertFalse(dialog.isShowing());
        controller[0].showAd();
        controller[0].closeAd();
        assertFalse(dialog.isShowing());
        controller[0].showAd();
        controller[0].cancelAd();
        assertFalse(dialog.isShowing());
        Page.adEvent(page, "AdLoadFail", "{\"code\":8,\"msg\":\"gone\"}");
        assertEquals("[ready, show, click, close, show, show, 8 gone]", calls.toString());
        assertTrue(SdkHost.await(() -> server.logs().toString().contains("action=fetch_success`posId=i1")));
        server.stop();
    }
}
