/*
 * Process-wide singleton holding SDK state (context, plugin loader, app and device info, settings,
 * app id) and driving initialization. Creating the instance registers four initializers in the
 * shared InitChain at indexes 0 to 3. init fills the fields, runs AfpInitializer directly, then
 * starts the chain with a wrapped callback that moves initState to INITIALIZED or back to
 * UNINITIALIZED. isInitialized reads only initState, and reset clears the fields so init can run
 * again.
 */
package cn.alletia.nga.manager;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.NGASDK;
import cn.alletia.nga.init.AfpInitializer;
import cn.alletia.nga.init.CipherInitializer;
import cn.alletia.nga.init.ConfigInitializer;
import cn.alletia.nga.init.InitChain;
import cn.alletia.nga.init.TitInitializer;
import cn.alletia.nga.init.UserStatInitializer;
import cn.alletia.nga.plugin.FactoryLoader;
import cn.alletia.nga.setting.SdkSettings;

/**
 * <Pre>
 * Sdk管理类，记录SDK相关的数据
 * </Pre>
 */
public class SdkManager {

    private static final Logger logger = Logger.getLogger(SdkManager.class.getName());

    /**
     * These are written inside synchronized init and reset but read by unsynchronized getters on
     * other threads. They are null until init runs and again after reset.
     */
    private volatile Context context;
    private volatile FactoryLoader pluginManager;
    private volatile AppInfo appInfo;
    private volatile DeviceInfo deviceInfo;
    private volatile SdkSettings settings;
    private volatile String appId;

    private static InitChain registry;

    /**
     * Package-private so InitCallbackWrapper can set it when the chain finishes. While it is
     * INITIALIZING, a second init call is refused.
     */
    volatile InitState initState = InitState.UNINITIALIZED;

    private volatile Boolean initialized = false;

    /**
     * Private, so the only instance is the one SingletonHolder creates on the first getInstance
     * call. JVM class initialization runs that creation exactly once.
     */
    private SdkManager() {
        registry = InitChain.getInstance();
        InitChain.register(0, ConfigInitializer.getInstance());
        InitChain.register(1, CipherInitializer.getInstance());
        InitChain.register(2, TitInitializer.getInstance());
        InitChain.register(3, UserStatInitializer.getInstance());
    }

    /**
     * 单例持有类。程序加载时，只 new 一个实例
     */
    static final class SingletonHolder {
        private static SdkManager instance = new SdkManager();
    }

    public static SdkManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * @return {@link SdkSettings}
     */
    public final SdkSettings getSettings() {
        return settings;
    }

    /*
    perform the initialization
     */
    public final synchronized boolean init(Application application, String appId, NGASDK.InitCallback callback) {
        // Wrapped before validation, yet the bad-argument and still-initializing failures go to
        // the raw callback, so those failures leave initState unchanged.
        NGASDK.InitCallback wrapped = new InitCallbackWrapper(this, callback);
        logger.debug("mInitialized" + initialized);
        if (application == null || TextUtils.isEmpty(appId)) {
            if (callback != null)
                callback.fail(new IllegalArgumentException("parameter error."));
            return false;
        }

        if (this.isInitialized()) { // 已完成初始化
            // 只调用初始化回调方法
            wrapped.success();
        } else {
            // A chain is still running, so this call fails and returns false instead of starting a
            // second one.
            if (this.initState != InitState.UNINITIALIZED) {
                if (callback != null)
                    callback.fail(new RuntimeException("sdk is initializing ..."));
                return false;
            }
            // 标记为正在初始化中
            this.initState = InitState.INITIALIZING;
            // 变量初始化
            this.context = application.getApplicationContext();
            this.pluginManager = new FactoryLoader();
            this.appInfo = new AppInfo(appId, this.context);
            this.deviceInfo = new DeviceInfo(this.context);
            this.settings = new SdkSettings();
            this.appId = appId;

            logger.debug("parameters initialized");

            // AfpInitializer runs here, outside the registered chain and before it starts, with no
            // callback passed.
            AfpInitializer.getInstance().init(application, null);
            // init returns true as soon as the chain is started. The outcome reaches the caller
            // only through the wrapped callback.
            registry.start(application, wrapped);
        }

        return true;
    }

    /**
     * 重置 SDKManager 内部成员并把初始化状态改回。
     */
    public final synchronized void reset() {
        // The static InitChain and its registrations are not touched, so a later init starts the
        // same chain again.
        this.context = null;
        this.pluginManager = null;
        this.appInfo = null;
        this.deviceInfo = null;
        this.settings = null;
        this.appId = null;
        this.initState = InitState.UNINITIALIZED;
    }

    public final Context getContext() {
        return context;
    }

    public final FactoryLoader getPluginManager() {
        return pluginManager;
    }

    public final AppInfo getAppInfo() {
        return appInfo;
    }

    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public final String getAppId() {
        return appId;
    }

    public final boolean isInitialized() {
        return initState == InitState.INITIALIZED;
    }

    public enum InitState {
        UNINITIALIZED,// 未初始化
        INITIALIZING, // 正在初始化
        INITIALIZED// 初始化完成
    }

}
