/*
 * Request parameters that add a ViewGroup container to the activity, app id and position id kept
 * by the base class. The container is fixed at construction.
 */
package cn.alletia.nga.properties;

import android.app.Activity;
import android.view.ViewGroup;

public class NGABannerProperties extends NGAProperties {

    private ViewGroup container;

    public NGABannerProperties(Activity activity, String appId, String positionId, ViewGroup container) {
        super(activity, appId, positionId);
        this.container = container;
    }

    public ViewGroup getContainer() {
        return container;
    }
}
