/*
 * Dispatches calls from page script to static Java methods and sends replies back to the page.
 * callNative parses the JSON text into a BridgeRequest. invokeNative then resolves the class by
 * its registered short name and the method by name, invokes it statically with the host (plus the
 * args object when the request has one) and returns its string result. On a lookup or invocation
 * failure it sends a failure reply through sendCallback, which wraps script in a javascript: URL
 * and loads it on the main thread.
 */
package cn.alletia.nga.plugin.tit.core.ngJsBridge;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.plugin.tit.core.BridgeHost;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地方法调用的使用类
 */
public class BridgeInvoker {

    private final static Logger log = Logger.getLogger(BridgeInvoker.class.getName());
    /**
     * Maps the request's "clz" value to the class whose static methods may be called; a name not
     * in this map makes invokeNative return "".
     */
    private final static HashMap<String, Class<?>> classRegistry = new HashMap<String, Class<?>>(2);
    /**
     * Keyed by method name alone, so the overload resolved on the first call (with or without
     * args) is reused later; a later call without args then reaches a two-parameter method with
     * null args.
     */
    private final static HashMap<String, Method> methodCache = new HashMap<String, Method>();

    static {
        classRegistry.put("NGA", JSBridgeProvider.class);
    }

    public static String callNative(final BridgeHost host, WebView webView, String data) {
        log.debug("  callNative");
        String result = "";
        // An empty string returns "" without parsing; malformed JSON is logged and also yields "".
        if (!"".equals(data)) {
            try {
                JSONObject json = new JSONObject(data);
                BridgeRequest request = new BridgeRequest(json);
                result = invokeNative(host, webView, request);
            } catch (JSONException e) {
                log.error(e);
            }
        }
        return result;
    }

    /**
     * Methods that return void or null give "" to the page. A request with no "clz" leaves the
     * class name null, which HashMap.get accepts and answers with null, so that also returns "".
     */
    private static String invokeNative(final BridgeHost host, WebView webView, BridgeRequest request) {
        String result = null;
        try {
            final String className = request.getClassName();
            Class<?> currentClass = classRegistry.get(className);
            if (currentClass == null) {
                return "";
            }
            final String methodName = request.getMethodName();
            Method currentMethod = methodCache.get(methodName);
            log.debug(String.format("callNative: %s.%s, method: %s, Args: %s", className, methodName, currentMethod,
                    request.getArgs()));
            if (currentMethod == null) {
                if (request.getArgs() != null) {
                    currentMethod = currentClass.getMethod(methodName, BridgeHost.class, JSONObject.class);
                } else {
                    currentMethod = currentClass.getMethod(methodName, BridgeHost.class);
                }
                methodCache.put(methodName, currentMethod);
            }
            // The arity of the cached method, not whether this request has args, decides which
            // invoke form is used.
            if (currentMethod.getParameterTypes().length == 2) {
                result = (String) currentMethod.invoke(null, host, request.getArgs());
            } else {
                result = (String) currentMethod.invoke(null, host);
            }

            if (result == null) {
                result = "";
            }
        } catch (Exception e) {
            log.error(e);
            // 没有找到对应的本地通道的javascript回调执行
            if (request.getArgs() != null) {
                String callbackFunc = request.getArgs().optString("callbackId", "");
                if (!TextUtils.isEmpty(callbackFunc)) {
                    sendCallback(webView, callbackFunc, JSBridgeProvider.genCallbackJson(false, "NotFoundException", "{}"));
                }
                return callbackFunc;
            } else {
                return "";
            }
        }
        return result;
    }

    /**
     * callbackFunc is inserted into the script unquoted, as an expression. The JSON is URL-encoded
     * with the platform default charset, so onCallback receives encoded text. A null webView sends
     * nothing.
     */
    public static void sendCallback(WebView webView, String callbackFunc, JSONObject json) {
        StringBuilder js = new StringBuilder();
        js.append("if(window.JSBridge && JSBridge.onCallback) JSBridge.onCallback(");
        js.append(callbackFunc);
        js.append(',');
        js.append(URLEncoder.encode(json.toString()));
        js.append(')');
        String finalUrl = js.toString();
        if (webView != null) {
            finalUrl = "javascript:" + finalUrl;

            // loadUrl is called directly only on the main thread. Otherwise a view without a
            // handler is served through a main-looper Handler, and an attached view through its
            // own post queue.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                webView.loadUrl(finalUrl);
            } else {
                if (webView.getHandler() == null) {
                    new Handler(Looper.getMainLooper()).post(new MainThreadLoader(webView, finalUrl));
                } else {
                    webView.post(new ViewPostLoader(webView, finalUrl));
                }
            }
        }
    }
}
