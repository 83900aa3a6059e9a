/*
 * Static utilities shared by plugins, grouped around three concerns. The first is talking to the
 * host: JSON requests whose responses CallbackWrapper adapts, stat reports, activity launches and
 * permission checks. The second is decoding payloads whose fourth byte picks the decoder, and the
 * third is calling a public method found by name and argument types. Two JSON helpers turn ad
 * event extras into a TouchExtras or a pipe-joined image list, while instances simply pair an int
 * type with an InitStep handler.
 */
package cn.alletia.nga.plugin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import cn.brivovia.library.crypto.DigestCodec;
import cn.brivovia.library.util.NativeUtil;
import cn.alletia.nga.init.InitStep;
import cn.alletia.nga.net.ApiClient;
import cn.alletia.nga.plugin.event.AdEvent;
import cn.alletia.nga.plugin.event.AdEventType;
import cn.alletia.nga.plugin.event.TouchExtras;
import cn.alletia.nga.stat.report.StatReporter;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginHelper  {

    public static void request(final String url, final JSONObject params, final Callback callback) {
        ApiClient.postJson(url, params, new CallbackWrapper(callback));
    }

    /**
     * The decoder is chosen by data[3]: 10 goes to the native decoder, 5 to DigestCodec, and any
     * other value returns null. Because the byte is signed, 0xFF reads as -1 and also gives null;
     * arrays shorter than four bytes throw ArrayIndexOutOfBoundsException.
     */
    public synchronized static byte[] unpack(final byte[] data) {
        int flag = data[3];
        if (10 == flag) {
            return unpackNative(data);
        } else if (5 == flag) {
            return DigestCodec.decode(data);
        }
        return null;
    }

    public synchronized static byte[] unpackNative(final byte[] data) {
        return NativeUtil.decodeBytes(data);
    }

    /**
     * clickId is sent as its decimal string under the slow_task stat name, so 42 becomes "42".
     */
    public synchronized static void track(final String url, final String taskId, final long clickId) {
        StatReporter.getInstance().reportTechStat("slow_task", url, taskId, String.valueOf(clickId));
    }

    /**
     * startActivity后捕获ActivityNotFoundException.如果系统无法找到activity(即应用没有安装)
     *
     * @return 是否安装了相应的应用
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        // Stays false for a null context or when no activity matches; other exceptions from
        // startActivity propagate.
        boolean success = false;
        if (context != null) {
            try {
                context.startActivity(intent);
                success = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    private int type;
    private InitStep handler;

    public PluginHelper(int type, InitStep handler) {
        this.type = type;
        this.handler = handler;
    }

    public int getType() {
        return type;
    }

    public InitStep getHandler() {
        return handler;
    }

    public interface Callback {
        /**
         * Through CallbackWrapper the array holds exactly one String, the response body; an
         * exception thrown here is routed to onError.
         */
        void onSuccess(Object[] results) throws Exception;  //数据解析有可能抛错

        void onError(Exception e);
    }

    public static boolean hasPermission(Context context, String permission) {
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Calls the match with a null receiver, so only static methods work, and a non-static match
     * throws NullPointerException. Lookup, access and target exceptions are discarded, which
     * leaves the call doing nothing.
     */
    public static void invokeStatic(Class cls, String methodName, Object... arg) {
        try {
            Method method = findMethod(cls, methodName, arg);
            method.invoke(null, arg);
        } catch (NoSuchMethodException e) {

        } catch (InvocationTargetException e) {

        } catch (IllegalAccessException e) {

        }
    }

    /**
     * Searches the owner's runtime class, so inherited public methods are found; a null owner
     * throws NullPointerException.
     */
    public static void invokeMethod(Object owner, String methodName, Object... args) {
        try {
            Method method = findMethod(owner.getClass(), methodName, args);
            method.invoke(owner, args);
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * 按名称找public方法：形参个数与实参相同，且每个实参可传给对应形参(基本类型形参比其包装类)
     */
    private static Method findMethod(Class cls, String methodName, Object[] args) throws NoSuchMethodException {
        // getMethods lists public methods, inherited ones included, in no fixed order, so when two
        // overloads both accept the arguments either may be returned.
        for (Method method : cls.getMethods()) {
            Class[] types = method.getParameterTypes();
            boolean match = method.getName().equals(methodName) && types.length == args.length;
            for (int i = 0; match && i < types.length; i++) {
                // Maps a primitive type to its wrapper: an int[1] read through Array.get yields a
                // boxed Integer, so int.class becomes Integer.class. No widening applies, so an
                // Integer argument matches an int parameter but not a long one.
                Class type = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];
                // A null argument can only fill a reference parameter.
                match = args[i] == null ? !types[i].isPrimitive() : type.isInstance(args[i]);
            }
            if (match) {
                return method;
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    /**
     * 触摸点坐标参数
     */
    public static TouchExtras parseExtras(JSONObject json) {
        // A null json, a missing extras object or a missing key each leave the empty-string
        // default.
        TouchExtras touchExtras = new TouchExtras();
        if (json != null) {
            JSONObject extras = json.optJSONObject("extras");
            if (extras != null) {
                touchExtras.setTouchStartX(extras.optString("touchStartX", ""));
                touchExtras.setTouchStartY(extras.optString("touchStartY", ""));
                touchExtras.setTouchEndX(extras.optString("touchEndX", ""));
                touchExtras.setTouchEndY(extras.optString("touchEndY", ""));
            }
        }

        return touchExtras;
    }

    /**
     * 错误图片地址
     */
    public static String joinErrorImages(AdEvent event) {
        // Only AdLoadFail events with a payload produce text. Entries of extras.errImg are joined
        // with '|': ["a.png","b.png"] builds "a.png|b.png|" and the trailing bar is dropped, while
        // an empty array gives "".
        if (event.getType() == AdEventType.AdLoadFail && event.getJson() != null) {
            JSONObject extras = event.getJson().optJSONObject("extras");
            if (extras == null) {
                return "";
            }
            JSONArray imgs = extras.optJSONArray("errImg");
            if (imgs == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < imgs.length(); i++) {
                builder.append(imgs.optString(i)).append("|");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            return builder.toString();
        }
        return "";
    }
}
