// Stand-in for UC's security library class cn.uc.security.MessageDigest (M9 codec), which can't be had:
// packs data as 'm','9', version, flag, 4-byte payload length, payload XORed with a keystream drawn from
// the int[] key and the flag, then a 2-byte checksum of the plain payload; m9Decode unpacks in place.
package cn.uc.security;

public final class MessageDigest {

    public static byte[] m9Encode(int flag, byte[] src, int[] key) {
        int n = src.length;
        byte[] out = new byte[n + 10];
        out[0] = 'm';
        out[1] = '9';
        out[2] = 1;
        out[3] = (byte) flag;
        for (int i = 0; i < 4; i++) {
            out[4 + i] = (byte) (n >>> (24 - 8 * i));
        }
        System.arraycopy(src, 0, out, 8, n);
        int sum = checksum(out, n);
        crypt(out, n, key);
        out[n + 8] = (byte) (sum >>> 8);
        out[n + 9] = (byte) sum;
        return out;
    }

    /** Returns 0 when data was unpacked (the payload is then plain in data[8 .. length-2)), else a negative code. */
    public static int m9Decode(byte[] data, int[] key) {
        if (data == null || data.length < 10 || data[0] != 'm' || data[1] != '9') {
            return -1;
        }
        int n = 0;
        for (int i = 0; i < 4; i++) {
            n = (n << 8) | (data[4 + i] & 0xff);
        }
        if (n != data.length - 10) {
            return -2;
        }
        byte[] tmp = data.clone();
        crypt(tmp, n, key);
        if (checksum(tmp, n) != (((tmp[n + 8] & 0xff) << 8) | (tmp[n + 9] & 0xff))) {
            return -3;
        }
        System.arraycopy(tmp, 8, data, 8, n);
        return 0;
    }

    private static void crypt(byte[] buf, int n, int[] key) {
        int s = 0x6d390000 | (buf[3] & 0xff);
        for (int i = 0; i < n; i++) {
            s ^= key[i % key.length] + i;
            s ^= s << 13;
            s ^= s >>> 17;
            s ^= s << 5;
            buf[8 + i] ^= (byte) (s >>> 24);
        }
    }

    private static int checksum(byte[] buf, int n) {
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum = (sum * 31 + (buf[8 + i] & 0xff)) & 0xffff;
        }
        return sum;
    }
}
