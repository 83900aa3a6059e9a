/*
 * Stand-in for the ad API server (ApiConfig.baseUrl, http://api.adserver.example/v3/) and an ad's CDN,
 * which can't be had here. It speaks the SDK's own wire format on 127.0.0.1:
 *   POST /v3/sdk.sys.init  body and answer Base64(AES/CBC, key = IV = EncodedRequest's 16 chars) of JSON;
 *                          answers the RSA public key (X.509, Base64), template URL and version, server time.
 *   POST /v3/<api>         (JsonRequest) body = Base64(RSA(Base64(aes key))) + Base64(AES(envelope)),
 *                          answer = Base64(AES with that key):
 *     sdk.biz.bid  the bid answer for {appId, posId, adType}: a TIT seatbid (with a video for adType 5,
 *                  but none for positions starting with "novideo"),
 *                  or a GDT 3rdsdk entry for welcome (adType 3) and for positions starting with "gdt";
 *                  an app id the server was not started with gets state 204 and empty arrays;
 *     sdk.biz.log  state 200; the log lines are kept (logs());
 *     any other    a JSON echo of its data.
 *   GET  /v3/...          a tracking URL: answered 200 and kept (hits()).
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdServer {

    /** the key EncodedRequest and DecryptedResponse share */
    static final String INIT_KEY = "0iUzqJZlPQsRbEue";
    private static KeyPair rsa;

    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> dropped = new HashSet<String>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> appIds;
    private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    /** state code sdk.sys.init answers; a test may set another */
    public volatile int initState = 200;

    private AdServer(int port, String... appIds) throws IOException {
        this.appIds = Arrays.asList(appIds);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v3/", this::api);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized AdServer start(int port, String... appIds) {
        try {
            if (rsa == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                rsa = generator.generateKeyPair();
            }
            return new AdServer(port, appIds);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        AdServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1].split(",") : new String[]{"app1"});
        System.out.println("ad server stand-in at " + s.baseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/v3/";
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

    /** log lines sdk.biz.log received */
    public List<String> logs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    /** the URLs (path and query) of the tracking GETs received: impression, click, download ... */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    private void api(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            hits.add(ex.getRequestURI().toString());
            send(ex, 200, new byte[0]);
            return;
        }
        try {
            String path = ex.getRequestURI().getPath().substring("/v3/".length());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (path.equals("sdk.sys.init")) {
                new JSONObject(new String(aes(Cipher.DECRYPT_MODE, INIT_KEY, Base64.getDecoder().decode(body)),
                        StandardCharsets.UTF_8)).getJSONObject("data").getString("appId");
                JSONObject out = state(initState);
                String base = "http://127.0.0.1:" + getPort();
                out.put("data", new JSONObject().put("rsaPublicKey",
                        Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()))
                        .put("templateUrl", base + "/tpl/ad.html").put("templateVer", "1")
                        .put("apolloLibUrl", base + "/file/apollo.so?size=4096")
                        .put("st", System.currentTimeMillis()));
                send(ex, 200, Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, INIT_KEY,
                        out.toString().getBytes(StandardCharsets.UTF_8))));
                return;
            }
            // Base64(RSA) has a fixed length for the key size
            int rsaLength = ((rsa.getPublic().getEncoded().length > 200 ? 256 : 128) + 2) / 3 * 4;
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            String key = new String(Base64.getDecoder().decode(rsaCipher.doFinal(
                    Base64.getDecoder().decode(body.substring(0, rsaLength)))), StandardCharsets.UTF_8);
            JSONObject envelope = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, key,
                    Base64.getDecoder().decode(body.substring(rsaLength))), StandardCharsets.UTF_8));
            JSONObject data = envelope.getJSONObject("data");
            JSONObject out;
            if (path.equals("sdk.biz.bid")) {
                out = bid(data);
            } else if (path.equals("sdk.biz.log")) {
                JSONArray lines = data.getJSONArray("logs");
                for (int i = 0; i < lines.length(); i++) {
                    logs.add(lines.getString(i));
                }
                out = state(200);
            } else {
                out = state(200).put("data", data);
            }
            send(ex, 200, Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, key,
                    out.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** TIT for banner, insert, feed and video; GDT for welcome and positions starting with "gdt" */
    private JSONObject bid(JSONObject req) throws Exception {
        String appId = req.optString("appId");
        String posId = req.optString("posId");
        int adType = req.optInt("adType");
        JSONArray seatbids = new JSONArray();
        JSONArray sdks = new JSONArray();
        if (!appIds.contains(appId)) {
            return state(204).put("data", new JSONObject().put("seatbids", seatbids).put("3rdsdks", sdks));
        }
        String impId = UUID.randomUUID().toString();
        String track = "http://127.0.0.1:" + getPort() + "/v3/track?imp=" + impId + "&ev=";
        if (adType == 3 || posId.startsWith("gdt")) {
            // position "gdt-noad": an empty GDT posId, so the GDT stand-in answers onNoAD
            sdks.put(new JSONObject().put("platformId", 2).put("impId", impId).put("bid", 100)
                    .put("appId", "gdt-" + appId).put("posId", "gdt-noad".equals(posId) ? "" : "gdt-" + posId));
        } else {
            JSONObject ad = new JSONObject().put("impId", impId).put("bid", 100).put("pid", posId + "-" + adType)
                    .put("targetUrl", "http://127.0.0.1:" + getPort() + "/tpl/landing.html?imp=" + impId)
                    .put("impressionUrl", track + "imp").put("downloadUrl", track + "download")
                    .put("clickUrl", track + "click&x=__DOWN_X__&y=__DOWN_Y__&ux=__UP_X__&uy=__UP_Y__")
                    .put("impUrls", new JSONArray().put(track + "imp")).put("showUrls", new JSONArray().put(track + "show"))
                    .put("clickUrls", new JSONArray().put(track + "click&x=__DOWN_X__&y=__DOWN_Y__"))
                    .put("completeUrls", new JSONArray().put(track + "complete"))
                    .put("downloadUrls", new JSONArray().put(track + "download"));
            if (adType == 5 && !posId.startsWith("novideo")) {
                ad.put("videos", new JSONArray().put(new JSONObject()
                        .put("url", fileUrl(impId + ".mp4", 65536))));
            }
            seatbids.put(ad);
        }
        return state(200).put("data", new JSONObject().put("seatbids", seatbids).put("3rdsdks", sdks));
    }

    private static JSONObject state(int code) throws Exception {
        return new JSONObject().put("state", new JSONObject().put("code", String.valueOf(code))
                .put("msg", code == 200 ? "ok" : code == 204 ? "no ad" : "refused"));
    }

    private static byte[] aes(int mode, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(key.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(data);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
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
                ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + getPort() + "/file/" + path.substring(10) + "?" + query);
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
