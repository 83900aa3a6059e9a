package cn.alletia.nga.properties;

/**
 * 广告控制器，由 {@link NGAdListener#onReadyAd(NGAdController)} 交给宿主应用
 */
public interface NGAdController {
}
