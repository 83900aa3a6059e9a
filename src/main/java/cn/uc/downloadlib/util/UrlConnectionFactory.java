package cn.uc.downloadlib.util;

import cn.uc.downloadlib.parameter.IURLConnectionCreator;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * UrlConnection 工厂类
 */
public final class UrlConnectionFactory {
	private final static IURLConnectionCreator DEFAULT_CREATOR = new DefaultUrlConnectionCreator();
	/**
	 * Static and shared by all callers in the process; changes through setCreator are not
	 * synchronized.
	 */
	private static IURLConnectionCreator creator = DEFAULT_CREATOR;

	/**设置 URLConnection 创建器
	 * <p>
	 * 该方法供外部扩展 URLConnection 时调用。
	 * 
	 * @param newCreator {@link IURLConnectionCreator} 接口，用于创建 URLConnection 实例，为 null 时恢复默认创建器
	 */
	public static void setCreator(IURLConnectionCreator newCreator) {
		if(newCreator != null) {
			creator = newCreator;
		} else {
			creator = DEFAULT_CREATOR;
		}
	}

	/**
	 * 创建 URLConnection 对象
	 * 
	 * @param url 用于创建 URLConnection 对象实例
	 * 
	 * @return 创建的 URLConnection 对象实例
	 * 
	 * @throws IOException 调用 URLConnection 创建器时，可能抛出该异常
	 */
	public static URLConnection openConnection(URL url) throws IOException {
		// A null url returns null instead of throwing. Otherwise, IOException from the creator
		// propagates to the caller.
		return url != null ? creator.URLConnectionCreator(url) : null;
	}
}
