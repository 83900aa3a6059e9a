/*
 * Wraps a caller's init callback so that the SdkManager's initState is updated before the caller
 * hears the result. Success sets INITIALIZED, and failure sets UNINITIALIZED so init can be tried
 * again. A null caller callback only updates the state.
 */
package cn.alletia.nga.manager;

import cn.alletia.nga.NGASDK;

/**
 * 初始化回调包装器
 */
final class InitCallbackWrapper implements NGASDK.InitCallback {

    private SdkManager manager;
    private NGASDK.InitCallback callback;

    InitCallbackWrapper(SdkManager manager, NGASDK.InitCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void success() {
        this.manager.initState = SdkManager.InitState.INITIALIZED;
        if (callback != null) {
            callback.success();
        }
    }

    @Override
    public final void fail(Throwable throwable) {
        this.manager.initState = SdkManager.InitState.UNINITIALIZED;
        if (callback != null) {
            callback.fail(throwable);
        }

    }
}
