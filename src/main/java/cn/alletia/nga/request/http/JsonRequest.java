/*
 * POST request whose stored body is JSON text; getBody passes it with the URL to
 * ChannelHelper.encodeRequest and sends the result, and Base64Response decodes each reply.
 */
package cn.alletia.nga.request.http;

import cn.alletia.nga.channel.ChannelHelper;

import lombok.SneakyThrows;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public final class JsonRequest extends BaseRequest {

    public JsonRequest(String url, byte[] body) {
        super(url, BaseRequest.RequestMethod.POST, body);
    }

    @Override
    @SneakyThrows
    public final byte[] getBody() {
        // A body that is not a JSON object makes the constructor throw JSONException, which
        // escapes undeclared through SneakyThrows.
        String bodyString = ChannelHelper.encodeRequest(
                new JSONObject(new String(super.getBody())), this.getUrl());
        return bodyString.getBytes();
    }

    @Override
    public final BaseResponse createResponse(HttpUriRequest request, byte[] body, int statusCode) {
        return new Base64Response(request, body, statusCode);
    }
}
