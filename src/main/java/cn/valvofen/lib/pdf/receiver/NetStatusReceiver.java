/*
 * Turns each connectivity broadcast into one available-or-not flag from isAvailable and passes it
 * to the listener set through setNetStateListener. The static check can also be called without a
 * receiver instance.
 */
package cn.valvofen.lib.pdf.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Keep;

/**
 * 监听网络状态监听类
 */
@Keep
public class NetStatusReceiver extends BroadcastReceiver {
    /**
     * Null until setNetStateListener is called, and broadcasts that arrive before then are
     * dropped.
     */
    private NetStateListener mINetStatusListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isNetAvailable = isAvailable(context);
        if (mINetStatusListener != null) {
            mINetStatusListener.onNetStatusChanged(isNetAvailable);
        }
    }

    public void setNetStateListener(NetStateListener listener) {
        mINetStatusListener = listener;
    }

    /**
     * 判断当前网是否可用
     */
    public static boolean isAvailable(Context context) {
        boolean connected = false;

        // Only the mobile and Wi-Fi entries are consulted. A null manager, or both entries null,
        // leaves the result false. A network that is still connecting already counts as available.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo mobileNet = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNet = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if ((mobileNet != null && mobileNet.isConnectedOrConnecting())
                    || (wifiNet != null && wifiNet.isConnectedOrConnecting())) {
                connected = true;
            }
        }

        return connected;
    }

    /**
     * 网络状态改变监听
     */
    public interface NetStateListener {
        /**
         * 网络状态改变回调
         *
         * @param isNetAvailable true表示网络有效，false无效
         */
        void onNetStatusChanged(boolean isNetAvailable);
    }
}
