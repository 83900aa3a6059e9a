package cn.uc.downloadlib.util;

import cn.uc.downloadlib.parameter.IURLConnectionCreator;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 默认的 URL 连接创建器，用来创建 {@link URLConnection} 对象。
 *
 */
final class DefaultUrlConnectionCreator implements IURLConnectionCreator {
	/**
	 * 创建 URLConnection
	 * 
	 * @param url 构建 URLConnection 所需要的 URL
	 * 
	 * @return 创建好的 URLConnection
	 * 
	 * @throws IOException 调用 URLConnetion 创建失败时，如果引发 IOException，抛出该异常
	 */
	@Override
	public final URLConnection URLConnectionCreator(URL url) throws IOException {
		// Each call returns a new connection that is not yet connected; request settings and
		// connect() are left to the caller.
		return url.openConnection();
	}
}
