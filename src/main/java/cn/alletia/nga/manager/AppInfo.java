/*
 * Immutable host-app identity captured at construction: the app id passed to init and the package
 * name read from the context. It also exposes the fixed OS name and the device's Android release
 * string.
 */
package cn.alletia.nga.manager;

import android.content.Context;
import android.os.Build;

/**
 * 宿主应用信息
 */
public class AppInfo {

    private final String appId;
    private final String packageName;

    AppInfo(String appId, Context context) {
        this.appId = appId;
        this.packageName = context.getPackageName();
    }

    public final String getAppId() {
        return appId;
    }

    public final String getPackageName() {
        return packageName;
    }

    public static String getOs() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
