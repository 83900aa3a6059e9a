package cn.alletia.nga.init;

import android.app.Application;

/**
 * 初始化队列中的一步
 */
public abstract class InitStep {
	/**
	 * 模板方法
	 * @param app
	 * @param listener
	 */
	public final void init(Application app, InitListener  listener) {
		// doInit must end in a listener call, or the chain stops at this step.
		doInit(app, listener);
	}

	/**
	 * 初始化当前步骤
	 * @param app
	 * @param listener
	 */
	protected abstract void doInit(Application app, InitListener listener);
}
