/*
 * Outcome of one ad load, created per request by AdController.
 */
package cn.alletia.nga.manager;

/**
 * 广告加载结果回调
 */
interface AdLoadCallback {
    void onSuccess();

    void onError(Throwable throwable);
}
