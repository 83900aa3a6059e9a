/*
 * Reply whose body is Base64 AES ciphertext, decrypted on every getBody call with a fixed key
 * decoded from the same Base64 constant that EncodedRequest encrypts with.
 */
package cn.alletia.nga.request.http;

import android.util.Base64;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.request.crypto.CryptoUtil;

import org.apache.http.client.methods.HttpUriRequest;

public class DecryptedResponse extends BaseResponse {
    private static final Logger logger = Logger.getLogger(DecryptedResponse.class
            .getName());
    private static final String aesKey = new String(Base64.decode(
            "MGlVenFKWmxQUXNSYkV1ZQ==", Base64.NO_WRAP));

    public DecryptedResponse(HttpUriRequest request, byte[] body, int statusCode) {
        super(request, body, statusCode);
    }

    @Override
    public final byte[] getBody() {
        byte[] bodyBytes = null;
        byte[] originalBytes = super.getBody();

        try {
            // CryptoUtil.decrypt returns null on failure, so the debug line's new String throws
            // and is caught, leaving the result null; a null raw body fails the same way.
            bodyBytes = CryptoUtil.decrypt(new String(originalBytes), aesKey);
            logger.debug("SiriusServerInitResponse: " + new String(bodyBytes));
        } catch (Exception e) {
            logger.error(e);
        }
        return bodyBytes;
    }
}
