/*
 * A centered, full-width confirmation dialog showing a caller-supplied title with cancel and OK
 * buttons. It uses the same go-login layout as LoginCenterDialog. onCreate inflates the layout and
 * wires the buttons, and each click is reported to a LoadingListener as false or true. show()
 * restyles the window after it appears, and the dialog never dismisses itself.
 */
package cn.talrolor.lib.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.talrolor.lib.util.R;

@Keep
public class LoadingDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private Button ok_bt;
    private Button cancel_bt;
    private String title;

    private TextView go_login_title;

    private LoadingListener listener;

    public LoadingDialog(Context context, String title, LoadingListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.listener = listener;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_go_login_dialog);
        // Only outside touches are blocked; the back key can still cancel, because setCancelable
        // is untouched.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        go_login_title = (TextView) findViewById(R.id.go_login_title);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
        findViewById(R.id.ok_bt).setOnClickListener(this);
        // A null title simply leaves the text view empty; no default text is supplied.
        go_login_title.setText(title);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel maps to false and OK to true; the listener must dismiss the dialog itself.
        if (id == R.id.cancel_bt) {
            if (listener != null) {
                listener.onResult(this, false);
            }
        } else if (id == R.id.ok_bt) {
            if (listener != null) {
                listener.onResult(this, true);
            }
        }

    }

    public interface LoadingListener {
        public void onResult(Dialog dialog, boolean isSure);
    }

    @Override
    public void show() {
        // super.show() must come first so getWindow() returns a window with a decor view to style.
        super.show();
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.dialogStyle);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Full width, wrap-content height, on the transparent background set above.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialogWindow.setAttributes(lp);
        dialogWindow.setAttributes(lp);
    }

}
