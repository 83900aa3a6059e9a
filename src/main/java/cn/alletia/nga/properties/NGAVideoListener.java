/*
 * Listener type that adds a completion callback to the base ad listener.
 */
package cn.alletia.nga.properties;

public interface NGAVideoListener extends NGAdListener {
    void onCompletedAd();
}
