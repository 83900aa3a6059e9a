/*
 * Listener given to one step of the init chain; it keeps that step's index, so a success either
 * starts the next step or, after the last step, completes the whole chain.
 */
package cn.alletia.nga.init;

import android.app.Application;

import cn.alletia.nga.NGASDK;
import cn.alletia.nga.message.MessageManager;
import cn.alletia.nga.stat.report.StatReporter;

final  class ChainCallback implements InitListener {
    private int index;
    private Application app;
    private NGASDK.InitCallback cb;
    private InitChain outer;

    ChainCallback(InitChain outer, NGASDK.InitCallback outerCb, int currentIndex, Application app) {
        this.outer = outer;
        this.cb = outerCb;
        this.index = currentIndex;
        this.app = app;
    }

    @Override
    public final void onFailure(String msg) {
        InitChain.logger.error("init fail" + msg);
        // Failure never starts the next step, so the chain stops here; the caller's callback
        // receives the message wrapped in a RuntimeException, then a broadcast and an init_fail
        // stat follow.
        cb.fail(new RuntimeException(msg));
        // 7: SDK初始化失败消息
        MessageManager.getInstance().sendEmptyMessage(7);
        StatReporter.getInstance().reportTechStat("init_fail", msg);
    }

    @Override
    public final void onSuccess() {
        // With three steps, index 0 and 1 run the following step, while index 2 is the last one
        // and reports overall success.
        if (index < InitChain.steps.size() - 1) {
            outer.runStep(app, index + 1, cb);
        } else {
            InitChain.logger.debug("init success" + index, new Object[0]);
            cb.success();
            // 6: SDK所有初始化完成消息
            MessageManager.getInstance().sendEmptyMessage(6);
            StatReporter.getInstance().reportTechStat("init_success", null);
        }
    }
}
