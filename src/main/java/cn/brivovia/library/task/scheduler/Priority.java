/*
 * Three priority constants; PriorityTask compares tasks by subtracting their numeric levels.
 */
package cn.brivovia.library.task.scheduler;

/**
 * 优先级常量
 *
 */
public enum Priority {

    /**
     * The levels are used in arithmetic, so their relative order matters more than their exact
     * values.
     */
    HIGHER(3),

    NORMAL(2),

    LOWER(1);

    private int level;

    Priority(int level) {
        this.level = level;
    }

    public final int getLevel() {
        return level;
    }
}
