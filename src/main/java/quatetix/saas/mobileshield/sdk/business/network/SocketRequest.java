/*
 * Sends one line of text to a business server over a plain or TLS socket and parses the single
 * reply line as JSON. Callers chain setRequest and setResponseType and then call execute, which
 * opens a new connection on each call. execute waits up to 20 seconds for the reply, checks the
 * envelope's result code and maps the same text into the chosen type. Host and port come from
 * SdkConfig when set, otherwise from app resources, otherwise from fixed fallbacks.
 */
package quatetix.saas.mobileshield.sdk.business.network;

import com.google.gson.Gson;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.SdkConfig;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;

public class SocketRequest {
    private final Context context;
    private Class responseType = null;
    private String request = "";
    private String host;
    private int port;
    private boolean sslEnabled = false;

    public SocketRequest(Context context) {
        this.context = context;

        // SdkConfig wins only for a non-null host and a positive port; for example, port 0 falls
        // back to the resource and then to 14000.
        if(SdkConfig.host != null){
            host = SdkConfig.host;
        } else {
            try {
                host = context.getResources().getString(R.string.business_ip);
            } catch (Exception e) {
                host = "203.0.113.10";
            }
        }
        if(SdkConfig.port > 0){
            port = SdkConfig.port;
        } else {
            try {
                port = context.getResources().getInteger(R.integer.business_port);
            } catch (Exception e) {
                port = 14000;
            }
        }
        try {
            // A missing resource leaves plain TCP in use.
            sslEnabled = context.getResources().getBoolean(R.bool.without_safe_flag);
        } catch (Exception e) {
            sslEnabled = false;
        }
    }

    /**
     * Returns null instead of throwing on any failure (keystore load, TLS setup, connect);
     * sendRequest turns that null into a null result.
     */
    private Socket openSocket() {
        final Socket socket;
        if (sslEnabled) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                TrustManagerFactory instance = TrustManagerFactory.getInstance("X509");
                KeyStore instance2 = KeyStore.getInstance("BKS");
                // Trust comes only from the BKS keystore in raw resource rootrsa. No client key
                // managers are supplied, because the first init argument is null.
                try (InputStream in = context.getResources().openRawResource(R.raw.rootrsa)) {
                    instance2.load(in, "KEYSTORE_PASSWORD".toCharArray());
                }
                instance.init(instance2);
                sslContext.init(null, instance.getTrustManagers(), null);
                socket = sslContext.getSocketFactory().createSocket(host, port);
            } catch (Exception e) {
                return null;
            }
        } else {
            try {
                socket = new Socket(host, port);
            } catch (Exception e) {
                return null;
            }
        }
        return socket;
    }

    /**
     * Reads exactly one line, so a multi-line reply is cut at the first line break; an empty or
     * missing line yields null.
     */
    private String sendRequest(){
        Socket socket = openSocket();
        if (socket == null){
            //创建连接失败
            return null;
        }

        StringBuilder requestBuilder = new StringBuilder("");
        try {
            // A 20000 ms read timeout makes readLine throw SocketTimeoutException, an IOException,
            // which also ends in null.
            socket.setSoTimeout(20 * 1000);
        } catch (SocketException e) {
            return null;
        }
        try {
            BufferedReader inReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintStream outPrinter = new PrintStream(socket.getOutputStream());
            outPrinter.println(this.request);
            String result = inReader.readLine();
            if (result == null || result.isEmpty()) {
                return null;
            }
            requestBuilder.append(result);
            inReader.close();
            outPrinter.close();
            socket.close();
            return requestBuilder.toString();
        } catch (IOException e) {
            return null;
        } finally {
            // Closing an already closed Socket does nothing, so this second close is harmless on
            // success and still needed on the early-return and error paths.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A null or empty reply becomes the network-failure code. Any code in Data other than the
     * exact string 0x00000000 is rethrown with the server's code and message. Any other failure,
     * such as malformed JSON or a null Data, becomes the data-failure code with the cause
     * attached.
     */
    public Object execute() throws BusinessException {
        try{
            String result = sendRequest();
            if (TextUtils.isEmpty(result)){
                SignedEnvelope.EnvelopeBody message = new SignedEnvelope.EnvelopeBody();
                message.message = "网络通讯异常";
                message.code = "0X00100000";
                throw new BusinessException(message.code, message.message);
            }
            Gson gson = new Gson();
            // The reply is parsed twice: first as SignedEnvelope only to read Data.code, then
            // again into responseType.
            SignedEnvelope res = gson.fromJson(result, SignedEnvelope.class);
            if (!"0x00000000".equals(res.Data.code)){
                SignedEnvelope.EnvelopeBody message = res.Data;
                throw new BusinessException(message.code, message.message);
            }
            return gson.fromJson(result, responseType);
        } catch (Exception e){
            // This keeps the two BusinessExceptions thrown above from being rewrapped as data
            // errors.
            if (e instanceof BusinessException) throw e;
            SignedEnvelope.EnvelopeBody message = new SignedEnvelope.EnvelopeBody();
            message.message = "网络数据异常";
            message.code = "0X00110000";
            throw new BusinessException(message.code, message.message, e);
        }
    }

    public SocketRequest setResponseType(Class responseType) {
        this.responseType = responseType;
        return this;
    }

    public SocketRequest setRequest(String String) {
        // The string is sent as given, followed by a line terminator.
        request = String;
        return this;
    }

}
