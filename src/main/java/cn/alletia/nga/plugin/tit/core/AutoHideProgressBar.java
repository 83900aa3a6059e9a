package cn.alletia.nga.plugin.tit.core;

import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public final class AutoHideProgressBar extends ProgressBar {

	private TimerTask hideTask;
	
	@Override
	public final synchronized void setProgress(int progress) {
		if (progress >= 0 && progress < 100) {
			post(null);
		} else {
			scheduleHide(400);
		}
		super.setProgress(progress);
	}
	
	private synchronized void scheduleHide(int delay) {
		if (this.hideTask != null) {
			this.hideTask.cancel();
		}
		this.hideTask = new HideProgressTask(this);
		Timer timer = null;
		timer.schedule(this.hideTask, 400);
	}

	protected AutoHideProgressBar() {
		super(null);
	}
	
}
