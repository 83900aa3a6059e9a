/*
 * Exercises the stat reporter against a local ad server, from counting to upload. Repeated tech
 * stats are folded into counters, flushed into the DAO under priorities, and checked there in
 * decrypted form. The stored rows are then uploaded and must disappear. Once the server is
 * stopped, a new row must survive a failed upload.
 */
package cn.alletia.nga.stat.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;
import cn.alletia.nga.SdkHost;
import cn.alletia.nga.request.crypto.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatReporterTest {

    @Test
    public void countedStatsAreStoredUploadedAndDeleted() throws Exception {
        AdServer server = SdkHost.startServer("app1");
        // The test expects init to return null before it touches the reporter singleton.
        assertNull(SdkHost.init("app1"));
        StatReporter reporter = StatReporter.getInstance();

        reporter.reportTechStat("download_fail", "u1");
        reporter.reportTechStat("download_fail", "u1");
        reporter.reportTechStat("mystery", "u2");
        reporter.flushCounters();
        // known event names apart from the rest, encrypted
        assertEquals(1, reporter.dao.queryByPriority(2).size());
        // The unrecognised "mystery" event is expected in priority 3, the only row there.
        assertEquals(1, reporter.dao.queryByPriority(3).size());
        // Rows are stored encrypted, so the payload is decrypted with the default key before it is
        // inspected.
        String stored = AesCipher.decryptToString(reporter.dao.queryByPriority(2).get(0).data, AesCipher.defaultKey);
        assertTrue(stored, stored.contains("action=download_fail`a1=u1") && stored.endsWith(":2}"));

        reporter.flushStored(1);
        // The upload is asynchronous, so this polls until the priority-1 rows are gone.
        assertTrue(SdkHost.await(() -> reporter.dao.queryByPriority(1).isEmpty()));
        // The uploaded line carries the empty a2 to a4 fields and pv=2 for the two counted calls.
        assertTrue(server.logs().toString(), server.logs().toString().contains("action=download_fail`a1=u1`a2=`a3=`a4=`pv=2"));

        // a failed upload keeps the rows
        server.stop();
        reporter.reportTechStat("download_fail", "u3");
        reporter.flushCounters();
        reporter.flushStored(1);
        // With no server to poll, a fixed wait gives the asynchronous upload time to fail before
        // the row count is checked.
        Thread.sleep(1000);
        assertEquals(1, reporter.dao.queryByPriority(1).size());
    }
}
