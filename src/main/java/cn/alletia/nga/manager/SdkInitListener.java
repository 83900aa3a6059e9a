/*
 * Init callback that continues an ad load once SDK setup finishes. Success issues the request
 * through AdController.requestAds with the stored properties and callback. Failure logs and
 * reports error 10001 to the properties' listener, not to the load callback.
 */
package cn.alletia.nga.manager;

import cn.alletia.nga.NGASDK;
import cn.alletia.nga.properties.NGAProperties;

final class SdkInitListener implements NGASDK.InitCallback {

    private AdController adController;
    private NGAProperties properties;
    private AdLoadCallback callback;

    SdkInitListener(AdController controller, NGAProperties properties, AdLoadCallback callback) {
        this.adController = controller;
        this.properties = properties;
        this.callback = callback;
    }

    @Override
    public final void success() {
        AdController.requestAds(adController, properties, callback);
    }

    @Override
    public final void fail(Throwable throwable) {
        AdController.logger.error("Fail to init SdkManager throwable=" + throwable.getMessage());
        this.properties.getListener().onErrorAd(10001, "Init SDK Failed");
    }
}
