/*
 * Holds no state and declares no methods; BridgeWebView exposes an instance to page scripts as
 * AD_SDK.
 */
package cn.alletia.nga.plugin.tit.core;

final class AdSdkInterface {

	AdSdkInterface(BridgeWebView gapView) {

    }

}
