/*
 * Runs when the player finishes. It clears the activity's container, marks playback as completed
 * and posts the completion message (what 2). It then shows the template WebView in place of the
 * video if TemplateLoadTask has already created it; otherwise it closes the ad through the
 * activity's AdClose path.
 */
package cn.alletia.nga.plugin.tit.video;

import cn.alletia.nga.plugin.event.AdEvent;
import cn.alletia.nga.plugin.event.AdEventType;

import com.UCMobile.Apollo.SmartMediaPlayer;

/**
 * 播放完成回调
 *
 */
final class CompletionHandler implements SmartMediaPlayer.OnCompletionListener {

    private VideoAdActivity owner;

    CompletionHandler(VideoAdActivity activity) {
        super();
        owner = activity;
    }

    @Override
    public final void onCompletion(final SmartMediaPlayer smartMediaPlayer) {
        /*
          播放完成后，视频播放停止，倒计时停止；
          移除其它控件，只显示webView广告样式部分
         */
        boolean showTemplate = false;
        owner.container.removeAllViews();
        // With completed set, the activity's onResume no longer restarts playback.
        owner.completed = true;
        owner.sendEvent(2);
        // 判断webView是否为null
        if (owner.webView != null) {
            showTemplate = true;
            owner.container.addView(owner.webView, owner.containerParams);
        }
        /*
         模板未加载完成则认为模板加载失败，关闭广告
         */
        if (!showTemplate) {
            owner.onEvent(new AdEvent(AdEventType.AdClose));
        }
    }
}
