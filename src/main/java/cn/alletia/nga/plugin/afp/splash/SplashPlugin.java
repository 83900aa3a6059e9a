/*
 * Requests a splash ad and shows it in the container from the properties, together with the skip
 * view and the app and position ids from extra data.
 */
package cn.alletia.nga.plugin.afp.splash;

import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.plugin.common.AbstractAdComponent;
import cn.alletia.nga.properties.NGAWelcomeProperties;

import com.qq.e.ads.splash.SplashAD;

import java.util.UUID;

public final class SplashPlugin extends AbstractAdComponent {

    public final void showSplash(NGAWelcomeProperties properties) {

        SplashListener listener = new SplashListener(this, properties); // 设置开屏广告监听器
        // The caller is told it is ready with no controller, because constructing the SplashAD is
        // what fetches and shows the ad.
        properties.getListener().onReadyAd(null);
        new SplashAD(properties.getActivity(), properties.getContainer(), properties.getSkipView(), AdExtraData.from(properties).getAppId(), AdExtraData.from(properties).getPosId(), listener, 0); // 拉取并展示开屏广告
        // The request id is set only after the SplashAD constructor returns.
        AdExtraData.from(properties).setRequestId(UUID.randomUUID().toString());
    }

}
