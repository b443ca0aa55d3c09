/*
 * Sends real HTTP requests through the network library's HttpRequest builder to the local portal
 * server. It checks what reaches the portal, through its call log and last headers, and what comes
 * back to the callback. Before each test the start's own traffic is left to settle, so that call
 * counts taken from a mark belong to the test, and callsSince also strips version and config calls
 * that may still interleave. Requests are asynchronous unless setAsync(false) is used, so the
 * helpers poll while idling the main looper and require the callback to arrive on it. The tests
 * cover GET and JSON POST with the session token, uploads, plain and resumable downloads, token
 * refresh and replay, failure codes with their toasts, and retries.
 */
package cn.talrolor.lib.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.annotation.NonNull;

import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.http.RequestType;
import cn.talrolor.lib.network.net.http.RetryCondition;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.utils.OkHttp3Util;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import portal.PortalServer;
import portal.PortalState;

/** The network jobs after the app's start (NetworkNode set the headers and the validator), against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * Shared portal state. Its calls list logs each request as method, path and token; it also
     * issues tokens, keeps uploaded files and holds switches such as upgrading.
     */
    private static final PortalState PORTAL = PortalServer.STATE;

    @BeforeClass
    public static void portal() throws Exception {
        PortalServer.start();
    }

    /** The app's start fetches the version and the config (ConfigExtension): those calls end before a test counts. */
    @Before
    public void startSettled() throws Exception {
        int seen;
        // Repeats until a whole round, a looper drain plus 300 ms, adds no call to the log.
        do {
            seen = PORTAL.calls.size();
            ShadowLooper.idleMainLooper();
            Thread.sleep(300);
        } while (seen != PORTAL.calls.size());
    }

    /** Keeps the last answer and whether it came on the main thread. */
    static class Answer extends HttpCallback {
        volatile HttpResponse response;
        volatile boolean onMain;
        /**
         * The last pair reported by onProgress, transferred bytes then total; it stays null if no
         * progress was reported.
         */
        volatile long[] progress;

        @Override
        public void onProgress(long transferred, long total) {
            progress = new long[]{transferred, total};
        }

        @Override
        public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
            // The base handler runs first. response is written last because await polls it and
            // then reads onMain, and the volatile writes keep that order visible.
            super.onResponse(request, response);
            this.onMain = Looper.myLooper() == Looper.getMainLooper();
            this.response = response;
        }
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to 15 s, idling the main looper each round; the assert fails
        // the test once the deadline has passed.
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private static Answer answer(HttpRequest.HttpRequestBuilder builder) throws Exception {
        final Answer answer = new Answer();
        // A fresh Answer per request, so a field left over from an earlier request cannot end the
        // wait.
        builder.callback(answer).build().execute();
        await(() -> answer.response != null);
        assertTrue(answer.onMain);
        return answer;
    }

    private static HttpResponse send(HttpRequest.HttpRequestBuilder builder) throws Exception {
        return answer(builder).response;
    }

    /** The version check the app's start sends (ConfigExtension) is answered before a test sets its session. */
    @Before
    public void startsVersionCheckAnswered() throws Exception {
        // the bundled copy of version.config exists from the start: the answer is what is waited for
        await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("版本返回")));
    }

    /** The calls since mark, less the version and config sync the app's start runs beside them (ConfigExtension). */
    private static List<String> callsSince(int mark) {
        // Copies the slice so that removing entries leaves the portal's log intact. An entry is
        // dropped if its text contains /user-version/ or .config anywhere.
        List<String> calls = new ArrayList<>(PORTAL.calls.subList(mark, PORTAL.calls.size()));
        calls.removeIf(call -> call.contains("/user-version/") || call.contains(".config"));
        return calls;
    }

    @Test
    public void getAndJsonPostReachThePortalWithTheSessionTokenAndAnswerTheCallback() throws Exception {
        // Valid for the portal's normal lifetime; the session then sends it with each request.
        String token = PORTAL.issueToken("u1", PortalState.TOKEN_TTL);
        UserSession.setAuthToken(token);
        int mark = PORTAL.calls.size();

        // parseResponse(true) fills code and data from the JSON body, where data is the Base64 of
        // the portal's public key.
        HttpResponse key = send(new HttpRequest.HttpRequestBuilder()
                .url(DomainManager.getApiUrl("/commonlogin/getPublicKey")).method(HttpMethod.HttpGet).parseResponse(true));
        assertTrue(key.isSuccess());
        assertEquals(0L, key.getCode());
        assertArrayEquals(PORTAL.keys().getPublic().getEncoded(), Base64.getDecoder().decode(key.getData()));
        // The first call after the mark must be this GET, with the session token as the last field
        // of the log entry.
        assertEquals("GET /api/app/commonlogin/getPublicKey " + token, callsSince(mark).get(0));
        assertEquals("android", PORTAL.lastHeaders.getFirst("platform"));
        assertEquals(DomainManager.getUserAgent(), PORTAL.lastHeaders.getFirst("User-Agent"));

        // A JSON POST to refreshLogin returns a new token in the Authorization header and makes
        // the old one stale on the portal.
        HttpResponse refreshed = send(new HttpRequest.HttpRequestBuilder()
                .url(DomainManager.getApiUrl("/commonlogin/refreshLogin")).method(HttpMethod.HttpsPost)
                .body(RequestBody.create(ContentType.JSON, "{\"userId\":\"u1\"}")));
        assertEquals("成功", refreshed.getErrorMsg());
        String newToken = refreshed.getHeader("Authorization");
        assertNotEquals(token, newToken);
        assertTrue(PORTAL.isStale(token));
        assertFalse(PORTAL.isStale(newToken));

        // a sync request answers on the calling thread before execute returns
        Answer sync = new Answer();
        new HttpRequest.HttpRequestBuilder().url(DomainManager.getApiUrl("/commonlogin/getPublicKey"))
                .method(HttpMethod.HttpGet).setAsync(false).callback(sync).build().execute();
        assertEquals(0L, sync.response.getCode());
    }

    @Test
    public void anUploadSendsItsParamsAndFileAndThePortalKeepsTheBytes() throws Exception {
        UserSession.setUserId("u2");
        File photo = File.createTempFile("avatar", ".jpg");
        // The bytes look like multipart delimiters, so an exact match on the portal shows the part
        // was framed by its own boundary and not cut at the content.
        byte[] bytes = "\r\n--not-a-boundary\r\n\r\nJPEG".getBytes("UTF-8");
        Files.write(photo.toPath(), bytes);

        HttpResponse response = send(new HttpRequest.HttpRequestBuilder()
                .url(DomainManager.getApiUrl("/cuser/uploadFile")).type(RequestType.UploadFile)
                .method(HttpMethod.HttpPost).param("userId", UserSession.getUserId())
                .file(photo).fileKey("file").contentType("image/jpeg"));
        assertEquals("上传成功", response.getErrorMsg());
        // data in the reply is the id under which the portal stored the upload.
        assertArrayEquals(bytes, PORTAL.file(response.getValue("data")));

        // the stand-alone uploader (OkHttp3Util) posts the same way, with the token as given
        final AtomicReference<String> body = new AtomicReference<>();
        HashMap<String, Object> parts = new HashMap<>();
        parts.put("file", photo);
        // OkHttp calls back on its own thread, so the body travels through an AtomicReference that
        // await polls. A failure is stored as text too, so the wait ends either way.
        OkHttp3Util.upLoadFile(DomainManager.getApiUrl("/user/uploadIdentityCardPhoto"), "t-raw", parts, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                body.set("failed " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                body.set(response.body().string());
            }
        });
        await(() -> body.get() != null);
        // fastjson takes the stored file's id from the data field of the raw JSON reply.
        String id = com.alibaba.fastjson.JSON.parseObject(body.get()).getString("data");
        assertArrayEquals(bytes, PORTAL.file(id));
        assertTrue(PORTAL.calls.contains("POST /api/app/user/uploadIdentityCardPhoto t-raw"));
    }

    @Test
    public void aDownloadWritesTheFileAndAResumableOneFetchesOnlyWhatIsMissing() throws Exception {
        // The first 10000 bytes are 0 and the last 10000 are 7, so a resume at the wrong offset
        // shows up in the comparison.
        byte[] pdf = new byte[20000];
        Arrays.fill(pdf, 10000, pdf.length, (byte) 7);
        // storeFile returns the name under which the bytes are served below /files/ on the API
        // domain.
        String url = "http://" + DomainManager.ApiDomain + "/files/" + PORTAL.storeFile(pdf);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.pdf");
        HttpRequest.HttpRequestBuilder download = new HttpRequest.HttpRequestBuilder().url(url)
                .method(HttpMethod.HttpsGet).type(RequestType.DownloadFile).saveTo(file);

        assertTrue(send(download).isSuccess());
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));

        // a partial file (marked 1s) keeps its bytes; only the rest is fetched and appended
        byte[] partial = new byte[10000];
        Arrays.fill(partial, (byte) 1);
        // Leaves a 10000-byte prefix of 1s, which differ from the portal's 0s at those positions.
        Files.write(file.toPath(), partial);
        Answer resumed = answer(download.setResumable(true));
        assertTrue(resumed.response.isSuccess());
        // The expected file has 1s in its first half, kept from disk, and 7s in its second,
        // fetched from offset 10000. Progress ends at 20000 of 20000 because it counts the kept
        // bytes.
        System.arraycopy(partial, 0, pdf, 0, partial.length);
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
        assertArrayEquals(new long[]{20000, 20000}, resumed.progress);
    }
    @Test
    public void anExpiredTokenIsRefreshedOnceStoredAndTheRequestReplayedWithIt() throws Exception {
        UserSession.setUserId("u3");
        // A lifetime of -1 issues a token that is already expired.
        String expired = PORTAL.issueToken("u3", -1);
        UserSession.setAuthToken(expired);
        File photo = File.createTempFile("avatar", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        int mark = PORTAL.calls.size();

        final Answer answer = new Answer();
        new HttpRequest.HttpRequestBuilder().url(DomainManager.getApiUrl("/cuser/uploadFile"))
                .type(RequestType.UploadFile).method(HttpMethod.HttpPost).file(photo).fileKey("file")
                .mimeType("image/jpeg").callback(answer).build().execute();
        // Waits for code 0, which comes only from the replayed upload.
        await(() -> answer.response != null && answer.response.getCode() == 0);

        String fresh = UserSession.getAuthToken();
        assertNotEquals(expired, fresh);
        assertFalse(PORTAL.isStale(fresh));
        // The refresh also stores a date in the session.
        assertFalse(UserSession.getDate().isEmpty());
        // The exact order on the portal: the upload rejected with the expired token, then a
        // public-key fetch and the refresh still sent with it, then the same upload replayed once
        // with the fresh token.
        assertEquals(Arrays.asList("POST /api/app/cuser/uploadFile " + expired,
                "GET /api/app/commonlogin/getPublicKey " + expired,
                "POST /api/app/commonlogin/refreshLogin " + expired,
                "POST /api/app/cuser/uploadFile " + fresh), callsSince(mark));
        assertArrayEquals(new byte[]{1, 2, 3}, PORTAL.file(answer.response.getValue("data")));
    }

    @Test
    public void failuresReachTheCallbackAndThePortalsCodesShowTheirToasts() throws Exception {
        int closed;
        // Binds an ephemeral port and closes it at once, leaving a port with nothing listening, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        HttpResponse noServer = send(new HttpRequest.HttpRequestBuilder().url("http://127.0.0.1:" + closed + "/x"));
        assertFalse(noServer.isSuccess());
        // The exception's class name appears in the error text; the message is also given to the
        // assert so that a failure shows it.
        assertTrue(noServer.getErrorMsg(), noServer.getErrorMsg().contains("ConnectException"));

        HttpResponse notFound = send(new HttpRequest.HttpRequestBuilder().url(DomainManager.getApiUrl("/no/such/api")));
        assertFalse(notFound.isSuccess());
        // An HTTP 404 from the server comes back as a failure whose message starts with the
        // status.
        assertTrue(notFound.getErrorMsg(), notFound.getErrorMsg().startsWith("HTTP 404"));

        PORTAL.upgrading = true;
        try {
            // While upgrading is set, the portal's reply carries code 404; the finally clears it
            // so that later calls see a normal portal.
            assertEquals(404L, send(new HttpRequest.HttpRequestBuilder().url(DomainManager.getApiUrl("/commonlogin/getPublicKey"))).getCode());
        } finally {
            PORTAL.upgrading = false;
        }
        // The toast is only shown once the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("系统升级中，请稍后访问", ShadowToast.getTextOfLatestToast());

        // a token the portal will not refresh for this user: the refresh fails and asks for a new login
        UserSession.setUserId("u4");
        // A token issued to another user and already expired: the refresh for u4 fails, and the
        // request ends with code 401.
        UserSession.setAuthToken(PORTAL.issueToken("someone-else", -1));
        assertEquals(401L, send(new HttpRequest.HttpRequestBuilder().url(DomainManager.getApiUrl("/cuser/uploadFile"))
                .method(HttpMethod.HttpPost)).getCode());
        // The login toast can come after the 401 callback, so it is awaited rather than read once.
        await(() -> "token过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRequestIsRetriedWhileItsConditionAsksAndRetriesAreLeft() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // Counts each consultation and asks for a retry only on the first two failures.
        RetryCondition twice = new RetryCondition() {
            @Override
            public boolean shouldRetry(HttpResponse response) {
                return !response.isSuccess() && asked.incrementAndGet() <= 2;
            }
        };
        RetryCondition always = new RetryCondition() {
            @Override
            public boolean shouldRetry(HttpResponse response) {
                return true;
            }
        };
        String url = DomainManager.getApiUrl("/no/such/api");
        int mark = PORTAL.calls.size();
        // retryCount 5 would allow more, but twice stops after two retries: one try plus two
        // retries gives 3 calls.
        send(new HttpRequest.HttpRequestBuilder().url(url).retryCount(5).retryCondition(twice));
        assertEquals(3, callsSince(mark).size());

        mark = PORTAL.calls.size();
        // maxRetryCount 1 caps a condition that always asks: one try plus one retry gives 2 calls.
        send(new HttpRequest.HttpRequestBuilder().url(url).maxRetryCount(1).retryCondition(always));
        assertEquals(2, callsSince(mark).size());

        mark = PORTAL.calls.size();
        // setRetry(false) turns retries off despite the count and the condition: 1 call.
        send(new HttpRequest.HttpRequestBuilder().url(url).retryCount(3).retryCondition(always).setRetry(false));
        assertEquals(1, callsSince(mark).size());
    }
}
