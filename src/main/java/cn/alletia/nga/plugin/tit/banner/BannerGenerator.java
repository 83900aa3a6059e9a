/*
 * Builds one banner per showBanner call: it creates the view, adds it to the app's container,
 * wires a controller and an event listener, then starts loading. The listener is set before
 * loadAd, so events raised by the load reach it.
 */
package cn.alletia.nga.plugin.tit.banner;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.plugin.core.CorePlugin;
import cn.alletia.nga.properties.NGABannerProperties;

public class BannerGenerator extends CorePlugin {

	final static Logger LOG = Logger.getLogger(BannerGenerator.class.getName());

	public final void showBanner(NGABannerProperties properties) {
		BannerAdView bannerAdView = new BannerAdView(properties.getActivity(), properties);

		properties.getContainer().addView(bannerAdView);

		BannerController controller = new BannerController(this, properties, bannerAdView);

		bannerAdView.setListener(new BannerEventListener(this, properties, controller));

		bannerAdView.loadAd();
	}

}
