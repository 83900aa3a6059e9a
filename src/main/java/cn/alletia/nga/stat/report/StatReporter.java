/*
 * Collects SDK statistics as backtick-separated key=value lines and gets them to the server. Tech
 * stats and extended biz stats are counted in a concurrent in-memory map keyed by the whole line.
 * flushCounters drains that map into AES-encrypted database rows, priority 2 for known event names
 * and 3 for the rest. flushStored later merges one priority's rows, posts each line with a pv
 * total, and passes the row ids along so the rows are deleted after success. sendTechStat and
 * reportBizStat skip the counters and post one line at once.
 */
package cn.alletia.nga.stat.report;

import android.content.Context;
import android.text.TextUtils;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.manager.SdkManager;
import cn.alletia.nga.net.ApiClient;
import cn.alletia.nga.request.crypto.AesCipher;
import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.setting.EventNames;
import cn.alletia.nga.stat.model.StatRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK内部同步数据任务
 *
 */
public class StatReporter extends StatTask {

    static final Logger logger = Logger.getLogger(StatReporter.class.getName());

    private static StatReporter instance;

    /**
     * The first call captures whatever context SdkManager holds at that moment, which is null
     * before init or after reset.
     */
    public static synchronized StatReporter getInstance() {
        if (instance == null) {
            synchronized (StatReporter.class) {
                if (instance == null) {
                    instance = new StatReporter(SdkManager.getInstance().getContext());
                }
            }
        }
        return instance;
    }

    /**
     * Package-private so DeleteStatTask can delete rows that were sent.
     */
    StatDatabase dao;
    /**
     * cache the stats
     */
    private final ConcurrentHashMap<String, Integer> counters = new ConcurrentHashMap<>(16, 0.9f, 1);

    private StatReporter(Context context) {
        super(context);
        this.dao = new StatDatabase(context, "bizlog_dao.db");
    }

    /**
     * 上报一个统计数据
     *
     * @param action String
     * @param a1 String
     */
    public final void reportTechStat(String action, String a1) {
        this.buildTechStat(action, a1, null, null, null);
    }

    public final void reportTechStat(String action, String a1, String a2) {
        this.buildTechStat(action, a1, a2, null, null);
    }

    public final void reportTechStat(String action, String a1, String a2, String a3) {
        this.buildTechStat(action, a1, a2, a3, null);
    }

    /**
     * Null or empty arguments become empty strings, so every line has all four slots. For example,
     * ("load", "x", null, null, null) gives ct=techStat`action=load`a1=x`a2=`a3=`a4=`. action is
     * appended as-is, so a null action reads as null.
     */
    private void buildTechStat(String action, String a1, String a2, String a3, String a4) {
        if (TextUtils.isEmpty(a1)) {
            a1 = "";
        }

        if (TextUtils.isEmpty(a2)) {
            a2 = "";
        }

        if (TextUtils.isEmpty(a3)) {
            a3 = "";
        }

        if (TextUtils.isEmpty(a4)) {
            a4 = "";
        }

        StringBuilder log = new StringBuilder();

        log.append("ct").append('=').append("techStat").append('`');
        log.append("action").append('=').append(action).append('`');
        log.append("a1").append('=').append(a1).append('`');
        log.append("a2").append('=').append(a2).append('`');
        log.append("a3").append('=').append(a3).append('`');
        log.append("a4").append('=').append(a4).append('`');

        // Identical lines share one counter, so repeated calls raise a count rather than storing
        // duplicates.
        countEvent(log.toString());
    }

    /**
     * 上报一个统计数据 ，存在本地，延迟上传
     *
     * @param action String
     * @param a1 String
     */
    public final void reportTechStat(String action, String a1,
            String a2, String a3, String a4, String a5) {
        // Same format with a fifth slot, a5. Its lines never equal four-slot lines, so they are
        // counted separately.
        if (TextUtils.isEmpty(a1)) {
            a1 = "";
        }

        if (TextUtils.isEmpty(a2)) {
            a2 = "";
        }

        if (TextUtils.isEmpty(a3)) {
            a3 = "";
        }

        if (TextUtils.isEmpty(a4)) {
            a4 = "";
        }

        if (TextUtils.isEmpty(a5)) {
            a5 = "";
        }

        StringBuilder log = new StringBuilder();

        log.append("ct").append('=').append("techStat").append('`');
        log.append("action").append('=').append(action).append('`');
        log.append("a1").append('=').append(a1).append('`');
        log.append("a2").append('=').append(a2).append('`');
        log.append("a3").append('=').append(a3).append('`');
        log.append("a4").append('=').append(a4).append('`');
        log.append("a5").append('=').append(a5).append('`');

        countEvent(log.toString());
    }

    /**
     * 上报一个统计数据,立刻发送
     *
     * @param action String
     * @param a1 String
     * @param a2 a2
     * @param a3 a3
     * @param a4 a4
     */
    public final void sendTechStat(String action, String a1, String a2, String a3, String a4) {
        // Posts the line at once with no row ids. If the post fails, StatSendCallback counts the
        // line back into memory. If the SDK is not initialized, sendLogs sends nothing and the
        // line is not kept.
        try {
            if (TextUtils.isEmpty(a1)) {
                a1 = "";
            }

            if (TextUtils.isEmpty(a2)) {
                a2 = "";
            }

            if (TextUtils.isEmpty(a3)) {
                a3 = "";
            }

            if (TextUtils.isEmpty(a4)) {
                a4 = "";
            }

            StringBuilder log = new StringBuilder();
            log.append("ct").append('=').append("techStat").append('`');
            log.append("action").append('=').append(action).append('`');
            log.append("a1").append('=').append(a1).append('`');
            log.append("a2").append('=').append(a2).append('`');
            log.append("a3").append('=').append(a3).append('`');
            log.append("a4").append('=').append(a4).append('`');

            JSONArray logs = new JSONArray();
            logs.put(log.toString());
            sendLogs(logs, null);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Builds a bizStat line from the properties and the AdExtraData attached to them, then posts
     * it at once like sendTechStat. Any failure is only logged.
     */
    public final <T extends NGAProperties> void reportBizStat(T properties, String action) {
        try {
            AdExtraData ad = AdExtraData.from(properties);

            StringBuilder content = new StringBuilder();
            content.append("ct").append('=').append("bizStat").append('`');
            content.append("action").append('=').append(action).append("`");
            content.append("posId").append('=').append(properties.getPositionId()).append("`");
            content.append("appId").append('=').append(properties.getAppId()).append("`");
            content.append("impId").append('=').append(ad.getImpId()).append("`");
            content.append("platformId").append('=').append(ad.getPlatformId()).append("`");
            content.append("adType").append('=')
                    .append(AdExtraData.describeAdType(properties, ad.getAdType()))
                    .append("`");
            content.append("bid").append('=').append(ad.getBid()).append("`");

            JSONArray logs = new JSONArray();
            logs.put(content.toString());
            sendLogs(logs, null);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Same fields as reportBizStat plus an optional extra slot, but the line is counted in memory
     * for a later flush instead of being posted.
     */
    public final <T extends NGAProperties> void reportBizStatWithExtra(T properties, String action, String extraData) {
        try {
            AdExtraData ad = AdExtraData.from(properties);

            StringBuilder content = new StringBuilder();
            content.append("ct").append('=').append("bizStat").append('`');
            content.append("action").append('=').append(action).append("`");
            content.append("posId").append('=').append(properties.getPositionId()).append("`");
            content.append("appId").append('=').append(properties.getAppId()).append("`");
            content.append("impId").append('=').append(ad.getImpId()).append("`");
            content.append("platformId").append('=').append(ad.getPlatformId()).append("`");
            content.append("adType").append('=')
                    .append(AdExtraData.describeAdType(properties, ad.getAdType()))
                    .append("`");
            content.append("bid").append('=').append(ad.getBid()).append("`");
            if (!TextUtils.isEmpty(extraData)) {
                content.append("extra").append('=').append(extraData).append("`");
            }

            this.countEvent(content.toString());
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Lock-free increment: putIfAbsent seeds 1 for a new line, and replace stores count+1 only if
     * no other thread changed the value. A lost race retries by recursion. For example, two
     * threads reading 3 both try replace(3→4), one wins, and the other rereads 4 and stores 5.
     */
    private void countEvent(String event) {
        if (event == null) {
            return;
        }

        Integer counts = counters.get(event);
        try {
            if (counts == null) {
                if (counters.putIfAbsent(event, 1) != null) {
                    countEvent(event);
                }
            } else if (!counters.replace(event, counts, counts.intValue() + 1)) {
                countEvent(event);
            }
        } catch (OutOfMemoryError ex) {
            // On OutOfMemoryError, all pending counts are discarded.
            counters.clear();
        }
    }

    /**
     * 将发送失败的日志重新计入内存
     */
    static void recountLogs(StatReporter reporter, JSONArray logs) {
        // Only immediate sends come here, because stored batches keep their rows on failure. A
        // line that cannot be read is logged and skipped.
        if (logs != null && logs.length() > 0) {
            for (int i = 0; i < logs.length(); i++) {
                try {
                    reporter.countEvent(logs.getString(i));
                } catch (JSONException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Save the stat which in memory to database.
     */
    @Override
    public final void flushCounters() {
        if (!counters.isEmpty()) {
            String event;
            int persistCount;

            try {
                JSONObject persistent = new JSONObject();
                JSONObject transients = new JSONObject();

                // Each key is removed before it is classified. An increment arriving after the
                // remove starts a fresh counter for the next flush instead of being lost.
                for (String key : counters.keySet()) {
                    persistCount = counters.remove(key).intValue();
                    event = null;
                    if (!TextUtils.isEmpty(key)) {
                        // The event name is the text between "`action=" and the next backtick,
                        // e.g. ct=techStat`action=load`a1=` yields load. Without a closing
                        // backtick it runs to the end, and a key without the marker leaves event
                        // null.
                        int pos = key.indexOf("`action=");
                        if (pos != -1) {
                            // 8 为 "`action=" 的长度
                            int k0 = pos + 8;
                            int k1 = key.indexOf('`', k0);
                            if (k1 == -1) {
                                k1 = key.length();
                            }
                            event = key.substring(k0, k1);
                        }

                    }

                    // Known events go to priority 2 and all others to priority 3, so the two
                    // groups are read back by separate flushStored calls.
                    if (EventNameFilter.isKnownEvent(event)) {
                        persistent.put(key, persistCount);
                    } else {
                        transients.put(key, persistCount);
                    }
                }
                if (persistent.length() > 0) {
                    // Each group becomes one encrypted row holding a JSON object that maps each
                    // line to its count, e.g. {"ct=techStat`action=load`…":3}.
                    byte[] data = AesCipher.encrypt(persistent.toString().getBytes(),
                            AesCipher.defaultKey);
                    saveStatToDB(2, data);

                }
                if (transients.length() > 0) {
                    byte[] data = AesCipher.encrypt(transients.toString().getBytes(),
                            AesCipher.defaultKey);
                    saveStatToDB(3, data);

                }
            } catch (OutOfMemoryError ex) {
                counters.clear();
            } catch (Exception ex) {
                logger.warn(ex);
            }
        }
    }

    /**
     * Send all the stats which are on disk
     *
     * @param priority Stat's priority.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected final void flushStored(int priority) {
        try {
            // Rows older than seven days (7 * 3600 * 24 * 1000 = 604800000 ms) are purged before
            // every send, whatever their priority.
            dao.deleteOlderThan(System.currentTimeMillis() - (7 * 3600 * 24 * 1000L));
            List<StatRecord> list = dao.queryByPriority(priority);
            if (list != null && list.size() > 0) {
                logger.debug("list.size" + list.size());
                // Counts for the same line across several rows are summed, so a line stored by
                // three flushes is sent once with its total.
                HashMap<String, Integer> counters = mergeCounters(list);
                if (counters.size() > 0) {
                    // The row ids travel with the request so StatSendCallback deletes exactly
                    // these rows after a 200. On any failure the rows stay for the next call.
                    sendLogs(toJsonArray(counters), joinIds(list));
                }

            }
        } catch (OutOfMemoryError ex) {
            logger.error(ex);
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    private static HashMap<String, Integer> mergeCounters(List<StatRecord> list)
            throws JSONException {
        HashMap<String, Integer> counters = new HashMap<>();
        for (StatRecord record : list) {
            // Rows are decrypted with the same default key flushCounters uses. A row that does not
            // parse as JSON throws to flushStored, which logs the error and sends nothing for that
            // priority.
            String log = AesCipher.decryptToString(record.data, AesCipher.defaultKey);

            logger.debug(log);
            JSONObject json = new JSONObject(log);

            int count;
            String k;
            Iterator<String> keys = json.keys();
            Integer current;
            while (keys.hasNext()) {
                k = keys.next();
                count = json.getInt(k);

                current = counters.get(k);
                if (current == null) {
                    counters.put(k, count);
                } else {
                    counters.put(k, current.intValue() + count);
                }
            }
        }
        return counters;
    }

    private static JSONArray toJsonArray(HashMap<String, Integer> counters) {
        JSONArray logs = new JSONArray();
        // One builder is reused and cleared after each entry. pv=<total> is appended directly
        // after the line's trailing backtick, e.g. …a4=` with a total of 5 becomes …a4=`pv=5.
        StringBuilder builder = new StringBuilder(1024 * 64);
        for (Map.Entry<String, Integer> entry : counters.entrySet()) {
            builder.append(entry.getKey()).append("pv").append('=').append(entry.getValue());
            logs.put(builder.toString());
            builder.delete(0, builder.length());
        }
        return logs;
    }

    /**
     * The appId is added and the post made only when the SDK is initialized. Otherwise no callback
     * runs, stored rows stay in the database, and immediate lines are not recounted.
     */
    private void sendLogs(JSONArray logs, String ids) throws JSONException {
        if (logs == null) {
            logger.error("Stat# send no data");
        } else {
            JSONObject json = new JSONObject();
            json.put("logs", logs);
            if (logger.isDebugEnabled()) {
                logger.debug(json.toString());
            }
            if (SdkManager.getInstance().isInitialized()) {
                json.put("appId", SdkManager.getInstance().getAppId());
                ApiClient.postJson(EventNames.logEvent, json, new StatSendCallback(this, ids, logs));
            }
        }
    }

    private void saveStatToDB(int priority, byte[] data) {
        // The creation time stamped here drives the seven-day purge in flushStored.
        StatRecord record = new StatRecord(0, data, priority, System.currentTimeMillis());
        dao.insert(record);
    }

    /**
     * Produces an id list such as (4,7,9) by dropping the trailing comma before the closing
     * parenthesis. flushStored calls it only with a non-empty list, since an empty list would
     * yield just ")".
     */
    private static String joinIds(List<StatRecord> list) {
        StringBuilder builder = new StringBuilder();
        builder.append('(');
        for (StatRecord record : list) {
            builder.append(record.id);
            builder.append(',');
        }
        builder.deleteCharAt(builder.length() - 1).append(')');

        return builder.toString();
    }
}
