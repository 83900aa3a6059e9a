/*
 * Plugin page that fills the proxy activity with a new BridgeHost's web view and loads the
 * intent's url extra. The host has no view, listener, app info or device info set.
 */
package cn.alletia.nga.plugin.tit.core;

import android.os.Bundle;
import android.view.ViewGroup;

import cn.alletia.nga.activity.PluginActivity;

/**
 * 在 ProxyActivity 中以 BridgeWebView 显示 intent 的 url (JSBridgeProvider.openWindow 的 "self")
 */
public class WebPageActivity extends PluginActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        BridgeHost host = new BridgeHost(getActivity());
        setContentView(host.build(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        host.loadUrl(getIntent().getStringExtra("url"));
    }
}
