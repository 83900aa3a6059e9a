package cn.alletia.nga.net;

import cn.alletia.nga.request.http.HttpResponse2;

public interface ResponseCallback {
	void onResponse(HttpResponse2 response) ;
	void onError(Exception e) ;
}
