/*
 * Handles the server reply to a stat post. A non-empty statKey means the logs came from stored
 * rows: a 200 schedules their deletion, and any failure leaves them for the next flushStored. An
 * empty key means an immediate send whose lines are counted back into memory when the post fails.
 */
package cn.alletia.nga.stat.report;

import android.text.TextUtils;

import cn.brivovia.library.task.TaskExecutor;
import cn.brivovia.library.task.scheduler.TaskType;
import cn.alletia.nga.net.ResponseCallback;
import cn.alletia.nga.request.http.BaseResponse;


import org.json.JSONArray;

final class StatSendCallback implements ResponseCallback {

    private StatReporter reporter;
    private String statKey;
    private JSONArray logs;

    StatSendCallback(StatReporter reporter, String key, JSONArray logs) {
        this.reporter = reporter;
        this.statKey = key;
        this.logs = logs;
    }

    @Override
    public final void onResponse(BaseResponse response) {
        if (response.getStatusCode() == 200) {
            // 发送成功，删除数据库中已发送的记录
            if (!TextUtils.isEmpty(this.statKey)) {
                TaskExecutor.submit(new DeleteStatTask(reporter, TaskType.OTHER, this.statKey));
            }
            StatReporter.logger.debug("MyApp state onResponse OK");
        } else {
            if (TextUtils.isEmpty(this.statKey)) {
                StatReporter.recountLogs(reporter, this.logs);
            }
        }

        try {
            // Abort is attempted on every response, and an UnsupportedOperationException from it
            // is only logged.
            response.abort();
        } catch (UnsupportedOperationException ioe) {
            StatReporter.logger.error(ioe);
        }
    }

    @Override
    public final void onError(Exception ex) {
        if (TextUtils.isEmpty(this.statKey)) {
            StatReporter.recountLogs(reporter, this.logs);
        }

        StatReporter.logger.error(ex);
    }
}
