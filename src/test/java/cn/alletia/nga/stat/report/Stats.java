/*
 * Collects every counted stat as one string for assertions. It first flushes the counters, then
 * appends each decrypted priority-1 record, then appends the log lines the server has received.
 * Escaped "\/" sequences are turned back into "/", so slashes match the same way in both parts.
 */
package cn.alletia.nga.stat.report;

import adserver.AdServer;
import cn.alletia.nga.request.crypto.AesCipher;
import cn.alletia.nga.stat.model.StatRecord;

/** the counted stats (reportTechStat, reportBizStatWithExtra): those stored for upload, then those uploaded */
public final class Stats {

    public static String counted(AdServer server) throws Exception {
        StatReporter.getInstance().flushCounters();
        StringBuilder all = new StringBuilder();
        for (StatRecord record : StatReporter.getInstance().dao.queryByPriority(1)) {
            all.append(AesCipher.decryptToString(record.data, AesCipher.defaultKey));
        }
        return all.toString().replace("\\/", "/") + server.logs();
    }
}
