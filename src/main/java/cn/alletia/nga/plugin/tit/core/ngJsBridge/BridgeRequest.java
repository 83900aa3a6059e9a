/*
 * Holds the target class name, the method name and the optional args object parsed from one bridge
 * call's JSON.
 */
package cn.alletia.nga.plugin.tit.core.ngJsBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通道的请求体
 * 
 */
public final class BridgeRequest {
    private String className;
    private String methodName;
    private JSONObject args;

    public final String getClassName() {
        return className;
    }

    public final String getMethodName() {
        return methodName;
    }

    public final JSONObject getArgs() {
        return args;
    }

    /**
     * A missing "clz" or "method" stops parsing and leaves that field and every later field null.
     * An "args" value that is not an object leaves args null.
     */
    public BridgeRequest(JSONObject json) {
        try {
            className = json.get("clz").toString();
            methodName = json.get("method").toString();
            if (json.has("args")) {
                args = json.getJSONObject("args");
            }
        } catch (JSONException e) {
            // Nothing to do
        }

    }
}
