/*
 * Checks the HTTP layer against a local Recorder server: what Https sends for GET, JSON and form
 * requests, that every call bypasses a cacheable answer while a cache-only read can still use it,
 * how failures turn into IOException or ApiException, and that LocatorApiHelper folds every
 * failure into NETWORK_ERROR. Got implements both callback kinds and stores whichever value
 * arrives, and a test waits for it with get. Recorder's status and answer can be changed between
 * calls to produce each case.
 */
package com.dornezo.familylocator.data.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.ArrayMap;

import com.dornezo.familylocator.data.net.http.HttpCallback;
import com.dornezo.familylocator.data.net.http.Https;
import com.dornezo.familylocator.testsupport.AppTest;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okio.Okio;

/** What RequestHelper puts on the wire, and how Https and LocatorApiHelper report answers and failures. */
public class HttpTest extends AppTest {

    /**
     * One recorded request, with the body already read as UTF-8.
     */
    static class Req {
        String method, uri, body;
        Headers headers;
    }

    /** A local server that records each request; every answer says it may be cached for 10 minutes. */
    static class Recorder {
        final List<Req> seen = new CopyOnWriteArrayList<>();
        /**
         * status and answer are set on the test thread and read on the server's thread, hence
         * volatile; seen is a copy-on-write list for the same reason.
         */
        volatile int status = 200;
        volatile String answer = "ok";
        final HttpServer server;
        final String base;

        Recorder() throws IOException {
            // Port 0 lets the system pick a free port, and binding to loopback keeps the server
            // local.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ex -> {
                Req r = new Req();
                r.method = ex.getRequestMethod();
                r.uri = ex.getRequestURI().toString();
                r.headers = ex.getRequestHeaders();
                r.body = Okio.buffer(Okio.source(ex.getRequestBody())).readUtf8();
                seen.add(r);
                byte[] bytes = answer.getBytes("UTF-8");
                // max-age=600 would let a cache keep the answer, so a second request reaching the
                // server proves that the call did not use the cache.
                ex.getResponseHeaders().set("Cache-Control", "max-age=600");
                ex.sendResponseHeaders(status, bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
    }

    /** Both callback kinds: Https's and LocatorApi's. */
    static class Got implements HttpCallback<String>, ApiCallback.HttpApiDataCallback<String> {
        /**
         * Holds either the body or the exception, whichever came last; get waits until one of them
         * is set.
         */
        volatile Object result;

        @Override
        public void begin() {
        }

        @Override
        public void success(String body) {
            result = body;
        }

        @Override
        public void failed(Exception e) {
            result = e;
        }

        @Override
        public void failed(ApiException e) {
            result = e;
        }

        Object get() {
            await(() -> result != null);
            return result;
        }

        /**
         * Assumes the answer was an ApiException; a body or an IOException makes the cast throw.
         */
        int code() {
            return ((ApiException) get()).code;
        }
    }

    /**
     * Takes alternating keys and values, so ("a", "1", "b", "2") becomes {a=1, b=2}; an odd count
     * runs past the end of the array.
     */
    static ArrayMap<String, String> map(String... kv) {
        ArrayMap<String, String> m = new ArrayMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static String deadBase() throws IOException {
        // The port is bound and then closed at once, so the returned URL points at a port where
        // nothing listens.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    private Recorder rec;

    @Before
    public void startRecorder() throws IOException {
        rec = new Recorder();
    }

    @After
    public void stopRecorder() {
        rec.server.stop(0);
    }

    @Test
    public void requestsCarryQueryHeadersAndBodiesAndAlwaysGoToTheNetwork() throws IOException {
        // GET: query joined with '&' (no trailing one), header kept; a cacheable answer must not
        // serve the second call from the cache.
        for (int i = 0; i < 2; i++) {
            Got got = new Got();
            // Both calls go out with the same query and header; only the server's count shows
            // whether the second one came from the cache.
            Https.getAsync(rec.base + "/g", map("a", "1", "b", "2"), map("Authentication", "tok"), got);
            assertEquals("ok", got.get());
        }
        assertEquals(2, rec.seen.size());
        for (Req r : rec.seen) {
            assertEquals("GET", r.method);
            assertEquals("/g?a=1&b=2", r.uri);
            assertEquals("tok", r.headers.getFirst("Authentication"));
            assertEquals("no-cache", r.headers.getFirst("Cache-Control"));
        }

        Got got = new Got();
        Https.postAsync(rec.base + "/p", "{\"x\":1}", map("Authentication", "tok"), got);
        got.get();
        Req json = rec.seen.get(2);
        assertEquals("POST", json.method);
        assertEquals("{\"x\":1}", json.body);
        assertEquals("application/json; charset=utf-8", json.headers.getFirst("Content-Type"));
        assertEquals("tok", json.headers.getFirst("Authentication"));
        assertEquals("no-cache", json.headers.getFirst("Cache-Control"));

        got = new Got();
        Https.postAsync(rec.base + "/f", map("a", "1", "b", "x y"), got);
        got.get();
        Req form = rec.seen.get(3);
        assertEquals("POST", form.method);
        // Form values are percent-encoded, and a space is sent as %20 rather than '+'.
        assertEquals("a=1&b=x%20y", form.body);
        assertEquals("application/x-www-form-urlencoded", form.headers.getFirst("Content-Type"));

        // The cache-only read answers from what /g stored, and null (504) where nothing is stored,
        // in both cases without a request.
        assertEquals("ok", Https.getSync(rec.base + "/g?a=1&b=2", null, true));
        assertNull(Https.getSync(rec.base + "/never", null, true));
        // Still four requests in total, so neither cache-only read reached the server.
        assertEquals(4, rec.seen.size());
    }

    @Test
    public void errorsAreMappedAndBodiesHandedOn() throws IOException {
        String dead = deadBase();
        Got got = new Got();
        Https.getAsync(dead + "/x", null, got);
        // When nothing listens, Https reports the IOException itself rather than an ApiException.
        assertTrue(got.get() instanceof IOException);

        rec.status = 404;
        rec.answer = "nope";
        got = new Got();
        Https.postAsync(rec.base + "/missing", "{}", got);
        // A non-2xx status becomes an ApiException whose code is that status and whose message is
        // the body.
        assertEquals(404, got.code());
        assertEquals("nope", ((ApiException) got.result).getMessage());

        // LocatorApiHelper reports every failure as -24, whether nothing listens or the status is not 2xx.
        got = new Got();
        LocatorApiHelper.getRequest(dead + "/x", null, got);
        assertEquals(ApiException.NETWORK_ERROR, got.code());
        got = new Got();
        LocatorApiHelper.postRequest(rec.base + "/missing", "{}", got);
        assertEquals(ApiException.NETWORK_ERROR, got.code());
        // A request that cannot even be built fails at once, keeping the cause's message.
        got = new Got();
        LocatorApiHelper.getRequest("not a url", null, got);
        assertEquals(ApiException.NETWORK_ERROR, ((ApiException) got.result).code);
        // The cause's message comes from the client failing to parse the URL, so the failure
        // happens before any connection is tried.
        assertTrue(((ApiException) got.result).getMessage().contains("URL scheme"));
        // The synchronous forms answer null for both kinds of failure.
        assertNull(LocatorApiHelper.getSyncRequest(dead + "/x", null, null));
        assertNull(LocatorApiHelper.postSyncRequest(rec.base + "/missing", "{}", null));

        // 201 counts as success just like 200, and the body is passed on unchanged.
        rec.status = 201;
        rec.answer = "made";
        got = new Got();
        LocatorApiHelper.postRequest(rec.base + "/ok", map("k", "v"), got);
        assertEquals("made", got.get());
        assertEquals("made", LocatorApiHelper.postSyncRequest(rec.base + "/ok", "{}", null));
    }

    @Test
    public void getQueryValuesArePercentEncoded() {
        Got got = new Got();
        Https.getAsync(rec.base + "/g", map("q", "a&b=c#d"), got);
        got.get();
        // The characters &, = and # in a value are escaped, so they cannot split the query or
        // start a fragment.
        assertEquals("/g?q=a%26b%3Dc%23d", rec.seen.get(0).uri);
    }

    @Test
    public void syncNon2xxReplyGivesItsConnectionBack() throws Exception {
        Field f = Https.class.getDeclaredField("okHttpClient");
        f.setAccessible(true);
        ConnectionPool pool = ((OkHttpClient) f.get(null)).connectionPool();
        // Connections in use are all connections minus idle ones; if the 404 body were not closed,
        // one more connection would stay in use.
        int busy = pool.connectionCount() - pool.idleConnectionCount();
        rec.status = 404;
        assertNull(Https.getSync(rec.base + "/missing", null, false));
        assertEquals(busy, pool.connectionCount() - pool.idleConnectionCount());
    }
}
