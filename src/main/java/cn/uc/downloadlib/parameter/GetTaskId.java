/*
 * Holds one task id, set and read through its accessors; it starts at 0.
 */
package cn.uc.downloadlib.parameter;

public final class GetTaskId {
    private long taskId;

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getTaskId() {
        return taskId;
    }
}
