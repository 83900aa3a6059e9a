package cn.alletia.nga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import adserver.AdServer;
import cn.alletia.nga.properties.NGAVideoListener;
import cn.alletia.nga.properties.NGAWelcomeListener;
import cn.alletia.nga.properties.NGAdController;
import cn.alletia.nga.setting.ApiConfig;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** the host app's part in tests: the ad-server stand-in, init, waiting on the main looper */
public final class SdkHost {

    /** starts the stand-in and points the SDK at it (before ApiClient loads) */
    public static AdServer startServer(String... appIds) {
        // Port 0 lets the system choose a free port, and baseUrl reports the one chosen.
        AdServer server = AdServer.start(0, appIds);
        ApiConfig.baseUrl = server.baseUrl();
        return server;
    }

    /** starts the stand-in and names it the README's way: a debuggable app whose NGLog.conf holds ServerHttpUrl */
    public static AdServer startServerInConf(String... appIds) throws IOException {
        AdServer server = AdServer.start(0, appIds);
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        FileWriter conf = new FileWriter(app.getFilesDir() + "/NGLog.conf");
        conf.write("ServerHttpUrl=" + server.baseUrl() + "\n");
        // The file is closed before returning, so the line is flushed before the SDK reads it.
        conf.close();
        return server;
    }

    /** runs the main looper until done answers true (at most 10 s) */
    public static boolean await(Callable<Boolean> done) throws Exception {
        // 200 rounds with a 50 ms sleep give the 10 s limit, and each idle runs what was posted to
        // the main looper.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The check runs after each idle, so a condition already met returns without sleeping.
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** inits the SDK as a host app does; null on success, else the failure */
    public static Throwable init(String appId) throws Exception {
        // One-element arrays let the anonymous callback write values this method reads back.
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
        // A timeout is returned as an AssertionError, so a caller never takes it for success.
        return done[0] ? result[0] : new AssertionError("init timed out");
    }

    /** connects the device to a network of this type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE) */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both states are CONNECTED, so the network reads as connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** the host's listener: records its calls */
    public static final class Recorder implements NGAWelcomeListener, NGAVideoListener {
        /**
         * This is a thread-safe list, because callbacks may arrive while the test thread reads it.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * This is volatile so the test thread sees a controller set inside a callback.
         */
        public volatile NGAdController controller;

        public void onReadyAd(NGAdController c) {
            controller = c;
            // The label tells a call that brought a controller from one that did not.
            calls.add(c == null ? "ready" : "ready+controller");
        }

        public void onShowAd() { calls.add("show"); }

        public void onClickAd() { calls.add("click"); }

        public void onCloseAd() { calls.add("close"); }

        public void onErrorAd(int code, String msg) { calls.add("error " + code + " " + msg); }

        public void onTimeTickAd(long ms) { calls.add("tick " + ms); }

        public void onCompletedAd() { calls.add("completed"); }
    }
}
