/*
 * Checked exception thrown by FactoryLoader, optionally carrying the underlying cause.
 */
package cn.alletia.nga.plugin;

public final class PluginException extends Exception {

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginException(String message) {
        super(message);
    }
}
