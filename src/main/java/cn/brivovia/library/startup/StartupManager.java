/*
 * Runs the library's startup tasks in a fixed order and tears them down in reverse. Adding a task
 * registers UtilSetting and ThreadSetting tasks as the singletons behind their static getInstance,
 * then calls init. Removal clears those singletons before release. Every method synchronizes on
 * the class.
 */
package cn.brivovia.library.startup;

import android.content.Context;

import cn.brivovia.library.base.ConfigTask;
import cn.brivovia.library.base.StartupTask;
import cn.brivovia.library.base.ThreadSetting;
import cn.brivovia.library.base.UtilSetting;

import java.util.ArrayList;
import java.util.List;

public final class StartupManager {
    private static final List<StartupTask> tasks = new ArrayList<>();

    public static synchronized boolean install(Context application) {
        // ContextStartup must come first because LogConfigStartup.init reads the shared context.
        addTask(new ContextStartup(application));
        addTask(new LogConfigStartup());
        addTask(new SoLoadRecovery());
        addTask(new ThreadStartup());
        addTask(new NoopStartup());
        return true;
    }

    public static synchronized void uninstallAll() {
        // release in reverse order of installation
        while (!tasks.isEmpty()) {
            removeTask(tasks.get(tasks.size() - 1));
        }
        tasks.clear();
    }

    private static synchronized boolean addTask(StartupTask task) {
        // setting tasks become the singletons behind their static accessors
        if (!(task instanceof ContextStartup) && !(task instanceof ConfigTask)) {
            if (task instanceof UtilSetting) {
                UtilSetting.setInstance((UtilSetting) task);
            } else if (task instanceof ThreadSetting) {
                ThreadSetting.setInstance((ThreadSetting) task);
            }
        }
        // The result of init is ignored, so a task that returns false, such as SoLoadRecovery, is
        // still kept.
        task.init();
        tasks.add(task);
        return true;
    }

    private static synchronized void removeTask(StartupTask task) {
        // Only a task still in the list is released, so removing it a second time does nothing.
        if (tasks.remove(task)) {
            if (!(task instanceof ContextStartup)) {
                if (!(task instanceof ConfigTask)) {
                    if (task instanceof UtilSetting) {
                        UtilSetting.setInstance(null);
                    } else if (task instanceof ThreadSetting) {
                        ThreadSetting.setInstance(null);
                    }
                }
            }
            task.release();
        }
    }
}
