/*
 * Callback told how a download ended, with success or failure.
 */
package cn.alletia.nga.plugin.download;

public interface DownloadCallback {

    void onSuccess();

    void onFailure();
}
