/*
 * Groups the enums the download library uses for manager status, resource type, how a task is
 * created and a task's lifecycle state.
 */
package cn.uc.downloadlib.parameter;

public final class Constant {

    public enum ManagerStatus {
        MANAGER_UNINIT, MANAGER_RUNNING, MANAGER_INIT_FAIL
    }

    public enum ResourceType {
        RES_TYPE_ORIGINAL
    }

    public enum CreateTaskMode {
        NEW_TASK, CONTINUE_TASK
    }

    public enum TaskState {
        TASK_CREATED, TASK_RUNNING, TASK_STOPPED, TASK_COMPLETED, TASK_FAILED
    }
}
