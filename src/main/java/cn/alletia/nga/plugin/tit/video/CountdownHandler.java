/*
 * Updates the "广告 Ns" countdown label. onPrepared sends the first message with what 1, and each
 * message posts the next one 1000 ms later until the remaining time rounds to zero.
 */
package cn.alletia.nga.plugin.tit.video;

import android.os.Handler;
import android.os.Message;

/**
 * 标准广告倒计时
 *
 */
final class CountdownHandler extends Handler {

    private VideoAdActivity owner;

    CountdownHandler(VideoAdActivity activity) {
        super();
        owner = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                try {
                    int currentPosition = owner.player.getCurrentPosition();
                    // Remaining seconds are computed from the player. For example, a duration of
                    // 15000 ms at position 4400 ms gives 10.6, which Math.rint turns into 11, so
                    // the label reads "广告 11s". Math.rint rounds halves to even, so 2.5 becomes 2.
                    float time = (owner.player.getDuration() - currentPosition) / 1000.0f;
                    int num = (int) Math.rint(time);
                    owner.countdownText.setText("广告 " + num + "s");
                    // When the count reaches 0, nothing further is scheduled, so "广告 0s" is the
                    // last label shown.
                    if (num > 0) {
                        Message next = owner.handler.obtainMessage(1);
                        owner.handler.sendMessageDelayed(next, 1000);
                    }
                } catch (IllegalStateException e) {
                    VideoAdActivity.LOG.error("VideoAdActivity", e.getMessage());
                }
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
