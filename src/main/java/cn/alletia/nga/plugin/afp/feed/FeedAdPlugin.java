/*
 * Final feed ad plugin that adds no members to its abstract base class.
 */
package cn.alletia.nga.plugin.afp.feed;

public final class FeedAdPlugin extends cn.alletia.nga.plugin.feed.FeedPlugin {
}
