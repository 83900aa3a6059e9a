/*
 * Builds the JSON envelope for requests: the caller's data, a client block describing the app and
 * device, and an id copied from the URL. Most values come from the SdkManager singleton's app
 * info, device info, settings and context, so it must be set up before these methods run.
 * buildDeviceInfo fills top-level app and SDK fields and nests hardware, network and location
 * details under ex.
 */
package cn.alletia.nga.request.crypto;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.channel.ChannelHelper;
import cn.alletia.nga.manager.AppInfo;
import cn.alletia.nga.manager.DeviceInfo;
import cn.alletia.nga.manager.SdkManager;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams {
    private static final Logger logger = Logger.getLogger(RequestParams.class
            .getName());

    public static JSONObject buildEnvelope(JSONObject data, String url) {
        JSONObject result = new JSONObject();
        try {
            result.put("data", data);
            result.put("client",
                    buildDeviceInfo(SdkManager.getInstance().getAppInfo(), SdkManager.getInstance()
                            .getDeviceInfo()));
            // Takes the text between "?id=" and "&sb=", e.g. "h/x?id=abc&sb=1" gives "abc"; if
            // "&sb=" is absent, substring throws StringIndexOutOfBoundsException, which this
            // JSONException catch does not handle.
            result.put("id", url.substring(url.indexOf("?id=") + 4,
                    url.indexOf("&sb=")));
        } catch (JSONException e) {
        }
        logger.debug(result.toString());
        return result;
    }

    /**
     * SneakyThrows covers the JSONException from result.put("ex", ...) below, which sits outside
     * the try.
     */
    @SneakyThrows
    public static JSONObject buildDeviceInfo(AppInfo appInfo,
                                             DeviceInfo deviceInfo) {
        JSONObject result = new JSONObject();
        JSONObject ex = new JSONObject();
        try {
            // putOpt skips null values, so absent device fields are left out of the object rather
            // than stored as null.
            result.putOpt("did", deviceInfo.getDid());
            result.putOpt("sdkVer",
                    ChannelHelper.getVersion());
            result.putOpt("pkgName", appInfo.getPackageName());
            result.putOpt("apiVer", "V2");
            result.putOpt("caller", "android_sdk");
            result.putOpt("os", AppInfo.getOs());
            result.putOpt("tplVer", SdkManager.getInstance().getSettings()
                    .get("templateVer"));
            result.putOpt("sid", deviceInfo.getSid());
            result.putOpt("osVer", AppInfo.getOsVersion());
            // The device clock plus the stored offset, in milliseconds.
            result.putOpt(
                    "t",
                    System.currentTimeMillis()
                            + deviceInfo.getTimeOffset());
            result.putOpt("ch", ChannelHelper.getChannelId(SdkManager.getInstance().getContext()));
            // 机型信息
            ex.putOpt("res", deviceInfo.getScreenWidth() + "*"
                    + deviceInfo.getScreenHeight());
            // Orientation "l" maps to 1; any other value, null included, maps to 2.
            ex.putOpt("orientation", "l".equals(deviceInfo.getOrientation()) ? 1
                    : 2);
            ex.putOpt("deviceId", deviceInfo.getDeviceId());
            ex.putOpt("ip", deviceInfo.getIp());
            // imei repeats the value stored under deviceId.
            ex.putOpt("imei", deviceInfo.getDeviceId());
            ex.putOpt("imsi", deviceInfo.getImsi());
            ex.putOpt("mac", deviceInfo.getMac());
            // getNetworkType() is dereferenced, so a null type throws here.
            ex.putOpt("network", deviceInfo.getNetworkType().toString());
            ex.putOpt("spn", deviceInfo.getCarrier());
            ex.putOpt("model", android.os.Build.MODEL);
            ex.putOpt("brand", android.os.Build.MANUFACTURER);
            ex.putOpt("longitude", deviceInfo.getLongitude());
            ex.putOpt("latitude", deviceInfo.getLatitude());
            ex.putOpt("apiLevel", android.os.Build.VERSION.SDK_INT);
            ex.putOpt("build", 170824142926L);
            ex.putOpt("deviceType", DeviceInfo.getDeviceType(SdkManager.getInstance().getContext()));
        } catch (Exception e) {
            logger.error(e);
        }
        logger.debug(ex.toString());
        // ex is attached even when filling it stopped partway.
        result.put("ex", ex);
        return result;
    }

}
