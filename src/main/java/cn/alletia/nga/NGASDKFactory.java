/*
 * Hands out one process-wide NGASDK instance, created eagerly when the class loads.
 */
package cn.alletia.nga;

public final class NGASDKFactory {

    private static final NGASDK instance = new NGASDKImpl();

    public static NGASDK getNGASDK() {
        return instance;
    }
}
