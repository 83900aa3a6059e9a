/*
 * Base for runnables that wrap a PriorityTask. In debug mode, a run that took longer than a shared
 * threshold is reported to the StatListener, labelled with the task's type name and tag.
 */
package cn.brivovia.library.task.scheduler;

import cn.brivovia.library.base.ThreadSetting;
import cn.brivovia.library.task.stat.StatListener;

/**
 * 任务执行器<br/>
 * 对运行耗时超过阀值的任务进行上报
 *
 */
public abstract class TimedTask implements Runnable {

    /**
     * The threshold is static, so it applies to every wrapped task.
     */
    private static int thresholdMillis = 200;

    private static StatListener reporter = new DefaultStatReporter();
    protected PriorityTask task;

    public TimedTask(PriorityTask task) {
        this.task = task;
    }

    /**
     * millis is the start timestamp. A start at 1000 with now at 1250 is reported, since 250 >
     * 200; at exactly 200 nothing is reported. The cost is read from the clock a second time.
     */
    protected final void reportElapsed(long millis) {
        ThreadSetting.ensureInit();
        if (ThreadSetting.isDebug()) {// DEBUG模式
            if (System.currentTimeMillis() - millis > thresholdMillis) {
                reporter.report(task.getTypeName(), task.getTag(), System.currentTimeMillis() - millis);
            }
        }
    }

}
