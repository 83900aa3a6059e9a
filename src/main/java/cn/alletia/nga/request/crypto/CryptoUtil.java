/*
 * Builds random strings and does AES/CBC/PKCS5 work keyed by a 16-character string whose bytes
 * also serve as the IV. encrypt takes UTF-8 text and returns raw ciphertext, while decrypt takes
 * Base64 text and returns raw plaintext bytes, so callers Base64-encode between the two. Both log
 * a warning and return null on a null or wrong-length key. decrypt also swallows cipher errors,
 * while encrypt lets them escape through SneakyThrows.
 */
package cn.alletia.nga.request.crypto;

import cn.brivovia.library.log.core.Logger;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;

public class CryptoUtil {
    private static final Logger logger = Logger.getLogger(CryptoUtil.class.getName());
    private static final SecureRandom secureRandom = new SecureRandom();

    public static String randomString(int length) {
        String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        int base_length = base.length();
        StringBuffer random = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // nextInt(62) gives each of the 62 letters and digits an equal chance; a length of 0
            // or below returns an empty string.
            int number = secureRandom.nextInt(base_length);
            random.append(base.charAt(number));
        }
        return random.toString();
    }

    @SneakyThrows
    public static byte[] encrypt(String sSrc, String sKey) {
        byte[] encrypted = null;
        if (sKey == null) {
            logger.warn("Key为空null");
        } else {
            // A 16-character key means AES-128 only when each character is one byte in the default
            // charset.
            if (sKey.length() != 16) {
                logger.warn("Key长度不是16位");
            } else {
                byte[] raw = sKey.getBytes();
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");// "算法/模式/补码方式"
                // The IV reuses the key bytes, so decrypt must do the same, and a given key and
                // plaintext always yield the same ciphertext.
                IvParameterSpec iv = new IvParameterSpec(sKey.getBytes());// 使用CBC模式，需要一个向量iv，可增加加密算法的强度
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
                // Plaintext is encoded as UTF-8, unlike the key, which uses the platform default
                // charset.
                encrypted = cipher.doFinal(sSrc.getBytes("UTF-8"));
            }
        }
        return encrypted;
    }

    public static byte[] decrypt(String sSrc, String sKey) {
        byte[] decrypted = null;
        try {
            if (sKey == null) {
                logger.warn("Key为空null");
            } else {
                if (sKey.length() != 16) {
                    logger.warn("Key长度不是16位");
                } else {
                    byte[] raw = sKey.getBytes();
                    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    IvParameterSpec iv = new IvParameterSpec(sKey.getBytes());
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                    // sSrc is Base64 text; KeyedCodec.decodeResponse Base64-encodes raw bytes
                    // before calling here to match this.
                    decrypted = cipher.doFinal(Base64.decodeBase64(sSrc.getBytes()));
                }
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
        // Null when the key is null or not 16 characters, or when Base64 decoding or decryption
        // fails.
        return decrypted;
    }
}
