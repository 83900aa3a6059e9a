package cn.alletia.nga.plugin.tit.core;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.plugin.tit.core.ngJsBridge.ResourceLoader;

/**
 * This class is the WebViewClient that implements callbacks for our web view.
 * The kind of callbacks that happen here are regarding the rendering of the
 * document instead of the chrome surrounding it, such as onPageStarted(),
 * shouldOverrideUrlLoading(), etc. Related to but different than
 * BridgeChromeClient.
 *
 * @see android.webkit.WebViewClient
 * @see BridgeChromeClient
 */
public class BridgeWebViewClient extends WebViewClient {

    private static final Logger LOG = Logger.getLogger(BridgeWebView.class.getName());

    protected BridgeHost bridge;


	public BridgeWebViewClient(BridgeHost bridge) {
		this.bridge = bridge;
	}

    /**
	 * Override the URL that should be loaded
	 * <p/>
	 * This handles a small subset of all the URIs that would be encountered.
	 *
	 * @param view
	 * @param url
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		LOG.debug("shouldOverrideUrlLoading url = " + url);
 
		// Dial, map, mail and sms links go to other apps; NEW_TASK allows starting them from a
		// context that is not an Activity.
		if (url.startsWith("tel:")) {
			try {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				bridge.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				LOG.warn("Error dialing " + url + ": " + e.toString());
			}
		} else if (url.startsWith("geo:")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				bridge.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				LOG.warn("Error showing map " + url + ": " + e.toString());
			}
		} else if (url.startsWith("mailto:")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				bridge.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				LOG.warn("Error showing map " + url + ": " + e.toString());
			}
		} else if (url.startsWith("sms:")) {
			try {
				String body = "";
				// Get address
				String address;
 				// For "sms:123?body=hi" the address is "123" and the body is "hi"; only a query
 				// that starts with body= is used, already decoded by getQuery.
 				int parmIndex = url.indexOf('?');
				if (parmIndex == -1) {
					address = url.substring(4);
				} else {
					address = url.substring(4, parmIndex);

					// If body, then set sms body
					String query = Uri.parse(url).getQuery();
					if (query != null && query.startsWith("body=")) {
						body = query.substring(5);
					}
				}

 				// Show sms app to send to address
				Uri uri = Uri.parse("smsto:" + address);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra("sms_body", body);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				bridge.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				LOG.warn("Error sending sms " + url + ": " + e.toString());
			}
		// NGA's deal, 支持本地和网络两种
		} else if (url.startsWith("file://") || BridgeHost.isAllowedUrl(url)) {
			this.bridge.loadPage(url);
		} else {
            // URLs that are neither local files nor allowed by BridgeHost are only logged.
            LOG.warn("访问失败 url=" + url);
		}

		// Always true, so the WebView never follows a link itself; every URL is either handed on
		// or dropped.
		return true;
	}

	// Note: 1.start 表示才开始载入页面，内容不可控
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The current url is recorded before BridgeHost is told that loading began.
        this.bridge.currentUrl = url;
		LOG.debug("onPageStarted url = " + url);

		BridgeHost.onPageLoading();
	}

	// Note: 2.Finished 点击链接 加载完成不一定指的是网页内容真正的显示完毕了
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
        LOG.debug(" url = " + url);
		// loadCount rises once per finished page and once per load error.
		this.bridge.loadCount++;

		// about:blank and null URLs skip the ready signal; if the channel call throws, the page
		// gets a global _nativeReady flag instead.
		if ((url != null) && !"about:blank".equals(url)) {
			if (view != null) {
                // 可以对 js未声明变量进行设值
			    view.loadUrl("javascript:try{ bridge.require('bridge/channel').onNativeReady.fire();}catch(e){" + "_nativeReady = true;}");
			}
		}

		// The history sync and queue flush run after every finish, blank pages included.
		BridgeHost.syncHistory();
		this.bridge.flushQueue();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {

        LOG.debug(String.format("WebBridge: GapViewClient.onReceivedError: Error code=%s Description=%s " + "URL=%s", errorCode, description, failingUrl));
		this.bridge.loadCount++;
		BridgeHost.onLoadError();

		BridgeHost.resetState();
	}

	/*
	 *记录history，用于页面返回
    */
	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		LOG.debug(" url = " + url + " isReload = " + isReload);

		// Update History
		int length = this.bridge.history.size();
		// An empty stack compares against ""; a URL is pushed only when it differs from the top,
		// so reloads do not add history entries.
		String current = length > 0 ? this.bridge.history.peek() : "";
		if (!current.equals(url)) {
			this.bridge.history.push(url);
		}
		BridgeHost.syncHistory();
	}

	/**
	 * Notify the host application that an SSL error occurred while loading a resource. 
	 * The host application must call either handler.cancel() or handler.proceed(). 
	 * Note that the decision may be retained for use in response to future SSL errors. 
	 * The default behavior is to pop up a dialog.
	 */
	// 证书校验失败时不继续加载
	@Override
	@TargetApi(8)
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Every certificate error cancels the load, with no exception for any error type.
		handler.cancel();
	}

    // 拦截 api 请求, 按路径末段等号后的名称从本地加载资源
	@Override
	@TargetApi(11)
	public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {

		// For a last segment "x=logo" the resource name is "logo"; a segment without '=' or ending
		// in '=' returns null, and the normal load goes ahead.
		if (!TextUtils.isEmpty(url) && url.contains("portal.example/api/")) {
			Uri uri = Uri.parse(url);
			String lastPath = uri.getLastPathSegment();
            if (lastPath != null) {
                int index = lastPath.indexOf("=");
                if (index != -1 && index!= lastPath.length()-1) {
                    String resourceName = lastPath.substring(index + 1);
                    return ResourceLoader.load(bridge.getContext(), resourceName);
                }
            }
         }
		 return null;
	 }
}
