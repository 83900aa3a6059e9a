/*
 * Starts an interstitial load. It builds the SDK ad from the activity and from the app and
 * position ids in the properties' extra data, pairs it with a controller and a listener, and
 * requests the ad.
 */
package cn.alletia.nga.plugin.afp.interstitial;

import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.plugin.insert.InsertPlugin;
import cn.alletia.nga.properties.NGAInsertProperties;

import com.qq.e.ads.interstitial.InterstitialAD;

public final class InterstitialPlugin extends InsertPlugin {

    public final void loadAd(NGAInsertProperties properties) {

        InterstitialAD interAd = new InterstitialAD(properties.getActivity(), AdExtraData.from(properties).getAppId(), AdExtraData.from(properties).getPosId());
        InterstitialController controller = new InterstitialController(this, interAd);
        InterstitialListener listener = new InterstitialListener(this, properties, controller);
        // Set before loadAD so the result of the load reaches this listener.
        interAd.setADListener(listener);
        interAd.loadAD();

    }

}
