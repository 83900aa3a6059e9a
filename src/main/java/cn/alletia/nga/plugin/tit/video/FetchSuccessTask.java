/*
 * Runnable that VideoAdLoader.cacheAdData runs on its own thread right after the ad JSON has been
 * validated and cached. It reports "fetch_success" and then hands the controller to the
 * integrator's listener through onReadyAd.
 */
package cn.alletia.nga.plugin.tit.video;

import cn.alletia.nga.properties.NGAVideoController;
import cn.alletia.nga.stat.report.StatReporter;

/**
 * 获取广告数据成功任务，用于回调接入方的onReadyAd，同时记录打点
 *
 */
final class FetchSuccessTask implements Runnable {

    private NGAVideoController controller;

    private VideoAdLoader owner;

    FetchSuccessTask(VideoAdLoader loader, NGAVideoController controller) {
        owner = loader;
        this.controller = controller;
    }

    @Override
    public final void run() {
        StatReporter.getInstance().reportBizStat(owner.properties, "fetch_success");
        owner.properties.getListener().onReadyAd(controller);
    }
}
