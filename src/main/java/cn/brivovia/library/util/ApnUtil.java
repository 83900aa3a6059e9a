/*
 * Reads the active network from ConnectivityManager and names it: wifi gets a fixed name, and
 * other types use the network's extra info.
 */
package cn.brivovia.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前接入点(APN)名称
 */
public final class ApnUtil {

    /**
     * @return 活动网络的APN名称(小写), wifi 时为 "wifi", 无网络或无APN时为空串
     */
    public static String getApnName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return "";
        }
        String apn = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : info.getExtraInfo();
        // toLowerCase uses the default locale.
        return apn == null ? "" : apn.toLowerCase();
    }
}
