/*
 * Base for startup tasks, which share a static application context and flag; isAsync always
 * reports false.
 */
package cn.brivovia.library.base;

import android.content.Context;

public abstract class StartupTask {
    protected static boolean initialized = false;
    protected static Context appContext = null;

    public abstract boolean init();

    public abstract void release();

    protected StartupTask() {
    }

    public static boolean isAsync() {
        return false;
    }
}
