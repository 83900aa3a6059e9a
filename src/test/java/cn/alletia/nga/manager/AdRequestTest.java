package cn.alletia.nga.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.widget.FrameLayout;

import adserver.AdServer;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.SdkHost;
import cn.alletia.nga.properties.NGABannerProperties;

import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    @Test
    public void loadAdBeforeInitInitsThenBidsAndReportsNoAd() throws Exception {
        // the README's way to the stand-in: a debuggable app whose NGLog.conf names it
        AdServer server = AdServer.start(0, "app1");
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        FileWriter conf = new FileWriter(app.getFilesDir() + "/NGLog.conf");
        conf.write("ServerHttpUrl=" + server.baseUrl() + "\n");
        conf.close();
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
