// Stand-in for Tencent GDT's SDK class InterstitialAD, which can't be had: a plain interstitial with no ad server;
// loadAD answers on the main looper (onNoAD when the app or position id is empty, else onADReceive), show pops a
// dialog (onADOpened, onADExposure; a click on it onADClicked) and its dismissal answers onADClosed.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class InterstitialAD {

    private final Activity activity;
    private final String appId;
    private final String posId;
    private InterstitialADListener listener;
    private Dialog dialog;

    public InterstitialAD(Activity activity, String appId, String posId) {
        this.activity = activity;
        this.appId = appId;
        this.posId = posId;
    }

    public void setADListener(InterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                    listener.onNoAD(501);
                } else {
                    listener.onADReceive();
                }
            }
        });
    }

    public void show() {
        if (dialog != null) {
            return;
        }
        TextView content = new TextView(activity);
        content.setText("广告");
        content.setGravity(Gravity.CENTER);
        content.setMinimumHeight(300);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClicked();
            }
        });
        dialog = new Dialog(activity);
        dialog.setContentView(content);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialog = null;
                listener.onADClosed();
            }
        });
        dialog.show();
        listener.onADOpened();
        listener.onADExposure();
    }

    public void closePopupWindow() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
