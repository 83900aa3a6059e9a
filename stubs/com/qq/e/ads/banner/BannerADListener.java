// Stand-in for Tencent GDT's SDK interface BannerADListener, which can't be had: the banner's callbacks.
package com.qq.e.ads.banner;

public interface BannerADListener {

    void onNoAD(int errorCode);

    void onADReceiv();

    void onADExposure();

    void onADClicked();

    void onADLeftApplication();

    void onADOpenOverlay();

    void onADCloseOverlay();

    void onADClosed();
}
