/*
 * Lazily creates one process-wide ThreadPoolExecutor, sized from the CPU count, and hands the same
 * instance to every caller of getPool. Its threads come from NamedThreadFactory, which gives them
 * readable numbered names, normal priority and non-daemon status. With 4 CPUs, for example, the
 * core size is 5 and the maximum is 9.
 */
package cn.brivovia.library.task.pool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池帮助类
 *
 */
public final class ThreadPools {

    /**
     * CPU核数
     */
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();

    /**
     * 核心池大小（即线程池中的线程数目大于这个参数时，提交的任务会被放进任务缓存队列）
     */
    private static final int corePoolSize = cpuCount + 1;
    /**
     * 线程池最大数量
     */
    private static final int maximumPoolSize = (cpuCount << 1) + 1;
    /**
     * Holds submitted tasks that are waiting for a free thread in the single pool.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();// 任务缓存队列（工作队列）
    private static ExecutorService pool;

    /**
     * 获得线程池
     */
    public static synchronized ExecutorService getPool() {
        if (pool == null) {
            // Threads above the core size stop after one idle second, and DiscardOldestPolicy
            // drops the oldest queued task whenever a submission is rejected.
            pool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 1, TimeUnit.SECONDS, workQueue, new NamedThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
        }
        return pool;
    }

    /**
     * 为线程生成可区分的名字
     */
    static final class NamedThreadFactory implements ThreadFactory {
        /**
         * These counters are static and shared by all factories: poolCounter numbers each factory,
         * and totalThreadCounter numbers threads across all of them.
         */
        private static final AtomicInteger poolCounter = new AtomicInteger(1);
        private static final AtomicInteger totalThreadCounter = new AtomicInteger(1);
        /**
         * This counter is per factory, so thread ids restart at 1 in each new factory.
         */
        private final AtomicInteger threadIdCounter = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;

        NamedThreadFactory() {

            SecurityManager s = System.getSecurityManager();

            // The group comes from the security manager when one is installed, otherwise from the
            // thread that builds the factory.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();

            namePrefix = "pool-id-" + poolCounter.getAndIncrement();
        }

        @Override
        public final Thread newThread(Runnable r) {
            // The first thread of the first factory is named
            // "pool-id-1-thread-id-1-total-thread-num-1". A stack size of 0 means no stack size is
            // requested.
            Thread t = new Thread(group, r, namePrefix + "-thread-id-"
                    + threadIdCounter.getAndIncrement() + "-total-thread-num-" + totalThreadCounter.getAndIncrement(), 0);
            // New threads inherit daemon status and priority from their creator, so both are reset
            // here. Pool threads then keep the JVM alive and run at normal priority.
            if (t.isDaemon())
                t.setDaemon(false);

            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);

            return t;
        }
    }

}
