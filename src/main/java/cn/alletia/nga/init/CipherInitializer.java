/*
 * Step that passes the SDK settings to ChannelHelper.initConfig and then reports success to the
 * listener.
 */
package cn.alletia.nga.init;

import android.app.Application;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.channel.ChannelHelper;
import cn.alletia.nga.manager.SdkManager;
import cn.alletia.nga.request.crypto.RsaEncryptor;

/**
 * 初始化RSA加密算法：<br>
 */
public class CipherInitializer extends InitStep {
	private static volatile CipherInitializer instance;

	private CipherInitializer() {

	}

	public static CipherInitializer getInstance() {
		if (instance == null) {
			synchronized (CipherInitializer.class) {
				if (instance == null) {
					instance = new CipherInitializer();
				}
			}
		}
		return instance;
	}

    private static final Logger logger = Logger.getLogger(CipherInitializer.class.getName());
    
	@Override
	protected final void doInit(Application app, InitListener listener) {
		try {
		    logger.debug("init ciphter", new Object[0]);
			ChannelHelper.initConfig(SdkManager.getInstance().getSettings());
			listener.onSuccess();
		}catch(RsaEncryptor.KeyInitException ex){
		    logger.error(ex);
			listener.onFailure(ex.getMessage());
		}
	}
}
