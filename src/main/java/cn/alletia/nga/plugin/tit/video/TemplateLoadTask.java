/*
 * Runnable that the activity posts through TaskExecutor once WiFi playback has started. It calls
 * createWebView with the raw ad content string, and the activity stores that string as the web
 * view's current URL while it loads the template URL.
 */
package cn.alletia.nga.plugin.tit.video;

/**
 * 模板加载任务，创建承载广告模板的WebView
 *
 */
final class TemplateLoadTask implements Runnable {


    private VideoAdActivity owner;

    private String url;

    TemplateLoadTask(VideoAdActivity activity, String url) {
        owner = activity;
        this.url = url;
    }

    @Override
    public final void run() {
        owner.createWebView(url);
    }
}
