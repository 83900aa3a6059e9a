/*
 * Wraps a caller's callback so the downloader's busy flag is cleared before the call is passed on.
 * On failure it also deletes the partly written file.
 */
package cn.alletia.nga.plugin.download;

import java.io.File;

final class DownloadCallbackAdapter implements DownloadCallback {

    private ApkDownloader owner;
    private DownloadCallback callback;
    private File apkFile;

    DownloadCallbackAdapter(ApkDownloader owner, DownloadCallback callback, File apkFile) {
        this.owner = owner;
        this.callback = callback;
        this.apkFile = apkFile;
    }

    @Override
    public void onSuccess() {
        owner.downloading = false;
        callback.onSuccess();
    }

    @Override
    public void onFailure() {
        // The file is deleted before the caller hears of the failure.
        apkFile.delete();
        owner.downloading = false;
        callback.onFailure();
    }
}
