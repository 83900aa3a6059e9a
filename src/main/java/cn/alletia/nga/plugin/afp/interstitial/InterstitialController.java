/*
 * Wraps one interstitial SDK ad so the caller can show or close it through the shared
 * insert-controller interface. Cancelling does nothing, and the plugin argument is not kept.
 */
package cn.alletia.nga.plugin.afp.interstitial;

import cn.alletia.nga.properties.NGAInsertController;

import com.qq.e.ads.interstitial.InterstitialAD;

final class InterstitialController implements NGAInsertController {

    private InterstitialAD interstitialAd;

    InterstitialController(InterstitialPlugin plugin, InterstitialAD interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void closeAd() {
        interstitialAd.closePopupWindow();
    }

    @Override
    public void cancelAd() {

    }

    @Override
    public void showAd() {
        interstitialAd.show();
    }
}
