/*
 * Key-value store of SDK settings backed by a JSONObject and seeded with defaults in the
 * constructor. set overwrites a key, and get returns the stored value as a string, or null if it
 * is absent.
 */
package cn.alletia.nga.setting;

import org.json.JSONException;
import org.json.JSONObject;

import cn.brivovia.library.log.core.Logger;

/**
 * SDK配置
 */
public final class SdkSettings {

    private static final Logger logger = Logger.getLogger(SdkSettings.class.getName());

    private JSONObject values;

    public SdkSettings() {
        this.values = new JSONObject();

        // default values
        this.putValue("getad_report_sampling_rate", 1);
        this.putValue("expad_report_sampling_rate", 1);
        this.putValue("clkad_report_sampling_rate", 100);
        this.putValue("require_window_focus", 1);
        // Numbers are stored as computed, e.g. rf holds 30000 and get("rf") returns "30000".
        this.putValue("rf", 30 * 1000);
        this.putValue("spl_ltime", 2 * 1000);
        this.putValue("spl_exptime", 5 * 1000);
        this.putValue("spl_conn", 31);
        this.putValue("spl_maxrn", 100);
    }

    public final void set(String key, Object value) {
        this.putValue(key, value);
    }

    public final String get(String key) {
        Object val = this.values.opt(key);
        return val == null ? null : val.toString();
    }

    /**
     * putOpt ignores a null key or value, so set(key, null) keeps any existing value instead of
     * removing it. JSON errors such as a non-finite number are logged, not thrown.
     */
    private void putValue(String key, Object value) {
        try {
            this.values.putOpt(key, value);
        } catch (JSONException e) {
            logger.error(e);
        }
    }

    @Override
    public final String toString() {
        return "SDKSetting[" + values.toString() + "]";
    }
}
