/*
 * Plays the page side of the bridge in tests. The helpers build the JSON that a page's prompt()
 * would send, hand it straight to the view's chrome client, and return the value the bridge
 * confirmed. The Loads shadow records each BridgeWebView that loads a URL, which lets tests find
 * views the SDK built on its own. Loads takes effect only in tests that list it in @Config.
 */
package cn.alletia.nga.plugin.tit.core;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** Plays the template page: its prompt(message, defaultValue) reaches the web view's chrome client. */
public final class Page {

    /** the bridge web views that loaded a page, in order (with @Config(shadows = Page.Loads.class)) */
    public static final List<BridgeWebView> loaded = new CopyOnWriteArrayList<>();

    public static String prompt(BridgeWebView view, String message, String defaultValue) {
        // The result's lambda stores the confirmed string when the bridge answers; if the chrome
        // client never confirms, this method returns null.
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "http://page.example/", message, defaultValue, result);
        return answer[0];
    }

    /** the page's call of NGA.method(args) */
    public static String nga(BridgeWebView view, String method, String args) {
        // args is pasted into the message unquoted, so callers must pass valid JSON text.
        return prompt(view, "{\"clz\":\"NGA\",\"method\":\"" + method + "\",\"args\":" + args + "}", "");
    }

    public static void adEvent(BridgeWebView view, String type, String data) {
        nga(view, "adEvent", "{\"type\":\"" + type + "\",\"data\":" + data + "}");
    }

    @Implements(WebView.class)
    public static class Loads extends ShadowWebView {
        @RealObject
        private WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // The contains check records each view only once even when it loads several URLs, so
            // loaded.get(0) stays the first view built; the video test reads the last entry to get
            // the newest template.
            if (real instanceof BridgeWebView && !loaded.contains(real)) {
                loaded.add((BridgeWebView) real);
            }
        }
    }
}
