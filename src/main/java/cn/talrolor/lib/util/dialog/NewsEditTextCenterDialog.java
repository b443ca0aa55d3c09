/*
 * Shows a centered, non-cancelable dialog with a text field and OK and cancel buttons, and reports
 * the choice to a NewsEditResultListener. The constructor stores the context and listener,
 * onCreate inflates the layout and routes both buttons to onClick, and show sizes the window once
 * it is displayed. Cancel reports false with an empty string, while OK reports true with the typed
 * text only when that text is not empty. The dialog never dismisses itself, so the listener
 * receives the instance and closes it.
 */
package cn.talrolor.lib.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.talrolor.lib.util.R;
import cn.talrolor.lib.util.text.StringUtils2;

@Keep
public class NewsEditTextCenterDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private Button ok_bt,cancel_bt;
    private TextView lib_news_hint;
    private EditText lib_news_ed;
    private NewsEditResultListener listener;
    private String title;

    public NewsEditTextCenterDialog(Context context, String title, NewsEditResultListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.listener = listener;
        this.title  = title;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_news_add_window);
        // With both flags off, only the two buttons can end the dialog; neither a touch outside
        // nor the back key closes it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
    }

    private void initView() {
        lib_news_ed = findViewById(R.id.lib_news_ed);
        lib_news_hint = findViewById(R.id.lib_news_hint);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
        findViewById(R.id.ok_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The text is read on every click, including cancel, where it is then ignored in favour of
        // "".
        String news_str = lib_news_ed. getText().toString();
        if (id == R.id.cancel_bt) {
            if (listener != null) {
                listener.onResult(this, false, "");
            }
        } else if (id == R.id.ok_bt) {
            // Resources come from the constructor's context and are needed only to load the error
            // background below.
            Resources r = mContext.getResources();
            // Empty input: show the hint and mark the field instead of returning
            if(StringUtils2.isEmpty(news_str)){
                lib_news_hint.setVisibility(View.VISIBLE);
                lib_news_ed.setBackground(r.getDrawable(R.drawable.lib_utils_news_ed_null_bg));
            }else{
                if (listener != null) {
                    listener.onResult(this, true, news_str);
                }

            }
        }
    }

    @Override
    public void show() {
        // Window changes run after super.show() so they act on the window just displayed: full
        // screen width, height following the content.
        super.show();
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.dialogStyle);
        // Color value 0 is fully transparent, so only the layout's own background is drawn.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setAttributes(lp);
    }


    /**
     * isOK separates OK from cancel; message holds the non-empty text on OK and "" on cancel.
     */
    public interface NewsEditResultListener {
        public void onResult(Dialog dialog, boolean isOK, String message);
    }
}
