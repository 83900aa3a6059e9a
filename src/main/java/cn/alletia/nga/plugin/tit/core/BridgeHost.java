/*
 * Owns one lazily created BridgeWebView and the bridge state around it. build creates the view
 * with its chrome and asset web clients, and registers CommonService with the dispatcher. The
 * dispatcher queues asynchronous results into pendingCalls, and flushQueue replays them into the
 * page. dispatchEvent hands ad events to the attached view and listener, and the caller sets
 * AppInfo and DeviceInfo for services to read.
 */
package cn.alletia.nga.plugin.tit.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.View;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.manager.AppInfo;
import cn.alletia.nga.manager.DeviceInfo;
import cn.alletia.nga.plugin.event.AdEvent;
import cn.alletia.nga.plugin.event.AdEventListener;
import cn.alletia.nga.plugin.tit.core.api.ApiDispatcher;
import cn.alletia.nga.plugin.tit.core.service.CommonService;

import java.util.Stack;

/**
 * 创建并持有一个 BridgeWebView, 把网页的调用和广告事件接到宿主(view 或 listener)
 */
public class BridgeHost {

    private static final Logger log = Logger.getLogger(BridgeHost.class.getName());

    private final Context context;
    private BridgeWebView webView;
    private View view;
    private AdEventListener listener;
    private AppInfo appInfo;
    private DeviceInfo deviceInfo;

    String currentUrl;
    int loadCount = 0;
    final Stack<String> history = new Stack<String>();
    /**
     * Shared with the dispatcher: async results are offered here from executor threads and drained
     * by flushQueue.
     */
    final StringQueue pendingCalls = new StringQueue();
    final ApiDispatcher dispatcher = new ApiDispatcher(pendingCalls);

    public BridgeHost(Context context) {
        this.context = context;
    }

    public final BridgeWebView build() {
        if (webView == null) {
            // Created only once, and later calls return the same view, so CommonService is
            // registered a single time per host.
            webView = new BridgeWebView(this, new FullscreenChromeClient(this), new AssetWebViewClient(this), false);
            dispatcher.register("CommonService", new CommonService(), this, webView);
        }
        return webView;
    }

    public final BridgeWebView getWebView() {
        return build();
    }

    public final void setView(View view) {
        this.view = view;
    }

    public final void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    public final void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public final void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public final AppInfo getAppInfo() {
        return appInfo;
    }

    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public final Context getContext() {
        return context;
    }

    final AssetManager getAssets() {
        return context.getAssets();
    }

    public final void loadUrl(String url) {
        getWebView().loadUrl(url);
    }

    final void loadPage(String url) {
        loadUrl(url);
    }

    public final void dispatchEvent(AdEvent event) {
        // When both receivers are set, both get the event, the view first and then the listener;
        // with neither set, the event is dropped.
        if (view instanceof AdEventListener) {
            ((AdEventListener) view).onEvent(event);
        }
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    // 页面加载完成后, 执行页面就绪前积压的结果脚本
    final void flushQueue() {
        String js;
        // Drains every queued script in order; webView must already exist, so build must have run
        // first.
        while ((js = pendingCalls.poll()) != null) {
            webView.loadUrl("javascript:" + js);
        }
    }

    static boolean isAllowedUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    static void onBridgeReady() {
        log.debug("bridge ready");
    }

    static void onPageLoading() {
        log.debug("page loading");
    }

    static void onLoadError() {
        log.warn("page load error");
    }

    static void resetState() {
        log.debug("reset state");
    }

    static void syncHistory() {
        log.debug("history updated");
    }
}
