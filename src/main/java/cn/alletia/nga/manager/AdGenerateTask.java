/*
 * Runs on a worker to build one ad: the runtime type of the properties object picks the matching
 * generate call on the plugin factory, then the outcome goes to the load callback. The controller
 * argument is accepted but not stored.
 */
package cn.alletia.nga.manager;

import cn.alletia.nga.plugin.PluginFactory;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.properties.NGAFeedProperties;
import cn.alletia.nga.properties.NGAInsertProperties;
import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.properties.NGAVideoProperties;
import cn.alletia.nga.properties.NGAWelcomeProperties;

final class AdGenerateTask implements Runnable {

    private NGAProperties properties;
    private PluginFactory generator;
    private AdLoadCallback callback;

    AdGenerateTask(AdController controller, NGAProperties properties, PluginFactory generator,
                          AdLoadCallback callback) {
        this.properties = properties;
        this.generator = generator;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // The first matching type wins, which matters only if one properties class extends
            // another. A properties object of none of these types generates nothing but still
            // reports success.
            if (properties instanceof NGABannerProperties) {
                generator.generateBanner((NGABannerProperties) properties);
            } else if (properties instanceof NGAInsertProperties) {
                generator.generateInsert((NGAInsertProperties) properties);
            } else if (properties instanceof NGAFeedProperties) {
                generator.generateFeed((NGAFeedProperties) properties);
            } else if (properties instanceof NGAVideoProperties) {
                generator.generateVideo((NGAVideoProperties) properties);
            } else if (properties instanceof NGAWelcomeProperties) {
                generator.generateWelcome((NGAWelcomeProperties) properties);
            }
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Throwable t) {
            // Catching Throwable, not just Exception, sends Errors from the factory to onError as
            // well. If onSuccess itself throws, onError is called after it.
            AdController.logger.error(t.getMessage());
            if (callback != null) {
                callback.onError(t);
            }
        }
    }

}
