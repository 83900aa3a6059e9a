/*
 * Covers the ad request path with the server named through NGLog.conf. The first test loads a
 * banner before any init; that load inits the SDK and then gets a no-ad error. The second test
 * feeds third-party SDK lists in a bid answer straight into AdResponseCallback. Each test starts
 * and stops its own AdServer.
 */
package cn.alletia.nga.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import adserver.AdServer;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.SdkHost;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.request.http.BaseResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Name order runs the loadAd test before the third-party one, which calls init itself, so the
 * first test starts from an SDK that no earlier test here has initialized.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the SDK's first load inits it
@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    @Test
    public void loadAdBeforeInitInitsThenBidsAndReportsNoAd() throws Exception {
        // startServerInConf names the server through NGLog.conf and the debuggable flag rather
        // than ApiConfig, so the SDK has to find it from that file.
        AdServer server = SdkHost.startServerInConf("app1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app id "unknown-app" is not one the server was started with; the test still expects
        // the SDK to end up initialized and the listener to get only the 204 no-ad error.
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

    @Test
    public void thirdPartyAnswerLoadsOneGdtAdOrReportsNone() throws Exception {
        AdServer server = SdkHost.startServerInConf("app1");
        assertNull(SdkHost.init("app1"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NGABannerProperties props = new NGABannerProperties(activity, "app1", "gdt1", new FrameLayout(activity));
        props.setListener(new SdkHost.Recorder());
        final List<String> results = new CopyOnWriteArrayList<>();
        AdLoadCallback callback = new AdLoadCallback() {
            public void onSuccess() { results.add("success"); }

            public void onError(Throwable t) { results.add("error " + t.getMessage()); }
        };
        // platformId 2 is the GDT entry; the first body lists it twice and the second body lists
        // only platformId 3.
        String gdt = "{\"platformId\":2,\"appId\":\"gdt-app1\",\"posId\":\"gdt-gdt1\"}";
        for (String sdks : new String[] {gdt + "," + gdt, "{\"platformId\":3}"}) {
            String body = "{\"state\":{\"code\":\"200\",\"msg\":\"ok\"},\"data\":{\"seatbids\":[],\"3rdsdks\":[" + sdks + "]}}";
            // A fresh AdController and AdResponseCallback handle each body; onResponse is called
            // directly with a 200 BaseResponse, so no ad request goes to the server.
            new AdResponseCallback(new AdController(), props, callback)
                    .onResponse(new BaseResponse(null, body.getBytes(StandardCharsets.UTF_8), 200));
        }
        assertTrue(SdkHost.await(() -> results.size() >= 2));
        // Two identical GDT entries give one success, not two; the platformId 3 answer fails with
        // the state's msg "ok" as its message, and the error is expected to be recorded first.
        assertEquals("[error ok, success]", results.toString());
        server.stop();
    }
}
