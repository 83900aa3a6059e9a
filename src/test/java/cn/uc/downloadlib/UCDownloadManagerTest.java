/*
 * Runs the singleton download manager against a local HTTP server whose file bytes follow a fixed
 * pattern. It covers whole and ranged downloads, stop and resume from the .dat file, redirects,
 * refused answers, dropped connections, and the manager's result codes. Each test gets a fresh
 * server and temporary directory; setUp inits the manager and tearDown uninits it, so no tasks
 * carry over. Listener callbacks land in a synchronized events list, which await checks together
 * with getTaskInfo. Code 10000 marks success throughout.
 */
package cn.uc.downloadlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import adserver.AdServer;
import cn.uc.downloadlib.logic.DownloadCfgFile;
import cn.uc.downloadlib.logic.Segment;
import cn.uc.downloadlib.logic.SegmentManager;
import cn.uc.downloadlib.parameter.Constant;
import cn.uc.downloadlib.parameter.GetAllStat;
import cn.uc.downloadlib.parameter.GetSdkVersion;
import cn.uc.downloadlib.parameter.GetTaskId;
import cn.uc.downloadlib.parameter.ITaskStateEvent;
import cn.uc.downloadlib.parameter.InitParam;
import cn.uc.downloadlib.parameter.ServerResourceParam;
import cn.uc.downloadlib.parameter.TaskInfo;
import cn.uc.downloadlib.parameter.TaskParam;
import cn.uc.downloadlib.util.SpeedMeter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UCDownloadManagerTest {
    /**
     * With 262144-byte segments, two give 524288 bytes and the third holds the remaining 175712.
     */
    private static final int SIZE = 700000; // three 256 KB segments
    /**
     * The instance is shared by every test, so tearDown's uninit is what keeps them independent.
     */
    private final IUCDownloadManager manager = UCDownloadManagerImpl.getInstance();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private AdServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start(0);
        dir = Files.createTempDirectory("dl").toFile();
        // Registers block counts for dir with Robolectric's StatFs shadow, so space queries on the
        // download directory report 100000 free and available blocks.
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        init();
    }

    @After
    public void tearDown() {
        manager.uninit();
        server.stop();
    }

    private void init() {
        InitParam param = new InitParam();
        param.mAppName = "app";
        param.mAppVersion = "1";
        param.mPartnerId = "p";
        assertEquals(10000, manager.init(RuntimeEnvironment.getApplication(), param));
    }

    /**
     * The path gets a trailing slash because the file name is kept separately. Each event is
     * recorded as "name length N" or "name STATE code", the format await and the tests match on.
     */
    private TaskParam param(String url, String name) {
        TaskParam p = new TaskParam();
        p.mUrl = url;
        p.mFilePath = dir.getPath() + "/";
        p.mFileName = name;
        p.mTaskStateEvent = new ITaskStateEvent() {
            public void onReceiveFileLength(long taskId, long fileLength) {
                events.add(name + " length " + fileLength);
            }

            public void onTaskStateChanged(long taskId, Constant.TaskState state, int errorCode) {
                if (name.equals("c.bin") && state == Constant.TaskState.TASK_RUNNING) {
                    try { // a slow listener: the file length still comes after TASK_RUNNING
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                events.add(name + " " + state + " " + errorCode);
            }
        };
        return p;
    }

    private long start(String url, String name) {
        GetTaskId id = new GetTaskId();
        assertEquals(10000, manager.createTask(param(url, name), id));
        assertEquals(10000, manager.startTask(id.getTaskId()));
        return id.getTaskId();
    }

    /**
     * Polls every 5 ms for up to 20 s. Both the reported state and a recorded callback for that
     * state are required, so event assertions made after await see the callback. The trailing
     * space keeps, for example, "a.bin TASK_RUNNING " exact.
     */
    private TaskInfo await(long id, Constant.TaskState state) throws Exception {
        TaskInfo info = new TaskInfo();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            assertEquals(10000, manager.getTaskInfo(id, info));
            if (info.mTaskState == state && events.toString().contains(new File(info.mFileName).getName() + " " + state + " ")) {
                return info;
            }
        }
        throw new AssertionError(info.mFileName + " is " + info.mTaskState + ", not " + state + "; " + events);
    }

    /**
     * Waits for TASK_RUNNING, then polls every 2 ms until some bytes have arrived, so a following
     * stop lands mid-download.
     */
    private void awaitProgress(long id) throws Exception {
        for (TaskInfo info = await(id, Constant.TaskState.TASK_RUNNING); info.mDownloadedSize == 0; Thread.sleep(2)) {
            manager.getTaskInfo(id, info);
        }
    }

    /**
     * Compares every byte with AdServer.byteAt, so a misplaced or repeated segment fails at its
     * first offset. The .dat file must be gone once the download has completed.
     */
    private void assertFile(String name, int size) throws Exception {
        byte[] data = Files.readAllBytes(new File(dir, name).toPath());
        assertEquals(size, data.length);
        for (int i = 0; i < size; i++) {
            if (data[i] != AdServer.byteAt(i)) {
                fail(name + ": wrong byte at " + i);
            }
        }
        assertFalse(new File(dir, name + ".dat").exists());
    }

    /**
     * Exactly one stat entry is expected, because each test starts from a fresh init.
     */
    private Map report() {
        GetAllStat stat = new GetAllStat();
        assertEquals(10000, manager.getAllStat(stat));
        assertEquals(1, stat.mAllStat.size());
        return (Map) stat.mAllStat.get(0);
    }

    @Test
    public void downloadsFileWholeWithRangesOrWithout() throws Exception {
        TaskInfo info = await(start(server.fileUrl("a.bin", SIZE), "a.bin"), Constant.TaskState.TASK_COMPLETED);
        assertFile("a.bin", SIZE);
        assertEquals(SIZE, info.mFileLength);
        assertEquals(SIZE, info.mDownloadedSize);
        assertTrue(events.toString(), events.containsAll(java.util.Arrays.asList(
                "a.bin TASK_RUNNING 0", "a.bin length " + SIZE, "a.bin TASK_COMPLETED 0")));
        Map report = report();
        assertEquals("app", report.get("AppName"));
        assertEquals(String.valueOf(SIZE), report.get("FileSize"));

        // norange=1 makes the server ignore Range and always send the whole file with 200; the
        // result must be the same.
        await(start(server.fileUrl("b.bin", SIZE) + "&norange=1", "b.bin"), Constant.TaskState.TASK_COMPLETED);
        assertFile("b.bin", SIZE);
    }

    @Test
    public void stoppedTaskResumesFromItsDatFile() throws Exception {
        int size = 3000000;
        String path = dir.getPath() + "/c.bin";
        // delay=30 sleeps after every 64 KB chunk, so 3000000 bytes take about 46 chunks and leave
        // time to stop the task midway.
        long id = start(server.fileUrl("c.bin", size) + "&delay=30", "c.bin");
        awaitProgress(id);
        assertEquals(10000, manager.stopTask(id));
        DownloadCfgFile cfg = DownloadCfgFile.loadDownloadCfgFile(path + ".dat");
        assertTrue(cfg.loadCfgData());
        cfg.close();
        assertEquals(size, cfg.filesize);
        assertTrue(cfg.downloadBytes() > 0 && cfg.downloadBytes() < size);

        manager.uninit();
        assertEquals(0, openCount(path + ".dat")); // uninit releases the stopped task
        init();
        // Clears the Range headers of the first run, so only the resumed run's requests are
        // checked.
        server.ranges.clear();
        await(start(server.fileUrl("c.bin", size), "c.bin"), Constant.TaskState.TASK_COMPLETED);
        assertFile("c.bin", size);
        // substring(6) skips "bytes=", so "bytes=524288-786431" gives 524288. A request is allowed
        // at or past the saved last request offset, inside a segment that was still downloading,
        // or as the "bytes=0-1" probe.
        for (String range : server.ranges) { // none asks again for a part the .dat has as done
            long from = Long.parseLong(range.substring(6, range.indexOf('-')));
            boolean todo = from >= cfg.lastRequestRangeOffset || range.equals("bytes=0-1");
            for (Object segment : cfg.downloadingSegments) {
                todo |= from >= ((Segment) segment).start && from < ((Segment) segment).end;
            }
            assertTrue(range + " " + cfg, todo);
        }
        assertTrue(events.contains("c.bin length " + size));
        String state = null;
        for (String event : new ArrayList<String>(events)) { // each start: TASK_RUNNING, then the file length
            if (event.startsWith("c.bin length")) {
                assertEquals(events.toString(), "c.bin TASK_RUNNING 0", state);
            } else if (event.startsWith("c.bin")) {
                state = event;
            }
        }
    }

    /**
     * Works by resolving the links in the Linux /proc/self/fd directory, so it needs procfs.
     */
    private static int openCount(String path) throws Exception { // this process's descriptors on path
        int n = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            n += new File(path).getCanonicalPath().equals(fd.getCanonicalPath()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void datKeepsNonAsciiUrl() throws Exception {
        // The URL is round-tripped through save and load to check that the non-ASCII character
        // survives.
        String url = "http://127.0.0.1/caf\u00e9.bin", path = dir.getPath() + "/u.dat";
        DownloadCfgFile cfg = DownloadCfgFile.newDownloadCfgFile(path);
        cfg.url = url;
        assertTrue(cfg.saveCfgData());
        cfg.close();
        cfg = DownloadCfgFile.loadDownloadCfgFile(path);
        assertTrue(cfg.loadCfgData());
        cfg.close();
        assertEquals(url, cfg.url);
    }

    @Test
    public void speedMeterSlotsAndDownloadedBytes() {
        SpeedMeter meter = new SpeedMeter(10, 1000);
        meter.addBytes(1000);
        assertTrue(meter.getSpeed() <= 1000); // 1000 bytes within one 1 s slot
        // With 100-byte segments over 300 bytes, segment 0-100 is taken and removed from waiting
        // before the next is taken, and the test expects those 100 bytes to count as downloaded.
        SegmentManager segments = new SegmentManager(100);
        segments.setTotalSize(300);
        segments.nextSegment();
        segments.removeWaiting(new Segment(0, 100));
        segments.nextSegment();
        assertEquals(100, segments.getDownloadedBytes());
    }

    @Test
    public void followsRedirectsFailsOnBadAnswersRetriesDrops() throws Exception {
        String base = "http://127.0.0.1:" + server.getPort();
        // Five tasks run at once. r.bin goes through a 302, s.bin is answered 500, h.bin is sent
        // as text/html, and d.bin and w.bin each lose the connection once after 1000 bytes.
        long redirected = start(base + "/redirect/r.bin?size=" + SIZE, "r.bin");
        start(server.fileUrl("s.bin", 10) + "&status=500", "s.bin");
        GetTaskId html = new GetTaskId();
        manager.createTask(param(server.fileUrl("h.bin", 10) + "&type=text/html", "h.bin"), html);
        // The blacklist is set between create and start, so the first answer is already checked
        // against it.
        assertEquals(10000, manager.setContentTypeBlacklist(html.getTaskId(), Collections.singletonList("text/html")));
        manager.startTask(html.getTaskId());
        long dropped = start(server.fileUrl("d.bin", SIZE) + "&drop=1000", "d.bin");
        long droppedWhole = start(server.fileUrl("w.bin", SIZE) + "&drop=1000&norange=1", "w.bin");

        await(redirected, Constant.TaskState.TASK_COMPLETED);
        assertFile("r.bin", SIZE);
        await(html.getTaskId(), Constant.TaskState.TASK_FAILED);
        // A 500 answer is expected to fail with code 300, and a blacklisted content type with code
        // 302.
        assertTrue(events.toString(), events.contains("s.bin TASK_FAILED 300"));
        assertTrue(events.contains("h.bin TASK_FAILED 302"));
        await(dropped, Constant.TaskState.TASK_COMPLETED);
        assertFile("d.bin", SIZE);
        await(droppedWhole, Constant.TaskState.TASK_COMPLETED);
        assertFile("w.bin", SIZE);
        GetAllStat stat = new GetAllStat();
        manager.getAllStat(stat);
        int retries = 0;
        for (Object report : stat.mAllStat) {
            retries += "1".equals(((Map) report).get("RetryCount")) ? 1 : 0;
        }
        // Only the two dropped downloads, d.bin and w.bin, should report a single retry.
        assertEquals(2, retries);
    }

    @Test
    public void managerRulesAndCodes() throws Exception {
        String url = server.fileUrl("m.bin", SIZE);
        String path = dir.getPath() + "/m.bin";
        GetTaskId id = new GetTaskId();
        // Code 10008 is expected for an empty file name and 10009 for an ftp URL.
        assertEquals(10008, manager.createTask(param(url, ""), id));
        assertEquals(10009, manager.createTask(param("ftp://127.0.0.1/m.bin", "m.bin"), id));
        assertEquals(10000, manager.createTask(param(url + "&delay=50", "m.bin"), id));
        long m = id.getTaskId();
        // A second task on the same path is refused with 10003.
        assertEquals(10003, manager.createTask(param(url, "m.bin"), id));
        for (int i = 0; i < 6; i++) {
            assertEquals(10000, manager.createTask(param(url, "n" + i), id));
        }
        // m plus n0 to n5 make seven tasks, so an eighth is refused with 10007.
        assertEquals(10007, manager.createTask(param(url, "n7"), id));
        assertEquals(10000, manager.releaseTask(id.getTaskId()));
        // Once released, the id is unknown and both calls return 10004.
        assertEquals(10004, manager.getTaskInfo(id.getTaskId(), new TaskInfo()));
        assertEquals(10004, manager.startTask(id.getTaskId()));

        // Stopping a task that never started gives 10005, and starting a running one gives 10006.
        assertEquals(10005, manager.stopTask(m));
        assertEquals(10000, manager.startTask(m));
        assertEquals(10006, manager.startTask(m));
        awaitProgress(m);
        assertEquals(10000, manager.stopTask(m));
        assertTrue(new File(path + ".dat").exists());
        // Reset deletes only the .dat file, leaving the partial data file for deleteDownloadFile.
        assertEquals(10000, manager.resetTask(m));
        assertFalse(new File(path + ".dat").exists());
        assertTrue(new File(path).exists());
        assertEquals(10000, manager.deleteDownloadFile(path));
        assertFalse(new File(path).exists());

        // the no-DNS map points an unresolvable host at the server; a replaced resource is downloaded
        Map<String, String> noDns = new HashMap<String, String>();
        noDns.put("dl.invalid", "127.0.0.1");
        assertEquals(10000, manager.setNoDNSMap(noDns));
        assertEquals(10000, manager.setHttpsMap(new HashMap()));
        // An empty map is accepted, but null gets 10008.
        assertEquals(10008, manager.setHttpsMap(null));
        // x.bin first fails with 404. Its original resource is then swapped for a URL on host
        // dl.invalid, which only the no-DNS map can route to the server, with size SIZE.
        assertEquals(10000, manager.createTask(param(server.fileUrl("x.bin", 10) + "&status=404", "x.bin"), id));
        assertEquals(10000, manager.startTask(id.getTaskId()));
        await(id.getTaskId(), Constant.TaskState.TASK_FAILED);
        assertEquals(10000, manager.removeServerResource(id.getTaskId(), Constant.ResourceType.RES_TYPE_ORIGINAL));
        assertEquals(10000, manager.addServerResource(id.getTaskId(), new ServerResourceParam(
                "http://dl.invalid:" + server.getPort() + "/file/x.bin?size=" + SIZE, null, null, null,
                Constant.ResourceType.RES_TYPE_ORIGINAL, 0)));
        server.ranges.clear();
        assertEquals(10000, manager.startTask(id.getTaskId()));
        await(id.getTaskId(), Constant.TaskState.TASK_COMPLETED);
        assertFile("x.bin", SIZE);
        assertFalse(server.ranges.isEmpty()); // the 404 before does not turn off resuming

        GetSdkVersion version = new GetSdkVersion();
        assertEquals(10000, manager.getSdkVersion(version));
        assertEquals("1.0.2", version.mVersion);
        assertEquals(10000, manager.setLogSwitch(false));
        // A second init on a running manager gives 10002.
        assertEquals(10002, manager.init(RuntimeEnvironment.getApplication(), new InitParam()));
        assertEquals(10000, manager.uninit());
        assertEquals(Constant.ManagerStatus.MANAGER_UNINIT, manager.getManagerStatus());
        // After uninit, every call, including another uninit, gives 10001.
        assertEquals(10001, manager.uninit());
        assertEquals(10001, manager.createTask(param(url, "m.bin"), id));
        assertEquals(10001, manager.startTask(m));
        assertEquals(10001, manager.getAllStat(new GetAllStat()));
    }
}
