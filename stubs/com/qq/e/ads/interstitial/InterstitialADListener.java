// Stand-in for Tencent GDT's SDK interface InterstitialADListener, which can't be had: the interstitial's callbacks.
package com.qq.e.ads.interstitial;

public interface InterstitialADListener {

    void onADReceive();

    void onNoAD(int errorCode);

    void onADOpened();

    void onADExposure();

    void onADClicked();

    void onADLeftApplication();

    void onADClosed();
}
