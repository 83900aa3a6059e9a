package cn.alletia.nga.plugin.tit.core.ngJsBridge;

import android.webkit.WebView;

/**
 * Posted through the view's own handler to load the url on the UI thread.
 */
final class ViewPostLoader implements Runnable {
    private WebView view;
    private String url;

    ViewPostLoader(WebView view, String url) {
        this.view = view;
        this.url = url;
    }

    @Override
    public final void run() {
        view.loadUrl(url);
    }
}
