/*
 * Host-facing handle for one banner. showAd asks the SDK view to load an ad and makes it visible,
 * and closeAd sets GONE so the view stops taking layout space.
 */
package cn.alletia.nga.plugin.afp.banner;

import android.view.View;

import cn.alletia.nga.properties.NGABannerController;

import com.qq.e.ads.banner.BannerView;

final class BannerController implements NGABannerController {

    private BannerView banner;

    BannerController(final BannerProvider provider, final BannerView view) {
        this.banner = view;
    }

    @Override
    public final void showAd() {
        banner.loadAD();
        banner.setVisibility(View.VISIBLE);
    }

    @Override
    public final void closeAd() {
        banner.setVisibility(View.GONE);
    }
}
