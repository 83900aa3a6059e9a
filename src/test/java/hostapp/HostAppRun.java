package hostapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServer;
import cn.alletia.nga.SdkHost;
import cn.alletia.nga.plugin.tit.core.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's run: the ad-server stand-in on 127.0.0.1 and the example host app under Robolectric
 * (a debuggable app whose NGLog.conf points ServerHttpUrl at the stand-in). Robolectric's web views run no
 * JavaScript, so the runner plays each template page's AdReady, as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Loads.class)
public class HostAppRun {

    @Test
    public void run() throws Exception {
        AdServer server = SdkHost.startServerInConf(HostActivity.APP_ID);
        Robolectric.buildActivity(HostActivity.class).setup();
        // 100 rounds of about 100 ms each. Each round runs posted main-thread work, then sends
        // AdReady to every page loaded since the last round; played keeps any page from getting it
        // twice.
        for (int i = 0, played = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (; played < Page.loaded.size(); played++) {
                Page.adEvent(Page.loaded.get(played), "AdReady", "{}");
            }
            // Lets background threads, such as network calls, progress between idles.
            Thread.sleep(100);
        }
        server.stop();
    }
}
