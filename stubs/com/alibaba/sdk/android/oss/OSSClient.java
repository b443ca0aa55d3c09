// Stand-in for the Aliyun OSS Android SDK (not served): PutObject over HTTP, signed with the STS
// credentials as OSS does (Authorization "OSS <AccessKeyId>:<HMAC-SHA1 signature>", x-oss-security-token),
// path-style (http://<endpoint>/<bucket>/<key>, as the SDK does for an IP endpoint); an error answer is
// OSS's XML <Error>. The portal stand-in (stubs/portal) is such a storage on loopback.
package com.alibaba.sdk.android.oss;

import android.content.Context;
import android.util.Base64;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OSSClient implements OSS {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final String CONTENT_TYPE = "application/octet-stream";

    private final String endpoint;
    private final OSSStsTokenCredentialProvider credentials;

    public OSSClient(Context context, String endpoint, OSSStsTokenCredentialProvider credentials) {
        String trimmed = endpoint.trim();
        this.endpoint = trimmed.startsWith("http") ? trimmed : "http://" + trimmed;
        this.credentials = credentials;
    }

    /**
     * Returns nothing here, while the real SDK's asyncPutObject returns an OSSAsyncTask that the
     * caller can cancel or wait on.
     */
    @Override
    public void asyncPutObject(final PutObjectRequest request,
                               final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed request is tried only once here; the real SDK retries failures
                    // according to its client configuration.
                    callback.onSuccess(request, putObject(request));
                } catch (ServiceException e) {
                    callback.onFailure(request, null, e);
                } catch (IOException | RuntimeException e) {
                    callback.onFailure(request, new ClientException(e), null);
                }
            }
        });
    }

    private PutObjectResult putObject(PutObjectRequest request) throws IOException, ServiceException {
        File file = new File(request.getUploadFilePath());
        String resource = "/" + request.getBucketName() + "/" + request.getObjectKey();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String toSign = "PUT\n\n" + CONTENT_TYPE + "\n" + date + "\nx-oss-security-token:"
                + credentials.getSecurityToken() + "\n" + resource;

        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + resource).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(file.length());
        connection.setRequestProperty("Content-Type", CONTENT_TYPE);
        connection.setRequestProperty("Date", date);
        connection.setRequestProperty("x-oss-security-token", credentials.getSecurityToken());
        connection.setRequestProperty("Authorization", "OSS " + credentials.getAccessKeyId() + ":"
                + sign(credentials.getAccessKeySecret(), toSign));
        OSSProgressCallback<PutObjectRequest> progress = request.getProgressCallback();
        try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
            byte[] buffer = new byte[8192];
            long sent = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                sent += n;
                if (progress != null) {
                    progress.onProgress(request, sent, file.length());
                }
            }
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2) {
            InputStream error = connection.getErrorStream();
            String xml = error == null ? "" : new String(readAll(error), StandardCharsets.UTF_8);
            throw new ServiceException(status, element(xml, "Code"), element(xml, "RequestId"),
                    element(xml, "HostId"), xml);
        }
        readAll(connection.getInputStream());
        // The result carries nothing from the response, whereas the real SDK's PutObjectResult
        // holds the ETag and the request id from the response headers.
        return new PutObjectResult();
    }

    private static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
