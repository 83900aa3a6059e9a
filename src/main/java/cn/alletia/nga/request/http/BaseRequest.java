/*
 * Abstract HTTP request holding a URL, a method code from RequestMethod, a body, headers and query
 * parameters. Subclasses override getBody to transform the stored bytes and createResponse to pick
 * how the reply is decoded. buildUrl appends the query parameters to the URL when there are any.
 */
package cn.alletia.nga.request.http;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;

public abstract class BaseRequest {
    private String url;
    private int method;
    private byte[] body;
    private Map<String, String> mutableHeaders = new HashMap();
    private Map<String, String> headers;
    private Map<String, String> mutableQueryParams = new HashMap();
    private Map<String, String> queryParams;

    public int getMethod() {
        return method;
    }

    public BaseRequest(String url, int method, byte[] body) {
        // Read-only views over the mutable maps, so addHeader changes show through getHeaders
        // while callers cannot modify the maps.
        this.headers = Collections.unmodifiableMap(this.mutableHeaders);
        this.queryParams = Collections.unmodifiableMap(this.mutableQueryParams);
        this.url = url;
        this.method = method;
        if (body == null) {
            this.body = null;
        } else {
            // The copy keeps later changes to the caller's array from reaching this request.
            this.body = body.clone();
        }

    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public Map<String, String> getQueryParams() {
        return this.queryParams;
    }

    public String getUrl() {
        return this.url;
    }

    public byte[] getBody() {
        return this.body;
    }

    public int getConnectionTimeout() {
        return 0;
    }

    public int getSocketTimeout() {
        return 0;
    }

    public void addHeader(String key, String value) {
        // Null or empty keys and values are ignored, and a repeated key replaces its earlier
        // value.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            this.mutableHeaders.put(key, value);
        }
    }

    /**
     * Subclasses return the response type that knows how to decode their reply.
     */
    public abstract BaseResponse createResponse(HttpUriRequest request, byte[] body, int statusCode);

    public String buildUrl() {
        String url;
        if (this.getQueryParams().isEmpty()) {
            url = this.getUrl();
        } else {
            // Uri.Builder encodes each key and value and appends them after any existing query,
            // e.g. "h/x?id=1" plus {a=b c} gives "h/x?id=1&a=b%20c"; HashMap order decides the
            // parameter order.
            Uri.Builder builder = Uri.parse(this.getUrl()).buildUpon();
            for (Map.Entry<String, String> entry : this.getQueryParams().entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }

            url = builder.build().toString();
        }

        return url;
    }


    /**
     * Integer codes GET=1 and POST=2; values() returns a copy so callers cannot alter the shared
     * array.
     */
    public static final class RequestMethod {
        public static final int GET = 1;
        public static final int POST = 2;
        private static final int[] allValues = new int[]{GET, POST};

        public static int[] values() {
            return allValues.clone();
        }

        protected RequestMethod() {
        }
    }
}
