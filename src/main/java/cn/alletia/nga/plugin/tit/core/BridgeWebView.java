/*
 * Sets up a WebView for a JavaScript bridge. The constructor installs the supplied chrome and view
 * clients, focus and touch handling, an AD_SDK script object and a set of WebSettings: JavaScript
 * on, a user agent tagged NGA/android, and app cache, DOM storage and databases requested through
 * ReflectUtil under the app's private directories. When drawing, it can move a
 * hardware-accelerated view onto a software layer, and it keeps a current URL string for callers.
 */
package cn.alletia.nga.plugin.tit.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.plugin.PluginHelper;

@SuppressLint("ViewConstructor")
public class BridgeWebView extends WebView {

    private static final Logger log = Logger.getLogger(BridgeWebView.class.getName());

    private BridgeHost host;
    private TouchGuard touchGuard;
    /**
     * When true, onDraw never switches the view to a software layer.
     */
    private final boolean hardwareLayerDisabled;

    public final void setCurrentUrl(String url) {
        this.currentUrl = url;
    }

    public final String getCurrentUrl() {
        return this.currentUrl;
    }

    private String currentUrl;

    // 构造函数
    public BridgeWebView(BridgeHost bridge, WebChromeClient chromeClient,
                         WebViewClient bridgeWebViewClient, boolean hardwareLayerDisabled) {

        super(bridge.getContext());

        this.hardwareLayerDisabled = hardwareLayerDisabled;
        this.host = bridge;
        this.touchGuard = new TouchGuard();
        // A view holds one OnTouchListener, so FocusOnTouchListener, set further down, replaces
        // this one.
        this.setOnTouchListener(touchGuard);
        this.setTag(WebView.class);
        // 自定义实现 WebChromeClient, 重写 Override onJsPrompt, 拦截NativeBridge callMethod.
        setWebChromeClient(chromeClient);
        // 自定义实现， 重写 Override shouldInterceptRequest(WebView, String), shouldOverrideUrlLoading(WebView, String)
        setWebViewClient(bridgeWebViewClient);
        // enablePlatformNotifications is a static WebView method called by name through
        // PluginHelper.
        PluginHelper.invokeStatic(WebView.class, "enablePlatformNotifications");
        // A scale of 0 leaves the initial zoom to the WebView's default.
        this.setInitialScale(0);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.requestFocusFromTouch();
        //the webview has to be focused
        this.requestFocus();
        this.setFocusable(true);
        this.setOnTouchListener(new FocusOnTouchListener(this));

        // Page scripts see this object as window.AD_SDK.
        this.addJavascriptInterface(new AdSdkInterface(this), "AD_SDK");

        // get settings
        WebSettings settings = this.getSettings();

        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setNeedInitialFocus(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        // setPluginsEnabled is called by name through PluginHelper.
        PluginHelper.invokeMethod(settings, "setPluginsEnabled", Boolean.valueOf(true));

        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(true);
        // 网页自适应
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setJavaScriptEnabled(true);
        // 设置默认缓存模式
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // UA
        settings.setUserAgentString(settings.getUserAgentString()+ " NGA/android");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // API level 16 起可用, 不允许 file URL 中的脚本访问任意来源
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        settings.setAllowContentAccess(true);

        settings.setAllowFileAccess(true);

        settings.setAllowFileAccessFromFileURLs(false);

        settings.setPluginState(WebSettings.PluginState.ON);

        // settingsClass is the runtime class of the settings object. getDeclaredMethod checks only
        // that class, so each ReflectUtil call below logs and carries on if the method is missing
        // there; the 8M cap is 1024L*1024*8 = 8,388,608 bytes passed as a long.
        Class settingsClass = settings.getClass();
        log.debug("app cache policy = " +1);

        settings.setAllowFileAccess(true);
        // 获取缓存路径
        String cacheDirPath = this.host.getContext().getApplicationContext ().getCacheDir().getAbsolutePath();

        // 设置 web application cache 最大空间 8M
        ReflectUtil.invokeMethod(settingsClass, settings, "setAppCacheMaxSize", new Class[] {long.class}, new Object[]{1024L * 1024 * 8});

        ReflectUtil.invokeMethod(settingsClass, settings, "setAppCacheEnabled", new Class[]{boolean.class}, new Object[]{Boolean.TRUE});

        // 设置缓存路径
        ReflectUtil.invokeMethod(settingsClass, settings, "setAppCachePath", new Class[]{String.class}, new Object[]{cacheDirPath});
        // 允许 localStorage
        ReflectUtil.invokeMethod(settingsClass, settings, "setDomStorageEnabled", new Class[]{boolean.class}, new Object[]{true});
        // setNavDump
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // setNavDump is tried only below API 11.
            PluginHelper.invokeMethod(settings, "setNavDump", Boolean.valueOf(true));
        }
        // setPageCacheCapacity
        ReflectUtil.invokeMethod(settingsClass, settings, "setPageCacheCapacity", new Class[]{int.class}, new Object[]{20});

        // 设置 database
        ReflectUtil.invokeMethod(settingsClass, settings, "setDatabaseEnabled", new Class[]{boolean.class}, new Object[]{true});
        // 设置 database 路径
        String databasePath = this.host.getContext().getApplicationContext().getDir("database",Context.MODE_PRIVATE).getPath();
        // getDir creates the app-private directory named database if it does not exist yet.
        ReflectUtil.invokeMethod(settingsClass, settings, "setDatabasePath", new Class[]{String.class}, new Object[]{databasePath});
    }

    // 开启硬件加速时改用软件层绘制
    @Override
    protected void onDraw(Canvas canvas) {
        // When hardwareLayerDisabled is false, on API 11 and above, a hardware-accelerated canvas
        // switches the view to a software layer; any exception from this is ignored, and
        // super.onDraw still runs.
        if (!this.hardwareLayerDisabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                if (canvas.isHardwareAccelerated()) {
                    this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch(Exception e) {
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void loadUrl(String url) {
        // The URL is logged after the load has been handed to the WebView.
        super.loadUrl(url);
        log.debug("load url", url);
    }

    /**
     * Consumes ACTION_MOVE only while enabled is false, which stops drag scrolling; every other
     * event, and every event while enabled is true, returns false and passes through.
     */
    static final class TouchGuard implements View.OnTouchListener {
        private boolean enabled = true;

        private TouchGuard() {
        }

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            return !enabled && event.getAction() == MotionEvent.ACTION_MOVE;
        }
    }
}
