package cn.brivovia.library.startup;

import android.text.TextUtils;

import cn.brivovia.library.base.ConfigTask;
import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.setting.ApiConfig;

public final class LogConfigStartup extends ConfigTask {
    /**
     * Reads appContext, so it must already be set; StartupManager.install ensures this by adding
     * ContextStartup first.
     */
    @Override
    public final boolean init() {
        // the app's files dir takes precedence over the sdcard copy
        if (!Logger.loadConfigFile(appContext.getFilesDir() + "/NGLog.conf")) {
            Logger.loadConfigFile("/sdcard/NGLog.conf");
        }
        if (NGASDKFactory.getNGASDK().isDebugMode()) {
            String url = Logger.getConfig("ServerHttpUrl");
            // Only values starting with "http" are accepted, which covers "https" too.
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                ApiConfig.baseUrl = url;
            }
        }
        return true;
    }

    @Override
    public final void release() {
    }
}
