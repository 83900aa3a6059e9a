/*
 * Connectivity classes reported by DeviceInfo.getNetworkType; NONE also covers lookup failures.
 */
package cn.alletia.nga.manager;

/**
 * 网络类型
 */
public enum NetworkType {
    NONE, WIFI, MOBILE
}
