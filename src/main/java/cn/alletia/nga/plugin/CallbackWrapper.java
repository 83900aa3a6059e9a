/*
 * Adapts a network ResponseCallback to a PluginHelper.Callback. A response's body text goes to
 * onSuccess as the only element of an array, while network errors and any exception onSuccess
 * throws go to onError. A null callback makes both paths do nothing.
 */
package cn.alletia.nga.plugin;

import cn.alletia.nga.net.ResponseCallback;
import cn.alletia.nga.request.http.BaseResponse;

final class CallbackWrapper implements ResponseCallback {
    private PluginHelper.Callback callback;

    CallbackWrapper(final PluginHelper.Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(BaseResponse response) {
        if (callback != null) {
            try {
                callback.onSuccess(new Object[]{
                        response.getBodyText()
                });
            } catch (Exception e) {
                callback.onError(e);
            }
        }
    }

    @Override
    public final void onError(Exception e) {
        if (callback != null) {
            callback.onError(e);
        }
    }
}
