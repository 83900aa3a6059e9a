package cn.alletia.nga.plugin.tit.core;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

@TargetApi(11)
@SuppressWarnings("deprecation")
public final class AssetWebViewClient extends BridgeWebViewClient {

    @SuppressWarnings("deprecation")
	public AssetWebViewClient(BridgeHost bridge) {
		super(bridge);
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {

		WebResourceResponse response;

		// URLs without ? or # go to the parent, which answers only URLs containing
		// portal.example/api/ and returns null for everything else.
		if (url.contains("?") || url.contains("#")) {
			response = interceptAssetRequest(url);
		} else {
			response = super.shouldInterceptRequest(view, url);
		}
		return response;
	}
	
	// 去掉查询串和锚点后从 assets 读取本地文件
	private WebResourceResponse interceptAssetRequest(String url) {
		if (url.startsWith("file:///android_asset/")) { 
			String mimeType = null;
			String p = url.replaceFirst("file:///android_asset/","");

			// Only one suffix is cut here: for page.html?x=1#y the ? split gives page.html;
			// Uri.parse(p).getPath() below also drops any fragment that is left.
			if (p.contains("?")) {
				p = p.split("\\?")[0];
			} else if (p.contains("#")) {
				p = p.split("#")[0];
			}

			// Only .html files get a MIME type; any other asset is returned with a null type.
			if (p.endsWith(".html")) {
				mimeType = "text/html";
			}
			try {
				// A missing asset throws IOException, which is swallowed so null is returned and
				// the WebView loads the URL itself.
				InputStream open = this.bridge.getAssets().open(Uri.parse(p).getPath(), AssetManager.ACCESS_STREAMING);

				return new WebResourceResponse(mimeType, "UTF-8", open);

			} catch (IOException e) {
			}
		}
		
		return null;
	}
	

}
