/*
 * Background task run by the user-stat step. It starts the stat report thread, then sends a setup
 * stat with device id, channel, app version and today's date. When the stored new-user flag was
 * still unset, an active stat is sent first.
 */
package cn.alletia.nga.init;

import cn.brivovia.library.task.scheduler.PriorityTask;
import cn.alletia.nga.manager.SdkManager;
import cn.alletia.nga.stat.report.StatReporter;
import cn.alletia.nga.stat.report.StatReportThread;

import java.text.SimpleDateFormat;
import java.util.Date;

final class StatReportTask extends PriorityTask {
    private UserStatInitializer outer;
    StatReportTask(UserStatInitializer outer, int priority) {
        super(priority);
        this.outer = outer;
    }

    @Override
    public final void run() {
        UserStatInitializer.logger.debug("init BusinessState", new Object[0]);
		StatReportThread.start(SdkManager.getInstance().getContext());
		UserStatInitializer.logger.debug("MyApp init StatService.startStat", new Object[0]);
		// checkNewUser also clears the flag, so later runs see false.
		Boolean isNewUser = UserStatInitializer.checkNewUser(outer);
        UserStatInitializer.logger.debug("MyApp init isNewUser:  " + isNewUser, new Object[0]);
		// Formatted in the device's default time zone as year-month-day.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		if (isNewUser) {
		    StatReporter.getInstance().sendTechStat("active", SdkManager.getInstance().getDeviceInfo().getDeviceId(), SdkManager.getInstance().getDeviceInfo().getChannelId(), SdkManager.getInstance().getDeviceInfo().getAppVersion(),
		    		date);
		}
		StatReporter.getInstance().sendTechStat("setup", SdkManager.getInstance().getDeviceInfo().getDeviceId(), SdkManager.getInstance().getDeviceInfo().getChannelId(), SdkManager.getInstance().getDeviceInfo().getAppVersion(), date);
    }
}
