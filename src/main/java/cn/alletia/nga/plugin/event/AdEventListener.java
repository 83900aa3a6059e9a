package cn.alletia.nga.plugin.event;

/**
 * 广告事件监听
 *
 */
public interface AdEventListener {
    /**
     * 回调
     */
    void onEvent(final AdEvent event);
}
