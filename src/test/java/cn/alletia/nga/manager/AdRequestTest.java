package cn.alletia.nga.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import adserver.AdServer;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.SdkHost;
import cn.alletia.nga.properties.NGABannerProperties;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    @Test
    public void loadAdBeforeInitInitsThenBidsAndReportsNoAd() throws Exception {
        AdServer server = SdkHost.startServerInConf("app1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NGABannerProperties props = new NGABannerProperties(activity, "unknown-app", "pos1", new FrameLayout(activity));
        SdkHost.Recorder recorder = new SdkHost.Recorder();
        props.setListener(recorder);
        final List<String> calls = recorder.calls;
        NGASDKFactory.getNGASDK().loadAd(props);
        assertTrue(SdkHost.await(() -> !calls.isEmpty()));
        assertTrue(SdkManager.getInstance().isInitialized());
        assertEquals("[error 204 no ad]", calls.toString());
        server.stop();
    }
}
