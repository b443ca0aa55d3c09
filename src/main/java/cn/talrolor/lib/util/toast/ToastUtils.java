/*
 * Shows a short or long toast from any thread: the context is reduced to an application context,
 * or the held app context when none is passed, and the toast is posted through
 * ThreadUtils.runOnUiThread. The other show and showToast overloads and showMessage only forward
 * to the three-argument show.
 */
package cn.talrolor.lib.util.toast;

import android.content.Context;
import android.widget.Toast;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.utils.ThreadUtils;

/**
 * Toast 提示, 可在任意线程调用; context 为空时用应用上下文.
 */
public class ToastUtils {

    public static void show(Context context, final String message, final boolean longDuration) {
        final Context ctx = context != null ? context.getApplicationContext() : AppContextHolder.getContext();
        // No usable context: the message is dropped without a toast.
        if (ctx == null) {
            return;
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void show(Context context, String message) {
        show(context, message, false);
    }

    public static void showToast(Context context, String message, boolean longDuration) {
        show(context, message, longDuration);
    }

    public static void showToast(Context context, String message) {
        show(context, message, false);
    }

    public static void showMessage(Context context, String message) {
        show(context, message, false);
    }
}
