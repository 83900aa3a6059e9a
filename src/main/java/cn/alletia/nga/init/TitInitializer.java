/*
 * Step that loads the plugin factory named by FactoryLoader.titFactoryClass, initializes it with
 * the Application and reports to the listener.
 */
package cn.alletia.nga.init;

import android.app.Application;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.manager.SdkManager;
import cn.alletia.nga.plugin.FactoryLoader;
import cn.alletia.nga.plugin.PluginException;

/**
 * a plugin provid task 'TIT':
 * <p/>
 */
public class TitInitializer extends InitStep {

    private static volatile TitInitializer instance;

    private TitInitializer() {

    }

    /**
     * Double-checked lazy creation; the volatile field ensures other threads see the instance only
     * once it is fully built.
     */
    public static TitInitializer getInstance() {
        if (instance == null) {
            synchronized (TitInitializer.class) {
                if (instance == null) {
                    instance = new TitInitializer();
                }
            }
        }
        return instance;
    }

    private static final Logger logger = Logger.getLogger(TitInitializer.class.getName());

    @Override
    protected final void doInit(Application app, InitListener listener) {
        try {
            if (null != app) {
                logger.debug("init TIT", new Object[0]);
                SdkManager.getInstance().getPluginManager().getFactory(FactoryLoader.titFactoryClass).init(app);
                listener.onSuccess();
            }
        } catch (PluginException ex) {
            logger.error(ex);
            listener.onFailure(ex.getMessage());
        }
    }
}
