package tbs;

import android.content.Context;

import com.tencent.smtt.sdk.TbsDownloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the Tencent X5 (TBS) core download server, which can't be had: a Robolectric shadow of
 * TbsDownloader (robolectric.properties instruments com.tencent.smtt.sdk and names this class in shadows),
 * so QbSdk.initX5Environment asks no server and downloads no core. The X5 WebView then runs on the system
 * WebView, as it does on a device without the core.
 */
@Implements(TbsDownloader.class)
public class TbsCoreDownload {

    @Implementation
    protected static boolean needDownload(Context context, boolean a, boolean b, boolean c,
                                          TbsDownloader.TbsDownloaderCallback callback) {
        return false;
    }

    @Implementation
    protected static void startDownload(Context context, boolean foreground) {
    }
}
