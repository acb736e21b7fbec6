/*
 * Drives HttpClient and HttpRequest against a local BackendServer and checks both what arrives at
 * the server and what reaches the HttpCallback. setUp stores the server's base URL under
 * "server_url", so URLs built from ApiPaths.getBaseUrl() go to it. Each handler pushes the parsed
 * request into received on a server thread. The test takes it from there after await has run the
 * main looper until the Result holds a body or an error. The tests cover GET and form POST, JSON
 * POST with caller headers, multipart upload with progress, cancelling by tag, and HTTP and
 * connection failures.
 */
package com.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.main.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.BackendServer;

/**
 * HttpClient and HttpRequest against the back-end stand-in, with the app's server setting
 * pointed at it as the start runner does.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BackendServer server = new BackendServer();
    /**
     * Handlers run on server threads; this blocking queue hands each request to the test thread,
     * and take() waits until it has arrived.
     */
    private final BlockingQueue<BackendServer.Request> received = new LinkedBlockingQueue<>();
    private final BackendServer.Handler echo = request -> {
        received.add(request);
        return BackendServer.Reply.json("{\"code\":\"200\"}");
    };

    @Before
    public void setUp() throws Exception {
        PreferenceHelper.getInstance().putString("server_url", server.start());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getAndFormPostReachTheServerAndAnswerOnTheMainThread() throws Exception {
        server.handle("/echo/get", echo);
        Result get = new Result();
        // The query string reaches the server as parameters, so random arrives as "7".
        HttpClient.execute(ApiPaths.getBaseUrl() + "/echo/get?time=now&random=7", "t", get);
        await(get);
        BackendServer.Request request = received.take();
        assertEquals("GET", request.method);
        assertEquals("7", request.params.get("random"));
        assertEquals("{\"code\":\"200\"}", get.body);
        assertTrue(get.onMainThread);

        Map<String, String> params = new HashMap<>();
        params.put("username", "13000000000");
        // A non-ASCII value checks that form encoding round-trips; the server's parsed fields must
        // equal params exactly.
        params.put("nickname", "小明");
        Result post = new Result();
        HttpClient.post(ApiPaths.getBaseUrl() + "/echo/get", params, "t", post);
        await(post);
        request = received.take();
        assertEquals("POST", request.method);
        assertEquals(params, request.params);
        // The request carries MyApplication.channel as its User-Agent.
        assertEquals(MyApplication.channel, request.headers.getFirst("User-Agent"));
        assertEquals("{\"code\":\"200\"}", post.body);
    }

    @Test
    public void jsonPostCarriesTheBodyAndTheCallersHeaders() throws Exception {
        server.handle("/echo/json", echo);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", "abc");
        Result result = new Result();
        new HttpRequest("POST", ApiPaths.getBaseUrl() + "/echo/json", "{\"uid\":\"1\"}", headers, "t", result)
                .enqueue();
        await(result);
        BackendServer.Request request = received.take();
        assertEquals("{\"uid\":\"1\"}", request.bodyText());
        assertTrue(request.headers.getFirst("Content-Type").startsWith("application/json"));
        assertEquals("abc", request.headers.getFirst("X-Token"));
        // Cache-Control no-cache is sent even though the caller's headers did not include it.
        assertEquals("no-cache", request.headers.getFirst("Cache-Control"));
    }

    @Test
    public void multipartUploadReportsProgress() throws Exception {
        server.handle("/echo/upload", echo);
        File file = tmp.newFile("face.png");
        // 102400 bytes, all zero except the first.
        byte[] bytes = new byte[100 * 1024];
        bytes[0] = 'P';
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", "13000000000");
        Result result = new Result();
        new HttpRequest("POST", ApiPaths.getBaseUrl() + "/echo/upload", params, file, "file", "image/png",
                null, "t", result).enqueue();
        await(result);
        BackendServer.Request request = received.take();
        // ISO-8859-1 maps each byte to one char, so regexes can run over the binary body.
        String body = new String(request.body, "ISO-8859-1");
        // After the username part's name line come exactly one more header line, a blank line, and
        // then the value.
        assertTrue(body.matches("(?s).*name=\"username\"\r\n[^\r]*\r\n\r\n13000000000\r\n.*"));
        assertTrue(body.contains("name=\"file\"; filename=\"face.png\""));
        assertTrue(request.body.length > bytes.length);
        // total is the length of the whole multipart body, boundaries and part headers included,
        // not the 102400-byte file; progress ends at 1.
        assertEquals(request.body.length, result.total);
        assertEquals(1f, result.progress, 0f);
        assertEquals("{\"code\":\"200\"}", result.body);
    }

    @Test
    public void cancelByTagReportsACancelledCall() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server.handle("/echo/slow", request -> {
            received.add(request);
            // Holds each slow request open until release or 10 seconds, so both calls are still in
            // flight when cancelling.
            release.await(10, TimeUnit.SECONDS);
            return BackendServer.Reply.json("{}");
        });
        Result kept = new Result();
        Result cancelled = new Result();
        HttpClient.execute(ApiPaths.getBaseUrl() + "/echo/slow?a=1", "other", kept);
        HttpClient.execute(ApiPaths.getBaseUrl() + "/echo/slow?a=2", "screen", cancelled);
        // Two polls wait until both requests have reached the server, so cancelByTag acts on
        // running calls.
        received.poll(10, TimeUnit.SECONDS);
        received.poll(10, TimeUnit.SECONDS);
        HttpRequest.cancelByTag("screen");
        await(cancelled);
        release.countDown();
        await(kept);
        assertNull(cancelled.body);
        // Cancelling arrives through onFailure with a cancelled Call and no body, while the
        // "other" call still completes once released.
        assertTrue(cancelled.call.isCanceled());
        assertEquals("{}", kept.body);
    }

    @Test
    public void httpErrorAndUnreachableServerReachOnFailure() throws Exception {
        Result missing = new Result();
        HttpClient.execute(ApiPaths.getBaseUrl() + "/no/such/path", "t", missing);
        await(missing);
        assertNull(missing.body);
        assertNotNull(missing.error);
        // An HTTP error status also goes to onFailure, but its Call was not cancelled, which tells
        // it apart from cancelByTag.
        assertFalse(missing.call.isCanceled());

        int port;
        // Binding port 0 picks a free port; closing the socket at once leaves nothing listening
        // there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Result refused = new Result();
        HttpClient.post("http://127.0.0.1:" + port + "/user/login", "t", refused);
        await(refused);
        assertNotNull(refused.error);
        assertTrue(refused.onMainThread);
    }

    /** Runs the main looper until the call has answered. */
    private static void await(Result result) throws InterruptedException {
        // Idles the main looper so callbacks posted to it run, and sleeps 10 ms between rounds for
        // up to 10 seconds; on timeout it returns quietly and the test's own asserts fail.
        long end = System.currentTimeMillis() + 10000;
        while (result.body == null && result.error == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Keeps each callback's arguments for the asserts; only onSuccess and onFailure end await,
     * onProgress does not.
     */
    private static class Result extends HttpCallback {
        String body;
        Exception error;
        Call call;
        float progress;
        long total;
        boolean onMainThread;

        @Override
        public void onSuccess(String response) {
            // Each answer notes whether it ran on the main looper's thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            body = response;
        }

        @Override
        public void onFailure(Call call, Exception e) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            // The Call is kept so tests can ask whether it was cancelled.
            this.call = call;
            error = e;
        }

        @Override
        public void onProgress(float progress, long total) {
            this.progress = progress;
            this.total = total;
        }
    }
}
