package cn.uc.downloadlib.util;

import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 工作线程 {@link Looper} 帮助类
 */
public final class WorkerLooper {
	private WorkerLooper() {
	}

	private static HandlerThread thread;
	private static Looper looper;

	/**
	 * 获得指定的 {@link Looper}
	 * 
	 * @return {@link Looper} 实例，可以是 {@link #setLooper} 方法指定的 {@link Looper}，
	 * 也可以是 {@link WorkerLooper} 私有线程所在的 {@link Looper}。
	 */
	public synchronized static Looper getLooper() {
		if(looper == null) {
			// The private thread is created and started only once. HandlerThread.getLooper blocks
			// until that thread's looper is ready.
			if(thread == null && !(thread = new HandlerThread(WorkerLooper.class.getName())).isAlive()) {
				thread.start();
			}

			return thread.getLooper();
		}

		return looper;
	}

	/**
	 * 退出本类中使用的 {@link Looper}，如果使用是私有线程，则同时退出 {@link WorkerLooper} 私有线程。
	 */
	public synchronized static void quitLooper() {
		// An external looper is only forgotten, never quit; only the private thread is quit here.
		if(looper != null) {
			looper = null;
		}

		if(thread != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// On API 18 and later, messages that are already due are delivered before the
				// thread stops.
				thread.quitSafely();
			} else {
				thread.quit();
			}

			thread = null;
		}

		DownloadLog.debug("quit()");
	}

	/**
	 * 设置外部的 {@link Looper}
	 * 
	 * @param anLooper 指定的 {@link Looper}
	 * 
	 * @return 返回 false 表示失败，返回 true 表示成功，
	 * 当已经由 {@link WorkerLooper} 启用私有线程或者指定 {@link Looper} 为 {@link Looper#getMainLooper} 时会启用失败。
	 */
	public synchronized static boolean setLooper(Looper anLooper) {
		// The main looper is always refused, and any external looper is refused once the private
		// thread exists.
		if(anLooper != null && anLooper != Looper.getMainLooper() && thread == null) {
			looper = anLooper;
			return true;
		}

		return false;
	}
}
