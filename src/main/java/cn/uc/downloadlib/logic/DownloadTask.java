/*
 * Runs one file download through start, stop, retry, failure and completion, and each start opens
 * a new run. The attempts list doubles as the run's token, and submitTask together with the RUN
 * thread-local lets queued or running work notice that a newer start replaced it. Ranged
 * connections fill BufferPool blocks and post writeBlocks to a file-IO looper, which writes them
 * under the task lock, marks them done, saves the .dat and detects completion. Errors go through
 * handleRecoverableError, which either schedules a delayed retry or hands off to failTask. The
 * listener hears of state changes after the lock is released.
 */
package cn.uc.downloadlib.logic;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.uc.downloadlib.parameter.Constant;
import cn.uc.downloadlib.parameter.ITaskStateEvent;
import cn.uc.downloadlib.parameter.ServerResourceParam;
import cn.uc.downloadlib.parameter.TaskInfo;
import cn.uc.downloadlib.parameter.TaskParamExtra;
import cn.uc.downloadlib.util.CommonUtils;
import cn.uc.downloadlib.util.DownloadLog;
import cn.uc.downloadlib.util.DownloadStat;
import cn.uc.downloadlib.util.DownloadUtils;
import cn.uc.downloadlib.util.SpeedMeter;
import cn.uc.downloadlib.util.UrlConnectionFactory;
import cn.uc.downloadlib.util.WorkerLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One download: a first request (HttpHeadTask), then either the whole file from 0 (ChunkWriterTask)
 * or ranged segments over several connections, written by offset on the file-IO looper.
 * Progress is kept in the ".dat" file beside the target file, so a stopped task resumes.
 */
public final class DownloadTask {
    /**
     * Source of the per-start statistics key, so each run's numbers are recorded separately. It is
     * shared by every task.
     */
    private static final AtomicLong STATS_KEYS = new AtomicLong();
    /** the run (its attempts) whose work this worker thread does: a stopped run's work does not act after the next start */
    private static final ThreadLocal<List<Attempt>> RUN = new ThreadLocal<List<Attempt>>();

    /**
     * Optional looper for file writes. When it is unset or cleared, fileIOLooper falls back to
     * WorkerLooper.
     */
    public WeakReference fileIOLooperRef;
    public long taskId;
    /**
     * Current request address: the first server resource or the original url, possibly swapped for
     * its no-DNS form at start or for fallbackUrl after retries.
     */
    URL url;
    /**
     * Https form from DownloadConfig. It is used once, when retries on url run out, and then
     * cleared.
     */
    URL fallbackUrl;
    /**
     * Host of the url before any no-DNS swap. It is sent as the Host header when the requested
     * host is mapped.
     */
    String hostHeader;
    final DownloadStat statistics = DownloadStat.getInstance();
    /**
     * Key of the current run's statistics, renewed on each start.
     */
    long statsKey;
    volatile boolean resumable = true;
    SegmentManager segmentManager = new SegmentManager(DownloadConfig.getInstance().segmentSize);
    long contentLength;
    final ITaskStateEvent listener;
    /**
     * Replaced by a new list on every start. Its identity is the run token that submitTask, ownRun
     * and inCurrentRun compare.
     */
    volatile List<Attempt> attempts;
    /**
     * CONTINUE_TASK after prepare found usable progress, otherwise NEW_TASK.
     */
    Constant.CreateTaskMode createMode = Constant.CreateTaskMode.NEW_TASK;
    final String targetFile;
    /**
     * Set when writing starts and cleared by the first byte read, so the first-byte time is
     * recorded once per start.
     */
    volatile boolean trackFirstByte;
    /**
     * Response code of the attempt whose error was last reported. notifyError passes it on to
     * failTask.
     */
    int lastResponseCode;

    private final String originalUrl;
    private final TaskParamExtra extra;
    private final List<ServerResourceParam> resources = new ArrayList<ServerResourceParam>();
    private String userAgent;
    private List contentTypeBlacklist;
    private volatile Constant.TaskState state = Constant.TaskState.TASK_CREATED;
    /**
     * True while a retry waits. It makes isActive false, so writes and errors from the old
     * attempts are ignored.
     */
    private volatile boolean retrying;
    /**
     * Retries made on the current url. It is reset on start and when switching to the fallback.
     */
    private int retryCount;
    private DownloadCfgFile cfgFile;
    /**
     * The ranged download's open target file. It is null outside startPartialDownload's path and
     * after closeFile.
     */
    private RandomAccessFile raf;
    private Handler ioHandler;
    private Runnable blockWriter;
    /**
     * Future of the first request, which stop cancels with interrupt.
     */
    private Future head;
    private final SpeedMeter speedMeter = new SpeedMeter();
    private final DiskSpaceChecker diskSpaceChecker = new DiskSpaceChecker();

    public DownloadTask(String url, String targetFile, TaskParamExtra extra, ITaskStateEvent listener) {
        this.originalUrl = url;
        this.targetFile = targetFile;
        this.extra = extra;
        this.listener = listener;
    }

    /** turns an old ".cfg" or sqlite record of this download into its ".dat" */
    public void init() {
        String dat = targetFile + DownloadCfgFile.NEW_DOWNLOAD_CFG_FILE_EXT;
        // With a .dat already present, nothing changes. Otherwise a new .dat is filled from the
        // old .cfg or, failing that, from an sqlite record for originalUrl, and it is deleted when
        // neither is found. A null from newDownloadCfgFile also returns early.
        DownloadCfgFile old = DownloadCfgFile.exists(dat) ? null : DownloadCfgFile.newDownloadCfgFile(dat);
        if (old == null) {
            return;
        }
        if (old.tryRecoverFromOldCfg(targetFile + DownloadCfgFile.OLD_DOWNLOAD_CFG_FILE_EXT)
                || old.tryRecoverFromSQLite(originalUrl)) {
            old.url = originalUrl;
            old.saveCfgData();
            old.close();
        } else {
            old.delete();
        }
    }

    /** loads the ".dat" progress, if any, to resume from it */
    public synchronized void prepare() {
        // Each call starts from a fresh SegmentManager and NEW_TASK, so state left from an earlier
        // run cannot mix in.
        segmentManager = new SegmentManager(DownloadConfig.getInstance().segmentSize);
        createMode = Constant.CreateTaskMode.NEW_TASK;
        if (cfgFile != null) {
            // Closes the handle from an earlier prepare or saveCfg before replacing it.
            cfgFile.close();
        }
        cfgFile = DownloadCfgFile.loadDownloadCfgFile(targetFile + DownloadCfgFile.NEW_DOWNLOAD_CFG_FILE_EXT);
        // Progress is reused only when the .dat parses and the target file still exists. Requests
        // then resume at its saved offset, and the segments it lists as unfinished are queued
        // again.
        if (cfgFile != null && cfgFile.loadCfgData() && new File(targetFile).exists()) {
            DownloadLog.debug("resume " + cfgFile);
            contentLength = cfgFile.filesize;
            segmentManager.setTotalSize(cfgFile.filesize);
            segmentManager.setNextOffset(cfgFile.lastRequestRangeOffset);
            segmentManager.addPendingSegments(cfgFile.downloadingSegments);
            createMode = Constant.CreateTaskMode.CONTINUE_TASK;
        }
    }

    /** starts the task; for a running task it records the new network type only */
    public void start(int networkType) {
        boolean started = false;
        List<Attempt> run;
        // All run fields are reset together under the lock, so a concurrent stop or error sees
        // either the old run or the complete new one.
        synchronized (this) {
            if (!isRunning()) {
                state = Constant.TaskState.TASK_RUNNING;
                retrying = false;
                retryCount = 0;
                resumable = true;
                // A new list makes every queued or running piece of the previous run stale.
                attempts = new CopyOnWriteArrayList<Attempt>();
                speedMeter.reset();
                statsKey = STATS_KEYS.incrementAndGet();
                statistics.startStat(statsKey);
                // The first server resource, when present, overrides the url given at
                // construction. A malformed url leaves url null.
                url = toUrl(resources.isEmpty() ? originalUrl : resources.get(0).mUrl);
                fallbackUrl = DownloadConfig.getInstance().getHttpsUrl(url);
                URL noDnsUrl = DownloadConfig.getInstance().getNoDnsUrl(url);
                // The host is taken before the no-DNS swap, so requests to the mapped address
                // still name the original host.
                hostHeader = url == null ? null : url.getHost();
                if (noDnsUrl != null) {
                    url = noDnsUrl;
                }
                started = true;
            }
            run = attempts;
            // Recorded on every call, including calls on an already running task, under the
            // current run's key.
            statistics.addLongParam(statsKey, "NetworkType", networkType, false);
        }
        if (started) {
            // The listener is called outside the lock. The run is then checked again, because a
            // stop, or a stop and a new start, may have happened meanwhile; only the same live run
            // submits its first request.
            notifyState(Constant.TaskState.TASK_RUNNING, 0);
            synchronized (this) {
                if (isRunning() && attempts == run) {
                    head = submitTask(new HttpHeadTask(this), run);
                }
            }
        }
    }

    public void stop() {
        synchronized (this) {
            // Stopping a task that is not running does nothing and sends no event.
            if (!isRunning()) {
                return;
            }
            state = Constant.TaskState.TASK_STOPPED;
            if (head != null) {
                // Interrupts the first request if it is still queued or running.
                head.cancel(true);
            }
            stopDownload();
            // When a ranged file is open, its progress is saved into the .dat before closing, so
            // the next start can resume.
            closeFile(true);
            statistics.stopStat(statsKey);
        }
        notifyState(Constant.TaskState.TASK_STOPPED, 0);
    }

    public synchronized void release() {
        if (cfgFile != null) {
            cfgFile.close();
            cfgFile = null;
        }
    }

    /** drops the resume progress (".dat"); the next start downloads from 0 */
    public void reset() {
        // stop saves progress first. release then drops the .dat handle, so a later saveCfg
        // creates a fresh file instead of reusing it.
        stop();
        synchronized (this) {
            release();
            CommonUtils.deleteFile(targetFile + DownloadCfgFile.NEW_DOWNLOAD_CFG_FILE_EXT);
        }
    }

    public boolean isRunning() {
        return state == Constant.TaskState.TASK_RUNNING;
    }

    /**
     * Taken under the lock, so the fields describe one moment of the task.
     */
    public synchronized void fillTaskInfo(TaskInfo info) {
        info.mFileName = targetFile;
        info.mTaskState = state;
        info.mFileLength = contentLength;
        info.mDownloadedSize = segmentManager.getDownloadedBytes();
        info.mSpeed = speedMeter.getSpeed();
    }

    public void fillStat(Map map) {
        statistics.fillReport(statsKey, map);
    }

    public synchronized void addServerResource(ServerResourceParam res) {
        resources.add(res);
    }

    public synchronized void removeServerResource(Constant.ResourceType type) {
        // Walks backwards, so removing an element does not shift an unvisited one past the index.
        for (int i = resources.size() - 1; i >= 0; i--) {
            if (resources.get(i).mResType == type) {
                resources.remove(i);
            }
        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setContentTypeBlacklist(List contentTypeBlacklist) {
        this.contentTypeBlacklist = contentTypeBlacklist;
    }

    /**
     * Work submitted from a worker stays in that worker's run, even after a newer start.
     */
    Future submitTask(Runnable runnable) {
        return submitTask(runnable, ownRun());
    }

    /** runs the work as the given run's: once the next run starts, that work no longer begins or acts */
    private Future submitTask(final Runnable runnable, final List<Attempt> run) {
        return DownloadUtils.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // Checked only when the work begins. Work already running is halted by
                // stopDownload and the isActive checks instead.
                if (run != attempts) {
                    return;
                }
                // Lets nested submissions and Attempt constructors on this thread join the same
                // run.
                RUN.set(run);
                try {
                    runnable.run();
                } finally {
                    // Executor threads are reused, so the run must not leak into unrelated work.
                    RUN.remove();
                }
            }
        });
    }

    /** the caller's run: its worker thread's, else (the caller's own thread) the current one */
    private List<Attempt> ownRun() {
        List<Attempt> run = RUN.get();
        return run != null ? run : attempts;
    }

    /** the caller works for the current run (not a stopped one that another start replaced) */
    private boolean inCurrentRun() {
        return ownRun() == attempts;
    }

    boolean isActive() {
        // The gate for writing and reporting. It is false once the task is stopped, completed or
        // failed, while a retry waits, and for a replaced run's work.
        return state == Constant.TaskState.TASK_RUNNING && !retrying && inCurrentRun();
    }

    void updateContentLength(long length) {
        contentLength = length;
        // Overwrites the FileSize statistic of the current run.
        statistics.addLongParam(statsKey, "FileSize", length, false);
    }

    void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    void markFirstByte(boolean track) {
        trackFirstByte = track;
    }

    /** checks the disk space for the rest of the file from offset, before writing */
    void startDownloadAt(long offset) throws DownloadException {
        File dir = new File(targetFile).getAbsoluteFile().getParentFile();
        // Needs room for the bytes not yet written. For example, a 100 MB file resumed at 40 MB
        // needs 60 MB free.
        if (!diskSpaceChecker.hasEnoughSpace(dir, contentLength - offset)) {
            throw new DownloadException(307, "not enough space");
        }
        // Checked after the space check, so a stop during that check ends the download with code
        // 399.
        if (!isActive()) {
            throw new DownloadException(399, "task stopped");
        }
        // Arms the one-time first-byte timing for this start.
        markFirstByte(true);
    }

    /** restarts the download from offset (the whole-file path restarting from 0) */
    void setDownloadedOffset(long offset) {
        segmentManager.setNextOffset(offset);
        // The new first request is submitted in the caller's run, and only while the task is
        // active.
        if (isActive()) {
            submitTask(new HttpHeadTask(this));
        }
    }

    void onBytesWritten(int count) {
        // Feeds the speed that fillTaskInfo reports.
        speedMeter.addBytes(count);
    }

    /** the head block must match the caller's head md5, when one is given */
    boolean validateBlock(long start, long end, byte[] data) {
        // Only the block starting at offset 0 is checked, over its filled length end - start, and
        // the comparison ignores case. With no extra or an empty headMd5, every block passes.
        if (start != 0 || extra == null || TextUtils.isEmpty(extra.headMd5)
                || extra.headMd5.equalsIgnoreCase(DownloadUtils.md5(data, 0, (int) (end - start)))) {
            return true;
        }
        // A mismatch fails the task with code 315, and false tells the caller to drop the block.
        failTask(new DownloadException(315, "head md5 mismatch"), lastResponseCode);
        return false;
    }

    synchronized void stopDownload() {
        // Stops only the caller's run. Called from a worker of a replaced run, it leaves the
        // current run's attempts alone.
        List<Attempt> run = ownRun();
        if (run != null) {
            for (Attempt attempt : run) {
                // Cleared first, so loops and catch blocks treat the cancel and disconnect below
                // as a stop rather than an error.
                attempt.running = false;
                if (attempt.future != null) {
                    attempt.future.cancel(true);
                }
                // Disconnecting unblocks a socket read, which interruption alone does not end.
                attempt.disconnect();
            }
        }
    }

    void onComplete() {
        synchronized (this) {
            // The state change under the lock makes a second completion call return here.
            if (!isActive()) {
                return;
            }
            state = Constant.TaskState.TASK_COMPLETED;
            stopDownload();
            // No save is needed, because the .dat is deleted next and a finished download needs no
            // resume.
            closeFile(false);
            if (cfgFile != null) {
                cfgFile.delete();
                cfgFile = null;
            }
            statistics.stopStat(statsKey);
        }
        notifyState(Constant.TaskState.TASK_COMPLETED, 0);
    }

    void notifyError(Exception e) {
        if (!handleRecoverableError(e)) {
            failTask(e, lastResponseCode);
        }
    }

    /**
     * Retries IO errors up to maxRetryCount, then once more from the https fallback url.
     * @return true if handled (retrying, or the task is no longer active)
     */
    boolean handleRecoverableError(Exception e) {
        // Errors that are not a DownloadException count as code 0.
        int code = e instanceof DownloadException ? ((DownloadException) e).errorCode : 0;
        synchronized (this) {
            // Errors from stopped, retrying or replaced work are swallowed as handled.
            if (!isActive()) {
                return true;
            }
            // Only IOExceptions and codes 308 (how writeBlocks wraps write errors) and 314
            // (connection closed early) are retried.
            if (!(e instanceof IOException) && code != 308 && code != 314) {
                return false;
            }
            // With maxRetryCount 3, errors one to three retry on url. The fourth switches to
            // fallbackUrl and counts as its first retry. After three retries there, with no
            // fallback left, the seventh error is not handled and the task fails.
            if (retryCount >= DownloadConfig.getInstance().maxRetryCount) {
                if (fallbackUrl == null) {
                    return false;
                }
                url = fallbackUrl;
                fallbackUrl = null;
                retryCount = 0;
            }
            retryCount++;
            statistics.addLongParam(statsKey, "RetryCount", 1L, true);
            // From here isActive is false, so other attempts' errors land in the check above and
            // their writes stop.
            retrying = true;
            stopDownload();
            // Saves the ranged progress, so prepare below resumes from the .dat.
            closeFile(true);
        }
        // Submitted into the caller's run, so a newer start makes it skip or return.
        submitTask(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(DownloadConfig.getInstance().retryIntervalMs);
                } catch (InterruptedException ie) {
                    return;
                }
                synchronized (DownloadTask.this) {
                    // A stop, a failure, or a newer start (which also clears retrying) during the
                    // wait cancels this retry.
                    if (!retrying || !isRunning() || !inCurrentRun()) {
                        return;
                    }
                    retrying = false;
                    // prepare rebuilds SegmentManager from the .dat just saved.
                    prepare();
                }
                // Runs directly on this worker thread, outside the lock; the thread already
                // carries this run.
                new HttpHeadTask(DownloadTask.this).run();
            }
        });
        return true;
    }

    void failTask(Exception e, int responseCode) {
        // Errors without their own code map to 308 for IO and 399 otherwise.
        int code = e instanceof DownloadException ? ((DownloadException) e).errorCode
                : e instanceof IOException ? 308 : 399;
        synchronized (this) {
            // Only the current, still-running run can fail the task. Unlike isActive, this does
            // not check retrying.
            if (!isRunning() || !inCurrentRun()) {
                return;
            }
            state = Constant.TaskState.TASK_FAILED;
            stopDownload();
            closeFile(true);
            statistics.addLongParam(statsKey, "ErrorCode", code, false);
            statistics.addLongParam(statsKey, "ResponseCode", responseCode, false);
            statistics.stopStat(statsKey);
        }
        // Logging and the event happen after the lock is released.
        DownloadLog.warn("task " + taskId + " failed: " + code + " " + e);
        notifyState(Constant.TaskState.TASK_FAILED, code);
    }

    private void notifyState(Constant.TaskState newState, int errorCode) {
        // Every caller in this class invokes this after leaving its synchronized block.
        if (listener != null) {
            listener.onTaskStateChanged(taskId, newState, errorCode);
        }
    }

    /** closes the ranged download's file, saving its progress first if asked */
    private synchronized void closeFile(boolean save) {
        // Only the ranged path opens raf, so the whole-file path saves nothing here.
        if (raf == null) {
            return;
        }
        if (save) {
            saveCfg();
        }
        CommonUtils.closeQuietly(raf);
        raf = null;
    }

    private void saveCfg() {
        // The .dat is created on the first save and kept open for later ones.
        if (cfgFile == null) {
            cfgFile = DownloadCfgFile.newDownloadCfgFile(targetFile + DownloadCfgFile.NEW_DOWNLOAD_CFG_FILE_EXT);
        }
        if (cfgFile != null) {
            // Records the url in use, which may be a no-DNS or a fallback address.
            cfgFile.url = url.toString();
            cfgFile.filesize = contentLength;
            // nextOffset and the unfinished segments are what prepare reads back to resume.
            cfgFile.lastRequestRangeOffset = segmentManager.getNextOffset();
            cfgFile.downloadingSegments = segmentManager.getSortedSegments();
            cfgFile.setDownloadExtraInfo(extra);
            cfgFile.saveCfgData();
        }
    }

    /** on the file-IO looper: writes the filled blocks by offset */
    private void writeBlocks(BufferPool pool, RandomAccessFile file) {
        List<BufferPool.Block> blocks = pool.drainBlocks(0);
        // Blocks are sorted by start offset, so the file is written front to back.
        Collections.sort(blocks, new BlockOffsetComparator(this));
        Exception error = null;
        boolean complete = false;
        // Each write is gated by isActive and by file still being raf. A stop, retry or new
        // partial download closes or replaces raf, so a writer posted for the old file writes
        // nothing.
        synchronized (this) {
            try {
                for (BufferPool.Block block : blocks) {
                    if (isActive() && file == raf) {
                        file.seek(block.start);
                        file.write(block.data, 0, (int) block.length());
                        // Only written ranges are removed from the waiting segments.
                        segmentManager.removeWaiting(new Segment(block.start, block.end));
                        onBytesWritten((int) block.length());
                    }
                }
                if (isActive() && file == raf && !blocks.isEmpty()) {
                    // Progress is saved once per batch, after its writes, and then completion is
                    // checked.
                    saveCfg();
                    complete = segmentManager.isComplete();
                }
            } catch (IOException e) {
                error = new DownloadException(308, e);
            }
        }
        // Blocks go back to the pool whether they were written, skipped or failed.
        for (BufferPool.Block block : blocks) {
            pool.recycleBlock(block);
        }
        // Error and completion handling run outside the lock, because both take the lock again and
        // notify the listener.
        if (error != null) {
            notifyError(error);
        } else if (complete) {
            onComplete();
        }
    }

    private Looper fileIOLooper() {
        Looper looper = fileIOLooperRef == null ? null : (Looper) fileIOLooperRef.get();
        return looper != null ? looper : WorkerLooper.getLooper();
    }

    /**
     * Returns null for a malformed or null string, after logging it.
     */
    private static URL toUrl(String s) {
        try {
            return new URL(s);
        } catch (Exception e) {
            DownloadLog.warnTrace(e);
            return null;
        }
    }

    /** one connection of the task: the first request, the whole file, or ranged segments */
    final class Attempt implements Runnable {
        final DownloadTask owner = DownloadTask.this;
        HttpURLConnection connection;
        /**
         * Last response code, copied to lastResponseCode when this attempt reports an error.
         */
        int responseCode;
        /**
         * Set right after submission, so that stopDownload can cancel it.
         */
        Future future;
        volatile boolean running;
        private Segment segment;
        private BufferPool pool;

        /** joins the caller's run; an attempt made after its run stopped does not run */
        Attempt() {
            synchronized (DownloadTask.this) {
                // stopDownload takes the same lock, so an attempt is either listed in time to be
                // stopped or sees the stopped state here.
                ownRun().add(this);
                running = inCurrentRun() && isRunning();
            }
        }

        void applyRequestHeaders(HttpURLConnection conn) throws DownloadException {
            // A stopped attempt refuses before configuring, and its run loop does not report the
            // resulting error.
            if (!running) {
                throw new DownloadException(399, "attempt stopped");
            }
            DownloadConfig config = DownloadConfig.getInstance();
            conn.setConnectTimeout(config.connectTimeoutMs);
            conn.setReadTimeout(config.readTimeoutMs);
            // Redirects are not followed automatically.
            conn.setInstanceFollowRedirects(false);
            ServerResourceParam res;
            synchronized (DownloadTask.this) {
                // resources is a plain list changed under the task lock, so it is read under that
                // lock too.
                res = resources.isEmpty() ? null : resources.get(0);
            }
            // The first server resource's user agent takes precedence over setUserAgent's. Referer
            // and Cookie come only from that resource.
            String ua = res != null && res.mUserAgent != null ? res.mUserAgent : userAgent;
            if (ua != null) {
                conn.setRequestProperty("User-Agent", ua);
            }
            if (res != null && res.mRefUrl != null) {
                conn.setRequestProperty("Referer", res.mRefUrl);
            }
            if (res != null && res.mCookie != null) {
                conn.setRequestProperty("Cookie", res.mCookie);
            }
        }

        boolean isAcceptableContentType(String type) {
            List blacklist = contentTypeBlacklist;
            if (type != null && blacklist != null) {
                for (Object item : blacklist) {
                    // Case-insensitive prefix match: an entry "text/" rejects "text/html;
                    // charset=utf-8". A null type or a null blacklist accepts everything.
                    if (type.toLowerCase().startsWith(String.valueOf(item).toLowerCase())) {
                        return false;
                    }
                }
            }
            return true;
        }

        /** the total length from "Content-Range: bytes a-b/total" */
        long getPartialLength() {
            String range = connection.getHeaderField("Content-Range");
            // For example, "bytes 0-0/1048576" gives 1048576, and no header gives -1.
            return range == null ? -1 : Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
        }

        void disconnect() {
            // Reads the field once, so the null check and the call use the same connection.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        /** after a 206 to the first request: ranged downloads of the segments, maxConnections at once */
        void startPartialDownload() throws Exception {
            // The first request's connection only supplied the length; each segment opens its own
            // connection.
            disconnect();
            // The space check covers only the bytes not downloaded yet.
            startDownloadAt(segmentManager.getDownloadedBytes());
            if (listener != null) {
                listener.onReceiveFileLength(taskId, contentLength);
            }
            final RandomAccessFile file = new RandomAccessFile(targetFile, "rw");
            try {
                // Sizing the file up front lets blocks be written at any offset, in any order. On
                // failure, the file is closed before rethrowing.
                file.setLength(contentLength);
            } catch (IOException e) {
                CommonUtils.closeQuietly(file);
                throw e;
            }
            final BufferPool bufferPool = new BufferPool();
            // The space check and the file opening happened outside the lock, so a stop in between
            // is caught here and the file is closed.
            synchronized (DownloadTask.this) {
                if (!isActive()) {
                    CommonUtils.closeQuietly(file);
                    return;
                }
                raf = file;
                ioHandler = new Handler(fileIOLooper());
                blockWriter = new Runnable() {
                    @Override
                    public void run() {
                        writeBlocks(bufferPool, file);
                    }
                };
                // Starts up to maxConnections attempts, fewer when segments run out: with 4
                // allowed and 2 segments left, 2 start. Each joins this worker's run, and its
                // future is set while the lock is held, so a stop always finds it.
                for (int i = 0; i < DownloadConfig.getInstance().maxConnections; i++) {
                    Segment next = segmentManager.nextSegment();
                    if (next == null) {
                        break;
                    }
                    Attempt attempt = new Attempt();
                    attempt.segment = next;
                    attempt.pool = bufferPool;
                    attempt.future = submitTask(attempt);
                }
            }
        }

        /** downloads its segment, then the next ones SegmentManager hands out */
        @Override
        public void run() {
            try {
                // The attempt keeps taking segments from SegmentManager until none remain or it is
                // stopped.
                while (running && segment != null) {
                    downloadSegment();
                    segment = running ? segmentManager.nextSegment() : null;
                }
            } catch (Exception e) {
                // Errors caused by a stop's cancel or disconnect are not reported.
                if (running) {
                    DownloadLog.warnTrace(e);
                    lastResponseCode = responseCode;
                    notifyError(e);
                }
            } finally {
                disconnect();
            }
        }

        private void downloadSegment() throws Exception {
            long offset = segment.start;
            // Each segment opens a fresh connection to url as it is now, which a retry may have
            // switched to the fallback.
            connection = (HttpURLConnection) UrlConnectionFactory.openConnection(url);
            statistics.addLongParam(statsKey, "ConnectCount", 1L, true);
            // For a mapped host, the pre-swap host is sent as the Host header.
            if (CommonUtils.isHostMapped(url.getHost())) {
                connection.setRequestProperty("Host", hostHeader);
            }
            applyRequestHeaders(connection);
            // Range is inclusive while the segment end is exclusive: start 0 and end 1048576
            // request bytes=0-1048575.
            connection.setRequestProperty("Range", "bytes=" + offset + "-" + (segment.end - 1));
            responseCode = connection.getResponseCode();
            // Any response other than 206 Partial Content fails with code 300, since a full
            // response would put the wrong bytes at this offset.
            if (responseCode != 206) {
                throw new DownloadException(300, "wrong response code:" + responseCode);
            }
            InputStream in = connection.getInputStream();
            BufferPool.Block block = null;
            try {
                while (running) {
                    // Re-read on each pass, because SegmentManager may shorten this segment while
                    // it downloads.
                    long end = segmentEnd();
                    // A block goes to the file-IO looper's writer once it is full or once the
                    // segment's end is reached.
                    if (block != null && (block.length() == block.data.length || offset >= end)) {
                        if (!validateBlock(block.start, block.end, block.data)) {
                            return;
                        }
                        pool.submitBlock(block);
                        block = null;
                        ioHandler.post(blockWriter);
                    }
                    if (offset >= end) {
                        break;
                    }
                    if (block == null) {
                        if ((block = pool.takeBlock()) == null) {
                            return;
                        }
                        // A new block starts empty at the current offset.
                        block.setRange(offset, offset);
                    }
                    // Reads no more than the block's free room and the segment's remaining bytes.
                    // A 65536-byte block holding 10240 has 55296 free; with 20480 left in the
                    // segment, at most 20480 are read.
                    int len = in.read(block.data, (int) block.length(),
                            (int) Math.min(block.data.length - block.length(), end - offset));
                    if (len < 0) {
                        // End of stream before the segment's end is code 314, which
                        // handleRecoverableError retries.
                        throw new DownloadException(314, "connection closed at " + offset);
                    }
                    // Whichever connection reads data first records the run's elapsed time, once
                    // per start.
                    if (len > 0 && trackFirstByte) {
                        markFirstByte(false);
                        statistics.addLongParam(statsKey, "GetFirstByteDuration", statistics.getElapsedTime(statsKey), false);
                    }
                    offset += len;
                    block.end = offset;
                }
            } finally {
                // A block not yet submitted is recycled, so its bytes are discarded rather than
                // written.
                if (block != null) {
                    pool.recycleBlock(block);
                }
                CommonUtils.closeQuietly(in);
                disconnect();
            }
        }

        /** the segment's end, which SegmentManager may cut short for another connection */
        private long segmentEnd() {
            synchronized (segmentManager) {
                return segment.end;
            }
        }
    }
}
