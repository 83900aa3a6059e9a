/*
 * Integer codes for task kinds and their display names. The UI and IPC codes are private, so
 * outside code can use only IO, NETWORK and OTHER.
 */
package cn.brivovia.library.task.scheduler;

/**
 * 任务类型
 *
 */
public final class TaskType {

    public static final int IO = 0x2;

    public static final int NETWORK = 0x3;

    public static final int OTHER = 0x5;

    // 以下为内部使用

    private static int UI = 0x1;

    private static int IPC = 0x4;

    public static String typeName(int type) {
        // Any unmatched code falls through to "OTHER"; for example, typeName(7) returns "OTHER".
        return type == UI ? "UI" : (type == IO ? "IO" : (type == NETWORK ? "NETWORK" : (type == IPC ? "IPC" : "OTHER")));
    }

    protected TaskType() {

    }
}
