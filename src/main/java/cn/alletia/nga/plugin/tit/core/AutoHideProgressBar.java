/*
 * Progress bar that shows itself while progress is 0 to 99 and hides itself 400 ms after any other
 * value, through a HideProgressTask on a Timer.
 */
package cn.alletia.nga.plugin.tit.core;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public final class AutoHideProgressBar extends ProgressBar {

	private TimerTask hideTask;
	
	@Override
	public final synchronized void setProgress(int progress) {
		// Visibility changes are posted because setProgress may be called off the UI thread.
		if (progress >= 0 && progress < 100) {
			post(new Runnable() {
				@Override
				public void run() {
					setVisibility(View.VISIBLE);
				}
			});
		} else {
			scheduleHide(400);
		}
		super.setProgress(progress);
	}
	
	/**
	 * Any pending hide is cancelled first, so only the newest one fires; each call starts its own
	 * daemon Timer thread.
	 */
	private synchronized void scheduleHide(int delay) {
		if (this.hideTask != null) {
			this.hideTask.cancel();
		}
		this.hideTask = new HideProgressTask(this);
		Timer timer = new Timer(true);
		timer.schedule(this.hideTask, delay);
	}

	protected AutoHideProgressBar(Context context) {
		super(context);
	}
	
}
