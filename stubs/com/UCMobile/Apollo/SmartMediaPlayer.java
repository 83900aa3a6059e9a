// Stand-in for UC's Apollo player class SmartMediaPlayer, which can't be had: the state of one playback
// (duration and position in ms, advanced by AutoVideoView); after release it throws IllegalStateException.
package com.UCMobile.Apollo;

public class SmartMediaPlayer {

    final int duration;
    int position;
    private boolean released;

    SmartMediaPlayer(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        checkState();
        return duration;
    }

    public int getCurrentPosition() {
        checkState();
        return position;
    }

    public void release() {
        released = true;
    }

    private void checkState() {
        if (released) {
            throw new IllegalStateException("player released");
        }
    }

    public interface OnPreparedListener {
        void onPrepared(SmartMediaPlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(SmartMediaPlayer player);
    }

    public interface OnErrorListener {
        boolean onError(SmartMediaPlayer player, int what, int extra);
    }
}
