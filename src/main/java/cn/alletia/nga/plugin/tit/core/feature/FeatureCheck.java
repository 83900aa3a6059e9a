/*
 * Answers whether the web view supports a feature; isSupported takes no argument and always
 * returns true.
 */
package cn.alletia.nga.plugin.tit.core.feature;

import java.util.Vector;

/**
 * 检测webview是否支持某个特性, 目前总是返回支持.
 */
public final class FeatureCheck {
    private static final Vector<String> sSupported = new Vector<String>();
    @SuppressWarnings("unused")
    private static final Vector<String> sUnSupported = new Vector<String>();

    public static boolean isSupported() {
        return true;
    }

}
