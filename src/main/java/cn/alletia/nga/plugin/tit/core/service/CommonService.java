/*
 * Serves page API calls by action name. invoke dispatches each action string to a handler that
 * returns an ApiResult built by ResultBuilder, and unknown actions get a notFound result. Handlers
 * use the host and webView inherited from ApiHandler for context, system services and settings.
 * Page parameters live in a static map, so they are shared by every instance until cleared.
 */
package cn.alletia.nga.plugin.tit.core.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;

import cn.brivovia.library.log.core.Logger;
import cn.brivovia.library.util.ApnUtil;
import cn.alletia.nga.plugin.PluginHelper;
import cn.alletia.nga.plugin.tit.core.api.ApiHandler;
import cn.alletia.nga.plugin.tit.core.api.ApiResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonService extends ApiHandler {

  private static final Logger log = Logger.getLogger(CommonService.class.getName());
  /**
   * Static, so values set by one page stay visible to every instance until clearPageParams runs.
   */
  private final static HashMap<String, Object> pageParams = new HashMap<String, Object>();
  
  @Override
  public final ApiResult invoke(String action, JSONObject params) {
    if ("getSdkInfo".equals(action)) {
      return getSdkInfo();
    } else if ("getCurrUser".equals(action)) {
      return getCurrUser();
    } else if ("getNetworkInfo".equals(action)) {
      return getNetworkInfo();
    } else if ("setPageParams".equals(action)) {
      // These actions read from params directly, so params must be non-null. A missing "key" is
      // rejected.
      String key = params.optString("key", null);
      // A missing value is stored as null.
      Object value = params.opt("value");
      if (key == null) {
        return ResultBuilder.failure("key值不能为空");
      } else {
        pageParams.put(key, value);
        return ResultBuilder.success(null);
      }
    } else if ("getPageParams".equals(action)) {
      String key = params.optString("key", null);
      if (key == null) {
        return ResultBuilder.failure("key值不能为空");
      } else {
        // For an unset key, get returns null and success(null) hands back the shared result whose
        // "data" is "".
        return ResultBuilder.success(pageParams.get(key));
      }
    } else if ("clearPageParams".equals(action)) {
      pageParams.clear();
      return ResultBuilder.success(null);
    } else if ("stat".equals(action)) {
      String businessName = params.optString("business", null);
      String stepName = params.optString("step", null);
      String actionName = params.optString("action", null);
      if (businessName != null) {
        if ("click".equals(actionName)) {
          return ResultBuilder.success(null);
        } else if (stepName != null) {
          return ResultBuilder.success(null);
        }
      }
      return ResultBuilder.failure("business step 参数不能为空");
    } else if ("getPhoneInfo".equals(action)) {
      return getPhoneInfo();
    } else if ("setWebView".equals(action)) {
      // Only "ua" is applied, and the call succeeds even when it is absent.
      if (params.has("ua")) {
        String ua = params.optString("ua");
        webView.getSettings().setUserAgentString(ua);
        log.debug("ua = " + ua);
      }
      return ResultBuilder.success(null);
    } else if ("setClipText".equals(action)) {
      return setClipText(params);
    } else if ("getAppInstallState".equals(action)) {
      return getAppInstallState(params);
    } else {
      return ResultBuilder.notFound("CommonService", action);
    }
  }
  
  @Override
  public final boolean isMethodAllowed(String method) {
      // Rejects exactly these three method names and allows every other.
      return !"sign".equals(method) && !"verifySign".equals(method) && !"down9Game".equals(method);
  }

  private static ApiResult getSdkInfo() {
    String method = "getSdkInfo";
    JSONObject sdkInfo = new JSONObject();
    try {
      // Build.VERSION.SDK is the API level as a string.
      sdkInfo.put("androidSdkVer", Build.VERSION.SDK);
      sdkInfo.put("model", Build.MODEL);
    } catch (Exception e) {
      return ResultBuilder.error(method, e);
    }
    return ResultBuilder.success(sdkInfo);
  }
  
  private ApiResult getPhoneInfo() {
    JSONObject sdkInfo = new JSONObject();
    String mobileNumber = "";
    String imsiCode = "";
    String imei = "";
    Context context = host.getContext();
    // Each read is gated by the same permission; without it the value stays "". A null return from
    // the telephony manager makes put drop that key.
    if (PluginHelper.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      mobileNumber = tm.getLine1Number(); // 手机号码，有的可得，有的不可得
    }

    if (PluginHelper.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      imsiCode = tm.getSubscriberId();
    }

    if (PluginHelper.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      imei = telephonyManager.getDeviceId();
    }

    try {
      sdkInfo.put("mobileNumber", mobileNumber);
      sdkInfo.put("imei", imei);
      sdkInfo.put("imsi", imsiCode);
    } catch (JSONException e) {
      return ResultBuilder.error("getPhoneInfo", e);
    }
    return ResultBuilder.success(sdkInfo);
  }
  
  @SuppressLint("NewApi")
  private ApiResult setClipText(JSONObject params) {
    ApiResult result;
    if (params != null && params.has("content")) {
      try {
        String content = params.getString("content");
        // Below Honeycomb the legacy text clipboard is used; otherwise the content clipboard is
        // used with a plain-text clip under a fixed label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
          ClipboardManager clip = (ClipboardManager) host.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
          clip.setText(content);
        } else {
          android.content.ClipboardManager clip =
              (android.content.ClipboardManager) host.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
          clip.setPrimaryClip(ClipData.newPlainText("ucgamesdk", content));
        }
        result = ResultBuilder.success(null);
      } catch (JSONException e) {
        result = ResultBuilder.error("param error", e);
      }
    } else {
      result = ResultBuilder.failure("param error");
    }
    return result;
  }
  
  /**
   * Always returns an empty "sid".
   */
  private static ApiResult getCurrUser() {
    JSONObject user = new JSONObject();
    try {
      user.put("sid", "");
    } catch (JSONException e) {
      return ResultBuilder.error("getCurrUser", e);
    }
    return ResultBuilder.success(user);
  }
  
  private ApiResult getNetworkInfo() {
    JSONObject net = new JSONObject();
    try {
      // A null APN name makes put drop "apnType".
      final String apn = ApnUtil.getApnName(this.host.getContext());
      net.put("apnType", apn);
    } catch (JSONException e) {
      log.error(e);
      return ResultBuilder.error("getNetworkInfo", e);
    }
    return ResultBuilder.success(net);
  }

  private ApiResult getAppInstallState(JSONObject params) {
    ApiResult result;
    JSONObject jsonObject = new JSONObject();
    if (params != null && params.has("packageName")) {
      try {
        String packageName = params.getString("packageName");
        boolean isInstall = false;
        try {
          // GET_UNINSTALLED_PACKAGES also matches apps removed with their data kept.
          // NameNotFoundException leaves isInstall false, so an unknown package reports not
          // installed instead of an error.
          ApplicationInfo applicationInfo =
              host.getContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
          if (applicationInfo != null) {
            isInstall = true;
          }
        } catch (PackageManager.NameNotFoundException e) {
        }
        jsonObject.put("isInstalled", isInstall);
        result = ResultBuilder.success(jsonObject);
      } catch (JSONException e) {
        result = ResultBuilder.error("getAppInstallState", e);
      }
    } else {
      // A missing params object or "packageName" gives a failure rather than an error.
      result = ResultBuilder.failure("params error");
    }
    return result;
  }

  
}
