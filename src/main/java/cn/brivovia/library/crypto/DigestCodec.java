package cn.brivovia.library.crypto;

import cn.uc.security.MessageDigest;

public final class DigestCodec {
    // 16-value key for the M9 codec; supply the real values
    private static int[] digestKey = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static synchronized byte[] encode(byte[] src) {
        return MessageDigest.m9Encode(5, src, digestKey);
    }

    /**
     * Returns null when m9Decode reports nonzero. Example: a 30-byte input yields 20 payload
     * bytes, copied from index 8.
     */
    public static synchronized byte[] decode(byte[] contents) {
        byte[] tmp = null;
        // payload sits between an 8-byte header and a 2-byte trailer
        if (MessageDigest.m9Decode(contents, digestKey) == 0) {
            tmp = new byte[(contents.length - 10)];
            System.arraycopy(contents, 8, tmp, 0, tmp.length);
        }
        return tmp;
    }
}
