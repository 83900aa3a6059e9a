/*
 * Startup task with no work: init reports success and release does nothing.
 */
package cn.brivovia.library.startup;

import cn.brivovia.library.base.SimpleTask;

public final class NoopStartup extends SimpleTask {
    @Override
    public final boolean init() {
        return true;
    }

    @Override
    public final void release() {
    }
}
