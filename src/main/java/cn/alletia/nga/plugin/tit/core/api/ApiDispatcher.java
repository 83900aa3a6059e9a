/*
 * Routes bridge calls to ApiHandler instances by service name. register binds a handler to the
 * host and web view. exec checks the service and the action, then either runs the call inline and
 * returns its JSON result, or runs it on the task executor and queues a callback script for later
 * delivery.
 */
package cn.alletia.nga.plugin.tit.core.api;

import android.text.TextUtils;
import android.webkit.WebView;

import cn.brivovia.library.log.core.Logger;
import cn.brivovia.library.task.TaskExecutor;
import cn.alletia.nga.plugin.tit.core.BridgeHost;
import cn.alletia.nga.plugin.tit.core.StringQueue;
import cn.alletia.nga.plugin.tit.core.service.ResultBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把网页的 "gap:" 调用分发给注册的服务; 异步调用的结果脚本放入队列, 网页以 "gap_poll:" 取出
 */
public final class ApiDispatcher {

    private static final Logger log = Logger.getLogger(ApiDispatcher.class.getName());

    private final HashMap<String, ApiHandler> handlers = new HashMap<String, ApiHandler>();
    private final StringQueue pendingCalls;

    public ApiDispatcher(StringQueue pendingCalls) {
        this.pendingCalls = pendingCalls;
    }

    public final void register(String service, ApiHandler handler, BridgeHost host, WebView webView) {
        // A repeated service name replaces the earlier handler. A handler registered under two
        // names keeps only the host and web view from its last registration.
        handler.host = host;
        handler.webView = webView;
        handlers.put(service, handler);
    }

    public final String exec(String service, final String action, final String callbackId, final String message,
                             boolean async) {
        log.debug("exec " + service + "." + action + " async=" + async);
        final ApiHandler handler = handlers.get(service);
        if (handler == null) {
            return ResultBuilder.notFound(service, action).getJSONString();
        }
        if (!handler.isMethodAllowed(action)) {
            return ResultBuilder.failure("Action=" + action + " not allowed").getJSONString();
        }
        // Synchronous calls return the handler's JSON directly to the caller of exec.
        if (!async) {
            return invoke(handler, action, message);
        }
        TaskExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // callbackId is JSON-quoted to form a valid string literal, and the script does
                // nothing if the page has no JSBridge.onCallback when it runs.
                pendingCalls.offer("if(window.JSBridge && JSBridge.onCallback) JSBridge.onCallback("
                        + JSONObject.quote(callbackId) + "," + invoke(handler, action, message) + ")");
            }
        });
        // Async calls return an empty string; their result arrives only through the queue.
        return "";
    }

    private static String invoke(ApiHandler handler, String action, String message) {
        try {
            // A null or empty message means no parameters; malformed JSON becomes an error result
            // for the action instead of propagating.
            JSONObject params = new JSONObject(TextUtils.isEmpty(message) ? "{}" : message);
            return handler.invoke(action, params).getJSONString();
        } catch (JSONException e) {
            return ResultBuilder.error(action, e).getJSONString();
        }
    }
}
