/*
 * Interstitial built on a web template. showInsert creates a BridgeHost with this object as event
 * listener, puts its web view in an untitled dialog and loads the settings' t_url with placement
 * query parameters. Page events then drive stats, tracking URLs and the host listener, and showAd
 * displays the dialog.
 */
package cn.alletia.nga.plugin.tit.insert;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.channel.UrlSender;
import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.manager.AdExtraData.AdType;
import cn.alletia.nga.manager.SdkManager;
import cn.alletia.nga.plugin.PluginHelper;
import cn.alletia.nga.plugin.event.AdEvent;
import cn.alletia.nga.plugin.event.AdEventListener;
import cn.alletia.nga.plugin.insert.InsertPlugin;
import cn.alletia.nga.plugin.tit.core.BridgeHost;
import cn.alletia.nga.plugin.tit.core.BridgeWebView;
import cn.alletia.nga.properties.NGAInsertController;
import cn.alletia.nga.properties.NGAInsertProperties;
import cn.alletia.nga.stat.report.StatReporter;

/**
 * TIT 插屏: 广告模板在 BridgeHost 的 WebView 中加载, 以对话框展示
 */
public class InsertGenerator extends InsertPlugin implements NGAInsertController, AdEventListener {

    private static final Logger LOG = Logger.getLogger(InsertGenerator.class.getName());

    private NGAInsertProperties properties;
    private Dialog dialog;

    /**
     * Must run before showAd, closeAd or cancelAd and before any event arrives, since those use
     * the properties and dialog set here.
     */
    public final void showInsert(NGAInsertProperties properties) {
        this.properties = properties;
        BridgeHost host = new BridgeHost(properties.getActivity());
        host.setListener(this);
        host.setAppInfo(SdkManager.getInstance().getAppInfo());
        host.setDeviceInfo(SdkManager.getInstance().getDeviceInfo());
        BridgeWebView adView = host.build();
        // Records the selected ad's targetUrl on the view before the template loads.
        adView.setCurrentUrl(AdExtraData.from(properties).getTargetUrl());
        dialog = new Dialog(properties.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        StringBuilder sb = new StringBuilder(SdkManager.getInstance().getSettings().get("t_url"));
        // Uses & when t_url already has a query, so "/ad?v=2" gains "&appkey=" while "/ad" gains
        // "?appkey=".
        sb.append((sb.indexOf("?") > 0) ? "&" : "?").append("appkey=").append(properties.getAppId());
        sb.append("&placementId=").append(properties.getPositionId());
        sb.append("&type=").append(AdType.INSERT.getValue());
        sb.append("&pid=").append(AdExtraData.from(properties).getPid());
        sb.append("&hasClose=1");
        LOG.debug("InsertURL=:" + sb);
        host.loadUrl(sb.toString());
    }

    @Override
    public final void onEvent(AdEvent event) {
        switch (event.getType()) {
        case AdLoadFail:
            // Defaults used when the failure event carries no JSON; otherwise the event's code and
            // message replace both.
            int code = 10002;
            String msg = "Receive Ad Failed";
            if (event.getJson() != null) {
                code = event.getCode();
                msg = event.getMsg();
            }
            String images = PluginHelper.joinErrorImages(event);
            // The stat extra joins code, message and the error images with underscores, e.g.
            // "10002_Receive Ad Failed_" followed by the images string.
            StatReporter.getInstance().reportBizStatWithExtra(properties, "fetch_fail", code + "_" + msg + "_" + images);
            properties.getListener().onErrorAd(code, msg);
            break;
        case AdReady:
            StatReporter.getInstance().reportBizStat(properties, "fetch_success");
            properties.getListener().onReadyAd(this);
            break;
        case AdClose:
            StatReporter.getInstance().reportBizStat(properties, "close");
            // Dismisses before notifying, so the dialog is already gone when the host's onCloseAd
            // runs.
            dialog.dismiss();
            properties.getListener().onCloseAd();
            break;
        case AdClick:
            StatReporter.getInstance().reportBizStat(properties, "click");
            // The click URL's touch macros are filled from extras parsed out of the event JSON
            // before it is sent.
            UrlSender.sendUrl(AdExtraData.from(properties).getClickUrl(PluginHelper.parseExtras(event.getJson())));
            properties.getListener().onClickAd();
            break;
        case AdDownload:
            // Sends the ad's download URL and records a download stat; the host listener is not
            // told.
            UrlSender.sendUrl(AdExtraData.from(properties).getDownloadUrl());
            StatReporter.getInstance().reportBizStat(properties, "download");
            break;
        default:
            break;
        }
    }

    @Override
    public final void showAd() {
        // Guards against a second show: the impression stat, impression URL and onShowAd fire only
        // while the dialog is not already visible.
        if (!dialog.isShowing()) {
            StatReporter.getInstance().reportBizStat(properties, "imp");
            UrlSender.sendUrl(AdExtraData.from(properties).getImpressionUrl());
            dialog.show();
            properties.getListener().onShowAd();
        }
    }

    @Override
    public final void closeAd() {
        dialog.dismiss();
    }

    @Override
    public final void cancelAd() {
        // Unlike closeAd, cancel also triggers the dialog's cancel listener if one is set; neither
        // method reports a close stat or calls onCloseAd.
        dialog.cancel();
    }
}
