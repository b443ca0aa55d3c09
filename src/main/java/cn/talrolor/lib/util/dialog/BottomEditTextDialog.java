/*
 * A centered, full-width dialog that shows a fixed block of formatted HTML text with cancel and OK
 * buttons. It reports which button was pressed to a BottomEditTextListener. onCreate inflates the
 * layout and wires the buttons. show() restyles the window after it appears. The dialog never
 * dismisses itself on a click, so closing it is up to the listener.
 */
package cn.talrolor.lib.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.talrolor.lib.util.R;

@Keep
public class BottomEditTextDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private String title;
    private TextView tv;

    private BottomEditTextListener listener;

    public BottomEditTextDialog(Context context, String title, BottomEditTextListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.listener = listener;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_bottom_ed);
        // Only outside touches are blocked; the back key can still cancel, because setCancelable
        // is left at its default.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        tv = (TextView) findViewById(R.id.tv);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
        findViewById(R.id.ok_bt).setOnClickListener(this);
        // The markup contains newlines and tabs for readability; both are stripped below before
        // Html.fromHtml renders it into styled spans.
        String s = "<p>\n" +
                "\t1,请输入<span style=\"color:#006600;\">要编</span><span style=\"color:#E56600;\">辑的内</span>容\n" +
                "</p>\n" +
                "<p>\n" +
                "\t<span style=\"background-color:#FF9900;\">2,请容</span>\n" +
                "</p>\n" +
                "<p>\n" +
                "\t<span><strong>3,请输入</strong></span>\n" +
                "</p>";
        s=s.replace("\n","");
        s=s.replace("\t","");
        tv.setText(Html.fromHtml(s));
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel reports false and OK reports true; other views are ignored.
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

    /**
     * Implementations get the dialog itself so they can dismiss it, since no click path here does.
     */
    public interface BottomEditTextListener {
        public void onResult(Dialog dialog, boolean isSure);
    }

    @Override
    public void show() {
        // super.show() runs first so the window and decor view exist before their attributes are
        // changed.
        super.show();
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.dialogStyle);
        // A ColorDrawable with color 0 is fully transparent, leaving only the layout's own
        // background visible.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Width fills the screen and height wraps the content; without applying these, the theme's
        // default dialog size would apply.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialogWindow.setAttributes(lp);
        dialogWindow.setAttributes(lp);
    }

}
