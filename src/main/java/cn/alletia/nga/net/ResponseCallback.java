/*
 * Receives an asynchronous request's response, or the exception it raised.
 */
package cn.alletia.nga.net;

import cn.alletia.nga.request.http.BaseResponse;

public interface ResponseCallback {
	void onResponse(BaseResponse response) ;
	void onError(Exception e) ;
}
