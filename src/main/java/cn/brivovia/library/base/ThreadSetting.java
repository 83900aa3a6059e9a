package cn.brivovia.library.base;

public abstract class ThreadSetting extends StartupTask {
    private static ThreadSetting sInstance;

    protected ThreadSetting() {
    }

    public static ThreadSetting getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        throw new NullPointerException("[ThreadSetting] sInstance is null");
    }

    public static void setInstance(ThreadSetting instance) {
        sInstance = instance;
    }
}
