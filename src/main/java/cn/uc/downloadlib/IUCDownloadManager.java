/*
 * Contract of a download manager: manager-wide setup and teardown, per-task operations keyed by
 * the long id that createTask reports, and global settings such as host maps and logging. Every
 * method except getManagerStatus returns an int result code. Data comes back through the objects
 * passed in, such as GetTaskId, TaskInfo, the stat map or GetSdkVersion.
 */
package cn.uc.downloadlib;

import android.content.Context;

import cn.uc.downloadlib.parameter.Constant;
import cn.uc.downloadlib.parameter.GetAllStat;
import cn.uc.downloadlib.parameter.GetSdkVersion;
import cn.uc.downloadlib.parameter.GetTaskId;
import cn.uc.downloadlib.parameter.InitParam;
import cn.uc.downloadlib.parameter.ServerResourceParam;
import cn.uc.downloadlib.parameter.TaskInfo;
import cn.uc.downloadlib.parameter.TaskParam;

import java.util.List;
import java.util.Map;

/**
 * The download manager: result codes are documented on UCDownloadManagerImpl.
 */
public interface IUCDownloadManager {
    Constant.ManagerStatus getManagerStatus();

    int init(Context context, InitParam initParam);

    int uninit();

    int createTask(TaskParam param, GetTaskId taskId);

    int releaseTask(long taskId);

    int startTask(long taskId);

    int stopTask(long taskId);

    int getTaskInfo(long taskId, TaskInfo taskInfo);

    /**
     * Fills the caller's map. The raw Map type leaves its key and value types unchecked.
     */
    int getTaskStat(long taskId, Map outStatMap);

    int setContentTypeBlacklist(long taskId, List contentTypeBlacklist);

    int resetTask(long taskId);

    int deleteDownloadFile(String filePath);

    int getAllStat(GetAllStat getAllStat);

    int setHttpsMap(Map map);

    int setNoDNSMap(Map map);

    int setLogSwitch(boolean isDbg);

    int addServerResource(long taskId, ServerResourceParam respara);

    int removeServerResource(long taskId, Constant.ResourceType restype);

    int getSdkVersion(GetSdkVersion sdkVer);
}
