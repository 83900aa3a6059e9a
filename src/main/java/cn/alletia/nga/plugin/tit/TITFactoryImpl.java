/*
 * Holds one factory object, created eagerly and returned by getInstance, that turns each ad
 * request's properties into work for a newly created helper. Banner requests go to
 * BannerGenerator, insert requests to InsertGenerator and video requests to VideoAdLoader. Because
 * a fresh helper is built per call, no state is shared between requests. Welcome and feed requests
 * throw a RuntimeException, and init does nothing with the application.
 */
package cn.alletia.nga.plugin.tit;

import android.app.Application;

import cn.alletia.nga.plugin.PluginFactory;
import cn.alletia.nga.plugin.tit.banner.BannerGenerator;
import cn.alletia.nga.plugin.tit.insert.InsertGenerator;
import cn.alletia.nga.plugin.tit.video.VideoAdLoader;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.properties.NGAFeedProperties;
import cn.alletia.nga.properties.NGAInsertProperties;
import cn.alletia.nga.properties.NGAVideoProperties;
import cn.alletia.nga.properties.NGAWelcomeProperties;

public class TITFactoryImpl implements PluginFactory {

	public static PluginFactory getInstance() {
		return instance;
	}

	private static final PluginFactory instance;

	static {
        // Created in the static initializer, so the instance exists once the class loads and
        // getInstance never returns null.
        instance = new TITFactoryImpl();
	}

	private TITFactoryImpl() {
	}

	@Override
	public void init(Application application) {

	}

	@Override
	public void generateBanner(NGABannerProperties ngaBannerProperties) {
		new BannerGenerator().showBanner(ngaBannerProperties);
	}

	@Override
	public void generateWelcome(NGAWelcomeProperties ngaWelcomeProperties) {
		throw new RuntimeException("not_implemented");
	}

	@Override
	public void generateInsert(NGAInsertProperties ngaInsertProperties) {
		new InsertGenerator().showInsert(ngaInsertProperties);
	}

	@Override
	public void generateFeed(NGAFeedProperties ngaFeedProperties) {
		throw new RuntimeException("not_implemented");
	}

	@Override
	public void generateVideo(NGAVideoProperties ngaVideoProperties) {
		new VideoAdLoader().load(ngaVideoProperties);
	}

}
