package cn.uc.downloadlib.parameter;

/**
 * Listener of a task: its file length and its state changes (errorCode is 0 unless it failed).
 */
public interface ITaskStateEvent {
    void onReceiveFileLength(long taskId, long fileLength);

    /**
     * Both calls carry taskId, so one listener can serve several tasks.
     */
    void onTaskStateChanged(long taskId, Constant.TaskState state, int errorCode);
}
