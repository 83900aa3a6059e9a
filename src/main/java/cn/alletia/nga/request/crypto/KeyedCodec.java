/*
 * Encrypts request envelopes with a hybrid scheme and decrypts replies with the same session key.
 * Each thread holds its own random 16-character AES key in keyHolder. encodeEnvelope sends that
 * key RSA-encrypted ahead of the AES-encrypted JSON, so decodeResponse must run on the same thread
 * to decrypt with the matching key.
 */
package cn.alletia.nga.request.crypto;

import android.util.Base64;

import cn.brivovia.library.log.core.Logger;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class KeyedCodec {
    private static final Logger logger = Logger.getLogger(KeyedCodec.class
            .getName());
    private static final ThreadLocal<String> keyHolder = new RandomKeyHolder();

    @SneakyThrows
    public static String encodeEnvelope(RsaEncryptor encryptor, JSONObject envelope) {
        try {
            // The session key is Base64-encoded first, and that text is what gets RSA-encrypted.
            byte[] rsa = encryptor.encrypt(Base64.encodeToString(keyHolder.get().getBytes("utf-8"), Base64.NO_WRAP).getBytes("UTF-8"));
            byte[] aes = CryptoUtil.encrypt(envelope.toString(), keyHolder.get());
            // The two Base64 parts are joined with no separator; the RSA part's length depends
            // only on the key size, e.g. 344 characters for a 2048-bit key's 256-byte output.
            return Base64.encodeToString(rsa, Base64.NO_WRAP) + Base64.encodeToString(aes, Base64.NO_WRAP);
        } catch (Exception e) {
            logger.error(e);
            throw new EncodeException("encode err", e);
        }
    }

    @SneakyThrows
    public static byte[] decodeResponse(byte[] response) {
        try {
            // Encodes the raw bytes to Base64 only because CryptoUtil.decrypt takes Base64 text.
            byte[] encodedBytes = org.apache.commons.codec.binary.Base64.encodeBase64(response);
            byte[] decryptedBytes = CryptoUtil.decrypt(new String(encodedBytes), keyHolder.get());
            // If decrypt returned null, this new String throws a NullPointerException, which
            // becomes a DecodeException.
            logger.debug("decode string = " + new String(decryptedBytes, "UTF-8"));
            return decryptedBytes;
        } catch (Exception e) {
            throw new DecodeException("decode err", e);
        }
    }

    public static final class EncodeException extends Exception {
        public EncodeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static final class DecodeException extends Exception {
        public DecodeException(String message, Throwable cause) {
            super(message, cause);
        }
    }


}
