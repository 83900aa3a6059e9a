package cn.alletia.nga;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServer;
import cn.alletia.nga.setting.ApiConfig;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** the host app's part in tests: the ad-server stand-in, init, waiting on the main looper */
public final class SdkHost {

    /** starts the stand-in and points the SDK at it (before ApiClient loads) */
    public static AdServer startServer(String... appIds) {
        AdServer server = AdServer.start(0, appIds);
        ApiConfig.baseUrl = server.baseUrl();
        return server;
    }

    /** runs the main looper until done answers true (at most 10 s) */
    public static boolean await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** inits the SDK as a host app does; null on success, else the failure */
    public static Throwable init(String appId) throws Exception {
        final Throwable[] result = new Throwable[1];
        final boolean[] done = new boolean[1];
        NGASDKFactory.getNGASDK().init(RuntimeEnvironment.getApplication(), appId, new NGASDK.InitCallback() {
            public void success() {
                done[0] = true;
            }

            public void fail(Throwable t) {
                result[0] = t;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return done[0] ? result[0] : new AssertionError("init timed out");
    }
}
