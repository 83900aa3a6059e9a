/*
 * Thread-local supplier that gives each thread its own random 16-character key on its first get.
 */
package cn.alletia.nga.request.crypto;

final class RandomKeyHolder extends ThreadLocal {
    @Override
    protected final Object initialValue() {
        return CryptoUtil.randomString(16);
    }
}
