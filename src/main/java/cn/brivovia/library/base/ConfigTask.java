/*
 * Marks startup tasks that StartupManager never registers as setting singletons.
 */
package cn.brivovia.library.base;

public abstract class ConfigTask extends StartupTask {
    protected ConfigTask() {
    }
}
