/*
 * Static methods called from page script by BridgeInvoker under the class name "NGA". Each one
 * takes the host and, when the call has args, the args object. Methods that return a String give
 * their value straight back to the page. Void methods act on the host instead (events, downloads,
 * windows), and some of them answer later through callbackJS, which wraps a result built by
 * genCallbackJson and hands it to BridgeInvoker.sendCallback.
 */
package cn.alletia.nga.plugin.tit.core.ngJsBridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.activity.ProxyActivity;
import cn.alletia.nga.channel.ChannelHelper;
import cn.alletia.nga.channel.UrlSender;
import cn.alletia.nga.manager.AppInfo;
import cn.alletia.nga.manager.DeviceInfo;
import cn.alletia.nga.manager.NetworkType;
import cn.alletia.nga.plugin.PluginHelper;
import cn.alletia.nga.plugin.download.ApkDownloader;
import cn.alletia.nga.plugin.download.DownloadCallback;
import cn.alletia.nga.plugin.event.AdEvent;
import cn.alletia.nga.plugin.event.AdEventType;
import cn.alletia.nga.plugin.tit.core.BridgeHost;
import cn.alletia.nga.plugin.tit.core.BridgeWebView;
import cn.alletia.nga.plugin.tit.core.WebPageActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeProvider {

    public static final String KEY_TEXT_LINK_REG = "native_text_link_reg";
    public static final String KEY_IMAGE_DISABLE = "image_disabled";
    public static final String KEY_SUPPORT_H5_FILE_UPLOAD = "support_h5_file_upload";
    public static final String SESSION_KEY_GIFT_NEW_COUNT = "UCGC.gift.newCount";
    public static final String SESSION_KEY_ACTION_MORE_CLICKED = "actionMoreClicked"; // 点击更多
    /**
     * Args key holding the page's callback id, read by callbackJS and callServer.
     */
    public static final String KEY_CALLBACK_ID = "callbackId";

    /**
     * Package-visible so CallServerCallback can log through it.
     */
    final static Logger log = Logger.getLogger(JSBridgeProvider.class.getName());

    static final HashMap<String, String> env = new HashMap<String, String>();
    
    /**
     * 封装js回调参数, 统一调用格式
     */
    public static JSONObject genCallbackJson(boolean result, String msg, Object data) {
        // Builds the payload for JSBridge.onCallback. org.json drops a key whose value is null, so
        // a null data or msg leaves that key out.
        JSONObject ret = new JSONObject();
        try {
            ret.put("data", data);
            ret.put("result", result);
            ret.put("msg", msg);
        } catch (JSONException e) {
            log.warn(e);
        }
        return ret;
    }

    /**
     * 获取系统环境变量
     */
    public static String getEnv(BridgeHost host, JSONObject json) {
        // Only "system_version" is answered. Any other key, or a missing "key", returns null,
        // which BridgeInvoker turns into "".
        try {
            final String key = json.getString("key");
            if ("system_version".equals(key)) {
                return Build.VERSION.RELEASE;
            }
        } catch (JSONException e) {
            log.warn(e);
        }
        return null;
    }

    /**
     * 向js回调
     */
    public static void callbackJS(WebView webView, JSONObject json, boolean result, String msg, Object data) {
        // optString gives "" for a missing id, which is not null, so a reply is still sent with an
        // empty id.
        String id = json.optString(KEY_CALLBACK_ID);
        callbackJS(webView, id, result, msg, data);
    }

    /**
     * 向js回调
     */
    public static void callbackJS(WebView webView, String callbackId, boolean result, String msg, Object data) {
        // A null id suppresses the reply entirely.
        if (callbackId != null) {
            JSONObject resultJson = genCallbackJson(result, msg, data);
            BridgeInvoker.sendCallback(webView, callbackId, resultJson);
        }
    }

    /**
     * 发送广告事件给外部
     */
    public static void adEvent(BridgeHost host, JSONObject json) {
        // The event is dispatched only when fromName yields a type. data is null when "data" is
        // absent or not an object.
        String type = json.optString("type");
        JSONObject data = json.optJSONObject("data");
        AdEventType eventType = null;
        if (type != null) {
            eventType = AdEventType.fromName(type);
        }
        if (eventType != null) {
            host.dispatchEvent(new AdEvent(eventType, data));
        }
    }

    public static String getStatInfo(BridgeHost host) {
        // Every key is first given a default so the output has the full key set even if the second
        // block throws partway through.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("pkgName", "");
            json.putOpt("si", "");
            json.putOpt("ip", "");
            json.putOpt("os", "Android");
            json.putOpt("ve", "");
            json.putOpt("res", "");
            json.putOpt("resDp", "");
            json.putOpt("orientation", 0);
            json.putOpt("deviceId", "");
            json.putOpt("mac", "");
            json.putOpt("network", "");
            json.putOpt("spn", "");
            json.putOpt("model", "");
            json.putOpt("brand", "");
            json.putOpt("longitude", "");
            json.putOpt("latitude", "");
            json.putOpt("imei", "");
            json.putOpt("imsi", "");
            json.putOpt("sdkVersion", "");
        } catch (JSONException e) {
            // do nothing
        }

        // Values overwrite the defaults in order until the first exception. For example, if getMac
        // throws, "mac" and every later key keep their defaults while earlier keys hold real
        // values. putOpt ignores a null value, so a null getter result also keeps the default.
        // "imei" and "imsi" are never overwritten and stay "".
        try {
            AppInfo appInfo = host.getAppInfo();
            DeviceInfo device = host.getDeviceInfo();

            json.putOpt("pkgName", appInfo.getPackageName());
            json.putOpt("si", device.getSimInfo());
            json.putOpt("ip", device.getIp());
            json.putOpt("os", "Android");
            json.putOpt("ve", Build.VERSION.RELEASE);
            json.putOpt("res", device.getScreenWidth() + "*" + device.getScreenHeight());
            json.putOpt("resDp", device.getDensityWidth() + "*" + device.getDensityHeight());
            // An orientation of "l" maps to 1 and any other value maps to 2. The default 0 remains
            // only if an earlier step threw.
            json.putOpt("orientation", "l".equals(device.getOrientation()) ? 1 : 2);
            json.putOpt("deviceId",
                    Settings.Secure.getString(host.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            json.putOpt("mac", device.getMac());
            json.putOpt("network", device.getNetworkType().toString());
            json.putOpt("spn", device.getCarrier().toString());
            json.putOpt("model", Build.MODEL);
            json.putOpt("brand", Build.MANUFACTURER);
            json.putOpt("longitude", device.getLongitude());
            json.putOpt("latitude", device.getLatitude());
            json.putOpt("sdkVersion", ChannelHelper.getVersion());
        } catch (Exception e) {
            // do nothing
        }

        return json.toString();
    }

    /**
     * The args must contain a "data" object holding a "downloadFeedback" object. Without them the
     * lookup throws and BridgeInvoker replies with its failure callback when a callback id is
     * given. The AdDownload event has already been dispatched by then, and it is dispatched even
     * for an empty URL.
     */
    public static void downloadApp(final BridgeHost host, JSONObject json) {
        final String url = json.optString("url");
        // post ad event
        host.dispatchEvent(new AdEvent(AdEventType.AdDownload));
        // prepare download callback feedback
        JSONObject jsonData = json.optJSONObject("data");
        JSONObject jsonDownloadFeedback = jsonData.optJSONObject("downloadFeedback");
        final JSONArray jsonDownloadFeedbackFinish = jsonDownloadFeedback.optJSONArray("finish");
        DownloadCallback downloadCallback = null;

        log.info(url);
        // 下载安装
        if (!url.isEmpty()) {

            downloadCallback = new FileDownloadCallback(url, jsonDownloadFeedbackFinish);

            // On Wi-Fi the download starts at once. On any other network the user must confirm
            // first, and cancel does nothing.
            if (host.getDeviceInfo().getNetworkType() == NetworkType.WIFI) {
                ApkDownloader.getInstance().startDownload(host.getContext(), url, downloadCallback);
            } else {
                AlertDialog alt = new AlertDialog.Builder(host.getContext()).setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("下载确认").setMessage("确认下载应用？").setPositiveButton(android.R.string.ok, new DownloadConfirmListener(host, url, downloadCallback))
                        .setNegativeButton(android.R.string.cancel, new NoopClickListener()).create();
                alt.show();
            }

        }

    }

    /**
     * 按target打开url: "self"在内部页面中打开, "system"交给系统处理.
     */
    public static void openWindow(BridgeHost host, JSONObject json) {
        // json must not be null, since the next line reads from it directly.
        log.debug("openWindow " + (json != null ? json.toString() : "null"));
        // target defaults to "self". Targets other than "self" and "system", and empty URLs, are
        // ignored.
        String target = json.optString("target", "self");
        String url = json.optString("url", "");
        Context ctx = host.getContext();
        if ("self".equals(target)) {
            if (!TextUtils.isEmpty(url)) {
                String options = json.optString("options", "");
                final String params = json.optString("params", "");
                final Bundle extras = new Bundle();
                extras.putString("url", url);
                extras.putString("target", target);
                extras.putString("params", params);
                extras.putString("options", options);
                // The page opens in WebPageActivity hosted by ProxyActivity, with url, target,
                // params and options passed as extras. NEW_TASK is set because the host context
                // need not be an Activity.
                Intent intent = new Intent(ctx, ProxyActivity.class);
                intent.putExtra("packageName", "");
                intent.putExtra("className", WebPageActivity.class.getName());
                intent.putExtra("screenOrientation", "portrait");
                intent.putExtra("followTopActivityFullScreen", true);
                intent.putExtras(extras);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PluginHelper.startActivitySafely(ctx, intent);
            }
        } else if ("system".equals(target)) {
            if (!TextUtils.isEmpty(url)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Errors such as no app handling the URL are swallowed, so the page gets no
                    // signal.
                    ctx.startActivity(intent);
                } catch (Exception e) {
                }
            }
        }
    }



    /**
     * Returns the host web view's current URL, or "" when the host has no web view.
     */
    public static String getAdData(BridgeHost host) {
        BridgeWebView webView = host.getWebView();
        if (webView != null) {
            return webView.getCurrentUrl();
        }
        return "";
    }

    /**
     * The args must contain a "data" object; the nested "data" may be absent and is then passed as
     * null. A missing callback id becomes "", and CallServerCallback then sends no success reply.
     */
    public static void callServer(final BridgeHost host, JSONObject json) {
        JSONObject dataJson = json.optJSONObject("data");
        JSONObject data = dataJson.optJSONObject("data");
        final String callbackId = json.optString(KEY_CALLBACK_ID);
        String path = json.optString("api");
        PluginHelper.request(path, data, new CallServerCallback(callbackId, host));
    }



    /**
     * 回传url用来统计
     */
    public static void callStatUrls(BridgeHost host, JSONObject json) {
        // A missing "urls" array is passed on as null.
        UrlSender.sendUrlsFromJson(json.optJSONArray("urls"));
    }


}
