package cn.brivovia.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

/**
 * 当前接入点(APN)名称
 */
public final class ApnUtil {

    /**
     * @return 活动网络的APN名称, wifi 或无APN时为网络类型名, 无网络时为空串
     */
    public static String getApnName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return "";
        }
        String apn = info.getExtraInfo();
        if (info.getType() == ConnectivityManager.TYPE_WIFI || TextUtils.isEmpty(apn)) {
            apn = info.getTypeName();
        }
        return apn.toLowerCase();
    }
}
