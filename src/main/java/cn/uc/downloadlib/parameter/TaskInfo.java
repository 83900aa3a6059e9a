/*
 * A mutable snapshot of one task's identity, state and progress, filled in field by field.
 */
package cn.uc.downloadlib.parameter;

public final class TaskInfo {
    public long mTaskId;
    public String mFileName;
    public Constant.TaskState mTaskState;
    public long mFileLength;
    public long mDownloadedSize;
    public long mSpeed;
}
