/*
 * Static helpers the download library calls to read the active network's type, check a URL, delete
 * a file, look up a host among DownloadConfig's mapping targets and close a stream. The network
 * and close helpers log failures through DownloadLog instead of throwing them.
 */
package cn.uc.downloadlib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.uc.downloadlib.logic.DownloadConfig;

import java.io.Closeable;
import java.io.File;
import java.net.URL;

public final class CommonUtils {
    private CommonUtils() {
    }

    /**
     * @return ConnectivityManager type of the active network, -1 if none
     */
    public static int getNetworkType(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // A network that is present but not connected also counts as none, so a Wi-Fi link
            // that is still connecting gives -1.
            return info != null && info.isConnected() ? info.getType() : -1;
        } catch (Exception e) {
            DownloadLog.warnTrace(e);
            return -1;
        }
    }

    /** an http or https url with a host */
    public static boolean isValidUrl(String url) {
        // A null, relative or unknown-protocol string makes the URL constructor throw, which gives
        // false; "no-url" is one such case.
        try {
            URL u = new URL(url);
            return ("http".equals(u.getProtocol()) || "https".equals(u.getProtocol()))
                    && !TextUtils.isEmpty(u.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        // Only regular files are deleted; a directory or a missing path is left alone, and a
        // failed delete isn't reported.
        if (file.isFile()) {
            file.delete();
        }
    }

    /** whether host is the target of a no-DNS or https host mapping */
    public static boolean isHostMapped(String host) {
        // Each map is locked on itself only while it is read, so the two lookups together are not
        // one atomic check.
        DownloadConfig config = DownloadConfig.getInstance();
        synchronized (config.noDnsHostMap) {
            // This matches the mapped values, not the keys, and returns at the first map that
            // holds the host.
            if (config.noDnsHostMap.containsValue(host)) {
                return true;
            }
        }
        synchronized (config.httpsHostMap) {
            return config.httpsHostMap.containsValue(host);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored, and a failure while closing is logged rather than thrown.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                DownloadLog.warnTrace(e);
            }
        }
    }
}
