package cn.alletia.nga.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import adserver.AdServer;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.SdkHost;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.properties.NGAdController;
import cn.alletia.nga.properties.NGAdListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    @Test
    public void loadAdBeforeInitInitsThenBidsAndReportsNoAd() throws Exception {
        AdServer server = SdkHost.startServer("app1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new CopyOnWriteArrayList<>();
        NGABannerProperties props = new NGABannerProperties(activity, "unknown-app", "pos1", new FrameLayout(activity));
        props.setListener(new NGAdListener() {
            public void onReadyAd(NGAdController controller) {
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
        assertTrue(SdkHost.await(() -> !calls.isEmpty()));
        assertTrue(SdkManager.getInstance().isInitialized());
        assertEquals("[204 no ad]", calls.toString());
        server.stop();
    }
}
