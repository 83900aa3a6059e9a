package cn.alletia.nga.plugin.tit.core.api;

import org.json.JSONObject;

/**
 * 服务调用结果, 以JSON文本返回给网页
 */
public class ApiResult {

    public enum Type {
        SUCCESS
    }

    private final JSONObject json;

    // 结果都以 SUCCESS 返回, 成败写在 JSON 的 success 中
    public ApiResult(Type type, JSONObject json) {
        this.json = json;
    }

    /**
     * Throws NullPointerException if constructed with a null json.
     */
    public final String getJSONString() {
        return json.toString();
    }
}
