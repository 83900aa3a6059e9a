/*
 * Request parameters that hold a container ViewGroup and a skip View, both fixed at construction,
 * with a listener typed as NGAWelcomeListener.
 */
package cn.alletia.nga.properties;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class NGAWelcomeProperties extends NGAProperties {

    private ViewGroup container;
    private View skipView;

    public NGAWelcomeProperties(Activity activity, String appId, String positionId, ViewGroup container,
                                View skipView) {
        super(activity, appId, positionId);
        this.container = container;
        this.skipView = skipView;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public View getSkipView() {
        return skipView;
    }

    @Override
    public NGAWelcomeListener getListener() {
        // Casts the base field, so a listener stored through the inherited base setListener that
        // is not an NGAWelcomeListener makes this throw ClassCastException.
        return (NGAWelcomeListener) listener;
    }

    public void setListener(NGAWelcomeListener listener) {
        this.listener = listener;
    }
}
