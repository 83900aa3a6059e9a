/*
 * Shared entry point that starts at most one APK download at a time. A downloading flag turns away
 * new calls until the wrapped callback clears it on success or on failure.
 */
package cn.alletia.nga.plugin.download;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class ApkDownloader {

    private static ApkDownloader instance;

    private ApkDownloadTask task;

    boolean downloading = false;

    public static ApkDownloader getInstance() {
        // The instance is created lazily, on the first call.
        if (instance == null) {
            instance = new ApkDownloader();
        }
        return instance;
    }

    public final void startDownload(Context context, String url, DownloadCallback downloadCallback) {

        if (downloading) {
            return;
        }

        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        String fileName = "/nga_game.apk";
        final File apkFile = new File(path + fileName);
        // The adapter clears the flag before it notifies the caller, and on failure it also
        // deletes the file.
        DownloadCallback callback = new DownloadCallbackAdapter(this, downloadCallback, apkFile);
        this.task = new ApkDownloadTask(context, callback);
        // With no result receiver, outcomes reach the caller only through the callback.
        this.task.setResultReceiver(null);
        this.task.execute(url);
        // Set after execute, and reset only by the adapter.
        downloading = true;
    }

}
