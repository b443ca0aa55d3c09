/*
 * Wraps an OkHttp client to make blocking GET and POST calls and returns each reply as a
 * two-element array: body text in slot 0, HTTP status code in slot 1. The constructor reads
 * resource flags that decide whether a bundled certificate is opened from assets and whether
 * hostname verification is replaced, and it sets 10-second connect, read and write timeouts. For
 * HTTPS with the self-signed flag set, each call first builds a TLS socket factory from that
 * certificate. Headers given to setHeaders stay on the instance and are added to every later
 * request.
 */
package quatetix.saas.mobileshield.sdk.network2;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import quatetix.saas.R;

/**
 * 类描述：HttpClientWrapper
 */
class HttpClientWrapper {

    /**
     * Content type used for every POST body.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType
            .parse("application/json; charset=utf-8");

    /**
     * Accepts every hostname; installed only when both the self-signed and do-not-verify flags are
     * true.
     */
    private static final HostnameVerifier ACCEPT_ALL_HOSTS = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private final OkHttpClient client;

    /**
     * Read from R.bool.self_signed_cert; false when the resource is missing or unreadable.
     */
    private boolean selfSigned;

    /**
     * Opened once in the constructor; stays null if opening fails, and then HTTPS calls return
     * null.
     */
    private InputStream certStream;

    private Map<String, String> headers = null;


    HttpClientWrapper(Context context) {
        try {
            selfSigned = context.getResources().getBoolean(R.bool.self_signed_cert);
        } catch (Exception e) {
            selfSigned = false;
        }
        if (selfSigned) {
            String certFile = "";
            try {
                // If the resource lookup fails, certFile stays empty and the assets open below is
                // attempted with that name.
                certFile = context.getResources().getString(R.string.sdk_trust_cert_filename);
            } catch (Exception e) {
            }
            try {
                certStream = context.getAssets().open(certFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        client = new OkHttpClient();
        // Connect, read and write each time out after 10000 ms.
        client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
        client.setReadTimeout(10000, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(10000, TimeUnit.MILLISECONDS);

        boolean not_verify_https_cert = false;
        try {
            not_verify_https_cert = context.getResources().getBoolean(R.bool.do_not_verify_https_cert);
        } catch (Exception e) {
        }
        // When the flag is false, OkHttp's own default hostname verification stays in place; when
        // true, the choice depends on selfSigned.
        if (not_verify_https_cert) {
            // 使用自签名证书时信任所有服务器地址，否则使用系统默认的主机名校验
            client.setHostnameVerifier(selfSigned ? ACCEPT_ALL_HOSTS : HttpsURLConnection.getDefaultHostnameVerifier());
        }

    }

    /**
     * 加载证书
     */
    private void loadCertificates(InputStream... rawStreams) {
        try {

            CertificateFactory cf = CertificateFactory.getInstance("X509");
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty keystore to which the certificates are then
            // added.
            keyStore.load(null);

            int index = 0;
            for (InputStream raw : rawStreams) {
                // Each stream is parsed and stored under aliases "0", "1" and so on; the stream is
                // closed afterwards, so the certificate can be read from it only once per wrapper.
                Certificate cert = cf.generateCertificate(raw);
                keyStore.setCertificateEntry(Integer.toString(index++), cert);
                if (raw != null) {
                    try {
                        raw.close();
                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The trust managers come from this keystore, so the socket factory validates server
            // chains against the loaded certificates only.
            tmf.init(keyStore);

            // Null key managers means no client certificate is presented.
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            client.setSslSocketFactory(sslContext.getSocketFactory());


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Returns null only for HTTPS with selfSigned set and no certificate stream. Otherwise both
     * slots stay null unless the response is 2xx (isSuccessful covers 200 to 299). If reading the
     * body fails, slot 0 stays null while slot 1 is still set.
     */
    String[] executeGet(String url) throws EOFException {
        String[] arr = new String[2];

        Request.Builder builder = new Request.Builder().url(url).get();

        Map<String, String> headerMap = headers;
        if (headerMap != null && headerMap.size() > 0) {
            Set<Map.Entry<String, String>> entrys = headers.entrySet();
            for (Map.Entry<String, String> entry : entrys) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        Request request = builder.build();
        // The HTTPS and plain branches differ only in the certificate step before the call.
        if (request.isHttps()) {
            if (selfSigned) {
                if (certStream != null) {
                    loadCertificates(certStream);
                } else {
                    return null;
                }
            }

            Response response = null;
            try {
                // Network failures are swallowed; a null response leaves the array empty.
                response = client.newCall(request).execute();
            } catch (IOException ignored) {
            }
            if (response != null && response.isSuccessful()) {
                try {
                    arr[0] = response.body().string();
                } catch (IOException ignored) {
                }
                arr[1] = String.valueOf(response.code());
            }
        } else {
            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException ignored) {
            }
            if (response != null && response.isSuccessful()) {
                try {
                    arr[0] = response.body().string();
                } catch (IOException ignored) {
                }
                arr[1] = String.valueOf(response.code());
            }
        }
        return arr;
    }

    /**
     * Same contract as executeGet; the body string is sent as UTF-8 JSON.
     */
    String[] executePost(String url, String body) throws EOFException {
        String[] arr = new String[2];

        RequestBody requestBody = RequestBody.create(
                JSON_MEDIA_TYPE, body);
        Request.Builder builder = new Request.Builder().url(url)
                .post(requestBody);

        Map<String, String> headerMap = headers;
        if (headerMap != null && headerMap.size() > 0) {
            Set<Map.Entry<String, String>> entrys = headers.entrySet();
            for (Map.Entry<String, String> entry : entrys) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        Request request = builder
                .build();
        if (request.isHttps()) {
            if (selfSigned) {
                if (certStream != null) {
                    loadCertificates(certStream);
                } else {
                    return null;
                }
            }

            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException ignored) {
            }
            if (response != null && response.isSuccessful()) {
                try {
                    arr[0] = response.body().string();
                } catch (IOException e) {
                    // A body read error is printed, and slot 0 stays null while the status code is
                    // still recorded.
                    System.out.println(e.getMessage());
                }
                arr[1] = String.valueOf(response.code());
            }
        } else {

            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException ignored) {
            }
            if (response != null && response.isSuccessful()) {
                try {
                    arr[0] = response.body().string();
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
                arr[1] = String.valueOf(response.code());
            }
        }

        return arr;
    }

}
