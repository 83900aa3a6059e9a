// Stand-in for UC's Apollo player view AutoVideoView, which can't be had: plays no real video; after
// setVideoPath and start it prepares a 5 s player on the main looper (onPrepared), advances its position with
// a Handler and ends with onCompletion; an empty path answers onError. suspend pauses, stopPlayback releases.
package com.UCMobile.Apollo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class AutoVideoView extends View {

    /**
     * Every clip in this stub lasts this fixed 5000 ms, whatever the path, unlike a real player,
     * which reports the length of the actual media.
     */
    private static final int DURATION = 5000;
    private static final int STEP = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SmartMediaPlayer.OnPreparedListener preparedListener;
    private SmartMediaPlayer.OnCompletionListener completionListener;
    private SmartMediaPlayer.OnErrorListener errorListener;
    private String path;
    private SmartMediaPlayer player;
    private boolean prepared;
    private boolean playing;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            SmartMediaPlayer p = player;
            if (!prepared) {
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(p);
                }
            } else {
                p.position = Math.min(p.position + STEP, p.duration);
            }
            if (!playing || p != player) {
                return;
            }
            if (p.position < p.duration) {
                handler.postDelayed(this, STEP);
            } else {
                playing = false;
                if (completionListener != null) {
                    completionListener.onCompletion(p);
                }
            }
        }
    };

    public AutoVideoView(Context context) {
        super(context);
    }

    public void setOnPreparedListener(SmartMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(SmartMediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(SmartMediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setVideoPath(String path) {
        stopPlayback();
        this.path = path;
    }

    public void start() {
        if (playing) {
            return;
        }
        if (TextUtils.isEmpty(path)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        errorListener.onError(new SmartMediaPlayer(0), 1, 0);
                    }
                }
            });
            return;
        }
        if (player == null) {
            player = new SmartMediaPlayer(DURATION);
            prepared = false;
        }
        playing = true;
        handler.postDelayed(step, prepared ? STEP : 0);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void suspend() {
        playing = false;
        handler.removeCallbacks(step);
    }

    public void stopPlayback() {
        suspend();
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
