/*
 * Reports download success or failure as a stat tagged with the download URL; on success it also
 * sends the feedback URLs from the page's "finish" array.
 */
package cn.alletia.nga.plugin.tit.core.ngJsBridge;

import org.json.JSONArray;

import cn.alletia.nga.channel.UrlSender;
import cn.alletia.nga.plugin.download.DownloadCallback;
import cn.alletia.nga.stat.report.StatReporter;

final class FileDownloadCallback implements DownloadCallback {
    private String callbackUrl;
    private JSONArray finishUrls;

    FileDownloadCallback(String url, JSONArray feedback) {
        callbackUrl = url;
        finishUrls = feedback;
    }

    @Override
    public final void onSuccess() {
        StatReporter.getInstance().reportTechStat("download_success", callbackUrl);
        // finishUrls is null when the page gave no "finish" array, and it is passed on as is.
        UrlSender.sendUrlsFromJson(finishUrls);
    }

    @Override
    public final void onFailure() {
        StatReporter.getInstance().reportTechStat("download_fail", callbackUrl);
    }
}
