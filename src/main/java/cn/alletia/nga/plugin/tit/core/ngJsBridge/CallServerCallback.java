/*
 * Relays the result of a server request made through the plugin back to the page as a bridge
 * callback, parsing the first result as JSON text on success.
 */
package cn.alletia.nga.plugin.tit.core.ngJsBridge;

import cn.alletia.nga.plugin.PluginHelper;
import cn.alletia.nga.plugin.tit.core.BridgeHost;

import org.json.JSONObject;

final class CallServerCallback implements PluginHelper.Callback {
    private String callbackId;
    private BridgeHost host;

    CallServerCallback(String cbId, BridgeHost h) {
        this.callbackId = cbId;
        this.host = h;
    }

    @Override
    public final void onSuccess(final Object[] resultArray) {
        // Nothing is sent when the id is null or empty, or when the first result is null. Text
        // that is not valid JSON becomes a failure reply carrying the parse error message.
        if (callbackId != null && !callbackId.isEmpty()) {
            if (resultArray[0] != null) {
                try {
                    JSONObject obj = new JSONObject((String) resultArray[0]);
                    JSBridgeProvider.callbackJS(host.getWebView(), callbackId, true, "", obj);
                } catch (Exception e) {
                    JSBridgeProvider.log.warn(e);
                    JSBridgeProvider.callbackJS(host.getWebView(), callbackId, false, e.getMessage(), new JSONObject());
                }
            }
        }
    }

    @Override
    public final void onError(Exception e) {
        JSBridgeProvider.log.warn(e);
        // The id is not checked here; callbackJS skips only a null id, so an empty id still
        // reaches sendCallback.
        JSBridgeProvider.callbackJS(host.getWebView(), callbackId, false, e.getMessage(), new JSONObject());
    }
}
