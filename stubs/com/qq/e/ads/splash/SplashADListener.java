// Stand-in for Tencent GDT's SDK interface SplashADListener, which can't be had: the splash ad's callbacks.
package com.qq.e.ads.splash;

public interface SplashADListener {

    void onADDismissed();

    void onNoAD(int errorCode);

    void onADPresent();

    void onADClicked();

    void onADTick(long millisUntilFinished);
}
