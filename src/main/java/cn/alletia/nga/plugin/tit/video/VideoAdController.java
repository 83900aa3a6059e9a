/*
 * Controller handed to the integrator through onReadyAd. showAd takes an ad from VideoAdLoader's
 * shared static cache and puts it back, reports the impression, and bundles the content and ids.
 * It then registers the loader's message handler and launches VideoAdActivity through
 * ProxyActivity. destroyAd unregisters that handler, and closeAd only logs.
 */
package cn.alletia.nga.plugin.tit.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.alletia.nga.activity.ProxyActivity;
import cn.alletia.nga.channel.UrlSender;
import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.message.MessageManager;
import cn.alletia.nga.plugin.PluginHelper;
import cn.alletia.nga.prefs.ShareDataHelper;
import cn.alletia.nga.properties.NGAVideoController;
import cn.alletia.nga.stat.report.StatReporter;

import org.json.JSONObject;

/**
 * 视频广告适配器
 *
 */
final class VideoAdController implements NGAVideoController {

    private VideoAdLoader owner;

    VideoAdController(VideoAdLoader loader) {
        owner = loader;
    }

    @Override
    public final boolean hasCacheAd() {
        return VideoAdLoader.hasCachedAd();
    }

    @Override
    public final void showAd() {
        // With an empty cache, the listener gets 13001 and no activity is started.
        if (VideoAdLoader.cache.isEmpty()) {
            owner.properties.getListener().onErrorAd(13001,
                    "No Video Ad Data");
        } else {
            JSONObject content = null;
            try {
                // The head is moved to the tail, so repeated calls rotate through the cached ads:
                // [A,B] shows A and leaves [B,A]. Because the loader inserts with offerFirst, the
                // newest ad is shown first.
                content = VideoAdLoader.cache.take();
                VideoAdLoader.cache.offer(content);
            } catch (Exception e) {
                VideoAdLoader.LOG.error(e);
            }
            // If anything failed above, content stays null and nothing is reported or launched.
            if (content != null) {
                // 发送打点和监播
                StatReporter.getInstance().reportBizStat(owner.properties, "imp");
                AdExtraData extraData = AdExtraData.from(owner.properties);
                UrlSender.sendUrlsFromJson(extraData.getImpUrls());
                // 配置广告显示属性，显示视频广告
                Bundle bundle = new Bundle();
                // 消息通道
                bundle.putInt("videoId", owner.token);
                // 广告数据
                bundle.putString("content", content.toString());
                bundle.putString("appId", owner.properties.getAppId());
                bundle.putString("positionId", owner.properties.getPositionId());
                bundle.putString("platformId", AdExtraData.from(owner.properties).getPlatformId());
                bundle.putString("impId", AdExtraData.from(owner.properties).getImpId());

                Activity activity = owner.properties.getActivity();
                // 通过ProxyActivity启动视频广告页
                Intent intent = new Intent(activity, ProxyActivity.class);
                // 设置拉起插件
                intent.putExtra("packageName", "");
                // 设置启动Activity
                intent.putExtra("className", VideoAdActivity.class.getName());
                // 设置屏幕的方向
                intent.putExtra("screenOrientation", "landscape");
                // 设置ProxyActivity的全屏属性是否跟随其启动的Activity一样
                intent.putExtra("followTopActivityFullScreen", true);
                intent.putExtras(bundle);
                // 注册消息通道，VideoAdActivity会通过消息通道发送事件回调以及交互消息
                ShareDataHelper ids = new ShareDataHelper();
                // Registers the message types this handler will receive from MessageManager.
                ids.addId(4);
                ids.addId(2);
                ids.addId(5);
                ids.addId(1);
                ids.addId(0);
                ids.addId(10);

                // Registration happens before the launch, so the show message that the activity
                // sends at the start of onCreate can be delivered.
                MessageManager.getInstance().register(owner.messageHandler, ids);

                PluginHelper.startActivitySafely(activity, intent);
            }
        }
    }

    @Override
    public final void closeAd() {
        VideoAdLoader.LOG.warn("视频广告不支持关闭");
    }

    @Override
    public final void destroyAd() {
        // Afterwards no activity messages reach this loader's handler until showAd registers it
        // again.
        MessageManager.getInstance().unregister(owner.messageHandler);
    }
}
