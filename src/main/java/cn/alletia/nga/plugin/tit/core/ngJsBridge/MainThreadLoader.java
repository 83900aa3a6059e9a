package cn.alletia.nga.plugin.tit.core.ngJsBridge;

import android.webkit.WebView;

/**
 * Loads the url when posted to the main looper, used while the view has no handler.
 */
final class MainThreadLoader implements Runnable {
    private WebView view;
    private String url;

    MainThreadLoader(WebView view, String url) {
        this.view = view;
        this.url = url;
    }

    @Override
    public final void run() {
        view.loadUrl(url);
    }
}
