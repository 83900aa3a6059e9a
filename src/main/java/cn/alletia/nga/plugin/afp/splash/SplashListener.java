/*
 * Passes splash SDK callbacks to the caller's listener in the properties and sends a statistics
 * report for each one except ticks.
 */
package cn.alletia.nga.plugin.afp.splash;

import cn.alletia.nga.properties.NGAWelcomeProperties;
import cn.alletia.nga.stat.report.StatReporter;

import com.qq.e.ads.splash.SplashADListener;

final class SplashListener implements SplashADListener {

    private NGAWelcomeProperties properties;

    SplashListener(SplashPlugin plugin, NGAWelcomeProperties properties) {
        this.properties = properties;
    }

    @Override
    public void onADDismissed() {
        StatReporter.getInstance().reportBizStat(properties, "close");
        properties.getListener().onCloseAd();
    }

    @Override
    public void onNoAD(int errorCode) {
        // The extra text joins the code and the message, so code 5004 gives "5004_Receive Ad
        // Failed".
        StatReporter.getInstance().reportBizStatWithExtra(properties, "fetch_fail", errorCode + "_" + "Receive Ad Failed");
        properties.getListener().onErrorAd(errorCode, "Receive Ad Failed");
    }

    @Override
    public void onADPresent() {
        // Splash has no separate receive callback, so a presented ad is reported both as
        // fetch_success and as an impression.
        StatReporter.getInstance().reportBizStat(properties, "fetch_success");
        StatReporter.getInstance().reportBizStat(properties, "imp");
        properties.getListener().onShowAd();
    }

    @Override
    public void onADClicked() {
        StatReporter.getInstance().reportBizStat(properties, "click");
        properties.getListener().onClickAd();

    }

    @Override
    public void onADTick(long millisUntilFinished) {
        // The remaining time in milliseconds is passed on unchanged, and no report is sent.
        properties.getListener().onTimeTickAd(millisUntilFinished);
    }
}
