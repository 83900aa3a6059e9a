/*
 * Stores the application context into the shared static at construction, so it is set before init;
 * release clears it.
 */
package cn.brivovia.library.startup;

import android.content.Context;

import cn.brivovia.library.base.StartupTask;

public final class ContextStartup extends StartupTask {
    public ContextStartup(Context context) {
        appContext = context;
    }

    @Override
    public final boolean init() {
        initialized = false;
        return true;
    }

    @Override
    public final void release() {
        appContext = null;
    }
}
