/*
 * Runs background work through a priority scheduler and UI work on the main thread. submit tags a
 * PriorityTask in debug mode and hands it to the singleton TaskScheduler, whose dispatcher later
 * runs it on the shared pool from ThreadPools. post queues a Runnable on the main looper. Both
 * lazily create their static state under class-level locks, so callers need no setup call.
 */
package cn.brivovia.library.task;

import android.os.Handler;
import android.os.Looper;

import cn.brivovia.library.base.ThreadSetting;
import cn.brivovia.library.task.scheduler.PriorityTask;
import cn.brivovia.library.task.scheduler.TaskScheduler;
import cn.brivovia.library.task.pool.ThreadPools;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * 任务执行类
 *
 */
public final class TaskExecutor {

    // 常规线程池
    private static ExecutorService executor = null;
    private static Handler mainHandler = null;

    /**
     * 提交任务
     *
     * @param task PriorityTask
     * @see PriorityTask
     */
    public static void submit(PriorityTask task) {
        initExecutor();

        // The debug flag is read only after ensureInit, so the tag is set only in debug mode.
        ThreadSetting.ensureInit();
        if (ThreadSetting.isDebug()) {
            StackTraceElement[] sts = Thread.currentThread().getStackTrace();
            if (sts.length > 3) {
                // Takes a frame further up the stack so the tag names the code that called submit,
                // e.g. "com.example.Foo[load][57]", which later labels slow-task reports.
                StackTraceElement st = sts[4];
                String className = st.getClassName();
                String methodName = st.getMethodName();
                int lineNumber = st.getLineNumber();
                task.setTag(String.format("%s[%s][%d]", className, methodName, lineNumber));
            }
        }
        // enqueue only queues the task; it runs later on a pool thread, never on the caller's
        // thread.
        TaskScheduler.getInstance().enqueue(task);
    }

    /**
     * 运行在UI线程中
     */
    public static void post(Runnable runnable) {
        initHandler();
        // The Runnable runs later on the main thread, not inside this call.
        mainHandler.post(runnable);
    }

    /**
     * synchronized so that concurrent first calls still create a single Handler.
     */
    private static synchronized void initHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    private static synchronized void initExecutor() {
        if (executor == null) {
            executor = ThreadPools.getPool();
        }
    }


    /**
     * Reads the pool from ThreadPools rather than the executor field; getPool caches its instance,
     * so both refer to the same pool.
     */
    public static Executor getExecutor() {
        return ThreadPools.getPool();
    }
}
