package cn.alletia.nga.net;

import cn.alletia.nga.request.http.BaseRequest;
import cn.alletia.nga.request.http.BaseResponse;

import java.util.concurrent.Future;

public interface HttpDispatcher {
	/**
	 * submit a request task in apriority-queue (thread pool mode)
	 */
	public Future<BaseResponse> submit(BaseRequest req, Priority priority);
	/**
	 * submit a request with Mid priority (thread pool mode), the result goes to the callback
	 */
	public void submitAsync(BaseRequest req, ResponseCallback callback);
	
	/**
	 * A lower value runs first: compareTo subtracts values, so High (1) against Low (3) gives -2.
	 */
	public enum Priority {
		High( 1 ),
		Mid( 2 ),
		Low( 3 );
		private int value;
		private Priority( int value ) { this.value = value;	}
		public final int getValue() {return value;}
	}
	
}
