// Stand-in for Tencent GDT's SDK class BannerView, which can't be had: a plain banner with no ad server;
// loadAD answers on the main looper (onNoAD when the app or position id is empty, else onADReceiv), the ad is
// exposed once it is shown, reloaded every refresh seconds while attached, and a click or its close child
// answer onADClicked / onADClosed.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String appId;
    private final String posId;
    private final TextView closeView;
    private BannerADListener listener;
    private int refresh;
    private boolean unexposed;

    private final Runnable load = new Runnable() {
        @Override
        public void run() {
            if (listener == null) {
                return;
            }
            // In this stub, an empty id is the only way to get no ad, and any other ids get an ad
            // on every load; the real SDK asks its ad server, which can answer with no ad even for
            // valid ids.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                listener.onNoAD(501);
                return;
            }
            unexposed = true;
            listener.onADReceiv();
            checkExposure();
            if (refresh > 0 && isAttachedToWindow()) {
                handler.postDelayed(this, refresh * 1000L);
            }
        }
    };

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        this.appId = appId;
        this.posId = posId;
        setMinimumHeight((int) (size.heightDp * activity.getResources().getDisplayMetrics().density));
        TextView content = new TextView(activity);
        content.setText("广告");
        content.setGravity(Gravity.CENTER);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        closeView = new TextView(activity);
        closeView.setText("×");
        closeView.setVisibility(GONE);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(load);
                setVisibility(GONE);
                if (listener != null) {
                    listener.onADClosed();
                }
            }
        });
        addView(closeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onADClicked();
                }
            }
        });
    }

    public void setRefresh(int seconds) {
        refresh = seconds;
    }

    public void setShowClose(boolean show) {
        closeView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setADListener(BannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        handler.removeCallbacks(load);
        handler.post(load);
    }

    private void checkExposure() {
        if (unexposed && listener != null && isShown()) {
            unexposed = false;
            listener.onADExposure();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        checkExposure();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        checkExposure();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(load);
        super.onDetachedFromWindow();
    }
}
