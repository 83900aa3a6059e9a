/*
 * A mutable holder for a version string, null until something sets it.
 */
package cn.uc.downloadlib.parameter;

public final class GetSdkVersion {
    public String mVersion;
}
