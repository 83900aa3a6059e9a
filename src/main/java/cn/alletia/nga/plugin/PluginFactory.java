/*
 * Contract an ad plugin implements: init receives the Application, and each generate method
 * receives the properties for one ad format, which is banner, welcome, insert, feed or video.
 * FactoryLoader obtains implementations by class name through their static getInstance.
 */
package cn.alletia.nga.plugin;

import android.app.Application;

import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.properties.NGAFeedProperties;
import cn.alletia.nga.properties.NGAInsertProperties;
import cn.alletia.nga.properties.NGAVideoProperties;
import cn.alletia.nga.properties.NGAWelcomeProperties;

public interface PluginFactory {

    /**
     * 初始化插件
     */
    void init(Application application);

    void generateBanner(NGABannerProperties props);

    void generateWelcome(NGAWelcomeProperties props);

    void generateInsert(NGAInsertProperties props);

    void generateFeed(NGAFeedProperties props);

    void generateVideo(NGAVideoProperties props);
}
