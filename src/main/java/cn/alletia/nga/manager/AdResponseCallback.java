/*
 * Handles the ad server's reply to an ad request by parsing the JSON body, attaching the parsed
 * extra data to the properties and choosing a source to load from. Platform bids in seatbids are
 * tried first. Only when there are none does it search 3rdsdks for a GDT entry. The chosen source
 * goes to AdController.loadAd with the matching factory class. When a callback is set, every path
 * that starts no load ends in its onError, carrying the server's state code and message once they
 * have been read.
 */
package cn.alletia.nga.manager;

import android.text.TextUtils;

import cn.alletia.nga.net.ResponseCallback;
import cn.alletia.nga.request.http.BaseResponse;
import cn.alletia.nga.plugin.FactoryLoader;
import cn.alletia.nga.properties.NGAProperties;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdResponseCallback implements ResponseCallback {

    private AdController adController;
    private NGAProperties properties;
    private AdLoadCallback callback;

    AdResponseCallback(AdController controller, NGAProperties properties, AdLoadCallback callback) {
        this.adController = controller;
        this.properties = properties;
        this.callback = callback;
    }

    @Override
    public final void onResponse(BaseResponse response) {
        String code = null;
        String msg = null;
        try {
            // A non-200 status or a missing body skips parsing and reports the status as the error
            // code, e.g. a 404 reply becomes SdkError("404", "http_response_error").
            if (response.getStatusCode() == 200 && response.getBodyText() != null) {
                JSONObject in = new JSONObject(response.getBodyText());
                AdExtraData extra = new AdExtraData(properties);
                extra.parse(in);
                properties.setExtraData(extra);
                // getJSONObject and getString throw when a key is absent, which sends control to
                // the outer catch. code and msg live outside the try so that catch can still
                // report them once they are set.
                JSONObject state = in.getJSONObject("state");
                code = state.getString("code");
                msg = state.getString("msg");
                JSONObject data = in.getJSONObject("data");
                // getJSONArray throws if either key is missing, so a reply needs both arrays, even
                // empty ones, to reach the selection below.
                JSONArray thirdSdks = data.getJSONArray("3rdsdks");
                JSONArray seatbids = data.getJSONArray("seatbids");

                if (seatbids != null && seatbids.length() > 0) {
                    // 优先选择平台广告
                    for (int i = 0; i < seatbids.length(); i++) {
                        try {
                            extra.select(AdExtraData.AdPlatform.TIT, i);
                            AdController.loadAd(adController, properties, FactoryLoader.titFactoryClass, callback);
                            return;
                        } catch (Exception ex) {
                            if (i >= seatbids.length() - 1)
                                throw ex;
                        }
                    }
                } else if (thirdSdks != null && thirdSdks.length() > 0) {
                    // 在第三方平台广告中选择GDT广告加载
                    for (int i = 0; i < thirdSdks.length(); i++) {
                        try {
                            JSONObject ad = thirdSdks.getJSONObject(i);
                            int platformId = ad.optInt("platformId");
                            if (platformId == AdExtraData.AdPlatform.GDT.getId()) {
                                extra.select(AdExtraData.AdPlatform.GDT, i);
                                AdController.loadAd(adController, properties, FactoryLoader.afpFactoryClass, callback);
                                return;
                            }
                        } catch (Exception ex) {
                            if (i >= thirdSdks.length() - 1)
                                throw ex;
                        }
                    }
                    // 没有GDT广告
                    if (callback != null) {
                        // Reached when no entry is GDT, or when every GDT attempt failed on an
                        // index before the last.
                        callback.onError(new SdkError(code, msg));
                    }
                } else if (callback != null) {
                    // Both arrays are empty, so no ad is available, and the server's own code and
                    // message are reported.
                    callback.onError(new SdkError(code, msg));
                }
            } else if (callback != null) {
                callback.onError(
                        new SdkError(String.valueOf(response.getStatusCode()), "http_response_error"));
            }
        } catch (Exception ex) {
            if (callback != null) {
                // Once the server's code has been read, a later failure is reported as that server
                // error rather than as the raw exception.
                if (!TextUtils.isEmpty(code)) {
                    callback.onError(new SdkError(code, msg));
                } else {
                    callback.onError(ex);
                }
            }
        }
    }

    @Override
    public final void onError(Exception ex) {
        // Transport failure with no response: it is logged and the exception is forwarded
        // unchanged.
        AdController.logger.error(ex.getMessage());
        if (callback != null) {
            callback.onError(ex);
        }
    }

}
