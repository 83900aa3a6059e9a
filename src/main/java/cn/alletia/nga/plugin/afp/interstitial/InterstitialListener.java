/*
 * Turns interstitial SDK callbacks into statistics reports and calls on the caller's listener,
 * which is held in the properties. When an ad is received it gets a fresh request id and is
 * reported as fetch_success, and then the controller goes to the caller so it can show the ad. A
 * failure, an exposure, a click or a close each sends a report and is then passed on. Opened and
 * left-application events are ignored.
 */
package cn.alletia.nga.plugin.afp.interstitial;

import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.properties.NGAInsertController;
import cn.alletia.nga.properties.NGAInsertProperties;
import cn.alletia.nga.stat.report.StatReporter;

import com.qq.e.ads.interstitial.InterstitialADListener;

import java.util.UUID;

final class InterstitialListener implements InterstitialADListener {

    private NGAInsertProperties properties;

    private NGAInsertController controller;

    InterstitialListener(InterstitialPlugin plugin, NGAInsertProperties properties, NGAInsertController controller) {
        this.properties = properties;
        this.controller = controller;
    }


    @Override
    public void onADReceive() {
        // The id is set before any report for this load is made.
        AdExtraData.from(properties).setRequestId(UUID.randomUUID().toString());
        StatReporter.getInstance().reportBizStat(properties, "fetch_success");
        properties.getListener().onReadyAd(controller);
    }

    @Override
    public void onNoAD(int errorCode) {
        // The extra text joins the code and the message, so code 5004 gives "5004_Receive Ad
        // Failed".
        StatReporter.getInstance().reportBizStatWithExtra(properties, "fetch_fail", errorCode + "_" + "Receive Ad Failed");
        properties.getListener().onErrorAd(errorCode, "Receive Ad Failed");
    }

    @Override
    public void onADOpened() {

    }

    @Override
    public void onADExposure() {
        StatReporter.getInstance().reportBizStat(properties, "imp");
        properties.getListener().onShowAd();
    }

    @Override
    public void onADClicked() {
        StatReporter.getInstance().reportBizStat(properties, "click");
        properties.getListener().onClickAd();
    }

    @Override
    public void onADLeftApplication() {

    }

    @Override
    public void onADClosed() {
        StatReporter.getInstance().reportBizStat(properties, "close");
        properties.getListener().onCloseAd();

    }
}
