/*
 * Background task that calls the initSdk API with the app id, app info and device info. It copies
 * the returned RSA key, template URL and version, library URL and server time into the SDK
 * settings, then sets the device's time offset.
 */
package cn.alletia.nga.init;

import cn.alletia.nga.manager.SdkManager;
import cn.alletia.nga.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import cn.brivovia.library.task.scheduler.PriorityTask;

/**
 * 获取configs任务类
 */
class ConfigLoadTask extends PriorityTask{
    
    private InitListener callback;
    
    ConfigLoadTask(ConfigInitializer outer, int priority, InitListener listener) {
        super(priority);
        this.callback = listener;
    }

    @Override
    public final void run() {
        /**
         * 访问网络获取模板。
         */
        ConfigInitializer.logger.debug("init config", new Object[0]);
        JSONObject result = null;
        try {
            // Reset first, so a request that throws leaves the stored template version at "0".
            SdkManager.getInstance().getSettings().set("templateVer", "0");
            result = ApiClient.initSdk(SdkManager.getInstance().getAppId(),
                    SdkManager.getInstance().getAppInfo(),
                    SdkManager.getInstance().getDeviceInfo());
        } catch (Exception ex) {
            ConfigInitializer.logger.error(ex);
            callback.onFailure(ex.getMessage());
            return;
        }

        ConfigInitializer.logger.debug("  initConfig: " + result, new Object [0]);

        if (result != null) {
            // optLong gives 0 when st is absent. td is server time minus local time: st 1000500
            // and local 1000000 give td 500 ms.
            long st = result.optLong("st");
            long td = st - System.currentTimeMillis();
            try {
                // getString throws JSONException when a key is missing; keys written before it
                // stay saved and onSuccess is skipped.
                SdkManager.getInstance().getSettings().set("rk", result.getString("rsaPublicKey"));
                SdkManager.getInstance().getSettings().set("t_url", result.getString("templateUrl"));
                SdkManager.getInstance().getSettings().set("templateVer", result.getString("templateVer"));
                SdkManager.getInstance().getSettings().set("apolloLibUrl", result.getString("apolloLibUrl"));
                SdkManager.getInstance().getSettings().set("st", Long.valueOf(st));
                SdkManager.getInstance().getSettings().set("td", Long.valueOf(td));
                callback.onSuccess();
            } catch (JSONException ex) {
                ConfigInitializer.logger.error(ex);
                callback.onFailure(ex.getMessage());
            }
            // Runs whether or not the settings were saved.
            SdkManager.getInstance().getDeviceInfo().setTimeOffset(td);
        } else {
            callback.onFailure("initConfig null");
        }
    }
}
