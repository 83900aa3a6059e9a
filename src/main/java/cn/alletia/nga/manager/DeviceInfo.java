/*
 * Gathers device, network, location and app details from Android system services, reading them
 * fresh on each call. The telephony, wifi, IP, network, location and version getters catch
 * failures such as missing permissions or services, and return "", NONE or null instead of
 * throwing. The only state held is sid and timeOffset.
 */
package cn.alletia.nga.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.alletia.nga.channel.ChannelHelper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * 设备信息，取自 Android 的系统服务；无权限或无服务时为空值
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class DeviceInfo {

    private final Context context;
    // A random UUID fixed for the life of this instance; each new DeviceInfo gets a different one.
    private final String sid = UUID.randomUUID().toString();
    // Volatile so that a value set on one thread is visible to readers on others. It holds
    // whatever setTimeOffset last stored, and is 0 by default.
    private volatile long timeOffset;

    DeviceInfo(Context context) {
        this.context = context;
    }

    public final String getDid() {
        // Not wrapped in try; a null ANDROID_ID becomes "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public final String getSid() {
        return sid;
    }

    public final long getTimeOffset() {
        return timeOffset;
    }

    public final void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    private DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    public final int getScreenWidth() {
        return metrics().widthPixels;
    }

    public final int getScreenHeight() {
        return metrics().heightPixels;
    }

    public final int getDensityWidth() {
        // Converts pixels to dp by dividing by density and truncating, e.g. 1080 px at density 3.0
        // gives 360, and at 2.75 gives 392 (392.7 truncated).
        return (int) (metrics().widthPixels / metrics().density);
    }

    public final int getDensityHeight() {
        return (int) (metrics().heightPixels / metrics().density);
    }

    public final String getOrientation() {
        // Gives "l" only for landscape; portrait, square and undefined all give "p".
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "l" : "p";
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    // telephony() may return null, or the call may throw SecurityException without permission;
    // both land in the catch and give "".
    public final String getDeviceId() {
        try {
            return nonNull(telephony().getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public final String getImsi() {
        try {
            return nonNull(telephony().getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    public final String getSimInfo() {
        try {
            return nonNull(telephony().getSimOperator());
        } catch (Exception e) {
            return "";
        }
    }

    public final String getCarrier() {
        try {
            return nonNull(telephony().getNetworkOperatorName());
        } catch (Exception e) {
            return "";
        }
    }

    public final String getMac() {
        try {
            // Any failure, including a missing WifiManager or null connection info, gives "".
            WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            return nonNull(info.getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public final String getIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Returns the first non-loopback 4-byte (IPv4) address in interface
                    // enumeration order. IPv6 addresses are skipped, and "" is returned when none
                    // match.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return "";
    }

    public final NetworkType getNetworkType() {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NetworkType.NONE;
            }
            // Any connected type other than wifi, such as ethernet, is reported as MOBILE.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.MOBILE;
        } catch (Exception e) {
            return NetworkType.NONE;
        }
    }

    private Location location() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Tries the enabled providers in the order the manager lists them and takes the first
            // cached fix. No fresh location is requested, so the result can be null even with
            // permission.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    public final String getLongitude() {
        Location location = location();
        // Each call queries location again, so longitude and latitude read separately may come
        // from different fixes.
        return location == null ? "" : String.valueOf(location.getLongitude());
    }

    public final String getLatitude() {
        Location location = location();
        return location == null ? "" : String.valueOf(location.getLatitude());
    }

    public static String getDeviceType(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // LARGE and XLARGE screen size classes count as pad; SMALL, NORMAL and UNDEFINED count as
        // phone.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "pad" : "phone";
    }

    public final String getChannelId() {
        return ChannelHelper.getChannelId(context);
    }

    public final String getAppVersion() {
        try {
            // Reads versionName of this app's own package; a null name or a failed lookup gives
            // "".
            return nonNull(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            return "";
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
