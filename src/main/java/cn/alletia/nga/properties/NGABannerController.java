/*
 * Controller type with show and close operations, added to the base ad controller interface.
 */
package cn.alletia.nga.properties;

public interface NGABannerController extends NGAdController {
    void showAd();

    void closeAd();
}
