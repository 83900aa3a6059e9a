// Stand-in for Tencent GDT's SDK class SplashAD, which can't be had: a plain 5 s splash with no ad server;
// on the main looper it answers onNoAD when the app or position id is empty, else shows itself in the
// container (onADPresent), ticks every second (onADTick) and ends (onADDismissed) at 0 or on a click of the
// skip view; a click on it answers onADClicked.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SplashAD {

    private static final long DURATION = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ViewGroup container;
    private final SplashADListener listener;
    private final TextView adView;
    private long remaining = DURATION;
    private boolean dismissed;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (remaining <= 0) {
                dismiss();
                return;
            }
            listener.onADTick(remaining);
            remaining -= 1000;
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * This stub ignores fetchDelay and fetches nothing, unlike the real SDK, which loads an ad
     * over the network and reports no-fill through onNoAD.
     */
    public SplashAD(Activity activity, ViewGroup container, View skipView, final String appId, final String posId,
                    SplashADListener listener, int fetchDelay) {
        this.container = container;
        this.listener = listener;
        adView = new TextView(activity);
        adView.setText("广告");
        adView.setGravity(Gravity.CENTER);
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SplashAD.this.listener.onADClicked();
            }
        });
        if (skipView != null) {
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dismissed) {
                    return;
                }
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                    dismissed = true;
                    SplashAD.this.listener.onNoAD(501);
                    return;
                }
                SplashAD.this.container.addView(adView, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                SplashAD.this.listener.onADPresent();
                tick.run();
            }
        });
    }

    private void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        handler.removeCallbacks(tick);
        container.removeView(adView);
        listener.onADDismissed();
    }
}
