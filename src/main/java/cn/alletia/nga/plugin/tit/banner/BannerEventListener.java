/*
 * Maps banner ad events to stat reports, tracking-URL requests and calls on the app's listener
 * taken from the properties. On failure it reports a code and message. On readiness it hands the
 * app the controller so the app can call showAd. Close and click notify the app, while download
 * only reports and sends its URL. Other event types are ignored.
 */
package cn.alletia.nga.plugin.tit.banner;

import cn.alletia.nga.channel.UrlSender;
import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.plugin.PluginHelper;
import cn.alletia.nga.plugin.event.AdEvent;
import cn.alletia.nga.plugin.event.AdEventListener;
import cn.alletia.nga.plugin.event.TouchExtras;
import cn.alletia.nga.properties.NGABannerController;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.stat.report.StatReporter;

final class BannerEventListener implements AdEventListener {

	private NGABannerProperties properties;

	private NGABannerController controller;

	BannerEventListener(BannerGenerator bannerGenerator, NGABannerProperties properties, NGABannerController controller) {
		this.properties = properties;
		this.controller = controller;
	}

	@Override
	public final void onEvent(AdEvent event) {
		switch (event.getType()) {
		case AdLoadFail:
			// Defaults used when the failure event carries no JSON, such as the AdLoadFail raised
			// in BannerAdView's catch block; the stat extra then begins with 10002_Receive Ad
			// Failed_ followed by the joined images.
			int code = 10002;
			String msg = "Receive Ad Failed";
			if (event.getJson() != null) {
				code = event.getCode();
				msg = event.getMsg();
			}
            String images = PluginHelper.joinErrorImages(event);
            StatReporter.getInstance().reportBizStatWithExtra(properties, "fetch_fail", code+"_"+msg+"_"+images);
			properties.getListener().onErrorAd(code, msg);
			BannerGenerator.LOG.error("AdEvent.Paras error for Banner(" + event + ")");
			break;
		case AdReady:
			StatReporter.getInstance().reportBizStat(properties, "fetch_success");
			properties.getListener().onReadyAd(controller);
			break;
		case AdClose:
			StatReporter.getInstance().reportBizStat(properties, "close");
			properties.getListener().onCloseAd();
			break;
		case AdClick:
			StatReporter.getInstance().reportBizStat(properties, "click");
			// Touch details parsed from the event JSON are passed into the click tracking URL.
			TouchExtras extras = PluginHelper.parseExtras(event.getJson());
			UrlSender.sendUrl(AdExtraData.from(properties).getClickUrl(extras));
			properties.getListener().onClickAd();
			break;
		case AdDownload:
			UrlSender.sendUrl(AdExtraData.from(properties).getDownloadUrl());
			StatReporter.getInstance().reportBizStat(properties, "download");
			break;
		}
	}

}
