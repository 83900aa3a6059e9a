/*
 * Default StatListener for TimedTask: in debug mode it forwards each type, tag and cost to
 * PluginHelper.track, and otherwise it does nothing.
 */
package cn.brivovia.library.task.scheduler;

import cn.brivovia.library.base.ThreadSetting;
import cn.brivovia.library.task.stat.StatListener;
import cn.alletia.nga.plugin.PluginHelper;

/**
 * 默认的任务统计上报器
 *
 */
final class DefaultStatReporter implements StatListener {

    @Override
    public final void report(String type, String tag, long cost) {
        // Initialises the settings first, so the debug flag is valid when it is read.
        ThreadSetting.ensureInit();
        if (ThreadSetting.isDebug()) {
            PluginHelper.track(type, tag, cost);
        }
    }

}
