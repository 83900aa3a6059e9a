/*
 * Shared HTTP dispatcher that runs requests on a priority-ordered thread pool with one pooled
 * Apache HttpClient. submit and submitAsync wrap a RequestTask in a PrioritizedFuture and hand it
 * to the pool. The task builds a GET or POST from the BaseRequest, reads the body and asks the
 * request to build its response. That response goes back through the future or a ResponseCallback.
 */
package cn.alletia.nga.net;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.request.http.BaseRequest;
import cn.alletia.nga.request.http.BaseResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpExecutor implements HttpDispatcher {
	private static final Logger logger = Logger.getLogger( HttpExecutor.class.getName() );
	
	private static final HttpDispatcher instance = new HttpExecutor(); 	
	/**
	 * Built once for all requests: up to 3 connections per route and 10 in total, and 30-second
	 * limits on waiting for a pooled connection, connecting and reading. Content is UTF-8, and
	 * only the http scheme on port 80 is registered.
	 */
	private static final HttpClient httpClient;
	static {
		HttpParams httpParams = new BasicHttpParams();
		
		/*	ConnManagerParams	*/
		ConnManagerParams.setTimeout(httpParams, 30000);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(3));
		ConnManagerParams.setMaxTotalConnections(httpParams, 10);
		
		/*	HttpProtocolParams	*/
		HttpProtocolParams.setVersion( httpParams, HttpVersion.HTTP_1_1 );
		HttpProtocolParams.setContentCharset( httpParams, "UTF-8" );
		// http.agent is the platform's default agent string; applyHeaders sets the same value on
		// each request.
		HttpProtocolParams.setUserAgent(httpParams, "SiriusNetClient-[" + System.getProperty("http.agent")+ "]");
		
		/*	HttpConnectionParams	*/
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager( httpParams, schemeRegistry );
		
		httpClient = new DefaultHttpClient(cm, httpParams );
	}
	
	private PriorityBlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>(15);
	/**
	 * Five core threads, up to ten threads, and idle extra threads dropped after 180 s.
	 * PriorityBlockingQueue never refuses an element, so once the five core threads exist, further
	 * work waits in the queue and is taken in priority order.
	 */
	private final ExecutorService executor = new ThreadPoolExecutor( 5, 10, 180, TimeUnit.SECONDS, queue );

	private HttpExecutor() {}
	
	/**
	 * return a singleton instance of HttpExecutor.
	 */
	public static HttpDispatcher getInstance() { return instance; }

	
	public final Future<BaseResponse>  	submit( BaseRequest request, Priority priority ) {
		PrioritizedFuture<BaseResponse> pFuture =
				new PrioritizedFuture<BaseResponse>( new RequestTask( request ), priority );
		// Uses execute rather than submit so the queue holds the Comparable PrioritizedFuture
		// itself. The future's get yields the response or an ExecutionException wrapping the
		// failure.
		executor.execute( pFuture );
		logger.debug( "QueueSize= " + queue.size(), new Object[0] );
		return pFuture;
	}	


	/**
	 * Results and errors go only to the callback; there is no future to wait on.
	 */
	public final void  	submitAsync( BaseRequest request, ResponseCallback  callback ) {
		PrioritizedFuture<BaseResponse> pFuture =
				new PrioritizedFuture<BaseResponse>( new RequestTask( request, callback ), Priority.Mid );
		executor.execute( pFuture );
		logger.debug( "QueueSize= " + queue.size(), new Object[0] );
	}

	
	static final class PrioritizedFuture<T> extends FutureTask<T> implements Comparable {
		private final Priority priority;
		
		@Override
		public final int compareTo(Object o) {
			PrioritizedFuture<?> another = (PrioritizedFuture<?>) o;
			// Lower value sorts first: High(1) against Mid(2) gives -1, so High is taken first.
			// Equal priorities have no order among themselves.
			return another == null ? 1 : priority.getValue() - another.priority.getValue();
		}
		public PrioritizedFuture(Callable<T> callable, Priority priority) {
			super(callable);
			this.priority = priority;
		}
	}
	static final class RequestTask implements Callable<BaseResponse> {
		private BaseRequest request;
		private ResponseCallback callback ;
		
		public final BaseResponse call() throws Exception { return execute(); }
		
		public RequestTask(BaseRequest request, ResponseCallback callback) {
			this.request = request;
			this.callback = callback;
		}
		public RequestTask(BaseRequest request){
			this(request, null);
		}
		
		private BaseResponse execute() throws Exception {
			BaseResponse resp = null;
			try {
				HttpRequestBase req = null;
				HttpResponse httpResp = null;
				
				if (null != request ) {
					// GET and POST both get the headers; a POST sends the body only when it is
					// non-empty and otherwise has no entity.
					switch( request.getMethod() ) {
						case BaseRequest.RequestMethod.GET: 	req = new HttpGet( request.buildUrl() );
									applyHeaders(req);
									break;
						case BaseRequest.RequestMethod.POST: 	req = new HttpPost( request.buildUrl() );
									applyHeaders(req);
									HttpEntity entity = null;
									byte[]  data = request.getBody();
									if(null!=data && data.length > 0)
											entity = new ByteArrayEntity(data);
									((HttpPost)req).setEntity( entity );
									break;
						default: break;
					}
				}
				httpResp = httpClient.execute(req);
				
				byte[] body = readBody(httpResp);
				
				if (null != request) {
					resp = request.createResponse(req, body, httpResp.getStatusLine().getStatusCode());
				}
				
				// An exception thrown by onResponse is caught below and reported to the same
				// callback's onError.
				if(null!=callback)
					callback.onResponse(resp);
			} catch (Exception e) {
				logger.error(e);
				// Without a callback the exception is rethrown so the future fails; with one it
				// goes to onError and nothing is rethrown.
				if(null==callback)
					throw e;
				else
					callback.onError(e);
			} finally {
				if (null != resp) resp.abort();
			}
			return resp;
		}

		/**
		 * Only a 200 status is read; other statuses close the content stream and give a null body.
		 * A gzip Content-Encoding is decoded. The stream is copied at most 1024 bytes per read
		 * until read returns 0 or -1; for example, 2500 bytes may arrive as 1024, 1024 and 452.
		 */
		private byte[] readBody(HttpResponse httpResp) throws IOException {
			byte[] body = null;
			int sc = httpResp.getStatusLine().getStatusCode();
			if (200 == sc) {
				InputStream inStream = httpResp.getEntity().getContent();
				try {
				Header enc = httpResp.getEntity().getContentEncoding();
				if(null!=enc && enc.getValue().contains("gzip"))
					inStream = new GZIPInputStream(inStream);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] bytes = new byte[1024];
				int length = 0;
				while ((length = inStream.read(bytes)) > 0) {
					buffer.write(bytes, 0, length);
				}
				body = buffer.toByteArray();
				} finally {
					inStream.close();
				}
			} else {
				httpResp.getEntity().getContent().close();
			}
			return body;
		}
		
		private void applyHeaders(HttpRequestBase req) {
			for (Map.Entry<String, String> en : request.getHeaders().entrySet()) {
				req.setHeader(en.getKey(), en.getValue());
			}
			// setHeader replaces any User-Agent the request gave. addHeader keeps any
			// Accept-Encoding the caller set and adds gzip, which readBody can decode.
			req.setHeader("User-Agent", "SiriusNetClient-[" + System.getProperty("http.agent") + "]");
			req.addHeader("Accept-Encoding", "gzip");
			HttpParams params = req.getParams();
			if(params==null)
					params = new BasicHttpParams();
			// Per-request timeouts apply only when positive; zero or less keeps the client's
			// 30-second defaults.
			if(request.getConnectionTimeout()>0)
				HttpConnectionParams.setConnectionTimeout(params, request.getConnectionTimeout());
			if (request.getSocketTimeout() > 0)
		        HttpConnectionParams.setSoTimeout(params, request.getSocketTimeout());
			req.setParams(params);
		}
	}
	
}
