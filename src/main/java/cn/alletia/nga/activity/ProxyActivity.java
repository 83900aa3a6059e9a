/*
 * Hosts a PluginActivity named by the intent's className extra. onCreate applies the requested
 * orientation, creates the page by reflection, attaches itself and forwards onCreate. After that,
 * lifecycle callbacks and key presses are forwarded only while a page exists.
 */
package cn.alletia.nga.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import cn.brivovia.library.log.core.Logger;

/**
 * 承载 {@link PluginActivity} 的 Activity: 按 intent 的 className 创建插件页面并转发生命周期
 */
public class ProxyActivity extends Activity {

    private static final Logger log = Logger.getLogger(ProxyActivity.class.getName());

    private PluginActivity plugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only the exact strings landscape and portrait change orientation; a missing or different
        // value leaves the manifest default in place.
        String orientation = intent.getStringExtra("screenOrientation");
        if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        try {
            // Needs a public no-arg constructor. A null className, a missing class or a class that
            // is not a PluginActivity all end in the catch, which logs and finishes the activity
            // with plugin still null.
            plugin = (PluginActivity) Class.forName(intent.getStringExtra("className")).newInstance();
        } catch (Exception e) {
            log.error(e);
            finish();
            return;
        }
        // attach must come before onCreate because the page's accessors forward to this proxy.
        plugin.attach(this);
        plugin.onCreate(savedInstanceState);
        // 不跟随插件页面的全屏设置时, 保留非全屏
        if (!intent.getBooleanExtra("followTopActivityFullScreen", false)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (plugin != null) {
            plugin.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (plugin != null) {
            plugin.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (plugin != null) {
            plugin.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The page gets first refusal; the default Activity handling, such as back, runs only when
        // the page returns false.
        return (plugin != null && plugin.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }
}
