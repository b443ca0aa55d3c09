/*
 * Shows a bottom share sheet with four share targets and a cancel button, each reported to a
 * ShareResultListener as a string key. onCreate inflates the layout, lets an outside touch dismiss
 * the dialog and routes all five buttons to onClick, which maps the clicked view id to a key.
 * "wx", "wx_shape" and "qq" report isOK true, while "copy" and "cancle" report false, so the flag
 * separates share targets from the other two actions. No click dismisses the dialog, cancel
 * included; the listener receives the instance to close it. show pins the full-width window to the
 * bottom after display.
 */
package cn.talrolor.lib.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talrolor.lib.util.R;

@Keep
public class ShareBottomDialog extends Dialog implements View.OnClickListener {

    private LinearLayout lib_share_wx,lib_share_wx_shape,lib_share_qq,lib_share_copy;
    private Button lib_share_cancle;
    private Context mContext;
    private ShareResultListener listener;
    private TextView tvTitle;
    private boolean isShowCancel = false;
    private boolean isCanBack = false;
    private String title;

    public ShareBottomDialog(Context context, ShareResultListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.listener = listener;
    }

    public ShareBottomDialog(Context context, String title, boolean isShowCancel, boolean isCanBack, ShareResultListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.listener = listener;
        this.title = title;
        this.isCanBack = isCanBack;
        this.isShowCancel = isShowCancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_utils_bottom_popupwindow);
        // An outside touch closes the dialog without a callback, so the listener cannot count on a
        // "cancle" result for every close.
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        findViewById(R.id.lib_share_wx).setOnClickListener(this);
        findViewById(R.id.lib_share_wx_shape).setOnClickListener(this);
        findViewById(R.id.lib_share_qq).setOnClickListener(this);
        findViewById(R.id.lib_share_copy).setOnClickListener(this);
        findViewById(R.id.lib_share_cancle).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each branch checks for a null listener, so a dialog built without one shows but ignores
        // every click.
        int id = v.getId();
        if (id == R.id.lib_share_wx) {
            if (listener != null) {
                listener.onResult(this, true, "wx");
            }

        } else if (id == R.id.lib_share_wx_shape) {
            if (listener != null) {
                listener.onResult(this, true, "wx_shape");
            }

        } else if (id == R.id.lib_share_qq) {
            if (listener != null) {
                listener.onResult(this, true, "qq");
            }
        } else if (id == R.id.lib_share_copy) {
            if (listener != null) {
                // Copy is reported with isOK false, grouping it with cancel rather than with the
                // share targets.
                listener.onResult(this, false, "copy");
            }
        } else if (id == R.id.lib_share_cancle) {
            // Cancel is only reported here; the dialog stays on screen until the listener
            // dismisses it.
            if (listener != null) {
                listener.onResult(this, false, "cancle");
            }
        }
    }

    @Override
    public void show() {
        // Window settings follow super.show() so they act on the shown window: bottom gravity,
        // full width, content height.
        super.show();
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.dialogStyle);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    /**
     * message is one of "wx", "wx_shape", "qq", "copy" or "cancle"; isOK is true only for the
     * first three.
     */
    public interface ShareResultListener {
        public void onResult(Dialog dialog, boolean isOK, String message);
    }
}
