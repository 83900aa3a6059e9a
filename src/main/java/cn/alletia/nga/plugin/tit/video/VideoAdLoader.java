/*
 * Checks that fetched ad JSON has a non-empty video URL and stores it in a class-wide bounded
 * deque shared by every loader. On success it runs FetchSuccessTask, which hands a
 * VideoAdController to the listener. Each loader has a token, its hashCode, used as the message
 * channel id, plus an AdMessageHandler that routes the activity's messages to its properties'
 * listener. load sets properties, and both the controller and the handler read it, so load must
 * come first.
 */
package cn.alletia.nga.plugin.tit.video;

import android.text.TextUtils;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.message.MessageListener;
import cn.alletia.nga.properties.NGAVideoProperties;
import cn.alletia.nga.stat.report.StatReporter;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频广告加载器
 *
 */
public class VideoAdLoader {

    static final Logger LOG = Logger.getLogger(VideoAdLoader.class.getName());

    /**
     * 缓存队列，存放视频广告数据
     */
    static BlockingDeque<JSONObject> cache = new LinkedBlockingDeque<JSONObject>(5);

    /**
     * 视频广告属性
     */
    NGAVideoProperties properties;

    /**
     * 消息处理器，处理应用内广告消息
     */
    MessageListener messageHandler = new AdMessageHandler(this);

    /**
     * 令牌
     */
    int token = this.hashCode();

    /**
     * 加载视频广告
     *
     * @param properties 视频广告属性
     */
    public final void load(NGAVideoProperties properties) {
        // Stored before cacheAdData, which reads it both on success and on failure.
        this.properties = properties;

        VideoAdController controller = new VideoAdController(this);
        cacheAdData(new FetchSuccessTask(this, controller));
    }

    /**
     * 判断是否存在缓存的视频广告
     *
     * @return 存在返回true，否则false
     */
    public static boolean hasCachedAd() {
        return !cache.isEmpty();
    }

    /**
     * 缓存视频广告数据
     *
     * @param fetchSuccessTask 获取广告数据成功回调
     * @return true表示广告数据有效
     */
    private synchronized boolean cacheAdData(Runnable fetchSuccessTask) {
        boolean ret;
        try {
            AdExtraData extraData = properties.getExtraData();
            JSONObject json = extraData.getData();
            if (json == null) {
                throw new IllegalArgumentException("jsondata is null");
            }

            // A missing key or an empty array throws here and ends in the failure branch below.
            JSONArray jsonList = json.getJSONObject("data").getJSONArray("seatbids");
            JSONArray videos = ((JSONObject) jsonList.get(0)).getJSONArray("videos");

            JSONObject data = (JSONObject) videos.get(0);
            String videoUrl = data.optString("url");
            if (TextUtils.isEmpty(videoUrl)) {
                throw new IllegalArgumentException("videoUrl is empty");
            }

            // 缓存，超过上限时覆盖最后一个数据
            if (cache.size() < 5) {
                cache.offerFirst(json);
            } else {
                cache.take();
                cache.offerFirst(json);
            }
            // This runs inside the try, so an exception thrown from the listener's onReadyAd is
            // also reported as a fetch failure.
            fetchSuccessTask.run();
            ret = true;
        } catch (Exception e) {
            // An empty URL, for example, produces the extra "10002_videoUrl is empty". A null
            // message falls back to "Receive Ad Failed".
            String message = e.getMessage();
            if (TextUtils.isEmpty(message)) {
                message = "Receive Ad Failed";
            }
            StatReporter.getInstance().reportBizStatWithExtra(properties, "fetch_fail",
                    "10002_" + message);
            LOG.error(e);
            // Whatever the cause, the listener is given 13001 and "No Video Ad Data".
            properties.getListener().onErrorAd(13001,
                    "No Video Ad Data");
            ret = false;
        }
        return ret;
    }
}
