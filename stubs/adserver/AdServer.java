/*
 * Stand-in for the ad API server and an ad's CDN, on the JDK's HTTP server at 127.0.0.1.
 * Files: GET /file/<name>?size=N serves N bytes, byte i being byteAt(i), with Content-Length;
 * "Range: bytes=a-b" or "bytes=a-" is answered 206 with Content-Range. /redirect/<name>?... answers
 * 302 to /file/<name>?... Query flags of a file: norange=1 ignores Range (always 200, whole file),
 * status=C answers C with no body, type=T sets the Content-Type (default application/octet-stream),
 * drop=N closes the connection after N of more bytes (once per name), delay=MS sleeps MS after each 64 KB.
 * ranges records the Range headers of file requests.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdServer {
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> dropped = new HashSet<String>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static AdServer start(int port) {
        try {
            return new AdServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println("AdServer on port " + start(Integer.parseInt(args[0])).getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String fileUrl(String name, long size) {
        return "http://127.0.0.1:" + getPort() + "/file/" + name + "?size=" + size;
    }

    public static byte byteAt(long offset) {
        return (byte) (offset * 31 + offset / 251);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> q = new HashMap<String, String>();
            for (String pair : (query == null ? "" : query).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            if (path.startsWith("/redirect/")) {
                ex.getResponseHeaders().set("Location", "/file/" + path.substring(10) + "?" + query);
                ex.sendResponseHeaders(302, -1);
            } else if (!path.startsWith("/file/")) {
                ex.sendResponseHeaders(404, -1);
            } else if (q.containsKey("status")) {
                ex.sendResponseHeaders(Integer.parseInt(q.get("status")), -1);
            } else {
                serveFile(ex, path.substring(6), q);
            }
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String name, Map<String, String> q) throws IOException {
        long size = Long.parseLong(q.get("size"));
        long from = 0;
        long to = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            ranges.add(range);
        }
        boolean partial = range != null && range.startsWith("bytes=") && !q.containsKey("norange");
        if (partial) {
            String[] ab = range.substring(6).split("-", -1);
            from = Long.parseLong(ab[0]);
            to = ab[1].isEmpty() ? size - 1 : Math.min(Long.parseLong(ab[1]), size - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", q.containsKey("type") ? q.get("type") : "application/octet-stream");
        ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        long dropAt = Long.MAX_VALUE;
        synchronized (dropped) {
            if (q.containsKey("drop") && to - from + 1 > Long.parseLong(q.get("drop")) && dropped.add(name)) {
                dropAt = Long.parseLong(q.get("drop"));
            }
        }
        long delay = q.containsKey("delay") ? Long.parseLong(q.get("delay")) : 0;
        OutputStream out = ex.getResponseBody();
        byte[] buf = new byte[65536];
        for (long pos = from, sent = 0; pos <= to; ) {
            int n = (int) Math.min(buf.length, Math.min(to + 1 - pos, dropAt - sent));
            if (n <= 0) {
                return; // drop: the exchange closes short of Content-Length
            }
            for (int i = 0; i < n; i++) {
                buf[i] = byteAt(pos + i);
            }
            out.write(buf, 0, n);
            out.flush();
            pos += n;
            sent += n;
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
