/*
 * Drives GDT ads from NGASDK.loadAd to a Recorder listener for banner, interstitial and splash
 * ads, and checks the failures that reach onErrorAd. Before each test the SDK is inited against
 * the local AdServer, and a fresh activity shows an empty FrameLayout that holds the ads. Fetch,
 * impression and click reports are confirmed by matching stat lines in the server's log.
 */
package cn.alletia.nga.plugin.afp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import adserver.AdServer;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.SdkHost;
import cn.alletia.nga.SdkHost.Recorder;
import cn.alletia.nga.properties.NGABannerController;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.properties.NGAInsertController;
import cn.alletia.nga.properties.NGAInsertProperties;
import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.properties.NGAVideoProperties;
import cn.alletia.nga.properties.NGAWelcomeProperties;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** GDT ads (the server's 3rdsdks answer) from NGASDK.loadAd through the AFP plugin to the host's listener. */
@RunWith(RobolectricTestRunner.class)
public class AfpAdTest {

    /**
     * Started when the class initializes, so its base URL is already set for the first init in
     * initSdk; this class never stops it.
     */
    static final AdServer server = SdkHost.startServer("app1");

    Activity activity;
    FrameLayout container;

    @Before
    public void initSdk() throws Exception {
        assertEquals(null, SdkHost.init("app1"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    /**
     * Ignores await's result: on timeout it returns quietly, and the list assertions after it
     * report what did arrive.
     */
    static void waitFor(final List<?> list, final int n) throws Exception {
        SdkHost.await(() -> list.size() >= n);
    }

    /**
     * Waits only until the recorder holds at least that many calls; more may still come, so the
     * tests check the exact list afterwards.
     */
    static Recorder load(NGAProperties props, int calls) throws Exception {
        Recorder recorder = new Recorder();
        props.setListener(recorder);
        NGASDKFactory.getNGASDK().loadAd(props);
        waitFor(recorder.calls, calls);
        return recorder;
    }

    /** waits for the GDT stat line of this action and position to reach sdk.biz.log */
    static void assertLogged(String action, String posId) throws Exception {
        // Log fields are joined by backquotes, so the trailing one keeps "gdt-banner" from
        // matching a longer id such as "gdt-banner2"; the platformId=2 check keeps only GDT lines.
        final String line = "action=" + action + "`posId=" + posId + "`appId=app1`";
        assertTrue(line + " not in " + server.logs(), SdkHost.await(() -> {
            for (String log : server.logs()) {
                if (log.contains(line) && log.contains("`platformId=2`")) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void bannerShowsClicksAndCloses() throws Exception {
        Recorder r = load(new NGABannerProperties(activity, "app1", "gdt-banner", container), 1);
        assertEquals(Arrays.asList("ready+controller"), r.calls);
        // Taken before showAd: once the ad is ready, the banner's view is already the container's
        // first child.
        View banner = container.getChildAt(0);
        ((NGABannerController) r.controller).showAd();
        waitFor(r.calls, 2);
        assertLogged("fetch_success", "gdt-banner");
        assertLogged("imp", "gdt-banner");
        banner.performClick();
        assertLogged("click", "gdt-banner");
        ((ViewGroup) banner).getChildAt(1).performClick(); // its close
        assertEquals(Arrays.asList("ready+controller", "show", "click", "close"), r.calls);
        // Made visible again so that the GONE check below comes from closeAd and not from the
        // earlier close click.
        banner.setVisibility(View.VISIBLE);
        ((NGABannerController) r.controller).closeAd();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void interstitialShowsClicksAndCloses() throws Exception {
        Recorder r = load(new NGAInsertProperties(activity, "app1", "gdt-insert"), 1);
        assertEquals(Arrays.asList("ready+controller"), r.calls);
        assertLogged("fetch_success", "gdt-insert");
        ((NGAInsertController) r.controller).showAd();
        // The interstitial is shown as a Dialog; the first child of its content view is the ad
        // that is clicked below.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        ((NGAInsertController) r.controller).closeAd();
        // Drains the main looper before the checks, so the close and the dialog's dismissal have
        // already happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready+controller", "show", "click", "close"), r.calls);
        assertTrue(!dialog.isShowing());
        assertLogged("imp", "gdt-insert");
    }

    @Test
    public void splashShowsTicksAndIsDismissedBySkip() throws Exception {
        View skip = new View(activity);
        // Waits for three calls: ready with no controller, show, and the first tick at 5000 ms.
        Recorder r = load(new NGAWelcomeProperties(activity, "app1", "welcome1", container, skip), 3);
        assertEquals(Arrays.asList("ready", "show", "tick 5000"), r.calls);
        // Advancing the main looper's clock by one second brings the next tick, 4000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        container.getChildAt(0).performClick();
        skip.performClick();
        assertEquals(Arrays.asList("ready", "show", "tick 5000", "tick 4000", "click", "close"), r.calls);
        // Skip also takes the splash view out of the container.
        assertEquals(0, container.getChildCount());
        assertLogged("fetch_success", "welcome1");
    }

    @Test
    public void noGdtAdAndUnimplementedKindsReachOnErrorAd() throws Exception {
        String noAd = "error 501 Receive Ad Failed";
        // A banner on "gdt-noad" becomes ready with a controller and reports the GDT failure only
        // after showAd.
        Recorder banner = load(new NGABannerProperties(activity, "app1", "gdt-noad", container), 1);
        ((NGABannerController) banner.controller).showAd();
        waitFor(banner.calls, 2);
        assertEquals(Arrays.asList("ready+controller", noAd), banner.calls);
        // The interstitial reports the failure during the load, with no ready call before it.
        assertEquals(Arrays.asList(noAd), load(new NGAInsertProperties(activity, "app1", "gdt-noad"), 1).calls);
        // A splash with no skip view is ready first and then fails.
        assertEquals(Arrays.asList("ready", noAd),
                load(new NGAWelcomeProperties(activity, "app1", "gdt-noad", container, null), 2).calls);
        // A video load ends at once with code 10002 and no ready call.
        assertEquals(Arrays.asList("error 10002 not_implemented"),
                load(new NGAVideoProperties(activity, "app1", "gdt-video"), 1).calls);
    }
}
