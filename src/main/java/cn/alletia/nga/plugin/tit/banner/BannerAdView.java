/*
 * Android container that hosts a bridged web view for one banner ad and turns the ad events it
 * receives into sizing, visibility and listener callbacks. The constructor wires a BridgeHost to
 * this view and points the web view at the target URL from the properties. The view starts hidden
 * with no size. loadAd builds a request URL from the SDK settings and hands it to the host.
 * onEvent then attaches and sizes the web view on load success, shows it when ready, and hides it
 * on failure or close, which also allows another load.
 */
package cn.alletia.nga.plugin.tit.banner;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.manager.AdExtraData.AdType;
import cn.alletia.nga.manager.SdkManager;
import cn.alletia.nga.plugin.event.AdEvent;
import cn.alletia.nga.plugin.event.AdEventListener;
import cn.alletia.nga.plugin.event.AdEventType;
import cn.alletia.nga.plugin.tit.core.BridgeHost;
import cn.alletia.nga.plugin.tit.core.BridgeWebView;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.setting.SdkSettings;

import org.json.JSONObject;

public class BannerAdView extends RelativeLayout implements AdEventListener {

    private static final Logger LOG = Logger.getLogger(BannerAdView.class.getName());

    private final String appId;
    private final String positionId;

    /**
     * Guards loadAd against overlapping requests; set when a load starts and cleared only on
     * AdLoadFail or AdClose.
     */
    private boolean loading = false;

    private BridgeWebView adView;
    private BridgeHost host;
    /**
     * Outer listener that receives forwarded events; it may stay null, so every forward is
     * null-checked.
     */
    private AdEventListener listener;
    /**
     * Pixel width, set only on wide screens during AdLoadSucc; height is fixed at 50dp in the
     * constructor.
     */
    private int width = 0;
    private int height = 0;
    private NGABannerProperties properties;

    public BannerAdView(Context context, NGABannerProperties properties) {
        super(context);
        this.properties = properties;
        appId = properties.getAppId();
        positionId = properties.getPositionId();
        host = new BridgeHost(context);
        host.setView(this);
        host.setAppInfo(SdkManager.getInstance().getAppInfo());
        host.setDeviceInfo(SdkManager.getInstance().getDeviceInfo());
        adView = host.getWebView();
        adView.setCurrentUrl(AdExtraData.from(properties).getTargetUrl());

        // init
        this.setVisibility(View.GONE);

        // A 0x0 layout keeps the hidden container from taking space until AdLoadSucc switches it
        // to match-parent width and wrap-content height.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(0, 0);
        setLayoutParams(lp);
        // Converts 50dp to pixels, e.g. at density 3.0 the banner is 150 px tall.
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
    }

    @Override
    public final void onEvent(AdEvent event) {
        LOG.debug(event.getType().toString());
        switch (event.getType()) {
            case AdReady:       // View的回调，广告数据准备完毕，现在可以展现广告了
                setVisibility(View.VISIBLE);
                if (listener != null) {
                    // Sends a new AdReady event rather than the received one, so any JSON on the
                    // incoming event is not passed on.
                    listener.onEvent(new AdEvent(AdEventType.AdReady));
                }
                break;
            case AdLoadSucc:    // 广告数据已经加载
                //设置Banner广告的宽度
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                // Screen width in dp, e.g. 1080 px at density 2.625 gives 411 dp, which takes the
                // match-parent branch.
                int pWight = (int) (dm.widthPixels / dm.density);
                // Above 621 dp the web view gets an explicit width equal to that dp value
                // converted back to pixels, e.g. 1280 px at density 2.0 gives 640 dp, then 1280
                // px.
                if (pWight > 621) {
                    width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pWight, getContext().getResources().getDisplayMetrics());
                    this.adView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                } else {
                    this.adView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
                }
                setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // Adds the web view only once, so a repeated AdLoadSucc just resizes it; adding a
                // view that already has a parent would throw.
                if (adView.getParent() == null) {
                    addView(adView);
                }
                break;
            case AdLoadFail:
                if (listener != null) {
                    listener.onEvent(event);
                }
                //隐藏本广告容器
                setVisibility(View.GONE);
                loading = false;
                break;
            case AdClose:
                if (listener != null) {
                    listener.onEvent(event);
                }
                setVisibility(View.GONE);
                loading = false;
                break;
            case AdDownload:
            case AdClick:
                if (listener != null) {
                    listener.onEvent(event);
                }
                break;
            default:
                break;
        }
    }

    public final void loadAd() {
        // Does nothing while a load is pending or if there is no web view.
        if (loading || adView == null) {
            return;
        }
        try {
            loading = true;
            SdkSettings sdkSettings = SdkManager.getInstance().getSettings();

            // The base comes from the t_url setting. A '?' found after index 0 means a query
            // already exists, so the parameters start with '&'; otherwise they start with '?'.
            StringBuilder sb = new StringBuilder(sdkSettings.get("t_url"));
            sb.append((sb.indexOf("?") > 0) ? "&" : "?").append("appkey=").append(appId);
            sb.append("&placementId=").append(positionId);
            sb.append("&type=").append(AdType.BANNER.getValue());
            sb.append("&pid=").append(AdExtraData.from(properties).getPid());
            sb.append("&hasClose=1");
            LOG.debug("BannerURL=:" + sb);
            host.loadUrl(sb.toString());
        } catch (Throwable ignore) {
            LOG.error(ignore);
            onEvent(new AdEvent(AdEventType.AdLoadFail, (JSONObject) null));
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Must be set before loadAd for early events to be forwarded; BannerGenerator does this.
     */
    public final void setListener(AdEventListener listener) {
        this.listener = listener;
    }

}
