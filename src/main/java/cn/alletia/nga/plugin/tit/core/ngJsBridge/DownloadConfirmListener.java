/*
 * Starts the APK download once the user confirms the download dialog shown off Wi-Fi.
 */
package cn.alletia.nga.plugin.tit.core.ngJsBridge;

import android.content.DialogInterface;

import cn.alletia.nga.plugin.download.ApkDownloader;
import cn.alletia.nga.plugin.download.DownloadCallback;
import cn.alletia.nga.plugin.tit.core.BridgeHost;

final class DownloadConfirmListener implements DialogInterface.OnClickListener {
    private BridgeHost host;
    private String url;
    private DownloadCallback callback;

    DownloadConfirmListener(BridgeHost h, String u, DownloadCallback c) {
        this.host = h;
        this.url = u;
        this.callback = c;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog is closed before the download starts, using the host's context and the
        // callback given at construction.
        dialog.dismiss();

        ApkDownloader.getInstance().startDownload(host.getContext(), url, callback);

    }
}
