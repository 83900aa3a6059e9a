/*
 * Base class for work sent to the scheduler: subclasses supply run(), and this class holds a type
 * code, a priority and a tag. TaskWrapper orders queued tasks through comparePriority. The tag and
 * the type name label timing reports.
 */
package cn.brivovia.library.task.scheduler;

/**
 * 优先级任务
 *
 */
public abstract class PriorityTask implements Comparable, Runnable {

    private String tag = "";

    private int type = TaskType.OTHER;

    private Priority priority = Priority.NORMAL;


    /**
     * This constructor is private and reached only through the public one, so every task gets
     * Priority.NORMAL.
     */
    private PriorityTask(int type, Priority priority) {
        this.type = type;

        this.priority = priority;
    }

    public PriorityTask(int type) {
        this(type, Priority.NORMAL);
    }

    public final String getTag() {
        return tag;
    }

    public final String getTypeName() {
        return TaskType.typeName(type);
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * A null other returns 1; otherwise the result is the level difference, e.g. HIGHER against
     * LOWER gives 3 - 1 = 2.
     */
    public final int comparePriority(PriorityTask other) {
        // 出队的时候，最基本比较；
        return other == null ? 1 : this.priority.getLevel() - other.priority.getLevel();
    }

    @Override
    public int compareTo(Object other) {
        // The cast throws ClassCastException when other is not a PriorityTask.
        return comparePriority((PriorityTask) other);
    }

}
