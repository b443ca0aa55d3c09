/*
 * Shows a centered, non-cancelable message dialog with a title, optional content text and one OK
 * button, and hands the caller's errorNum back when OK is pressed. The constructor stores the
 * three strings and the listener; onCreate inflates the layout, blocks the back key and outside
 * touches, then initView fills the text. Content is hidden when errorNum is "1". The OK click does
 * not dismiss the dialog; the listener receives the dialog and errorNum to close it and decide
 * what follows.
 */
package cn.talrolor.lib.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.talrolor.lib.util.R;

@Keep
public class VerifyPersonalCenterDialog extends Dialog implements View.OnClickListener{
    private Context mContext;
    private VerifyResultListener listener;
    private String title,content,errorNum;

    public VerifyPersonalCenterDialog(Context context, String title, String content,String errorNum,VerifyResultListener listener){
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.listener = listener;
        this.title  = title;
        this.content  = content;
        this.errorNum  = errorNum;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_verify_result_dialog);
        setCanceledOnTouchOutside(false);
        // With both flags off, the OK button is the only way to trigger an end, and only through
        // the listener.
        setCancelable(false);
        initView();

    }

    private void  initView(){
        TextView lib_verify_dialog_title = findViewById(R.id.lib_verify_dialog_title);
        TextView lib_verify_dialog_content = findViewById(R.id.lib_verify_dialog_content);
        Button lib_verify_ok = findViewById(R.id.lib_verify_dialog_ok);
        lib_verify_ok.setOnClickListener(this);
        lib_verify_dialog_title.setText(title);

        // errorNum must be non-null because equals is called on it during onCreate; only exactly
        // "1" hides the content, so "01" or " 1" leave it shown.
        if(errorNum.equals("1")){
            lib_verify_dialog_content.setVisibility(View.GONE);
        }
        // Text is set even when the view is hidden, so the content is ready if its visibility is
        // changed later.
        lib_verify_dialog_content.setText(content);

    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lib_verify_dialog_ok) {
            if(listener!=null){
                // errorNum rather than the content is passed back, so the listener can branch on
                // the same code that chose the layout.
                listener.onResult(this,errorNum);

            }
        }
    }
    @Override
    public void show() {
        super.show();
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);

        // Color value 0 is fully transparent, leaving only the layout's own background visible.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));

        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Applied after super.show() so the displayed window takes full width and the content's
        // height.
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setAttributes(lp);
    }
    public interface VerifyResultListener{
        void onResult(Dialog dialog,String msg);
    }
}
