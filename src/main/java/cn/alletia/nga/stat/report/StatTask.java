package cn.alletia.nga.stat.report;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Base for reporters that keep counts in memory and on disk. flushCounters moves memory to disk,
 * and flushStored sends from disk.
 */
public abstract class StatTask {

    StatTask(Context context) {
        new WeakReference<>(context);
    }

    /**
     * save all the stats which are in memory
     */
    protected abstract void flushCounters();

    /**
     * send all the stats which are on disk
     * 
     * @param priority priority of the stored stats.
     */
    protected abstract void flushStored(int priority);

}
