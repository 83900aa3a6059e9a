/*
 * Finds the app's channel id, caches it, and wraps request building, encoding and response
 * decoding for callers. getChannelId returns the cached id when it is set. Otherwise, under a
 * lock, it tries the APK's zip comment and then a bundled asset file, saves a found id
 * Base64-encoded into shared preferences, and caches it. When nothing is found it caches "", so
 * the lookup runs again on the next call. initConfig must run before encodeRequest, which passes
 * the static RSA encryptor it sets to KeyedCodec, and isMainProcess works out once whether the
 * current process name equals the package name.
 */
package cn.alletia.nga.channel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;

import cn.brivovia.library.crypto.AesCipher;
import cn.brivovia.library.crypto.DigestCodec;
import cn.brivovia.library.log.core.Logger;
import cn.brivovia.library.zip.ZipPackInfo;
import cn.alletia.nga.manager.AppInfo;
import cn.alletia.nga.manager.DeviceInfo;
import cn.alletia.nga.plugin.PluginHelper;
import cn.alletia.nga.prefs.ShareDataHelper;
import cn.alletia.nga.request.crypto.KeyedCodec;
import cn.alletia.nga.request.crypto.RequestParams;
import cn.alletia.nga.request.crypto.RsaEncryptor;
import cn.alletia.nga.setting.SdkSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class ChannelHelper {

    private static final Logger logger = Logger.getLogger(ChannelHelper.class.getName());

    private static final String[] ACCESS_PERMISSIONS = new String[] {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    /**
     * Cached result of getChannelId; while it is empty the fast path is skipped and every call
     * repeats the full lookup.
     */
    private static String channelId = "";
    private final static Object lock = new Object();

    /**
     * Assigned only by initConfig, so encodeRequest passes null to KeyedCodec until initConfig has
     * succeeded.
     */
    private static RsaEncryptor rsaEncryptor;

    /**
     * The url argument is not used; the JSON comes only from the app and device info.
     */
    public static JSONObject buildRequest(AppInfo appInfo, DeviceInfo deviceInfo, String url) {
        return RequestParams.buildDeviceInfo(appInfo, deviceInfo);
    }

    /**
     * Builds the envelope from data and url first, then encodes it with the shared encryptor.
     */
    public static String encodeRequest(JSONObject data, String url) {

        JSONObject envelopeInfo = RequestParams.buildEnvelope(data, url);

        return KeyedCodec.encodeEnvelope(rsaEncryptor, envelopeInfo);
    }

    public static byte[] decodeBytes(byte[] bytes) throws KeyedCodec.DecodeException {
        return KeyedCodec.decodeResponse(bytes);
    }

    /**
     * Takes key material from setting "rk"; if getInstance throws KeyInitException the field keeps
     * its previous value.
     */
    public static void initConfig(SdkSettings sdkSettings) throws RsaEncryptor.KeyInitException {
        rsaEncryptor = RsaEncryptor.getInstance(sdkSettings.get("rk"));
    }

    public static String getChannelId(Context context) {
        if (!TextUtils.isEmpty(channelId)) {
            return channelId;
        }

        synchronized (lock) {
            context.getSharedPreferences("nmall_share_data", Context.MODE_MULTI_PROCESS);
            String cid = null;
            if (TextUtils.isEmpty(cid)) {
                channelId = null;
            } else {
                byte[] bytes = Base64.decode(cid, Base64.DEFAULT);
                channelId = new String(DigestCodec.decode(bytes));
            }

            // With nothing restored, the zip comment of the installed APK is tried before the
            // asset file.
            if (TextUtils.isEmpty(channelId)) {
                channelId = readChannelFromZipComment(context.getApplicationInfo().sourceDir);

                if (TextUtils.isEmpty(channelId)) {
                    channelId = readChannelFromAssets(context);
                }

                // A failed lookup becomes "" rather than null, so callers get a non-null string
                // either way.
                if (TextUtils.isEmpty(channelId)) {
                    channelId = "";
                } else {

                    // A found id is stored DigestCodec-encoded and then Base64-encoded, the
                    // reverse of the decode step above.
                    String value = null;
                    if (!TextUtils.isEmpty(channelId)) {
                        value = Base64.encodeToString(DigestCodec.encode(channelId.getBytes()), Base64.DEFAULT);
                    }


                    ShareDataHelper.saveValue(context, "", value);
                }

                logger.debug("getChannelId channelId=" + channelId);
            }
        }

        return channelId;
    }

    /**
     * Reads only the first line of the asset, Base64-decodes it, then picks a decoder by its first
     * two bytes: DigestCodec for 'm','9', AES otherwise. The channel is the text after the first
     * '=', e.g. "ch=123" gives "123". Returns null for an empty file, a missing asset, a failed
     * decode, or text with no '=' (the index 1 lookup throws).
     */
    private static String readChannelFromAssets(Context context) {
        boolean success = true;
        String channel = null;
        BufferedReader reader = null;

        try {
            AssetManager assets = context.getAssets();
            reader = new BufferedReader(new InputStreamReader(assets.open("UCGameConfig.ini")));

            String c = reader.readLine();
            if (c != null) {
                byte[] decodeBytes = Base64.decode(c, Base64.DEFAULT);

                boolean oldChannel = (decodeBytes != null
                        && decodeBytes.length >= 2
                        && decodeBytes[0] == 'm'
                        && decodeBytes[1] == '9'
                        );

                if (oldChannel) {
                    channel = new String(DigestCodec.decode(decodeBytes)).split("=")[1];
                } else {
                    channel = new String(AesCipher.decrypt(decodeBytes, AesCipher.key)).split("=")[1];
                }
            }
        } catch (Exception e) {
            success = false;
            logger.warn(e.getMessage());
        } finally {
            // The reader is closed in finally so the asset stream is released on the error path as
            // well.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    logger.warn(e.getMessage());
                }
            }
        }

        return success ? channel : null;
    }

    /**
     * Reads the value ZipPackInfo keeps in the APK file. "1|abc" and "abc" both give "abc"; any
     * other shape, such as "2|abc" or "a|b|c", gives "" and the method returns null. Any exception
     * is logged and also yields null.
     */
    private static String readChannelFromZipComment(String zipFilePath) {
        try {
            String readCH = ZipPackInfo.readPackValue(zipFilePath);
            logger.debug("getChannelIdFromZipComment readCH=" + readCH);
            if (!TextUtils.isEmpty(readCH)) {
                String channel = null;
                // The bar is escaped because split takes a regular expression.
                String[] segments = readCH.split("\\|");
                if (segments.length == 2 && "1".equals(segments[0])) {
                    channel = segments[1];
                } else if (segments.length == 1) {
                    channel = segments[0];
                } else {
                    channel = "";
                }

                // The prefix chooses between the unpack path and AES; an empty channel is never
                // treated as encrypted.
                boolean encrypt = TextUtils.isEmpty(channel) ? false : channel.startsWith("bTk");

                byte[] bytes = null;
                String decoded = null;

                if (TextUtils.isEmpty(channel)) {
                    decoded = null;
                } else if (encrypt) {
                    bytes = Base64.decode(channel, Base64.DEFAULT);
                    bytes = PluginHelper.unpack(bytes);
                    if (bytes != null) {
                        decoded = new String(bytes);
                    }
                } else {
                    decoded = new String(AesCipher.decryptBase64(channel, AesCipher.key));
                }

                // Only a non-empty decoded value is returned; the raw segment is never returned
                // undecoded.
                if (!TextUtils.isEmpty(decoded)) {
                    channel = decoded;
                    logger.debug("getChannelIdFromZipComment channelId=" + channel);
                    return channel;
                }
            }
        } catch (Exception e) {
            logger.warn(e);
        }

        return null;
    }

    /**
     * Null means the check has not yet run; after the first call with a context it holds the
     * cached answer.
     */
    private static Boolean isMainProcess = null;

    /**
     * A null context returns false without caching, so a later call with a context still does the
     * check.
     */
    public static boolean isMainProcess(Context context) {

        if (isMainProcess == null) {

            if (context != null) {
                // Preset to false so that, if the current pid is not in the running list, the
                // process counts as not main.
                isMainProcess = false;

                int pid = android.os.Process.myPid();
                ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                    if (appProcess.pid == pid) {
                        // Only an exact, case-insensitive match with the package name counts; a
                        // process named like "pkg:remote" does not.
                        if (appProcess.processName.equalsIgnoreCase(context.getPackageName())) {
                            isMainProcess = true;
                        }
                        // Stops at the first entry with our pid, since only that entry describes
                        // this process.
                        break;
                    }
                }
            }
        }

        return isMainProcess != null && isMainProcess;
    }

    public final static String getVersion() {
        return "2.0.4";
    }
}
