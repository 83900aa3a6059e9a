/*
 * Request parameters with nothing beyond the base class's activity, app id and position id.
 */
package cn.alletia.nga.properties;

import android.app.Activity;

public class NGAFeedProperties extends NGAProperties {

    public NGAFeedProperties(Activity activity, String appId, String positionId) {
        super(activity, appId, positionId);
    }
}
