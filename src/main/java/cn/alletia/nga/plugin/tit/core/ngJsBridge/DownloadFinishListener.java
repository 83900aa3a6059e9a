/*
 * Download callback that reports a "download_success" stat without a URL and does nothing on
 * failure.
 */
package cn.alletia.nga.plugin.tit.core.ngJsBridge;

import cn.alletia.nga.plugin.download.DownloadCallback;
import cn.alletia.nga.stat.report.StatReporter;

final class DownloadFinishListener implements DownloadCallback {
    DownloadFinishListener(DownloadConfirmListener self) {
    }

    @Override
    public final void onSuccess() {
        StatReporter.getInstance().reportTechStat("download_success", null);
    }

    @Override
    public final void onFailure() {
    }
}
