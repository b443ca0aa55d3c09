/*
 * Runs one request and reply exchange with a business server on its own thread and reports the
 * result to an Android Handler. Callers set the handler, result class and request through the
 * chained setters before start(). run calls exchange, which opens a socket, writes the request as
 * one line and reads one line back. The reply is parsed with Gson into SignedEnvelope. A code of
 * "0x00000000" leads to a second parse into resultClass, posted as what 100001; every other
 * outcome posts an EnvelopeBody as what 100000.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.SdkConfig;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;

/**
 * 后台服务查询线程
 */
public class ServerQueryThread extends Thread {

    /**
     * Used for resource lookups in the constructor and to open the raw keystore in createSocket2.
     */
    private final Context context;

    /** 服务地址 */
    private String host;

    /** 服务端口 */
    private int    port;

    /**
     * When this stays null, postResult drops every result without error.
     */
    private Handler handler         = null;

    private Class   resultClass     = null;

    /**
     * Defaults to an empty string, so a thread started without setRequest sends an empty line.
     */
    private String  request         = "";

    //是否无安全标识
    private boolean withoutSafeFlag = false;

    /**
     * Host and port each take the SdkConfig value first, then the resource value, then a literal
     * fallback. A port of zero or below counts as unset.
     */
    public ServerQueryThread(Context context) {
        this.context = context;

        // 初始化服务地址
        if (SdkConfig.host != null) {
            this.host = SdkConfig.host;
        } else {
            try {
                this.host = this.context.getResources().getString(R.string.business_ip);
            } catch (Exception ex) {
                this.host = "203.0.113.10";
            }
        }

        // 初始化服务端口
        if (SdkConfig.port > 0) {
            this.port = SdkConfig.port;
        } else {
            try {
                this.port = this.context.getResources().getInteger(R.integer.business_port);
            } catch (Exception ex) {
                this.port = 14000;
            }
        }

        // 初始化
        try {
            // A missing boolean resource leaves the flag false, which selects a plain socket.
            this.withoutSafeFlag = this.context.getResources().getBoolean(R.bool.without_safe_flag);
        } catch (Exception ex) {
            this.withoutSafeFlag = false;
        }

    }

    /**
     * Returns an unconnected socket, or null on any setup failure, which exchange treats as a
     * failed exchange. When withoutSafeFlag is true, it builds a TLSv1.2 socket whose trust
     * managers come from the bundled BKS keystore, with no client key managers.
     */
    private Socket createSocket2() {
        if (this.withoutSafeFlag) {
            try {
                // Server certificate
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
                KeyStore bks = KeyStore.getInstance("BKS");
                InputStream is = this.context.getResources().openRawResource(R.raw.rootrsa);
                try {
                    bks.load(is, "<keystore-password>".toCharArray());
                } finally {
                    // Closing in finally releases the resource stream even when the keystore load
                    // throws.
                    is.close();
                }
                factory.init(bks);

                sc.init(null, factory.getTrustManagers(), null);
                SSLSocketFactory factory2 = sc.getSocketFactory();
                return factory2.createSocket();
            } catch (Exception aE) {
                return null;
            }
        } else {
            try {
                return new Socket();
            } catch (Exception aE) {
                return null;
            }
        }

    }

    /**
     * 发送查询结果数据到指定Handler
     */
    private void postResult(int what, Object obj) {
        if (this.handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = obj;
            this.handler.sendMessage(msg);
        }
    }

    /**
     * 与服务器交换数据
     */
    private String exchange() {
        // Returns only the first reply line, or null on socket failure, timeout, end of stream or
        // an empty line. The finally block closes the socket on every path, including the early
        // return.
        Socket socket = createSocket2();
        if (socket == null) {
            return null;
        }

        StringBuilder reuslt = new StringBuilder("");

        try {
            // The timeout is set before connecting, so readLine waits at most 20000 ms before a
            // SocketTimeoutException ends the exchange with null.
            socket.setSoTimeout(20000);
        } catch (SocketException ex) {
            return null;
        }

        try {
            socket.connect(new InetSocketAddress(host, this.port), 20000);

            BufferedReader line = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintStream pline = new PrintStream(socket.getOutputStream());

            // println ends the request with the platform line separator, and the reply is read up
            // to its first line break.
            pline.println(this.request);
            String temp = line.readLine();
            if (temp == null || temp.isEmpty()) {
                return null;
            } else {
                reuslt.append(temp);
            }
            line.close();
            pline.close();
            socket.close();
        } catch (IOException exx) {
            return null;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        return reuslt.toString();
    }

    /**
     * 设置消息handler
     */
    public ServerQueryThread setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * 设置结果数据类型
     */
    public ServerQueryThread setResultClass(Class resultClass) {
        this.resultClass = resultClass;
        return this;
    }

    /**
     * 设置请求JSON
     */
    public ServerQueryThread setRequest(String request) {
        this.request = request;
        return this;
    }

    /**
     * 线程开始运行
     */
    @Override
    public void run() {
        // This subclass was built with no Runnable target, so Thread.run does nothing here.
        super.run();

        try {

            String dataJson = this.exchange();

            SignedEnvelope.EnvelopeBody errBody;
            // TextUtils.isEmpty covers both the null and the empty string that exchange can
            // return.
            if (TextUtils.isEmpty(dataJson)) {
                errBody = new SignedEnvelope.EnvelopeBody();
                errBody.message = "网络通讯异常";
                errBody.code = "0X00100000";
                this.postResult(100000, errBody);
                return;
            }

            // 解析成业务对象和返回码
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // The reply is parsed twice: once as an envelope to read Data.code, then in full as
            // resultClass. The comparison is exact and case-sensitive.
            SignedEnvelope signedEnvelope = gson.fromJson(dataJson, SignedEnvelope.class);
            if ("0x00000000".equals(signedEnvelope.Data.code)) {
                // 返回业务数据
                this.postResult(100001, gson.fromJson(dataJson, this.resultClass));
            } else {
                this.postResult(100000, signedEnvelope.Data);
            }
        } catch (Exception ex) {
            SignedEnvelope.EnvelopeBody errBody;
            errBody = new SignedEnvelope.EnvelopeBody();
            errBody.message = "网络数据异常";
            errBody.code = "0X00110000";
            this.postResult(100000, errBody);
        }
    }
}
