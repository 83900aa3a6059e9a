/*
 * Singleton PluginFactory that FactoryLoader reaches through getInstance. Each generate call
 * builds a new plugin object for that request and hands it the properties, so this class keeps no
 * ad state between calls.
 */
package cn.alletia.nga.plugin.afp;

import android.app.Application;

import cn.alletia.nga.plugin.PluginFactory;
import cn.alletia.nga.plugin.afp.banner.BannerProvider;
import cn.alletia.nga.plugin.afp.feed.FeedAdPlugin;
import cn.alletia.nga.plugin.afp.interstitial.InterstitialPlugin;
import cn.alletia.nga.plugin.afp.splash.SplashPlugin;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.properties.NGAFeedProperties;
import cn.alletia.nga.properties.NGAInsertProperties;
import cn.alletia.nga.properties.NGAVideoProperties;
import cn.alletia.nga.properties.NGAWelcomeProperties;

public class AFPFactoryImpl implements PluginFactory {

    /**
     * Created eagerly when the class initializes, so getInstance never returns null and needs no
     * locking.
     */
    private static final PluginFactory instance = new AFPFactoryImpl();

    public static PluginFactory getInstance() {
        return instance;
    }

    /**
     * Private so the shared instance is the only one.
     */
    private AFPFactoryImpl(){

    }

    @Override
    public void init(Application application) {

    }

    @Override
    public void generateBanner(NGABannerProperties props) {
        new BannerProvider().loadBanner(props);
    }

    @Override
    public void generateWelcome(NGAWelcomeProperties props) {
        new SplashPlugin().showSplash(props);
    }

    @Override
    public void generateInsert(NGAInsertProperties props) {
        new InterstitialPlugin().loadAd(props);
    }

    @Override
    public void generateFeed(NGAFeedProperties props) {
        new FeedAdPlugin();
    }

    @Override
    public void generateVideo(NGAVideoProperties props) {
        throw new RuntimeException("not_implemented");
    }
}
