/*
 * Probes the download URL and starts the transfer that fits the response. Each pass of the loop
 * opens a connection and, when resume is enabled, asks for only the first two bytes. A 200 starts
 * a single-stream ChunkWriterTask from offset 0, and a 206 hands over to a partial download.
 * Redirects and refusals tied to resume loop again, with a new URL or without the Range header.
 * Any failure is first offered to handleRecoverableError and fails the task only if that returns
 * false.
 */
package cn.uc.downloadlib.logic;

import cn.uc.downloadlib.parameter.Constant;
import cn.uc.downloadlib.util.CommonUtils;
import cn.uc.downloadlib.util.DownloadLog;
import cn.uc.downloadlib.util.UrlConnectionFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

final class HttpHeadTask implements Runnable {

    private DownloadTask task;

    HttpHeadTask(DownloadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        final DownloadTask.Attempt attempt = task.new Attempt();
        try {
            DownloadLog.debug("Download#DownloadTask - tryDownloadHttpHead called");
            // The counter is tested before it is incremented, so the loop runs exactly
            // maxConnections passes (5 passes for a value of 5), with redirects and retries
            // counted alike.
            for (int redirects = 0; redirects++ < DownloadConfig.getInstance().maxConnections;) {

                attempt.connection = (HttpURLConnection) UrlConnectionFactory.openConnection(attempt.owner.url);
                attempt.owner.statistics.addLongParam(attempt.owner.statsKey, "ConnectCount", 1L, true);
                if (CommonUtils.isHostMapped(attempt.owner.url.getHost())) {
                    attempt.connection.setRequestProperty("Host", attempt.owner.hostHeader);
                }
                if (attempt.owner.resumable) {
                    attempt.applyRequestHeaders(attempt.connection);
                    // The inclusive range 0-1 asks for two bytes; a 206 reply is how range support
                    // is detected.
                    attempt.connection.setRequestProperty("Range", "bytes=0-" + 1);
                } else {
                    attempt.applyRequestHeaders(attempt.connection);
                }
                attempt.responseCode = attempt.connection.getResponseCode();
                DownloadLog.debug("Download#DownloadTask - tryDownloadHttpHead called responseCode:" + attempt.responseCode);

                switch (attempt.responseCode) {
                    case 200:
                        if (!attempt.isAcceptableContentType(attempt.connection.getContentType())) {
                            throw new DownloadException(302, "wrong content type");
                        }
                        task.updateContentLength(attempt.connection.getContentLength());
                        // A saved total size other than 0 must match the server's length, or a
                        // resumed file would mix data from two different files.
                        if (attempt.owner.segmentManager.getTotalSize() != 0 && attempt.owner.segmentManager.getTotalSize() != attempt.owner.contentLength) {
                            throw new DownloadException(309, "saved file length is not match with content length");
                        }
                        // A 200 body starts at byte 0, so earlier segment progress cannot be
                        // reused.
                        attempt.owner.segmentManager.reset();
                        //overwrite resused segment
                        attempt.owner.segmentManager.setTotalSize(attempt.owner.contentLength);
                        DownloadLog.debug("Download#DownloadTask - singleThreadDownload called");
                        task.startDownloadAt(0);
                        if (attempt.owner.listener != null) {
                            attempt.owner.listener.onReceiveFileLength(attempt.owner.taskId, attempt.owner.contentLength);
                        }

                        // After this step the attempts list holds only this attempt, which keeps
                        // the writer's future.
                        if (attempt.owner.attempts == null) {
                            attempt.owner.attempts = new ArrayList<DownloadTask.Attempt>(1);
                        } else {
                            attempt.owner.attempts.clear();
                        }

                        attempt.future = task.submitTask(new ChunkWriterTask(attempt));
                        attempt.owner.attempts.add(attempt);
                        return;

                    case 301:
                    case 302:
                    case 303: {
                        final String location = attempt.connection.getHeaderField("Location");
                        // Location is resolved against the current URL, so relative redirects
                        // work. The HTTPS fallback is set only while none has been recorded yet.
                        attempt.owner.url = new URL(attempt.owner.url, location);
                        final URL httpsUrl = DownloadConfig.getInstance().getHttpsUrl(attempt.owner.url);
                        if (httpsUrl != null && attempt.owner.fallbackUrl == null) {
                            attempt.owner.fallbackUrl = httpsUrl;
                        }
                        DownloadLog.debug("Download#DownloadTask - redirecting to: " + attempt.owner.url.toString());
                        attempt.disconnect();
                        attempt.owner.statistics.addLongParam(attempt.owner.statsKey, "RedirectTimes", 1L, true);
                        break;
                    }

                    case 206:
                        if (!attempt.isAcceptableContentType(attempt.connection.getContentType())) {
                            throw new DownloadException(302, "wrong content type");
                        }
                        task.updateContentLength(attempt.getPartialLength());
                        if (attempt.owner.segmentManager.getTotalSize() != 0 && attempt.owner.segmentManager.getTotalSize() != attempt.owner.contentLength) {
                            throw new DownloadException(309, "saved file length is not match with content length");
                        }
                        attempt.owner.segmentManager.setTotalSize(attempt.owner.contentLength);
                        attempt.startPartialDownload();
                        return;

                    case 202:
                    case 204:
                    case 205:
                        // Resume is turned off, so the next pass repeats the request without the
                        // Range header.
                        task.setResumable(false);
                        attempt.disconnect();
                        break;

                    default:
                        // A resumable task that is not continuing an earlier one retries without
                        // Range. When an existing task is being continued, resume is required, so
                        // this fails with 300.
                        if (attempt.owner.resumable && attempt.owner.createMode != Constant.CreateTaskMode.CONTINUE_TASK) {
                            task.setResumable(false);
                            attempt.disconnect();
                        } else {
                            throw new DownloadException(300, "wrong response code:" + attempt.responseCode);
                        }
                }
            }
            // Reached only when every pass was used up by redirects or retries.
            throw new DownloadException(300, "redirect count over 5,wrong response code:" + attempt.responseCode);
        } catch (final Exception e) {
            DownloadLog.warnTrace(e);
            // failTask runs only when the error is not handled as recoverable, and it is given the
            // last response code seen.
            if (!task.handleRecoverableError(e)) {
                task.failTask(e, attempt.responseCode);
            }
        }

    }
}
