/*
 * Shows page video full screen by hiding the activity's first decor child and placing the video
 * view over the whole window on black, then undoes this when the page leaves full screen.
 * customView, contentView, viewCallback and customViewShown carry the state from onShowCustomView
 * to onHideCustomView, so the two must alternate; the decor view is looked up once and kept.
 * bridge.getContext() must be an Activity or the cast throws.
 */
package cn.alletia.nga.plugin.tit.core;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import cn.brivovia.library.log.core.Logger;

public class FullscreenChromeClient extends BridgeChromeClient{

    private static final Logger log = Logger.getLogger(FullscreenChromeClient.class.getName());

    // 全屏标识
    private boolean customViewShown = false;
    private View customView = null;
    private ViewGroup decorView = null;
    private View contentView = null;
    private CustomViewCallback viewCallback = null;


    public FullscreenChromeClient(BridgeHost bridge) {
        super(bridge);
    }

    // 视频播放时调用, 视频full screen 全屏显示视频
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show while one is already up is refused by telling the page its view was
        // hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        if (decorView == null) {
            decorView = (ViewGroup) ((Activity) bridge.getContext()).getWindow().getDecorView();
            if (decorView == null) {
                log.warn("获取decoreView失败");
                return;
            }
        }
        // The first decor child is treated as the content and hidden rather than removed, so
        // restoring it only needs a visibility change.
        contentView = decorView.getChildAt(0);
        contentView.setVisibility(View.GONE);
        decorView.setBackgroundColor(Color.BLACK);
        decorView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        customView = view;
        viewCallback = callback;
        customViewShown = true;
    }

    // 视频播放是调用, quit full screen 退出视频全屏
    @Override
    public void onHideCustomView() {
        if (!customViewShown) {
            return;
        }

        // After a hide, customView and contentView are cleared but decorView and viewCallback stay
        // set.
        if (customView == null || decorView == null || contentView == null) {
            return;
        }

        customView.setVisibility(View.GONE);

        contentView.setVisibility(View.VISIBLE);

        decorView.removeView(customView);
        viewCallback.onCustomViewHidden();
        contentView = null;
        customView = null;
        customViewShown = false;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Null supplies no custom view to show while video loads.
        return null;
    }

}
