package cn.alletia.nga.plugin.tit.core;

import android.webkit.JsPromptResult;

import static org.robolectric.Shadows.shadowOf;

/** Plays the template page: its prompt(message, defaultValue) reaches the web view's chrome client. */
public final class Page {

    public static String prompt(BridgeWebView view, String message, String defaultValue) {
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "http://page.example/", message, defaultValue, result);
        return answer[0];
    }
}
