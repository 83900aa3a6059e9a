/*
 * Checks that HttpExecutor recovers from bodies it can't decode. A local JDK HttpServer labels a
 * plain-text body as gzip. Five GET requests in a row must each end in a ZipException rather than
 * hang.
 */
package cn.alletia.nga.net;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.alletia.nga.request.http.BaseRequest;
import cn.alletia.nga.request.http.EncodedRequest;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpExecutorTest {

    @Test
    public void unreadableBodiesFreeTheirConnections() throws Exception {
        // a gzip answer that is not gzip: each read fails, and the next requests still get a connection
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "not gzip, but long enough".getBytes();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (int i = 0; i < 5; i++) {
            try {
                // get waits at most 10 seconds, so a request stuck waiting for a connection throws
                // a TimeoutException; that exception isn't caught, and the test fails.
                HttpExecutor.getInstance().submit(new EncodedRequest(url, BaseRequest.RequestMethod.GET, null),
                        HttpDispatcher.Priority.High).get(10, TimeUnit.SECONDS);
                fail("read a bad gzip body");
            } catch (ExecutionException e) {
                // The cause is also the failure message, so an unexpected exception type is shown
                // in the report.
                assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof java.util.zip.ZipException);
            }
        }
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }
}
