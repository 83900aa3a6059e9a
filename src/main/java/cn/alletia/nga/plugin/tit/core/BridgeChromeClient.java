/*
 * Routes JavaScript prompt() calls from the page to native code, choosing by the prompt's default
 * value: gap: carries a JSON array of service, action, callback and async for the host dispatcher,
 * gap_poll: takes one queued script from the host, gap_init: marks the bridge ready and shows the
 * view, and gap_wml: reloads the page a bounded number of times per URL. Messages starting with
 * the NGA JSON marker go to BridgeInvoker, and anything else opens a real prompt dialog. Every
 * path returns true, so the WebView never shows its own prompt.
 */
package cn.alletia.nga.plugin.tit.core;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.plugin.tit.core.ngJsBridge.BridgeInvoker;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebChromeClient 它主要是处理解析，渲染网页等浏览器做的功能。
 */
public class BridgeChromeClient extends WebChromeClient{

    private static final Logger log = Logger.getLogger(BridgeChromeClient.class.getName());

    // 每个 url 的 wml 重新加载次数
    private HashMap<String, Integer> wmlRetryCounts = null;

    /**
     * Package-visible; its dispatcher and pendingCalls back the gap: and gap_poll: prompts, and
     * its context builds the fallback dialog.
     */
    BridgeHost bridge;

    public BridgeChromeClient(BridgeHost bridge) {
        this.bridge = bridge;
    }

    // js 调用 native 方法的入口
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        log.debug("BridgeChromeClient", "onJsPrompt");
        // deal with NGA prompt
        if (defaultValue != null && defaultValue.length() > 3 && "gap:".equals(defaultValue.substring(0, 4))) {
            try {
                // Example: gap:["Svc","act","cb1",true] gives service Svc, action act, callback
                // cb1 and async true; the prompt message is passed on unparsed.
                JSONArray array = new JSONArray(defaultValue.substring(4));
                String service = array.getString(0);
                String action = array.getString(1);
                String callback = array.getString(2);
                boolean async = array.getBoolean(3);
                result.confirm(bridge.dispatcher.exec(service, action, callback, message, async));
            } catch (JSONException e) {
                // On malformed JSON the error is only logged and result.confirm is not reached on
                // this path.
                log.error(e);
            }
        }
        else if (defaultValue != null && "gap_poll:".equals(defaultValue)) {
            // 取出待执行的脚本
            result.confirm(bridge.pendingCalls.poll());
        }
        else if (defaultValue != null && "gap_init:".equals(defaultValue)) { // 初始化网页内容
            if (!TextUtils.isEmpty(message)) {
                try {
                    // Parsed only as a validity check: onBridgeReady runs only for non-empty,
                    // valid JSON, while the view is shown and OK confirmed either way.
                    new JSONObject(message);
                    BridgeHost.onBridgeReady();
                } catch (JSONException e) {
                    // 解析失败时忽略
                }
            }
            if(view != null){
                view.setVisibility(View.VISIBLE);
            }
            result.confirm("OK");
        }
        else if (defaultValue!=null && "gap_wml:".equals(defaultValue) && view != null) {
            // A null url is counted under one fixed key.
            String wmlUrl = (url != null)?url:"wml_hack_url";
            // The map is created on the first gap_wml prompt. A URL reloads once when first seen,
            // then up to three more times: counts 0, 1 and 2 pass the check below and become 1, 2
            // and 3; at 3 no reload happens, but OK is still confirmed.
            if (wmlRetryCounts == null) {
                wmlRetryCounts=new HashMap<String,Integer>();
                wmlRetryCounts.put(wmlUrl,0);
                view.reload();
            } else {
                if (wmlRetryCounts.containsKey(wmlUrl)) {
                    Integer retryTimes = wmlRetryCounts.get(wmlUrl);
                    if (retryTimes < 3) {
                        wmlRetryCounts.put(wmlUrl, retryTimes + 1);
                        view.reload();
                    }
                } else {
                    wmlRetryCounts.put(wmlUrl, 0);
                    view.reload();
                }
            }
            result.confirm("OK");
        } else if (message != null && message.startsWith("{\"clz\":\"NGA\"")) {
            // The whole message goes to BridgeInvoker.callNative, and its return value becomes the
            // prompt's result.
            result.confirm(BridgeInvoker.callNative(bridge, view, message));
        } else {
            // Show a pop-up dialog
            AlertDialog.Builder dlg = new AlertDialog.Builder(bridge.getContext());
            dlg.setMessage(message);
            // The input is prefilled with defaultValue. Because the dialog is not cancelable, only
            // OK (which confirms the typed text) or Cancel (which cancels the result) can close
            // it.
            final EditText input = new EditText(bridge.getContext());
            if (defaultValue != null) {
                input.setText(defaultValue);
            }
            dlg.setView(input);
            dlg.setCancelable(false);
            dlg.setPositiveButton(android.R.string.ok, new PromptOkListener(this, input, result));
            dlg.setNegativeButton(android.R.string.cancel, new PromptCancelListener(this, result));
            dlg.create();
            dlg.show();
        }
        return true;
    }

}
