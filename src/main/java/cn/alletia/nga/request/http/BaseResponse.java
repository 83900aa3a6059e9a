/*
 * Holds the raw bytes and status code of an HTTP reply together with the request that produced it.
 * getBodyText reads through getBody, so subclasses that override getBody to decrypt or decode also
 * change the text.
 */
package cn.alletia.nga.request.http;

import lombok.SneakyThrows;

import org.apache.http.client.methods.HttpUriRequest;

public class BaseResponse {
    private final HttpUriRequest request;
    private byte[] bodyBytes;
    private int statusCode;

    public BaseResponse(HttpUriRequest request, byte[] body, int statusCode) {
        this.request = request;
        this.bodyBytes = body;
        this.statusCode = statusCode;
    }

    public byte[] getBody() {
        return this.bodyBytes;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Aborts the underlying request only when one is present and not already aborted.
     */
    public void abort() {
        if (this.request != null && !this.request.isAborted()) {
            this.request.abort();
        }

    }

    /**
     * A null body gives null, an empty body gives "", and anything else is decoded as UTF-8.
     */
    @SneakyThrows
    public String getBodyText() {
        String bodyText = null;

        byte[] bodyBytes = this.getBody();
        if (bodyBytes == null) {
            bodyText = null;
        } else if (bodyBytes.length == 0) {
            bodyText = "";
        } else {
            bodyText = new String(bodyBytes, "UTF-8");
        }

        return bodyText;
    }
}
