/*
 * Request that AES-encrypts its stored body with a fixed key and sends the ciphertext as Base64
 * text, pairing each reply with a DecryptedResponse that reverses the same scheme.
 */
package cn.alletia.nga.request.http;

import android.util.Base64;

import cn.alletia.nga.request.crypto.CryptoUtil;

import org.apache.http.client.methods.HttpUriRequest;

public final class EncodedRequest extends BaseRequest {
    private static final String aesKey = new String(Base64.decode(
            "MGlVenFKWmxQUXNSYkV1ZQ==", Base64.NO_WRAP));

    public EncodedRequest(String url, int method, byte[] body) {
        super(url, method, body);
    }

    @Override
    public final byte[] getBody() {
        // Encrypts anew on every call and reads the stored bytes with the default charset; a null
        // body makes new String throw.
        String src = new String(super.getBody());
        String post64 = Base64.encodeToString(CryptoUtil.encrypt(src, aesKey), Base64.NO_WRAP);
        return post64.getBytes();
    }

    @Override
    public final BaseResponse createResponse(HttpUriRequest request, byte[] body, int statusCode) {
        return new DecryptedResponse(request, body, statusCode);
    }
}
