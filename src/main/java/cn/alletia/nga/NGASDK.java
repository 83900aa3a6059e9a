/*
 * Public contract of the SDK. The host app gets an instance from the factory, calls init with its
 * Application and app id, then calls loadAd for each placement; isDebugMode reports whether the
 * host is debuggable.
 */
package cn.alletia.nga;

import android.app.Application;

import cn.alletia.nga.properties.NGAProperties;

/**
 * SDK入口：宿主应用通过 {@link NGASDKFactory#getNGASDK()} 获取
 */
public interface NGASDK {

    /**
     * 初始化SDK
     */
    void init(Application application, String appId, InitCallback callback);

    /**
     * 请求并展示广告
     */
    void loadAd(NGAProperties properties);

    /**
     * 宿主应用是否为可调试版本
     */
    boolean isDebugMode();

    /**
     * 初始化回调
     */
    interface InitCallback {
        void success();

        void fail(Throwable throwable);
    }
}
