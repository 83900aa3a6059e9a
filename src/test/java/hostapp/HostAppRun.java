package hostapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import adserver.AdServer;

import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's run: the ad-server stand-in on 127.0.0.1 and the example host app under Robolectric
 * (a debuggable app whose NGLog.conf points ServerHttpUrl at the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppRun {

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start(0, HostActivity.APP_ID);
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        FileWriter conf = new FileWriter(app.getFilesDir() + "/NGLog.conf");
        conf.write("ServerHttpUrl=" + server.baseUrl() + "\n");
        conf.close();
        Robolectric.buildActivity(HostActivity.class).setup();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        server.stop();
    }
}
