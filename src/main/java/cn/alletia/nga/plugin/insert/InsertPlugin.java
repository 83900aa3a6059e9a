/*
 * Abstract base class for insert plugins, with no members to inherit.
 */
package cn.alletia.nga.plugin.insert;

public abstract class InsertPlugin {

}
