/*
 * Abstract base class with no members, so subclasses inherit nothing from it.
 */
package cn.alletia.nga.plugin.core;

public abstract class CorePlugin {

}
