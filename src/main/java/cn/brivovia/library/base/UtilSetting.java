/*
 * Holds the single UtilSetting, whose onLoadFailed handles a failed native library load;
 * StartupManager sets and clears it, and getInstance throws while none is set.
 */
package cn.brivovia.library.base;

public abstract class UtilSetting extends StartupTask {
    private static UtilSetting sInstance;

    public abstract void onLoadFailed(Throwable error, String libName);

    protected UtilSetting() {
    }

    public static UtilSetting getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        throw new NullPointerException("[UtilSetting] sInstance is null");
    }

    public static void setInstance(UtilSetting instance) {
        sInstance = instance;
    }
}
