package cn.uc.downloadlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.uc.downloadlib.logic.DownloadConfig;
import cn.uc.downloadlib.logic.DownloadTask;
import cn.uc.downloadlib.parameter.Constant;
import cn.uc.downloadlib.parameter.GetAllStat;
import cn.uc.downloadlib.parameter.GetSdkVersion;
import cn.uc.downloadlib.parameter.GetTaskId;
import cn.uc.downloadlib.parameter.InitParam;
import cn.uc.downloadlib.parameter.ServerResourceParam;
import cn.uc.downloadlib.parameter.TaskInfo;
import cn.uc.downloadlib.parameter.TaskParam;
import cn.uc.downloadlib.util.CommonUtils;
import cn.uc.downloadlib.util.DownloadLog;
import cn.uc.downloadlib.util.DownloadStat;
import cn.uc.downloadlib.util.DownloadUtils;
import cn.uc.downloadlib.util.UrlConnectionFactory;
import cn.uc.downloadlib.util.WorkerLooper;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This manager can add/start/stop task and monitor each task's status.
 */
public final class UCDownloadManagerImpl implements IUCDownloadManager {
	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static UCDownloadManagerImpl instance = null;
	private DownloadStat statManager = DownloadStat.getInstance();
	Constant.ManagerStatus managerStatus = Constant.ManagerStatus.MANAGER_UNINIT;
	private Context context = null;
	private DownloadReceiver receiver;
	private int networkType = -1;

	/**
	 * This maps Long task ids to DownloadTask objects and is guarded by this manager's monitor.
	 */
	Map tasks = new HashMap();
	private int nextTaskId = 1000;

	private UCDownloadManagerImpl() {
		DownloadLog.info("new UCDownloadManagerImpl()");
	}

	/**
	 * @return single instance of Downlaod manager
	 */
	public static synchronized UCDownloadManagerImpl getInstance() {
		if (null == instance) {
			instance = new UCDownloadManagerImpl();
		}
		return instance;
	}

	/**
	 * @return manager status
	 */
	@Override
	public final Constant.ManagerStatus getManagerStatus() {
		return managerStatus;
	}

	final class DownloadReceiver extends BroadcastReceiver {
		private UCDownloadManagerImpl manager;

		/**
		 * This alias lets the receiver reach the manager's package-private fields.
		 */
		public DownloadReceiver() {
			this.manager = UCDownloadManagerImpl.this;

		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(
						ConnectivityManager.CONNECTIVITY_ACTION)) {

					// refresh the network type and pass it to every running task
					manager.networkType = CommonUtils.getNetworkType(context);
					int nettype = manager.networkType;
					if (manager.managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
						// This takes the same lock as the synchronized manager methods, so
						// createTask and releaseTask cannot change the map while it is being
						// walked.
						synchronized (manager) {
							Collection col = manager.tasks.values();
							Iterator itor = col.iterator();
							while (itor.hasNext()) {
								DownloadTask task = (DownloadTask) itor.next();
								if (task != null) {
									if (task.isRunning()) {
										// Running tasks are started again with the new network
										// type.
										task.start(nettype);
									}
								}
							}
						}
					}

					DownloadLog.debug("TAG_DownloadReceiver", new Object[] {
							"onReceive nettype=" + manager.networkType + ", bssid=" + null });
				}
			} catch (Exception e) {
				DownloadLog.warnTrace(e);
			}
		}
	}

	/**
	 * 1. initialize the download manager <br>
	 * 2. you should call this method after each downloader-manager instance is
	 * created
	 * 
	 * @return 10000 on success, 10008 for a null argument, 10002 if already
	 *         running, 10001 if no executor is available
	 */
	@Override
	public final synchronized int init(Context context, InitParam initParam) {
		if ((context == null) || (initParam == null)) {
			return 10008;
		}
		// Only a running manager is rejected, so init may be retried after MANAGER_INIT_FAIL.
		if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			return 10002;
		}
		this.context = context;
		// set the executor to download utils
		DownloadUtils.setExecutor(initParam.mDownlaodExcutor);
		// set the looper used for file Input/Output operation
		WorkerLooper.setLooper(initParam.mFileIOLooper);

		// set the creator used for connections
		UrlConnectionFactory
				.setCreator(initParam.mUrlConnectionCreator);

		// Without an executor the receiver is never registered and the manager ends in
		// MANAGER_INIT_FAIL, although context and the other settings remain set.
		if (DownloadUtils.getExecutor() != null) {

			// The network type is read before the receiver is registered, so startTask has a value
			// even if no broadcast ever arrives.
			networkType = CommonUtils.getNetworkType(this.context);
			doMonitorNetworkChange();
			statManager.init(initParam.mAppName, initParam.mAppVersion,
					initParam.mPartnerId);
			managerStatus = Constant.ManagerStatus.MANAGER_RUNNING;
			return 10000;
		} else {
			managerStatus = Constant.ManagerStatus.MANAGER_INIT_FAIL;
			return 10001;
		}
	}

	/**
	 * to delete all resource and data of manager. this will stop all running
	 * tasks
	 * 
	 * @return 10000 on success, 10001 if the manager is not initialized
	 */
	@Override
	public final synchronized int uninit() {
		int retval = 10001;
		// Any state except MANAGER_UNINIT is torn down, including MANAGER_INIT_FAIL, so a failed
		// init can still be cleaned up.
		if (managerStatus != Constant.ManagerStatus.MANAGER_UNINIT) {
			// This must run before context is set to null, because unregistering needs the context
			// and is skipped without it.
			this.undoMonitorNetworkChange();
			this.context = null;

			// Teardown order is: stop the executor, stop and release every task, quit the file I/O
			// looper, and only then drop the tasks from the map.
			DownloadUtils.shutdownExecutor();
			stopAllTask();
			WorkerLooper.quitLooper();
			tasks.clear();
			managerStatus = Constant.ManagerStatus.MANAGER_UNINIT;
			statManager.uninit();
			DownloadConfig.resetInstance();
			retval = 10000;
		}
		DownloadLog.debug("uninit()----- ret=" + retval);
		return retval;
	}

	/**
	 * create a task and store its id in taskId
	 * 
	 * @return 10000 on success, 10008 for a bad parameter, 10009 for an invalid
	 *         url, 10007 if too many tasks exist, 10003 if the file is in use,
	 *         10001 if the manager is not running
	 */
	@Override
	public final synchronized int createTask(TaskParam param, GetTaskId taskId) {
		int result = 10001;
		if ((param == null) || (taskId == null) || (param.mUrl == null)
				|| (param.mUrl.length() == 0) || (param.mFilePath == null)
				|| (param.mFilePath.length() == 0)
				|| (param.mFileName == null) || (param.mFileName.length() == 0)) {
			return 10008;
		}
		if (!CommonUtils.isValidUrl(param.mUrl)) {
			return 10009;
		}
		if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			// Up to seven tasks may exist: with six tasks the size check passes and a seventh is
			// created, and with seven (7 > 6) the call returns 10007.
			if (tasks.size() > 6) {
				return 10007;
			} else {

				DownloadLog.info("mUrl=" + param.mUrl + ", length="
						+ param.mUrl.length());
				DownloadLog.info("mFilePath=" + param.mFilePath + ", length="
						+ param.mFilePath.length());
				DownloadLog.info("mFileName=" + param.mFileName + ", length="
						+ param.mFileName.length());
				// No separator is inserted, so mFilePath must end with one: "/sdcard/dl/" +
				// "a.apk" gives "/sdcard/dl/a.apk".
				String path = param.mFilePath + param.mFileName;
				// Two tasks may not share a target path; the new path is compared with the
				// mFileName each existing task reports.
				if (isFileNameInUse(path)) {
					return 10003;
				} else {
					DownloadTask task = new DownloadTask(param.mUrl, path,
							param.mExtra, param.mTaskStateEvent);

					ServerResourceParam respara = new ServerResourceParam(
							param.mUrl, param.mRefUrl, param.mCookie,
							param.mUserAgent, Constant.ResourceType.RES_TYPE_ORIGINAL, 0);
					task.addServerResource(respara);

					task.setUserAgent(param.mUserAgent);
					// A weak reference does not keep the caller's looper from being
					// garbage-collected.
					task.fileIOLooperRef = new WeakReference(
							param.mFileIOLooper);

					task.init();

					// Ids start at 1000 and only ever increase, so they are never reused, and
					// uninit does not reset the counter either. The long is boxed to a Long key,
					// which matches the boxing in every tasks.get(taskId) lookup; an Integer key
					// would never be found.
					long newTaskId = nextTaskId++;
					task.taskId = newTaskId;
					tasks.put(newTaskId, task);
					taskId.setTaskId(newTaskId);
					result = 10000;
				}
			}
		}
		// On any failure taskId is left untouched, so the logged id is whatever the caller's
		// object already held.
		DownloadLog.info("createTask()----- ret=" + result + ", taskid="
				+ taskId.getTaskId());
		return result;
	}

	/*
	 * check whether the passed-in fileName is used by another task.
	 */
	private boolean isFileNameInUse(String fileName) {
		boolean retVal = false;
		Iterator itor = tasks.values().iterator();
		while (itor.hasNext()) {
			DownloadTask task = (DownloadTask) itor.next();
			if (task == null) {
				continue;
			}

			TaskInfo taskInfo = new TaskInfo();
			task.fillTaskInfo(taskInfo);

			if (fileName.equals(taskInfo.mFileName)) {
				retVal = true;
				break;
			}
		}

		return retVal;
	}

	/**
	 * stop and remove a task
	 * 
	 * @return 10000 on success, 10004 if the task is not found, 10001 if the
	 *         manager is not running
	 */
	@Override
	public final synchronized int releaseTask(long taskId) {
		int result = 10001;
		if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			DownloadTask task = (DownloadTask) tasks.get(taskId);
			if (task != null) {
				// A running task is stopped before it is released, and the map entry is removed
				// last.
				if (task.isRunning()) {
					task.stop();
				}
				task.release();

				tasks.remove(taskId);
				result = 10000;
			} else {
				result = 10004;
			}
		}
		DownloadLog.info("releaseTask()----- ret=" + result);
		return result;
	}

	/**
	 * to start a no-start or stopped task
	 * 
	 * @return 10000 on success, 10006 if the task is already running, 10004 if
	 *         the task is not found, 10001 if the manager is not running
	 */
	@Override
	public final synchronized int startTask(long taskId) {
		int result = 10001;
		if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			DownloadTask task = (DownloadTask) tasks.get(taskId);
			if (task != null) {
				if (task.isRunning()) {
					result = 10006;
				} else {
					// prepare runs before every start, using the network type last cached by init
					// or the receiver.
					task.prepare();
					task.start(networkType);
					result = 10000;
				}
			} else {
				result = 10004;
			}
		}
		DownloadLog.info("startTask()----- ret=" + result);
		return result;
	}

	/**
	 * @return 10000 on success, 10005 if the task is not running, 10004 if the
	 *         task is not found, 10001 if the manager is not running
	 */
	@Override
	public final synchronized int stopTask(long taskId) {
		int result = 10001;
		if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			DownloadTask task = (DownloadTask) tasks.get(taskId);
			if (task != null) {
				if (task.isRunning()) {
					task.stop();
					result = 10000;
				} else {
					result = 10005;
				}
			} else {
				result = 10004;
			}
		}
		DownloadLog.info("stopTask()----- ret=" + result);
		return result;
	}

	/**
	 * get taskinfo
	 * 
	 * @return 10000 on success, 10008 for a null argument, 10004 if the task is
	 *         not found, 10001 if the manager is not running
	 */
	@Override
	public final synchronized int getTaskInfo(long mTaskId, TaskInfo taskInfo) {
		int result = 10001;
		if (taskInfo == null) {
			return 10008;
		} else if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			DownloadTask task = (DownloadTask) tasks.get(mTaskId);
			if (task != null) {
				// The id is set before fillTaskInfo, which receives it already filled in.
				taskInfo.mTaskId = mTaskId;
				task.fillTaskInfo(taskInfo);
				result = 10000;
			} else {
				result = 10004;
			}
		}

		DownloadLog.info("getTaskInfo()----- ret=" + result);
		return result;
	}

	/**
	 * fetch the task stat
	 * 
	 * @return 10000 on success, 10008 for a null argument, 10004 if the task is
	 *         not found, 10001 if the manager is not running
	 */

	@Override
	public final synchronized int getTaskStat(long taskId, Map outStatMap) {
		int result = 10001;
		if (outStatMap == null) {
			return 10008;
		} else if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {

			DownloadTask task = (DownloadTask) tasks.get(taskId);
			if (task != null) {
				// The map is cleared first so it holds only this task's entries.
				outStatMap.clear();
				task.fillStat(outStatMap);
				result = 10000;
			} else {
				result = 10004;
			}
		}
		DownloadLog.info("getTaskStat()----- ret=" + result);
		return result;
	}

	/**
	 * set the content type blacklist of a task
	 * 
	 * @return 10000 on success, 10008 for a null list, 10004 if the task is not
	 *         found, 10001 if the manager is not running
	 */
	@Override
	public final int setContentTypeBlacklist(
			long taskId, List contentTypeBlacklist) {
		int result = 10001;
		if (contentTypeBlacklist == null) {
			return 10008;
		} else if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			DownloadTask task = (DownloadTask) tasks.get(taskId);
			if (task != null) {
				task.setContentTypeBlacklist(contentTypeBlacklist);
				result = 10000;
			} else {
				result = 10004;
			}
		}
		DownloadLog.info("setContentTypeBlacklist()----- ret=" + result);
		return result;
	}

	/**
	 * reset resume task
	 * 
	 * @return 10000 on success, 10004 if the task is not found, 10001 if the
	 *         manager is not running
	 */
	@Override
	public final synchronized int resetTask(long taskId) {
		int result = 10001;
		if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			DownloadTask task = (DownloadTask) tasks.get(taskId);
			if (task != null) {
				task.reset();
				result = 10000;
			} else {
				result = 10004;
			}
		}
		DownloadLog.info("resetTask()----- ret=" + result);
		return result;
	}

	/**
	 * delete a downloaded file and its ".dat" file
	 * 
	 * @return 10000
	 */
	@Override
	public final synchronized int deleteDownloadFile(String filePath) {
		// The file and its ".dat" companion are both removed, in any manager state, and 10000 is
		// always returned.
		CommonUtils.deleteFile(filePath);
		CommonUtils.deleteFile(filePath + ".dat");
		return 10000;
	}

	private void doMonitorNetworkChange() {
		DownloadLog.info("doMonitorNetworkChange()");
		try {
			if (context != null) {
				// A failure to register is only logged and init still reports success.
				receiver = new DownloadReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				context.registerReceiver(receiver, filter);
			}
		} catch (Exception e) {
			DownloadLog.warnTrace(e);
		}
	}

	private void undoMonitorNetworkChange() {
		DownloadLog.info("undoMonitorNetworkChange()");
		try {

			// Clearing receiver makes a second call do nothing.
			if (context != null && receiver != null) {
				context.unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Exception e) {
			DownloadLog.warnTrace(e);
		}
	}

	/**
	 * stop and release all running tasks
	 */
	private void stopAllTask() {
		DownloadLog.debug("stopAllTask()");
		Iterator itor = tasks.values().iterator();
		while (itor.hasNext()) {
			DownloadTask task = (DownloadTask) itor.next();
			if (task != null) {
				if (task.isRunning()) {
					task.stop();
				}
				task.release();
			}
		}
	}

	@Override
	public final int getAllStat(GetAllStat getAllStat) {
		int ret = 10008;
		if (getAllStat == null) {
			return ret;
		}

		ret = 10001;
		if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			statManager.drainFinishedReports(getAllStat.mAllStat);
			ret = 10000;
		}
		DownloadLog.info("getAllStat()----- ret=" + ret);
		return ret;
	}

	@Override
	public final int setHttpsMap(Map map) {
		int ret = 10008;

		if (map == null) {
			return ret;
		}

		ret = 10001;
		if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			DownloadConfig config = DownloadConfig.getInstance();
			// This method does not take the manager lock; it locks the map itself, which
			// serializes it with any other code that locks the same map.
			synchronized (config.httpsHostMap) {
				config.httpsHostMap.putAll(map);
				ret = 10000;
			}
		}

		return ret;
	}

	@Override
	public final int setNoDNSMap(Map map) {
		int ret = 10008;

		if (map == null) {
			return ret;
		}

		ret = 10001;
		if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			DownloadConfig config = DownloadConfig.getInstance();
			synchronized (config.noDnsHostMap) {
				config.noDnsHostMap.putAll(map);
				ret = 10000;
			}
		}

		return ret;
	}

	@Override
	public final int setLogSwitch(boolean isDbg) {
		int ret = 10001;
		if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			if (isDbg) {
				DownloadLog.setLevel(0xff);
			} else {
				DownloadLog.setLevel(0);
			}
			ret = 10000;
		}

		return ret;
	}

	@Override
	public final int addServerResource(long taskId,
			ServerResourceParam respara) {
		int ret = 10008;
		if (respara == null) {
			return ret;
		}

		ret = 10001;
		if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			DownloadLog.info("respara.mUrl=" + respara.mUrl
					+ ", respara.length=" + respara.mUrl.length());
			DownloadTask task = (DownloadTask) tasks.get(taskId);
			if (task != null) {
				task.addServerResource(respara);
				ret = 10000;
			} else {
				ret = 10004;
			}
		}

		DownloadLog.info("addTaskServerResource()----- ret=" + ret);
		return ret;
	}

	@Override
	public final int removeServerResource(long taskId,
			Constant.ResourceType restype) {
		int ret = 10001;

		if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			DownloadTask task = (DownloadTask) tasks.get(taskId);
			if (task != null) {
				task.removeServerResource(restype);
				ret = 10000;
			} else {
				ret = 10004;
			}
		}

		DownloadLog.info("removeServerResource()----- ret=" + ret);
		return ret;
	}

	@Override
	public final int getSdkVersion(GetSdkVersion sdkVer) {
		int ret = 10008;
		if (sdkVer == null) {
			return ret;
		}
		if (managerStatus == Constant.ManagerStatus.MANAGER_RUNNING) {
			// The version is reported only while the manager is running; otherwise 10001 is
			// returned.
			sdkVer.mVersion = "1.0.2";
			return 10000;
		}
		ret = 10001;

		return ret;
	}
}
