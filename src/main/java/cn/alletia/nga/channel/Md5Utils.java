/*
 * Turns a string into a digest rendered as text via a nibble lookup table.
 */
package cn.alletia.nga.channel;

import java.security.MessageDigest;

import cn.brivovia.library.log.core.Logger;

public class Md5Utils {

    private static final Logger logger = Logger.getLogger(Md5Utils.class.getName());

    private final static String[] HEX_CHARS = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "", "", "", "", "", "" };

    /**
     * Each signed byte is shifted into 0..255, then split into its high and low nibble for two
     * table lookups; byte -1 becomes 255, giving indices 15 and 15.
     */
    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        int v, d, m;
        for (byte bVal : b) {
            v = bVal < 0 ? bVal + 256 : bVal;
            d = v / 16;
            m = v % 16;
            sb.append(HEX_CHARS[d]).append(HEX_CHARS[m]);
        }
        return sb.toString();
    }

    /**
     * Any exception leaves ret as it was: null when src is null, or the copy of src when the
     * digest step fails.
     */
    public static String md5(String src) {
        String ret = null;
        try {
            ret = new String(src);
            MessageDigest messageDigest = MessageDigest.getInstance("");
            ret = toHex(messageDigest.digest(ret.getBytes()));
        } catch (Exception ignore) {
        }
        return ret;
    }
}
