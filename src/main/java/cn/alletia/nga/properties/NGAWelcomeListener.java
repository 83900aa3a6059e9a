/*
 * Listener type that adds a countdown callback, which receives the milliseconds remaining.
 */
package cn.alletia.nga.properties;

public interface NGAWelcomeListener extends NGAdListener {
    void onTimeTickAd(long millisUntilFinished);
}
