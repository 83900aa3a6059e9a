/*
 * Base for pages that run inside a ProxyActivity instead of being real activities. The proxy
 * creates a subclass instance, calls attach with itself, then forwards onCreate, onResume,
 * onPause, onDestroy and onKeyDown to it. Window, resources, intent, content view and finish are
 * all delegated to that proxy.
 */
package cn.alletia.nga.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * 由 {@link ProxyActivity} 承载的页面: 生命周期由 ProxyActivity 转发, Activity 的能力借用 ProxyActivity
 */
public abstract class PluginActivity {

    /**
     * Null until attach, so getWindow, getResources, getIntent, setContentView and finish throw
     * NullPointerException if called earlier.
     */
    private Activity activity;

    final void attach(Activity proxy) {
        this.activity = proxy;
    }

    protected final Activity getActivity() {
        return activity;
    }

    protected final Context getContext() {
        return activity;
    }

    public final Window getWindow() {
        return activity.getWindow();
    }

    public final Resources getResources() {
        return activity.getResources();
    }

    public final Intent getIntent() {
        return activity.getIntent();
    }

    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        activity.setContentView(view, params);
    }

    public final void finish() {
        activity.finish();
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * Returning false lets ProxyActivity fall back to the default Activity key handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
