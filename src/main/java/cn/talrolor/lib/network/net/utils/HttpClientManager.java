/*
 * Holds one shared OkHttpClient, built from a caller's builder with the socket factory and trust
 * manager returned by SslConfigFactory, and checks device connectivity. initClient must run before
 * getClient, which returns null until then. Both methods are synchronized on the class.
 */
package cn.talrolor.lib.network.net.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.talrolor.lib.network.net.ssl.SslConfigFactory;

import okhttp3.OkHttpClient;

public class HttpClientManager
{
    protected static OkHttpClient client;

    public static synchronized void initClient(OkHttpClient.Builder builder) {
        SslConfigFactory.SslConfig sslConfig = SslConfigFactory.create(null, null, null);

        // The caller's builder is changed in place before it is built, so reusing that builder
        // later carries this SSL setup with it.
        builder.sslSocketFactory(sslConfig.sslSocketFactory, sslConfig.trustManager);
        client = builder.build();
    }

    public static synchronized OkHttpClient getClient() {
        return client;
    }

    public static boolean isNetworkAvailable(Context context) {
        // Returns true when either the mobile or the Wi-Fi network is connected or connecting.
        // Other network types, or a missing ConnectivityManager, give false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wiFiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if ((mobileNetworkInfo != null && mobileNetworkInfo.isConnectedOrConnecting())
                    || (wiFiNetworkInfo != null && wiFiNetworkInfo.isConnectedOrConnecting())) {
                return true;
            }
        }

        return false;
    }
}
