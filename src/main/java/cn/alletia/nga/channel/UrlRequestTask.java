/*
 * A scheduled task that sends one GET request to a URL and reports the outcome as a tech stat.
 */
package cn.alletia.nga.channel;

import java.net.HttpURLConnection;
import java.net.URL;

import cn.brivovia.library.task.scheduler.PriorityTask;
import cn.alletia.nga.stat.report.StatReporter;

/**
 * Created and submitted by UrlSender, which also supplies the logger used here.
 */
final class UrlRequestTask extends PriorityTask {

    private String url;
    private int timeoutMs;

    UrlRequestTask(int taskType, String url, int timeoutMs) {
        super(taskType);
        this.url = url;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final void run() {
        HttpURLConnection conn = null;
        try {
            URL httpUrl = new URL(this.url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            // timeoutMs limits only the connect phase; no read timeout is set.
            conn.setConnectTimeout(this.timeoutMs);
            conn.setRequestMethod("GET");
            int responseCode = conn.getResponseCode();
            // Only 200 counts as success; any other code, including other 2xx codes, is reported
            // as feedback_fail with the code attached.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 上报
                StatReporter.getInstance().reportTechStat("feedback_success", url);
            } else {
                // 上报
                StatReporter.getInstance().reportTechStat("feedback_fail", url, "ResponseCode=" + responseCode);
            }
            UrlSender.logger.debug("sendGETRequest responseCode=%d, url=%s", responseCode, url);
        } catch (Exception e) {
            UrlSender.logger.warn(e);
            StatReporter.getInstance().reportTechStat("feedback_fail", url, "Exception=" + e.getMessage());
        } finally {
            // The connection is closed in finally; the response body is never read.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
