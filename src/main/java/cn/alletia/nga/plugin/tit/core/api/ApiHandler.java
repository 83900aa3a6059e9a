/*
 * Base for bridge services. ApiDispatcher fills host and webView at registration, and only actions
 * for which isMethodAllowed returns true reach invoke.
 */
package cn.alletia.nga.plugin.tit.core.api;

import android.webkit.WebView;

import cn.alletia.nga.plugin.tit.core.BridgeHost;

import org.json.JSONObject;

/**
 * 网页 "gap:" 调用的服务, 由 {@link ApiDispatcher} 按服务名注册
 */
public abstract class ApiHandler {

    protected BridgeHost host;
    protected WebView webView;

    public abstract ApiResult invoke(String action, JSONObject params);

    public abstract boolean isMethodAllowed(String method);
}
