/*
 * A single dispatcher thread takes wrapped tasks from a priority queue and passes them to the
 * shared pool. It keeps a count of running tasks: the count goes up here after each hand-off and
 * down in TaskWrapper when a run ends. A task taken while five are counted goes back into the
 * queue.
 */
package cn.brivovia.library.task.scheduler;

import cn.brivovia.library.task.TaskExecutor;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * 任务队列调度<br/>
 * 此方案采用线程队列的方式，每次执行前判断线程数
 *
 */
public final class TaskScheduler implements Runnable {

    private static TaskScheduler instance = null;
    /**
     * volatile so the dispatcher sees decrements made by pool threads; every write goes through a
     * synchronized method.
     */
    private volatile int activeCount = 0;

    private PriorityBlockingQueue<TaskWrapper> queue = new PriorityBlockingQueue<>();

    private Thread worker = null;

    /**
     * The dispatcher thread starts as soon as the singleton exists, that is, on the first
     * getInstance call.
     */
    private TaskScheduler() {
        worker = new Thread(this);
        worker.start();
    }

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public final void enqueue(PriorityTask task) {
        if (task != null) {
            // A null task is dropped silently. Each task is wrapped so its run is timed and its
            // active slot is released afterwards.
            queue.offer(new TaskWrapper(task));
        }
    }

    @Override
    public final void run() {
        while (true) {
            try {
                // take blocks while the queue is empty, and the element it returns is the one
                // ranked first by TaskWrapper.compareTo.
                TaskWrapper task = queue.take();// 阻塞等待下一个任务
                if (null != task) {
                    if (activeCount < 5) {
                        TaskExecutor.getExecutor().execute(task);
                        incrementActive();
                    } else {
                        // At the limit the task goes straight back into the queue, and the loop
                        // takes the next element at once.
                        queue.offer(task);//任务再次入队
                    }
                }
            } catch (Exception e) {
                // 忽略异常，继续调度
            }
        }

    }

    private synchronized void incrementActive() {
        activeCount++;
    }

    /**
     * Called from TaskWrapper.run in a finally block, once for each dispatched task.
     */
    public final synchronized void decrementActive() {
        activeCount--;
    }


}
