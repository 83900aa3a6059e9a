/*
 * Abstract startup task base that adds nothing to StartupTask; NoopStartup extends it.
 */
package cn.brivovia.library.base;

public abstract class SimpleTask extends StartupTask {
    protected SimpleTask() {
    }
}
