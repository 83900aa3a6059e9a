/*
 * Step that loads the SDK configuration over the network by queuing a ConfigLoadTask at network
 * priority. doInit returns at once, and that task tells the listener the outcome.
 */
package cn.alletia.nga.init;

import android.app.Application;

import cn.brivovia.library.task.TaskExecutor;
import cn.brivovia.library.task.scheduler.TaskType;
import cn.brivovia.library.log.core.Logger;

/**
 * 初始化sdk所需的configs，通过initSdk接口。<br>
 * 成功和失败都将通过listener通知<br>
 */
public class ConfigInitializer extends InitStep {
    
	private static volatile ConfigInitializer instance;
	private ConfigInitializer() {
	}
	public static ConfigInitializer getInstance() {
		if (instance == null) {
			synchronized (ConfigInitializer.class) {
				if (instance == null) {
					instance = new ConfigInitializer();
				}
			}
		}
		return instance;
	}

	/**
	 * Package-visible so that ConfigLoadTask logs under this class's name.
	 */
	static final Logger logger = Logger.getLogger(ConfigInitializer.class.getName());
	
	@Override
	protected final void doInit(Application app, InitListener listener) {
        TaskExecutor.submit(new ConfigLoadTask(this, TaskType.NETWORK, listener));
	}
}
