/*
 * Lets the app show or hide a loaded banner. showAd acts only when the container from the
 * properties is visible. In that case it reports an imp stat, sends the impression URL, makes the
 * banner view visible and tells the app's listener; otherwise it does nothing. closeAd only hides
 * the banner view.
 */
package cn.alletia.nga.plugin.tit.banner;

import android.view.View;

import cn.alletia.nga.channel.UrlSender;
import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.properties.NGABannerController;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.stat.report.StatReporter;

final class BannerController implements NGABannerController {

	private BannerAdView bannerView;

	private NGABannerProperties properties;

	BannerController(BannerGenerator bannerGenerator, NGABannerProperties properties, BannerAdView bannerAdView) {
		this.properties = properties;
		this.bannerView = bannerAdView;
	}

	@Override
	public final void showAd() {
		if (properties.getContainer().getVisibility() == View.VISIBLE) {
			StatReporter.getInstance().reportBizStat(properties, "imp");
			UrlSender.sendUrl(AdExtraData.from(properties).getImpressionUrl());
			bannerView.setVisibility(View.VISIBLE);
			properties.getListener().onShowAd();
		}
	}

	@Override
	public final void closeAd() {
		bannerView.setVisibility(View.GONE);
	}

}
