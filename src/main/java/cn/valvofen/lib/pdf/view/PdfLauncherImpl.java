/*
 * Opens the PDF reader screen and passes title, file address, size and download address as the
 * extras DianJuPDFReaderActivity reads.
 */
package cn.valvofen.lib.pdf.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.valvofen.lib.pdf.callback.DetailCallback;

public class PdfLauncherImpl implements DetailCallback {

    @Override
    public void showDetail(String title, String url,String size,String downloadUrl) {
        // The top activity is preferred. With none, the application context is used, and starting
        // from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which is added below.
        Context context = ActivityStack.getInstance().currentActivity();
        if(context == null) {
            context = AppContextHolder.getContext();
        }

        Intent launchIntent = new Intent(context, DianJuPDFReaderActivity.class);
        launchIntent.putExtra("title", title);
        launchIntent.putExtra("url", url);
        launchIntent.putExtra("size", size);
        launchIntent.putExtra("down_url", downloadUrl);
        if(!(context instanceof Activity)) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(launchIntent);
    }
}
