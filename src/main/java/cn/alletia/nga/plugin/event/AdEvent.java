/*
 * Pairs an ad event type with its JSON payload, which is read only through getters.
 */
package cn.alletia.nga.plugin.event;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdEvent {
    private AdEventType type;
    private JSONObject json;

    /**
     * On a parse error the JSONObject set by this(type) stays, so json is empty rather than null.
     */
    public AdEvent(final AdEventType type, String json) {
        this(type);
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public AdEvent(final AdEventType type, JSONObject json) {
        this.type = type;
        this.json = json;
    }

    public AdEvent(final AdEventType type) {
        this.type = type;
        this.json = new JSONObject();
    }

    public final AdEventType getType() {
        return type;
    }

    public final JSONObject getJson() {
        return json;
    }

    /**
     * The -1 and "unknown" fallbacks apply only when json was passed as null; a payload without
     * the key gives 0 or "".
     */
    public final int getCode() {
        return json != null ? json.optInt("code") : -1;
    }

    public final String getMsg() {
        return json != null ? json.optString("msg") : "unknown";
    }
}
