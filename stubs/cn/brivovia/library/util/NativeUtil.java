// Stand-in for the Java face of the SDK's native library (values and codec compiled into a .so), which can't
// be had: AbTlEZWNvZGUAry gives the built-in AES key (0) and IV (1); decodeBytes unpacks the flag-10 M9 packing
// keyed with the bytes of that built-in AES key (so m9Encode(10, src, those bytes as ints) packs for it).
package cn.brivovia.library.util;

import cn.uc.security.MessageDigest;

public final class NativeUtil {

    private static final String[] VALUES = {"nGa5dK0aEsKey2o1", "nGa5dK0aEsIv2o17"};

    public static byte[] AbTlEZWNvZGUAry(int index) {
        return VALUES[index].getBytes();
    }

    public static byte[] decodeBytes(byte[] data) {
        byte[] buf = data == null ? null : data.clone();
        if (buf == null || buf.length < 10 || buf[3] != 10 || MessageDigest.m9Decode(buf, key()) != 0) {
            return null;
        }
        byte[] out = new byte[buf.length - 10];
        System.arraycopy(buf, 8, out, 0, out.length);
        return out;
    }

    private static int[] key() {
        byte[] b = AbTlEZWNvZGUAry(0);
        int[] key = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            key[i] = b[i];
        }
        return key;
    }
}
