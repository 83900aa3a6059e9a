/*
 * Initialization step that loads the plugin factory named by FactoryLoader.afpFactoryClass through
 * the SDK's plugin manager, calls its init with the Application and then reports success. Any
 * Throwable is logged and, when a listener is given, becomes onFailure with its message, so a
 * plugin error stops the chain instead of escaping.
 */
package cn.alletia.nga.init;

import android.app.Application;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.manager.SdkManager;
import cn.alletia.nga.plugin.FactoryLoader;

/**
 * a plugin provid task 'AFP':
 * <p/>
 */
public class AfpInitializer extends InitStep {
	
	private static volatile AfpInitializer instance;

	private AfpInitializer() {

	}

	/**
	 * Double-checked lazy creation; the volatile field makes sure other threads see a fully built
	 * instance.
	 */
	public static AfpInitializer getInstance() {
		if (instance == null) {
			synchronized (AfpInitializer.class) {
				if (instance == null) {
					instance = new AfpInitializer();
				}
			}
		}
		return instance;
	}

    private static final Logger logger = Logger.getLogger(AfpInitializer.class.getName());
    
	@Override
	protected final void doInit(Application app, InitListener listener) {
		try {
		    logger.debug("init AFP");
            if (null != app) {
                SdkManager.getInstance().getPluginManager().getFactory(FactoryLoader.afpFactoryClass).init(app);
                if(null != listener){
                    listener.onSuccess();
                }
            }
		} catch (Throwable ex) {
		    logger.error(ex);
			if (null != listener) {
				listener.onFailure(ex.getMessage());
			}
		}
	}
}
