/*
 * The element type the scheduler queues: ordering is delegated to the wrapped task's priority, and
 * run() times the task and always releases the scheduler's active slot.
 */
package cn.brivovia.library.task.scheduler;

/**
 * 任务执行器<br/>
 * 包装类
 *
 */
public final class TaskWrapper extends TimedTask implements Comparable {

    @Override
    public final int compareTo(Object o) {
        TimedTask other = (TimedTask) o;
        // Compares the wrapped PriorityTasks; a null argument ranks as smaller, so this returns 1.
        return other == null ? 1 : this.task.comparePriority(other.task);
    }

    public TaskWrapper(PriorityTask task) {
        super(task);
    }

    @Override
    public final void run() {
        try {
            // The start time is taken before the task runs; reportElapsed measures the elapsed
            // time from it.
            long currentTime = System.currentTimeMillis();
            if (task != null) {
                task.run();
            }
            reportElapsed(currentTime);
        } finally {
            // Runs even when the task throws, so the active count still drops. A throwing task
            // skips reportElapsed.
            TaskScheduler.getInstance().decrementActive();
        }
    }

}
