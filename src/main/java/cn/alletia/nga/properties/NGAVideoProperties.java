/*
 * Request parameters typed for NGAVideoListener. getListener casts the shared base field, so a
 * listener set through the inherited base setter must also be one, or the cast throws
 * ClassCastException.
 */
package cn.alletia.nga.properties;

import android.app.Activity;

public class NGAVideoProperties extends NGAProperties {

    public NGAVideoProperties(Activity activity, String appId, String positionId) {
        super(activity, appId, positionId);
    }

    @Override
    public NGAVideoListener getListener() {
        return (NGAVideoListener) listener;
    }

    public void setListener(NGAVideoListener listener) {
        this.listener = listener;
    }
}
