/*
 * Filters URL strings and submits each acceptable one to TaskExecutor as a background GET task.
 */
package cn.alletia.nga.channel;

import android.text.TextUtils;

import cn.brivovia.library.log.core.Logger;
import cn.brivovia.library.task.TaskExecutor;
import cn.brivovia.library.task.scheduler.TaskType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UrlSender {

    static final Logger logger = Logger.getLogger(UrlSender.class.getName());

    public static void sendUrls(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return;
        }

        for (String url : urls) {
            sendUrl(url);
        }
    }

    /**
     * Elements that JSONArray.get cannot return are logged and passed on as null, which sendUrl
     * then drops.
     */
    public static void sendUrlsFromJson(JSONArray urls) {
        if (urls == null) {
            return;
        }

        String url = null;
        for (int i = 0; i < urls.length(); i++) {
            try {
                url = (String) urls.get(i);
            } catch (JSONException e) {
                logger.warn(e);
                url = null;
            }

            sendUrl(url);
        }
    }

    /**
     * Accepts only non-empty strings starting with "http", which also covers "https"; anything
     * else is skipped without logging. The connect timeout is 10000 ms.
     */
    public static void sendUrl(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            UrlRequestTask task = new UrlRequestTask(TaskType.NETWORK, url, 10000);
            TaskExecutor.submit(task);
        }
    }
}
