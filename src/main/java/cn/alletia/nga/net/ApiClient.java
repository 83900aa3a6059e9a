/*
 * Sends requests to the configured server base URL through one shared dispatcher. initSdk builds a
 * JSON body with a fresh request id, the app id and a client block, and wraps it in an
 * EncodedRequest so the body is AES-encrypted and the reply decrypted. It then waits on a
 * high-priority future and returns the reply's data object when the state code starts with 200.
 * postJson hands a JsonRequest to the dispatcher without waiting, so encoding happens in that
 * request's getBody and the result reaches the callback.
 */
package cn.alletia.nga.net;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.channel.ChannelHelper;
import cn.alletia.nga.manager.AppInfo;
import cn.alletia.nga.manager.DeviceInfo;
import cn.alletia.nga.request.http.BaseRequest;
import cn.alletia.nga.request.http.EncodedRequest;
import cn.alletia.nga.request.http.BaseResponse;
import cn.alletia.nga.request.http.JsonRequest;
import cn.alletia.nga.setting.ApiConfig;

import java.util.UUID;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    private static final Logger logger = Logger.getLogger(ApiClient.class.getName());
    private static final String baseUrl = ApiConfig.baseUrl;
    private static HttpDispatcher httpClient = HttpExecutor.getInstance();

    /**
     * SneakyThrows lets the InterruptedException and ExecutionException from future.get() escape
     * undeclared, since only JSONException is caught below.
     */
    @SneakyThrows
    public static JSONObject initSdk(final String appId, final AppInfo appInfo, final DeviceInfo deviceInfo) {
        String requestId = UUID.randomUUID().toString();
        // The same UUID goes into both the query string and the body's id field.
        String url = String.format("%s%s?id=%s&sb=%s", baseUrl, "sdk.sys.init", requestId, "170824142926");
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", requestId);
            JSONObject temp = new JSONObject();
            temp.put("appId", appId);
            jo.put("data", temp);
            jo.put("client", ChannelHelper.buildRequest(appInfo, deviceInfo, url));
        } catch (JSONException e) {
            logger.error(e);
        }
        EncodedRequest request = new EncodedRequest(url, BaseRequest.RequestMethod.POST, jo.toString()
                .getBytes());
        logger.debug("body = " + jo.toString());
        // future.get() blocks the calling thread until the dispatcher finishes this request.
        Future<BaseResponse> future = httpClient.submit(request, HttpDispatcher.Priority.High);
        try {
            BaseResponse response = future.get();
            JSONObject body = new JSONObject(response.getBodyText());
            try {
                JSONObject state = body.getJSONObject("state");
                Long code = state.optLong("code", 0L);
                // Passes any code whose decimal text begins with 200, e.g. 200 and 2001 both pass,
                // while 0, the default when code is absent, fails.
                if (code.toString().indexOf("200") == 0) {
                    return body.getJSONObject("data");
                }
                logger.warn("code=" + code + " body=" + jo.toString());
            } catch (JSONException e) {
                logger.error(e);
            }
        } catch (JSONException e) {
            logger.error(e);
        }
        // Reached on a non-matching code or on any JSON parse failure of the reply.
        return null;
    }

    public static void postJson(String path, JSONObject param, ResponseCallback callback) {
        logger.debug("[" + path + "]params=" + param.toString());
        // Only one leading slash is removed: "/a/b" becomes "a/b", while "//a" becomes "/a".
        if (path.indexOf("/") == 0) {
            path = path.substring(1);
        }
        // RequestParams.buildEnvelope finds an id by locating "?id=" and "&sb=" in a URL, which
        // relies on this layout.
        String url = baseUrl + path + "?id=" + UUID.randomUUID().toString() + "&sb=" + "170824142926";
        JsonRequest request = new JsonRequest(url, param.toString().getBytes());
        request.addHeader("Content-Type", "text/plain");
        // Returns at once; the outcome is delivered only through the callback.
        httpClient.submitAsync(request, callback);
    }
}
