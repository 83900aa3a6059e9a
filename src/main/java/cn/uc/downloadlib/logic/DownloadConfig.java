/*
 * Holds process-wide download tuning values (connection and task limits, timeouts and intervals in
 * milliseconds, retry counts, segment sizes in bytes) and two host-rewrite maps. Other classes in
 * the package read the package-private fields directly; SegmentManager, for one, reads
 * minSegmentSize. getNoDnsUrl and getHttpsUrl look up a URL's host in their map and return a
 * rewritten URL, or null when there is no usable entry.
 */
package cn.uc.downloadlib.logic;

import android.text.TextUtils;

import cn.uc.downloadlib.util.DownloadLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadConfig // singleton
{
    private static volatile DownloadConfig instance = null;
    int maxConnections;
    int maxTasks;
    int connectTimeoutMs;
    int readTimeoutMs;
    int totalTimeoutMs;
    int maxRetryCount;
    int segmentSize; // 256K
    int maxSegmentSize; // 768K
    int minSegmentSize; // 64K
    int speedSampleIntervalMs;
    int reportIntervalMs;
    int maxSegmentsPerTask;
    int maxQueuedTasks;
    int retryIntervalMs;
    public Map httpsHostMap;
    public Map noDnsHostMap;

    private DownloadConfig()
    {
        maxConnections = 5;
        maxTasks = 5;
        connectTimeoutMs = 5000;
        retryIntervalMs = 1000;
        readTimeoutMs = 5000;
        totalTimeoutMs = 30000;
        maxRetryCount = 3;
        // 262144, 786432 and 65536 bytes respectively.
        segmentSize = 0x40000;
        maxSegmentSize = 0xc0000;
        minSegmentSize = 0x10000;
        speedSampleIntervalMs = 1000;
        reportIntervalMs = 500;
        maxSegmentsPerTask = 50;
        maxQueuedTasks = 10;
        httpsHostMap = new HashMap();
        noDnsHostMap = new HashMap();
    }

    /**
     * Double-checked locking; the volatile field ensures a thread that skips the lock sees a fully
     * built instance.
     */
    public static DownloadConfig getInstance()
    {
        if (instance == null)
        {
            synchronized (DownloadConfig.class)
            {
                if (instance == null)
                {
                    instance = new DownloadConfig();
                }
            }
        }
        return instance;
    }

    /**
     * The next getInstance builds fresh defaults with empty maps; callers that still hold the old
     * object keep using it.
     */
    public static void resetInstance()
    {
        instance = null;
    }

    /* 获取Nodns地址*/
    public final URL getNoDnsUrl(URL url)
    {
        if (url != null)
        {
            // 根据http host值，查找nodns map
            String strHost = url.getHost();
            String strRet = null;
            // Reads under the map's own monitor, because the field is a plain HashMap exposed as
            // public.
            synchronized (noDnsHostMap)
            {
                strRet = (String)noDnsHostMap.get(strHost);
            }
            if (!TextUtils.isEmpty(strRet))
            {
                try
                {
                    // Forces the http scheme and swaps in the mapped host, keeping port and file
                    // (path plus query); a port of -1, meaning none was given, keeps the scheme
                    // default.
                    URL nodnsUrl = new URL("http", strRet, url.getPort(), url.getFile());
                    DownloadLog.debug("getNoDNSUrl url:%s", nodnsUrl.toString());
                    return nodnsUrl;
                }
                catch (MalformedURLException e)
                {
                    DownloadLog.warn(e.toString());
                }
            }
        }
        return null;
    }

    /* 获取https地址*/
    public final URL getHttpsUrl(URL url)
    {
        if (url != null)
        {
            String host = url.getHost();
            String ret = null;
            synchronized (httpsHostMap)
            {
                ret = (String)httpsHostMap.get(host);
            }
            if (!TextUtils.isEmpty(ret))
            {
                try
                {
                    // Same rewrite as getNoDnsUrl, but with the https scheme and httpsHostMap; an
                    // empty or missing entry returns null.
                    URL httpsURL = new URL("https", ret, url.getPort(), url.getFile());
                    DownloadLog.debug("getHttpsURL url:%s", httpsURL.toString());
                    return httpsURL;
                }
                catch (MalformedURLException e)
                {
                    DownloadLog.warn(e.toString());
                }
            }
        }
        return null;
    }

    /*
     * 判断https地址映射是否为空
     */
    public final boolean isHttpsMapEmpty()
    {
        synchronized (httpsHostMap)
        {
            return httpsHostMap.isEmpty();
        }
    }
}
