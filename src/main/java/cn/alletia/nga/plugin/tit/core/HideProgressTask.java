/*
 * Timer task that hides its progress bar, posting the change because Timer runs it on a background
 * thread instead of the UI thread.
 */
package cn.alletia.nga.plugin.tit.core;

import android.view.View;

import java.util.TimerTask;

final class HideProgressTask extends TimerTask {
	
	private AutoHideProgressBar bar;
	
	HideProgressTask(AutoHideProgressBar bar) {
		this.bar = bar;
	}

	@Override
	public final void run() {
		this.bar.post(new Runnable() {
			@Override
			public void run() {
				bar.setVisibility(View.GONE);
			}
		});
	}

}
