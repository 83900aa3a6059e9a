/*
 * Controller type that adds show, close and cancel operations to the base controller interface.
 */
package cn.alletia.nga.properties;

public interface NGAInsertController extends NGAdController {
    void showAd();

    void closeAd();

    void cancelAd();
}
