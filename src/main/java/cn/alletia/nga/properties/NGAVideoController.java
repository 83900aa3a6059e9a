/*
 * Controller type that adds a cache check and show, close and destroy operations.
 */
package cn.alletia.nga.properties;

public interface NGAVideoController extends NGAdController {
    boolean hasCacheAd();

    void showAd();

    void closeAd();

    void destroyAd();
}
