/*
 * Background task that deletes the stored stat rows named by a key, an id list such as (4,7,9),
 * through the reporter's database. It then logs how many rows were removed.
 */
package cn.alletia.nga.stat.report;

import cn.brivovia.library.task.scheduler.PriorityTask;

final class DeleteStatTask extends PriorityTask {

    private StatReporter reporter;
    private String key;

    DeleteStatTask(StatReporter reporter, int priority, String key) {
        super(priority);
        this.reporter = reporter;
        this.key = key;
    }

    @Override
    public final void run() {
        int result = reporter.dao.deleteWhere(key);
        StatReporter.logger.debug("Stat# stat deleteStatFromDB ids: %s %s deleted", this.key, result);
    }
}
