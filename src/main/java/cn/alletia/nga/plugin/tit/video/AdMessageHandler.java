/*
 * Receives the messages that the video ad activity sends for one loader and turns each one into
 * listener callbacks, tracking URL requests and statistics. A message is only handled when its
 * arg1 equals the owning loader's token, which the controller passes to the activity as "videoId".
 * The what code picks the action: 0 is show, 2 is complete, 4 is close, 11 is download, 5 is error
 * and 10 is click. Handling a close unregisters the loader's handler, which stops later messages
 * until showAd registers it again.
 */
package cn.alletia.nga.plugin.tit.video;

import android.os.Message;

import cn.alletia.nga.channel.UrlSender;
import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.message.MessageListener;
import cn.alletia.nga.message.MessageManager;
import cn.alletia.nga.plugin.PluginHelper;
import cn.alletia.nga.plugin.event.TouchExtras;
import cn.alletia.nga.stat.report.StatReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理应用内的广告消息
 *
 */
final class AdMessageHandler implements MessageListener {

    private VideoAdLoader owner;

    AdMessageHandler(VideoAdLoader loader) {
        owner = loader;
    }

    @Override
    public final void onMessage(Message msg) {
        // arg1 carries the videoId that the activity copies from its intent, so messages from
        // activities started by other loaders are dropped here.
        if (msg.arg1 != owner.token) {
            return;
        }
        switch (msg.what) {
            // 曝光回调以及曝光url请求
            case 0: {
                AdExtraData extraData = AdExtraData.from(owner.properties);
                UrlSender.sendUrlsFromJson(extraData.getShowUrls());
                owner.properties.getListener().onShowAd();
                break;
            }
            // 播放完成回调以及播放完成url请求
            case 2: {
                AdExtraData extraData = AdExtraData.from(owner.properties);
                UrlSender.sendUrlsFromJson(extraData.getCompleteUrls());
                owner.properties.getListener().onCompletedAd();
                break;
            }
            // 关闭回调、统计以及取消消息监听
            case 4: {
                StatReporter.getInstance().reportBizStat(owner.properties, "close");
                owner.properties.getListener().onCloseAd();
                // Once this runs, the activity's later messages for this token, such as a click
                // after close, no longer reach this handler.
                MessageManager.getInstance().unregister(owner.messageHandler);
                break;
            }
            // 下载url请求以及统计
            case 11: {
                AdExtraData extraData = AdExtraData.from(owner.properties);
                UrlSender.sendUrlsFromJson(extraData.getDownloadUrls());
                StatReporter.getInstance().reportBizStat(owner.properties, "download");
                break;
            }
            // 错误回调以及统计
            case 5: {
                // arg2 is the code set by the activity's sendError, for example 13002 when there
                // is no WiFi. The stat extra then reads "13002_No WIFI, Video Ad Error".
                int code = msg.arg2;
                String info = "Receive Ad Failed";
                // When obj is absent or is not a String, the default text "Receive Ad Failed" is
                // kept.
                if (msg.obj != null && msg.obj instanceof String) {
                    info = (String) msg.obj;
                }
                StatReporter.getInstance().reportBizStatWithExtra(owner.properties, "fetch_fail",
                        code + "_" + info);
                owner.properties.getListener().onErrorAd(code, info);
                break;
            }
            // 点击回调以及点击url请求
            case 10:
                TouchExtras extras = null;

                // obj is the JSON text of the click event. Click URLs are only sent when it
                // parses. On a JSONException the failure is swallowed, but the click stat and
                // onClickAd still fire below.
                if (msg.obj != null) {
                    try {
                        JSONObject json = new JSONObject((String) msg.obj);
                        extras = PluginHelper.parseExtras(json);
                        AdExtraData extraData = AdExtraData.from(owner.properties);
                        UrlSender.sendUrlsFromJson(extraData.getClickUrls(extras));
                    } catch (JSONException ignored) {
                    }
                }
                StatReporter.getInstance().reportBizStat(owner.properties, "click");
                owner.properties.getListener().onClickAd();
                break;
            default:
                break;
        }
    }
}
