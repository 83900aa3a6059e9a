/*
 * Reply whose body is Base64 text, decoded and then passed through ChannelHelper.decodeBytes on
 * every getBody call. Failures are logged and give a null body, which makes getBodyText return
 * null too.
 */
package cn.alletia.nga.request.http;

import android.util.Base64;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.channel.ChannelHelper;
import cn.alletia.nga.request.crypto.KeyedCodec;

import org.apache.http.client.methods.HttpUriRequest;

public class Base64Response extends BaseResponse {
    private static final Logger logger = Logger.getLogger(Base64Response.class.getName());

    public Base64Response(HttpUriRequest request, byte[] body, int statusCode) {
        super(request, body, statusCode);
    }

    @Override
    public final byte[] getBody() {
        byte[] bodyBytes = null;

        try {
            try {
                byte[] originalBytes = super.getBody();
                // NO_WRAP decode; nothing is cached, so each call repeats the decoding.
                byte[] decodedBytes = Base64.decode(originalBytes, Base64.NO_WRAP);
                bodyBytes = ChannelHelper.decodeBytes(decodedBytes);
            } catch (KeyedCodec.DecodeException e) {
                logger.error(e);
            }
        } catch (Throwable throwable) {
            logger.error(throwable);
        }
        return bodyBytes;
    }
}
