/*
 * Forwards banner SDK callbacks for one properties object. Each handled event reports a business
 * stat and then, where there is one, calls the matching host listener method. Overlay and
 * leave-application callbacks are ignored.
 */
package cn.alletia.nga.plugin.afp.banner;

import android.view.View;

import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.stat.report.StatReporter;

import com.qq.e.ads.banner.BannerADListener;

import java.util.UUID;

final class BannerListener implements BannerADListener {

    private NGABannerProperties properties;
    BannerListener(final BannerProvider provider,final NGABannerProperties properties) {
        this.properties = properties;
    }

    @Override
    public final void onNoAD(final int errorCode) {
        // The stat extra starts with the numeric code, so code 12 is reported as "12_Receive Ad
        // Failed".
        StatReporter.getInstance().reportBizStatWithExtra(properties, "fetch_fail", errorCode + "_Receive Ad Failed");
        properties.getListener().onErrorAd(errorCode, "Receive Ad Failed");
    }

    @Override
    public final void onADReceiv() {
        // Stores a fresh random UUID for each received ad, before the fetch_success report.
        AdExtraData.from(properties).setRequestId(UUID.randomUUID().toString());
        StatReporter.getInstance().reportBizStat(properties, "fetch_success");
    }

    @Override
    public final void onADExposure() {
        // A null or hidden container suppresses both the imp stat and onShowAd, so exposure of a
        // closed banner is not counted.
        if (properties.getContainer() != null && properties.getContainer().getVisibility() == View.VISIBLE) {
            StatReporter.getInstance().reportBizStat(properties, "imp");
            properties.getListener().onShowAd();
        }
    }

    @Override
    public final void onADClicked() {
        StatReporter.getInstance().reportBizStat(properties, "click");
        properties.getListener().onClickAd();
    }

    @Override
    public final void onADLeftApplication() {

    }

    @Override
    public final void onADOpenOverlay() {

    }

    @Override
    public final void onADCloseOverlay() {

    }

    @Override
    public final void onADClosed() {
        StatReporter.getInstance().reportBizStat(properties, "close");
        properties.getListener().onCloseAd();
    }
}
