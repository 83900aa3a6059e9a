/*
 * Abstract base class for feed plugins, with no members to inherit.
 */
package cn.alletia.nga.plugin.feed;

public abstract class FeedPlugin {

}
