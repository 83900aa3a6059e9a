/*
 * Collects per-download statistics keyed by a long report id in a process-wide singleton whose
 * public methods are all synchronized. init must succeed first. startStat then creates a StatTask
 * holding the start time and the identity strings, and setStringParam and addLongParam fill it in.
 * stopStat moves the task into a finished map capped at 20 entries. fillReport flattens a live
 * task into strings, drainFinishedReports does the same for every finished task and empties that
 * map, and uninit discards everything.
 */
package cn.uc.downloadlib.util;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public final class DownloadStat {

	private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");

	private static DownloadStat instance = null;

	/**
	 * 获取 {@link DownloadStat} 的单例实例，该实例同步支持多线程并发访问。
	 * 
	 * @return {@link DownloadStat} 实例
	 */
	public static synchronized DownloadStat getInstance() {
		if(instance == null) {
			instance = new DownloadStat();
		}

		return instance;
	}

	/**
	 * 获取当前时间，单位毫秒。
	 * 
	 * @return 当前时间离01-01-1970的差值
	 */
	public static long currentTime() {
		return System.currentTimeMillis();
	}

	// 用来算单次任务的统计参数
	final class StatTask {
		public long startTime;

		/**
		 * Maps are keyed by parameter name; long values stay numeric here and become strings only
		 * when a report is filled.
		 */
		public Map longParams = new HashMap();
		public Map emptyParams = new HashMap();
		public Map stringParams = new HashMap();
	}

	private DownloadStat() {
	}

	private String appName = "";
	private String appVersion = "";
	private String partnerId = "";
	/**
	 * Null until init succeeds, and every task method checks it, so calls made before init or
	 * after uninit are ignored or return false or -1.
	 */
	private Map tasks = null;
	private Map finishedTasks = null;
	
	
	/**
	 * 初始化，使用前必须先调用这个方法。
	 * @param appName 注册到统计平台后显示的应用的名称，必须提供
	 * @param appVersion 应用的版本，必须提供
	 * @param partnerId 统计ID，必须提供
	 */
	public final synchronized boolean init(String appName, String appVersion, String partnerId) {
		boolean ret = true;
		DownloadLog.debug("DownloadStat %s", "init.");

		// Any null argument fails without touching state; a repeated init replaces the identity
		// strings but keeps the existing task maps.
		if(appName == null || appVersion == null || partnerId == null) {
			ret = false;
		} else {
			this.appName = appName;
			this.appVersion = appVersion;
			this.partnerId = partnerId;

			if(tasks == null) {
				tasks = new HashMap();
			}

			if(finishedTasks == null) {
				finishedTasks = new HashMap();
			}
		}

		return ret;
	}

	/** 仅初始化成功后才需调用 **/
	public final synchronized void uninit() {
		// tasks doubles as the initialized flag, and finishedTasks is cleared with it because init
		// creates both.
		if(tasks != null) {
			appName = "";
			appVersion = "";
			partnerId = "";
			tasks.clear();
			tasks = null;
			finishedTasks.clear();
			finishedTasks = null;
			DownloadLog.debug("DownloadStat %s", "uninit.");
		}
	}

	/**
	 * 开始1个新的任务统计
	 * @param reportId 每个下载任务的下载器生成的唯一的id，必须提供
	 * @return boolean 操作是否成功
	 */
	public final synchronized boolean startStat(long reportId) {
		boolean ret = false;

		// A duplicate reportId is refused, so an active task is never restarted and keeps its
		// original start time.
		if(tasks != null && !tasks.containsKey(reportId)) {
			StatTask task = new StatTask();
			task.startTime = System.currentTimeMillis();
			task.longParams.put("StartTime", task.startTime);
			// Identity strings are copied into the task at start, so a later init does not change
			// tasks already running.
			task.stringParams.put("AppName", appName);
			task.stringParams.put("AppVersion", appVersion);
			task.stringParams.put("PartnerId", partnerId);
			task.stringParams.put("DownloadSdkVer", "1.0.2");

			tasks.put(reportId, task);

			DownloadLog.debug("DownloadStat %s", "startStatTask reportId=" + reportId);

			ret = true;
		}

		return ret;
	}

	/**
	 * 结束单个任务的统计
	 * @param reportId 每个下载任务的下载器生成的唯一的id
	 */
	public final synchronized void stopStat(long reportId) {
		StatTask task;

		if(tasks != null && (task = (StatTask)tasks.get(reportId)) != null) {
			// At 20 held reports the entry with the smallest report id is evicted before
			// inserting, so the finished map never exceeds 20 entries.
			if(finishedTasks.size() >= 20) {
				finishedTasks.remove(Collections.min(finishedTasks.keySet())); // the oldest report
			}

			finishedTasks.put(reportId, tasks.remove(Long.valueOf(reportId)));
			DownloadLog.debug("DownloadStat %s", "stopStatTask reportId=" + reportId);
		}
	}

	/**
	 * 设置String类型的统计参数。
	 * @param reportId 每个下载任务的下载器生成的唯一的id
	 * @param key 参数名称，必须提供
	 * @param value 参数值，如果为null则直接将原有的值清空
	 */
	public final synchronized void setStringParam(long reportId, String key, String value) {
		if(tasks != null) {
			StatTask task = (StatTask)tasks.get(reportId);

			if(task != null) {
				task.stringParams.put(key, value);
			}
		}
	}

	/**
	 * 添加Long类型的统计参数。
	 * @param reportId 每个下载任务的下载器生成的唯一的id
	 * @param key 参数名称
	 * @param value 参数增量的值
	 * @param add true 表示与原有的值相加，false 表示由 value 直接覆盖
	 */
	public final synchronized void addLongParam(long reportId, String key, long value, boolean add) {
		if(tasks != null) {
			StatTask task = (StatTask)tasks.get(reportId);

			if(task != null) {
				Long valueObject = null;

				if(add) {
					valueObject = (Long)task.longParams.get(key);

					// With add true and an existing value the sum is stored, e.g. 100 plus 50
					// gives 150; with no prior value or add false, value replaces it.
					if(valueObject != null) {
						task.longParams.put(key, Long.valueOf(value + valueObject.longValue()));
						return;
					}
				}

				task.longParams.put(key, Long.valueOf(value));
			}
		}
	}

	/**
	 * 得到任务开始的事件。
	 * @param reportId 每个下载任务的下载器生成的唯一的id
	 * @return 开始到现在的时长，如果任务不存在返回-1
	 */
	public final synchronized long getElapsedTime(long reportId) {
		long elapsedTime;

		if(tasks == null) {
			elapsedTime = -1L;
		} else {
			StatTask task = (StatTask)tasks.get(reportId);
			// Milliseconds since startStat, or -1 when the report id is unknown.
			elapsedTime = task != null ? System.currentTimeMillis() - task.startTime : -1L;
		}

		return elapsedTime;
	}

	/**
	 * 填写report数据。
	 * @param reportId 每个下载任务的下载器生成的唯一的id
	 * @param data 要填充的数据将装入此map
	 * @retrun 操作是否成功
	 **/
	@SuppressWarnings("unchecked")
	public final synchronized boolean fillReport(long reportId, Map data) {
		boolean ret;

		if(tasks == null || data == null) {
			ret = false;
		} else {
			// data is cleared first, so an unknown reportId leaves it empty and returns false.
			data.clear();
			StatTask task = (StatTask)tasks.get(reportId);

			if(task != null) {
				// Insertion order decides conflicts: a long param overwrites a string param of the
				// same key, and an empty param overwrites both with "-1".
				data.putAll(task.stringParams);
				Iterator iter = task.longParams.entrySet().iterator();

				while(iter.hasNext()) {
					Entry entry = (Entry)iter.next();
					data.put(entry.getKey(), String.valueOf(entry.getValue()));
				}

				iter = task.emptyParams.entrySet().iterator();

				while(iter.hasNext()) {
					Entry entry = (Entry)iter.next();
					data.put(entry.getKey(), "-1");
				}

				ret = true;
			} else {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * 获取所有的已结束的report。
	 * @param data 要填充的数据将装入此List，数组大小不能超过最近stoptask调用次数。
	 * @retrun 操作是否成功
	 **/
	@SuppressWarnings("unchecked")
	public final synchronized boolean drainFinishedReports(List data) {
		boolean ret;
		if(finishedTasks == null || data == null) {
			ret = false;
		} else {
			data.clear();
			Iterator iter = finishedTasks.entrySet().iterator();

			while(iter.hasNext()) {
				Map stat = new HashMap();
				Entry entry = (Entry)iter.next();
				long reportId = ((Long)entry.getKey()).longValue();
				StatTask task = (StatTask)finishedTasks.get(reportId);

				if(task != null) {
					stat.putAll(task.stringParams);
					Iterator iterator = task.longParams.entrySet().iterator();

					while(iterator.hasNext()) {
						Entry entryLong = (Entry)iterator.next();
						stat.put(entryLong.getKey(), String.valueOf(entryLong.getValue()));
					}

					iterator = task.emptyParams.entrySet().iterator();

					while(iterator.hasNext()) {
						Entry entryLong = (Entry)iterator.next();
						stat.put(entryLong.getKey(), "-1");
					}
				}

				// A task that yields no entries is not added to the output list.
				if(stat.size() > 0) {
					data.add(stat);
				}
			}

			// Cleared after copying, so each finished report is handed out only once.
			finishedTasks.clear();
			ret = true;
		}

		return ret;
	}

}
