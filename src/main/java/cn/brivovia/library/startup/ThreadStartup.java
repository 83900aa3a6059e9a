/*
 * Default ThreadSetting with no work, installed by StartupManager or by ThreadSetting.ensureInit.
 */
package cn.brivovia.library.startup;

import cn.brivovia.library.base.ThreadSetting;

public final class ThreadStartup extends ThreadSetting {
    @Override
    public final boolean init() {
        return true;
    }

    @Override
    public final void release() {
    }
}
