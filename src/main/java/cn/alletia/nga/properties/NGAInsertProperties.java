/*
 * Request parameters that only pass the activity, app id and position id to the base class.
 */
package cn.alletia.nga.properties;

import android.app.Activity;

public class NGAInsertProperties extends NGAProperties {

    public NGAInsertProperties(Activity activity, String appId, String positionId) {
        super(activity, appId, positionId);
    }
}
