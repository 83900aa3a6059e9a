/*
 * Ad lifecycle callbacks: readiness delivers a controller, and errors deliver a code and a
 * message.
 */
package cn.alletia.nga.properties;

/**
 * 广告监听器
 */
public interface NGAdListener {
    void onReadyAd(NGAdController controller);

    void onShowAd();

    void onClickAd();

    void onCloseAd();

    void onErrorAd(int code, String msg);
}
