/*
 * Default NGASDK: init stores the Application, installs the startup library on it and hands setup
 * to SdkManager, while each loadAd call builds a fresh AdController.
 */
package cn.alletia.nga;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import cn.alletia.nga.manager.AdController;
import cn.alletia.nga.manager.SdkManager;
import cn.alletia.nga.properties.NGAProperties;
import cn.brivovia.library.startup.StartupManager;

final class NGASDKImpl implements NGASDK {

    /**
     * Volatile so that isDebugMode on another thread sees the Application stored by init; it is
     * null until init runs.
     */
    private volatile Application application;

    @Override
    public final void init(Application application, String appId, InitCallback callback) {
        this.application = application;
        // A null Application skips the startup install but is still passed on to SdkManager.init.
        if (application != null) {
            StartupManager.install(application);
        }
        SdkManager.getInstance().init(application, appId, callback);
    }

    @Override
    public final void loadAd(NGAProperties properties) {
        new AdController().loadAd(properties);
    }

    @Override
    public final boolean isDebugMode() {
        Application app = application;
        // False before init or after init with null; otherwise it tests FLAG_DEBUGGABLE in the
        // host's ApplicationInfo.
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
