/*
 * A centered, full-width dialog offering two choices, a personal row and a company row, plus a
 * close icon. The choice is reported to a CaCenterListener. onCreate inflates the layout and binds
 * the click targets, and show() restyles the window once it is visible. The option rows report
 * only to the listener and leave dismissal to it, while the close icon dismisses without notifying
 * it.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talrolor.lib.util.R;

@Keep
public class CaCenterDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private Button ok_bt;
    private Button cancel_bt;
    private String title;
    private String type;

    private TextView go_login_title;

    private CaCenterListener listener;

    public CaCenterDialog(Context context, String title, String type, CaCenterListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.listener = listener;
        this.title = title;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_go_ca_dialog);
        // Outside touches cannot cancel, but the back key still can, because setCancelable is not
        // changed.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        go_login_title = (TextView) findViewById(R.id.go_login_title);
        LinearLayout ll1 = (LinearLayout) findViewById(R.id.lib_personal_ca_ll);
        LinearLayout ll2 = (LinearLayout) findViewById(R.id.lib_company_ca_ll);

        ImageView close = (ImageView) findViewById(R.id.lib_close_iv);
        close.setOnClickListener(this);
        ll1.setOnClickListener(this);
        ll2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The company row maps to true and the personal row to false, so isSure here means
        // "company chosen" rather than a confirmation.
        if (id == R.id.lib_company_ca_ll) {
            if (listener != null) {
                listener.onResult(this, true);
            }
        } else if (id == R.id.lib_personal_ca_ll) {
            if (listener != null) {
                listener.onResult(this, false);
            }
        } else if (id == R.id.lib_close_iv) {
            // Closing goes straight to dismiss(), so the listener gets no result in this case.
            dismiss();
        }

    }

    public interface CaCenterListener {
        public void onResult(Dialog dialog, boolean isSure);
    }

    @Override
    public void show() {
        // The window only exists once super.show() has run, which is why styling follows it.
        super.show();
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.dialogStyle);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The window spans the full width with height wrapping the content; the transparent
        // background set above shows the layout's own shape.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialogWindow.setAttributes(lp);
    }

}
