/*
 * Holds the single ThreadSetting used through static accessors. StartupManager sets it during
 * install and clears it on uninstall, and ensureInit installs a ThreadStartup when none is set.
 */
package cn.brivovia.library.base;

import cn.alletia.nga.NGASDKFactory;
import cn.brivovia.library.startup.ThreadStartup;

public abstract class ThreadSetting extends StartupTask {
    private static ThreadSetting sInstance;

    protected ThreadSetting() {
    }

    public static ThreadSetting getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        // Callers that may run before install should call ensureInit first to avoid this
        // exception.
        throw new NullPointerException("[ThreadSetting] sInstance is null");
    }

    public static void setInstance(ThreadSetting instance) {
        sInstance = instance;
    }

    /**
     * installs the default setting when none is (tasks may run before the library's start)
     */
    public static synchronized void ensureInit() {
        if (sInstance == null) {
            sInstance = new ThreadStartup();
        }
    }

    public static boolean isDebug() {
        return NGASDKFactory.getNGASDK().isDebugMode();
    }
}
