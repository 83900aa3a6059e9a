/*
 * Streams one HTTP response body into the owner's target file in buffer-sized chunks. Reads
 * collect in a private Block until it fills or the stream ends. Each chunk is then validated by
 * the owner, written to the file, and reported to the segment manager and the byte counter. Once
 * the stream ends or the attempt stops running, the segment state picks completion, a restart
 * without resume, or error 314. The streams and the connection are released in every case.
 */
package cn.uc.downloadlib.logic;

import cn.uc.downloadlib.util.CommonUtils;
import cn.uc.downloadlib.util.DownloadLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ChunkWriterTask implements Runnable {
    private DownloadTask.Attempt attempt;

    ChunkWriterTask(DownloadTask.Attempt attempt) {
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        final BufferPool.Block buf = new BufferPool.Block();
        int chunkSize = buf.data.length;

        try {
            // FileOutputStream opened this way truncates the file, so writing starts at position 0
            // and buf.start follows the file offset from there.
            outputStream = new FileOutputStream(attempt.owner.targetFile);
            inputStream = attempt.connection.getInputStream();
            // 临时buff的读取位置，在不断的读取网络流过程中，会覆写
            int offset = 0;
            int len = 0;
            long downloadedOffset = 0;//从开始到当前已经下载到的位置
            // 一边读取网络流，一边往本地写文件
            while (attempt.running && len >= 0) {
                // Each read fills the rest of the buffer. With a 256-byte buffer, reads of 100,
                // 100 and 56 bring offset to 256 and trigger one write. A read of -1 falls through
                // to write the partial remainder and then ends the loop.
                len = inputStream.read(buf.data, offset, chunkSize - offset);
                if (len > 0) {
                    if (attempt.owner.trackFirstByte) {
                        long elapsedTime = attempt.owner.statistics.getElapsedTime(attempt.owner.statsKey);
                        attempt.owner.statistics.addLongParam(attempt.owner.statsKey, "GetFirstByteDuration", elapsedTime, false);
                        attempt.owner.markFirstByte(false);
                    }
                    offset += len;
                    if (offset < chunkSize) {
                        continue;
                    }
                } else if (len == 0) {
                    continue;
                }

                // 一块缓冲区满了或网络流已读完，才写本地文件
                if (!attempt.owner.isActive() || !attempt.owner.validateBlock(buf.start, buf.start + offset, buf.data)) {
                    attempt.owner.stopDownload();
                    return;
                }
                outputStream.write(buf.data, 0, offset);
                buf.start += offset;
                buf.end += offset;
                downloadedOffset += offset;
                attempt.owner.segmentManager.setNextOffset(downloadedOffset);
                attempt.owner.onBytesWritten(offset);
                offset = 0;
            }
            if (attempt.owner.segmentManager.isComplete()) {
                attempt.owner.onComplete();
            } else if (attempt.owner.segmentManager.getDownloadedBytes() == 0 && attempt.owner.resumable) {
                // 改为不支持断点续传，从头重新下载
                attempt.owner.setResumable(false);
                attempt.owner.setDownloadedOffset(0);
            } else {
                attempt.owner.notifyError(new DownloadException(314, ""));
            }
        } catch (final Exception e) {
            DownloadLog.errorTrace(e);
            attempt.owner.lastResponseCode = attempt.responseCode;
            // I/O failures are wrapped as code 308; other exceptions, including DownloadException,
            // are reported unchanged.
            if (e instanceof IOException) {
                attempt.owner.notifyError(new DownloadException(308, e));
            } else {
                attempt.owner.notifyError(e);
            }
        } finally {
            CommonUtils.closeQuietly(inputStream);
            CommonUtils.closeQuietly(outputStream);
            attempt.disconnect();
        }
    }
}
