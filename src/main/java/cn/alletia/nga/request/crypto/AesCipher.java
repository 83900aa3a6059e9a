/*
 * Static AES/CBC/PKCS5 encryption and decryption, using a caller-supplied 16-character key and a
 * fixed IV taken from a library class. Both methods log the exception and return null instead of
 * throwing when the key is not 16 characters or the cipher fails.
 */
package cn.alletia.nga.request.crypto;

import cn.brivovia.library.log.core.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static final Logger logger = Logger.getLogger(AesCipher.class.getName());
    public static final String defaultKey = cn.brivovia.library.crypto.AesCipher.key;
    private static String iv = cn.brivovia.library.crypto.AesCipher.iv;

    /**
     * Returns raw ciphertext bytes, not Base64, or null on a bad key or cipher error.
     */
    public static byte[] encrypt(byte[] src, String keyStr) {
        byte[] encrypted = null;
        // getBytes uses the platform default charset, so 16 characters give a 16-byte AES key only
        // when each one encodes to a single byte.
        if (keyStr != null && keyStr.length() == 16) {
            try {
                byte[] raw = keyStr.getBytes();
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");// "算法/模式/补码方式"
                // AES-CBC needs a 16-byte IV; any other length makes init throw, which the catch
                // turns into a null result.
                IvParameterSpec iv = new IvParameterSpec(AesCipher.iv.getBytes());// 使用CBC模式，需要一个向量iv，可增加加密算法的强度
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
                encrypted = cipher.doFinal(src);
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return encrypted;
    }

    // 解密
    public static String decryptToString(byte[] data, String keyStr) {
        // Input must be raw ciphertext, not Base64, and the plaintext is decoded with the platform
        // default charset.
        String returnData = null;
        if (keyStr != null && keyStr.length() == 16) {
            try {
                byte[] raw = keyStr.getBytes();
                SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec iv = new IvParameterSpec(AesCipher.iv.getBytes());
                cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
                byte[] decodeBytes = cipher.doFinal(data);
                returnData = new String(decodeBytes);
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return returnData;
    }
}
