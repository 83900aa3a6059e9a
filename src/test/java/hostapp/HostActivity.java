/*
 * An example activity that inits the SDK with app id "app1" and, once init succeeds, requests
 * seven ads. The requests span banner, insert, welcome, feed and video, including positions
 * prefixed "gdt". Each request gets its own Printer, which writes every listener callback to
 * stdout, prefixed with the ad kind.
 */
package hostapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.alletia.nga.NGASDK;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.properties.NGAFeedProperties;
import cn.alletia.nga.properties.NGAInsertProperties;
import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.properties.NGAVideoListener;
import cn.alletia.nga.properties.NGAVideoProperties;
import cn.alletia.nga.properties.NGAWelcomeListener;
import cn.alletia.nga.properties.NGAWelcomeProperties;
import cn.alletia.nga.properties.NGAdController;

/** An example host app: inits the SDK, then asks for each ad kind and prints every listener call. */
public class HostActivity extends Activity {

    /**
     * This must match an app id the ad server was started with, or bids come back empty.
     */
    static final String APP_ID = "app1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A vertical root lets each banner or welcome container stack below the previous one.
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
        NGASDKFactory.getNGASDK().init(getApplication(), APP_ID, new NGASDK.InitCallback() {
            public void success() {
                System.out.println("init: success");
                // runOnUiThread runs at once on the main thread and posts otherwise, so loadAds
                // always builds views on the main thread.
                runOnUiThread(() -> loadAds(root));
            }

            public void fail(Throwable t) {
                System.out.println("init: fail " + t);
            }
        });
    }

    /**
     * Only banner and welcome ads get a container in the layout; insert, feed and video are
     * requested without one.
     */
    private void loadAds(LinearLayout root) {
        load("banner", new NGABannerProperties(this, APP_ID, "banner1", container(root)));
        load("gdt banner", new NGABannerProperties(this, APP_ID, "gdt-banner1", container(root)));
        load("insert", new NGAInsertProperties(this, APP_ID, "insert1"));
        load("gdt insert", new NGAInsertProperties(this, APP_ID, "gdt-insert1"));
        load("welcome", new NGAWelcomeProperties(this, APP_ID, "welcome1", container(root), new View(this)));
        load("feed", new NGAFeedProperties(this, APP_ID, "feed1"));
        load("video", new NGAVideoProperties(this, APP_ID, "video1"));
    }

    /**
     * Every call appends a new RelativeLayout to root, so no two ads share a container.
     */
    private RelativeLayout container(LinearLayout root) {
        RelativeLayout container = new RelativeLayout(this);
        root.addView(container);
        return container;
    }

    /**
     * The casts pass welcome and video properties to their own setListener, while other kinds use
     * the common one; a single Printer serves all of them because it implements both listener
     * interfaces.
     */
    private void load(final String kind, NGAProperties props) {
        Printer printer = new Printer(kind);
        if (props instanceof NGAWelcomeProperties) {
            ((NGAWelcomeProperties) props).setListener(printer);
        } else if (props instanceof NGAVideoProperties) {
            ((NGAVideoProperties) props).setListener(printer);
        } else {
            props.setListener(printer);
        }
        NGASDKFactory.getNGASDK().loadAd(props);
    }

    /**
     * Holds only the kind label, so each request's output can be told apart in the shared stdout
     * log.
     */
    static final class Printer implements NGAWelcomeListener, NGAVideoListener {
        private final String kind;

        Printer(String kind) {
            this.kind = kind;
        }

        public void onReadyAd(NGAdController controller) {
            System.out.println(kind + ": onReadyAd " + controller);
        }

        public void onShowAd() {
            System.out.println(kind + ": onShowAd");
        }

        public void onClickAd() {
            System.out.println(kind + ": onClickAd");
        }

        public void onCloseAd() {
            System.out.println(kind + ": onCloseAd");
        }

        public void onErrorAd(int code, String msg) {
            System.out.println(kind + ": onErrorAd " + code + " " + msg);
        }

        public void onTimeTickAd(long millisUntilFinished) {
            System.out.println(kind + ": onTimeTickAd " + millisUntilFinished);
        }

        public void onCompletedAd() {
            System.out.println(kind + ": onCompletedAd");
        }
    }
}
