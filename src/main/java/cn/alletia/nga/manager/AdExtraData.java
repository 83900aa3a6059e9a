/*
 * Holds the bid response for one ad request and the single ad entry chosen from it. parse stores
 * the whole response, and select picks one entry by index from data.seatbids for TIT or
 * data.3rdsdks for GDT. The getters then read fields of that entry, with empty-string or null
 * defaults when a field is absent.
 */
package cn.alletia.nga.manager;

import cn.alletia.nga.plugin.event.TouchExtras;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.properties.NGAFeedProperties;
import cn.alletia.nga.properties.NGAInsertProperties;
import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.properties.NGAVideoProperties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 竞价返回的广告数据：整个应答 {@link #getData()}，以及选中的一条 seatbid(TIT) 或 3rdsdk(GDT)
 */
public class AdExtraData {

    public enum AdType {
        /**
         * These numbers are sent as adType in the bid request.
         */
        BANNER(1), INSERT(2), WELCOME(3), FEED(4), VIDEO(5);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static AdType of(NGAProperties properties) {
            if (properties instanceof NGABannerProperties) {
                return BANNER;
            } else if (properties instanceof NGAInsertProperties) {
                return INSERT;
            } else if (properties instanceof NGAFeedProperties) {
                return FEED;
            } else if (properties instanceof NGAVideoProperties) {
                return VIDEO;
            }
            // Any properties type not matched above, including null, maps to WELCOME.
            return WELCOME;
        }
    }

    public enum AdPlatform {
        TIT(1), GDT(2);

        private final int id;

        AdPlatform(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private final AdType adType;
    private JSONObject data;
    /**
     * Starts as an empty object, so the field getters return "" or null before select is called.
     */
    private JSONObject ad = new JSONObject();
    private AdPlatform platform;
    private String impId;

    AdExtraData(NGAProperties properties) {
        this.adType = AdType.of(properties);
    }

    public static AdExtraData from(NGAProperties properties) {
        return properties.getExtraData();
    }

    public static String describeAdType(NGAProperties properties, AdType adType) {
        // When adType is null it is derived from properties, e.g. an NGAFeedProperties gives
        // "feed"; lowercasing uses the default locale.
        return (adType == null ? AdType.of(properties) : adType).name().toLowerCase();
    }

    final void parse(JSONObject json) {
        this.data = json;
    }

    final void select(AdPlatform platform, int index) throws JSONException {
        // Requires parse first. It throws JSONException when the object or array is absent or the
        // index is out of range, and in that case the previous selection stays unchanged.
        JSONArray ads = data.getJSONObject("data").getJSONArray(platform == AdPlatform.TIT ? "seatbids" : "3rdsdks");
        this.ad = ads.getJSONObject(index);
        this.platform = platform;
        // impId is null when the entry has none; setRequestId can overwrite it later.
        this.impId = ad.optString("impId", null);
    }

    public JSONObject getData() {
        return data;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getPlatformId() {
        // Empty before select; otherwise "1" for TIT or "2" for GDT.
        return platform == null ? "" : String.valueOf(platform.getId());
    }

    public String getImpId() {
        return impId;
    }

    public void setRequestId(String requestId) {
        this.impId = requestId;
    }

    public String getBid() {
        return ad.optString("bid");
    }

    public String getPid() {
        return ad.optString("pid");
    }

    public String getAppId() {
        return ad.optString("appId");
    }

    public String getPosId() {
        return ad.optString("posId");
    }

    public String getTargetUrl() {
        return ad.optString("targetUrl");
    }

    public String getImpressionUrl() {
        return ad.optString("impressionUrl");
    }

    public String getDownloadUrl() {
        return ad.optString("downloadUrl");
    }

    public String getClickUrl(TouchExtras extras) {
        return withTouch(ad.optString("clickUrl"), extras);
    }

    public JSONArray getImpUrls() {
        return ad.optJSONArray("impUrls");
    }

    public JSONArray getShowUrls() {
        return ad.optJSONArray("showUrls");
    }

    public JSONArray getCompleteUrls() {
        return ad.optJSONArray("completeUrls");
    }

    public JSONArray getDownloadUrls() {
        return ad.optJSONArray("downloadUrls");
    }

    public JSONArray getClickUrls(TouchExtras extras) {
        JSONArray urls = ad.optJSONArray("clickUrls");
        JSONArray result = new JSONArray();
        // A missing clickUrls array yields an empty result rather than null.
        for (int i = 0; urls != null && i < urls.length(); i++) {
            result.put(withTouch(urls.optString(i), extras));
        }
        return result;
    }

    /**
     * 用触摸点坐标替换点击地址中的宏
     */
    private static String withTouch(String url, TouchExtras extras) {
        // Every occurrence of each macro is replaced with the string coordinate, e.g.
        // "x=__DOWN_X__" with start x "120" becomes "x=120"; url and extras must be non-null.
        return url.replace("__DOWN_X__", extras.getTouchStartX()).replace("__DOWN_Y__", extras.getTouchStartY())
                .replace("__UP_X__", extras.getTouchEndX()).replace("__UP_Y__", extras.getTouchEndY());
    }
}
