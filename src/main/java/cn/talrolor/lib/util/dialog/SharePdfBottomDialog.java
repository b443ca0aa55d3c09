/*
 * Shows a bottom sheet for sharing a file, with its title and size on top, two share targets and
 * an optional cancel button, and reports the choice to a SharePdfResultListener. The single
 * constructor stores the title, size text and two flags; initView fills the labels and applies
 * isShowCancel, and onBackPressed applies isCanBack. "wx" and "qq" clicks report true and leave
 * the dialog open for the listener to close, while cancel dismisses directly with no callback. An
 * outside touch also dismisses it without a callback, even when the back key is blocked.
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
public class SharePdfBottomDialog extends Dialog implements View.OnClickListener {

    private LinearLayout lib_share_wx,lib_share_wx_shape,lib_share_qq,lib_share_copy;
    private Button lib_share_cancle;
    private Context mContext;
    private SharePdfResultListener listener;
    private boolean isShowCancel = false;
    private boolean isCanBack = false;
    private String title,file_size;

    /**
     * file_size is displayed as given, so the caller passes it already formatted, for example "2.3
     * MB".
     */
    public SharePdfBottomDialog(Context context, String title,String file_size, boolean isShowCancel, boolean isCanBack, SharePdfResultListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.listener = listener;
        this.file_size = file_size;
        this.title = title;
        this.isCanBack = isCanBack;
        this.isShowCancel = isShowCancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_utils_bottom_share);
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        TextView share_size = findViewById(R.id.lib_share_size);
        TextView share_title = findViewById(R.id.lib_share_title);
        // A fixed Chinese label meaning "file size:" is prefixed; with file_size "2.3 MB" the line
        // reads that label followed by 2.3 MB.
        share_size.setText("文件大小：" + file_size);
        share_title.setText(title);

        findViewById(R.id.lib_share_wx).setOnClickListener(this);
        findViewById(R.id.lib_share_qq).setOnClickListener(this);
        findViewById(R.id.lib_share_cancle).setOnClickListener(this);
        // With isShowCancel false the button is GONE and cannot be tapped, leaving a share target,
        // an outside touch or an allowed back press as ways out.
        findViewById(R.id.lib_share_cancle).setVisibility(isShowCancel ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // When isCanBack is false the back key is swallowed; otherwise the default handling
        // cancels the dialog.
        if (isCanBack) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lib_share_wx) {
            if (listener != null) {
                listener.onResult(this, true, "wx");
            }

        }  else if (id == R.id.lib_share_qq) {
            if (listener != null) {
                listener.onResult(this, true, "qq");
            }
        } else if (id == R.id.lib_share_cancle) {
            // Cancel dismisses without calling the listener, so only the two share targets produce
            // results.
            dismiss();
        }
    }

    @Override
    public void show() {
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
     * isOK is always true when this is called, with message "wx" or "qq".
     */
    public interface SharePdfResultListener {
        public void onResult(Dialog dialog, boolean isOK, String message);
    }
}
