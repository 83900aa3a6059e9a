/*
 * Creates a banner view from the activity and from the app and position ids in AdExtraData, then
 * adds it to the container. It sets a 30-second refresh, a close button and a BannerListener, and
 * passes a BannerController to onReadyAd; no ad is requested until the host calls showAd.
 */
package cn.alletia.nga.plugin.afp.banner;

import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.plugin.core.CorePlugin;
import cn.alletia.nga.properties.NGABannerProperties;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;

public final class BannerProvider extends CorePlugin {

    public final void loadBanner(final NGABannerProperties props) {
        final BannerView banner = new BannerView(props.getActivity(),
                ADSize.BANNER, AdExtraData.from(props).getAppId(), AdExtraData.from(props).getPosId());
        props.getContainer().addView(banner);
        //设置广告轮播时间，为0或30~120之间的数字，单位为s,0标识不自动轮播
        banner.setRefresh(30);
        banner.setShowClose(true);
        banner.setADListener(new BannerListener(this, props));
        BannerController controller = new BannerController(this, banner);
        props.getListener().onReadyAd(controller);
    }
}
