/*
 * Step that queues the stat report task at network priority and reports success at once, so the
 * chain does not wait for statistics. It also keeps the new-user flag in shared preferences.
 */
package cn.alletia.nga.init;

import android.app.Application;
import android.content.SharedPreferences;

import cn.brivovia.library.task.TaskExecutor;
import cn.brivovia.library.task.scheduler.TaskType;
import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.manager.SdkManager;

/**
 * 用户统计初始化<br>
 */
public class UserStatInitializer extends InitStep {

	private static volatile UserStatInitializer instance;
	private UserStatInitializer() {}
	public static UserStatInitializer getInstance() {
		if (instance == null) {
			synchronized (UserStatInitializer.class) {
				if (instance == null) {
					instance = new UserStatInitializer();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Set by checkNewUser on each call; they hold the last preferences and editor used.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	// 读取是否为新用户，首次读取后将标记置为false
	static boolean checkNewUser(UserStatInitializer initializer) {
		initializer.prefs = SdkManager.getInstance().getContext().getSharedPreferences("newUser", 0);
		// A missing key defaults to true. So the first check on a device returns true and writes
		// false with a synchronous commit, and later checks return false.
		Boolean isNewUser = initializer.prefs.getBoolean("isNewUser", true);
		if (isNewUser) {
			initializer.editor = initializer.prefs.edit();
			initializer.editor.putBoolean("isNewUser", false);
			initializer.editor.commit();
		}
		return isNewUser;
	}
	
    static final Logger logger = Logger.getLogger(UserStatInitializer.class.getName());    
	@Override
	protected final void doInit(Application app, InitListener listener) {
	    TaskExecutor.submit(new StatReportTask(this, TaskType.NETWORK));
		listener.onSuccess();
	}
}
