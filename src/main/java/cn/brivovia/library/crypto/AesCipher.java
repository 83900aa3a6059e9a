/*
 * Decrypts AES/CBC/PKCS5 data with a caller-given 16-character key and an IV that is loaded once
 * from native code when the class initializes.
 */
package cn.brivovia.library.crypto;

import android.util.Base64;

import cn.brivovia.library.util.NativeUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
    public static String iv;
    public static String key;

    static {
        // A failure in the native lookup is swallowed, leaving key and iv null.
        try {
            key = new String(NativeUtil.AbTlEZWNvZGUAry(0));
            iv = new String(NativeUtil.AbTlEZWNvZGUAry(1));
        } catch (Throwable err) {
        }
    }

    public static byte[] decryptBase64(String base64, String key) {
        byte[] b = Base64.decode(base64, Base64.DEFAULT);
        // Uses the key parameter, not the static field of the same name.
        return b == null ? null : decrypt(b, key);
    }

    public static byte[] decrypt(byte[] b, String aesKey) {
        // Other key lengths return null without trying; any cipher error, including a null iv or
        // bad padding, is caught and also returns null.
        if (aesKey == null || aesKey.length() != 16) {
            return null;
        }
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));
            return cipher.doFinal(b);
        } catch (Exception e) {
            return null;
        }
    }
}
