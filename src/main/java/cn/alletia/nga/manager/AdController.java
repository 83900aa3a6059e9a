/*
 * Drives one ad request. loadAd wraps the caller's listener in an AdLoadCallback that reports
 * success or failure stats, then initialises the SDK first if needed. requestAds posts a bid
 * request whose response goes to AdResponseCallback. The static loadAd resolves a plugin factory
 * and posts an AdGenerateTask to the main thread to build the ad.
 */
package cn.alletia.nga.manager;

import android.os.Handler;
import android.os.Looper;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.net.ApiClient;
import cn.alletia.nga.plugin.PluginException;
import cn.alletia.nga.plugin.PluginFactory;
import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.setting.EventNames;
import cn.alletia.nga.stat.report.StatReporter;

import org.json.JSONObject;

/**
 * 广告请求入口：初始化SDK(如有必要)，请求广告，交给插件生成广告
 */
public final class AdController {

    static final Logger logger = Logger.getLogger(AdController.class.getName());

    public final void loadAd(final NGAProperties properties) {
        AdLoadCallback callback = new AdLoadCallback() {
            @Override
            public void onSuccess() {
                StatReporter.getInstance().reportTechStat("load_ad_success", properties.getPositionId());
            }

            @Override
            public void onError(Throwable t) {
                // Default code when the error carries no numeric server code. A SdkError with code
                // "40001" yields 40001, while a non-numeric code keeps 10002.
                int code = 10002;
                if (t instanceof SdkError) {
                    try {
                        code = Integer.parseInt(((SdkError) t).getCode());
                    } catch (NumberFormatException ignore) {
                    }
                }
                StatReporter.getInstance().reportTechStat("load_ad_fail", properties.getPositionId(),
                        code + "_" + t.getMessage());
                properties.getListener().onErrorAd(code, t.getMessage());
            }
        };
        SdkManager manager = SdkManager.getInstance();
        // If the SDK is not yet initialised, init starts with a SdkInitListener holding this
        // controller, the properties and the callback; otherwise the bid request is sent at once.
        if (!manager.isInitialized()) {
            NGASDKFactory.getNGASDK().init(properties.getActivity().getApplication(), properties.getAppId(),
                    new SdkInitListener(this, properties, callback));
        } else {
            requestAds(this, properties, callback);
        }
    }

    static void requestAds(AdController controller, NGAProperties properties, AdLoadCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("appId", properties.getAppId());
            params.put("posId", properties.getPositionId());
            // The adType value comes from the properties' concrete class, e.g. an
            // NGAFeedProperties sends 4. A failure while filling params is only logged, and the
            // request is still sent with whatever fields were set.
            params.put("adType", AdExtraData.AdType.of(properties).getValue());
        } catch (Exception e) {
            logger.error(e);
        }
        ApiClient.postJson(EventNames.bidEvent, params, new AdResponseCallback(controller, properties, callback));
    }

    static void loadAd(AdController controller, NGAProperties properties, String factoryClass,
                       AdLoadCallback callback) throws PluginException {
        PluginFactory factory = SdkManager.getInstance().getPluginManager().getFactory(factoryClass);
        // The plugin lookup runs on the calling thread and may throw PluginException; only ad
        // generation is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new AdGenerateTask(controller, properties, factory, callback));
    }
}
