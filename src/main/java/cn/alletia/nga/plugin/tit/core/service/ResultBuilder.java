/*
 * Builds the JSON results the page API returns, with "data", "success" and "msg". A plain success
 * with no data and no message reuses one shared object that also carries "code" "200".
 */
package cn.alletia.nga.plugin.tit.core.service;

import android.text.TextUtils;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.plugin.tit.core.api.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultBuilder {

  private static final Logger log = Logger.getLogger(ResultBuilder.class.getName());
  /**
   * Returned by reference for every plain success, so callers must not modify it.
   */
  private static final JSONObject successResult = new JSONObject();
  
  static {
    try {
      successResult.put("data", "");
      successResult.put("success", true);
      successResult.put("msg", "");
      successResult.put("code", "200");
    } catch (JSONException e) {
      log.error(e);
    }
  }
  
  private static ApiResult build(final boolean success, final Object data, final String msg) {
    JSONObject result;
    // success(null) returns the shared object. success(obj) or any failure builds a new object
    // without "code", and org.json drops a null value, so failures have no "data".
    if (success && data == null && TextUtils.isEmpty(msg)) {
      result = successResult;
    } else {
      result = new JSONObject();
      try {
        result.put("data", data);
        result.put("success", success);
        result.put("msg", msg);
      } catch (JSONException e) {
        // do nothing.
      }
    }
    // The type is always SUCCESS; a failure shows only as "success" false in the JSON.
    return new ApiResult(ApiResult.Type.SUCCESS, result);
  }
  
  public static ApiResult success(final Object data) {
    return build(true, data, "");
  }

  public static ApiResult failure(final String reason) {
    return build(false, null, reason);
  }
  
  public static ApiResult error(final String method, final Exception e) {
    // For example, error("getSdkInfo", e) gives the msg "Method=getSdkInfo,Error=" followed by the
    // exception message.
    return build(false, null, "Method=" + method + ",Error=" + e.getMessage());
  }

  public static ApiResult notFound(final String service, final String action) {
    return build(false, null, "Service=" + service + ",Action=" + action + " not found");
  }
}
