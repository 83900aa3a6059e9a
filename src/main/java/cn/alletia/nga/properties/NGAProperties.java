/*
 * Holds the activity, app id and position id, which are given once at construction, plus a
 * listener and extra data that can be set later. Subclasses add their own fields, and some narrow
 * the listener type.
 */
package cn.alletia.nga.properties;

import android.app.Activity;

import cn.alletia.nga.manager.AdExtraData;

/**
 * 广告请求参数
 */
public abstract class NGAProperties {

    private Activity activity;
    private String appId;
    private String positionId;
    /**
     * Protected so that subclasses can store a narrower listener type here and cast it back in
     * their getListener overrides.
     */
    protected NGAdListener listener;
    private AdExtraData extraData;

    protected NGAProperties(Activity activity, String appId, String positionId) {
        this.activity = activity;
        this.appId = appId;
        this.positionId = positionId;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getAppId() {
        return appId;
    }

    public String getPositionId() {
        return positionId;
    }

    public NGAdListener getListener() {
        return listener;
    }

    public void setListener(NGAdListener listener) {
        this.listener = listener;
    }

    public AdExtraData getExtraData() {
        return extraData;
    }

    public void setExtraData(AdExtraData extraData) {
        this.extraData = extraData;
    }
}
