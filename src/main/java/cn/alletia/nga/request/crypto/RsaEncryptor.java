/*
 * Process-wide RSA public-key encryptor using RSA/ECB/PKCS1Padding. getInstance parses a Base64
 * X.509 key only on the first successful call; later calls return the same instance and ignore
 * their argument. The cipher is created on the first encrypt and reused, and encrypt is
 * synchronized so one thread uses it at a time. Key and cipher setup failures surface as
 * KeyInitException and encryption failures as EncryptException, both escaping undeclared through
 * SneakyThrows.
 */
package cn.alletia.nga.request.crypto;

import android.util.Base64;

import cn.brivovia.library.log.core.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

public class RsaEncryptor {
    private static final Logger logger = Logger.getLogger(RsaEncryptor.class
            .getName());
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile RsaEncryptor instance = null;
    private PublicKey publicKey = null;
    private Cipher cipher = null;

    private RsaEncryptor() {
    }

    @SneakyThrows
    public static RsaEncryptor getInstance(String publicKey) {
        if (instance == null) {
            synchronized (RsaEncryptor.class) {
                if (instance == null) {
                    RsaEncryptor newInstance = new RsaEncryptor();
                    try {
                        byte[] buffer = Base64.decode(publicKey,
                                Base64.NO_WRAP);
                        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
                                buffer);
                        newInstance.publicKey = keyFactory
                                .generatePublic(keySpec);
                    } catch (Exception e) {
                        logger.error(e);
                        throw new KeyInitException("fail to init", e);
                    }
                    // Set only after the key parses, so a failed call leaves instance null and the
                    // next call tries again.
                    instance = newInstance;
                }
            }
        }
        return instance;
    }

    /**
     * Not synchronized itself; its one caller, encrypt, holds the lock while the shared cipher
     * field is set.
     */
    @SneakyThrows
    private Cipher getCipher() {
        if (cipher != null) {
            return cipher;
        } else {
            try {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            } catch (Exception e) {
                logger.error(e);
                throw new KeyInitException("Fail to init", e);
            }
            return cipher;
        }
    }

    @SneakyThrows
    public final synchronized byte[] encrypt(byte[] data) {
        try {
            // PKCS#1 padding limits input to the key size in bytes minus 11, e.g. 245 bytes for
            // 2048-bit; the Base64 session key from KeyedCodec is 24 bytes.
            Cipher cipher = getCipher();
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Also wraps a KeyInitException raised by getCipher.
            throw new EncryptException("Error when encrypt", e);
        }
    }

    public static final class KeyInitException extends Exception {

        public KeyInitException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static final class EncryptException extends Exception {

        public EncryptException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
