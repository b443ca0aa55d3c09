/*
 * A centered hint dialog whose layout depends on whether a title was supplied. With no title it
 * shows large content text and an OK button. With a title it shows the title and smaller content
 * text and hides the OK button. Tapping OK dismisses the dialog and then notifies the
 * HintCenterListener. show() restyles the window as full width with a transparent background.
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
import cn.talrolor.lib.widget.textview.BlodTextview;

/**
 * @Des:提示dialog
 * 提示内容
 */
@Keep
public class HintCenterDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private Button ok_bt;
    private Button cancel_bt;
    private Button ok_bt2;
    private String content;
    private String title;


    private TextView content_big_tv;
    private TextView content_small_tv;
    private BlodTextview title_tv;


    private HintCenterListener listener;

    /**
     * With this constructor title stays null, which selects the large-text style in initView.
     */
    public HintCenterDialog(Context context, String content, HintCenterListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.listener = listener;
        this.content = content;
    }
    /**
     * A non-null title, even an empty one, selects the title-plus-small-text style.
     */
    public HintCenterDialog(Context context, String tile,String content, HintCenterListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.listener = listener;
        this.title = tile;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_hint_dialog);
        // Touching outside cannot close the dialog, but the back key can, because setCancelable
        // keeps its default.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        content_big_tv = (TextView) findViewById(R.id.content_big_tv);
        content_small_tv = (TextView) findViewById(R.id.content_small_tv);
        title_tv= (BlodTextview) findViewById(R.id.title_tv);

        ok_bt=(Button) findViewById(R.id.ok_bt);
        ok_bt.setOnClickListener(this);

        // The two styles swap which content view is visible. In the titled style the OK button is
        // GONE, so the only way to close is the back key or code calling dismiss().
        if (title==null){//大字的样式
            title_tv.setVisibility(View.GONE);
            content_big_tv.setVisibility(View.VISIBLE);
            content_small_tv.setVisibility(View.GONE);
            content_big_tv.setText(content);
            ok_bt.setVisibility(View.VISIBLE);
        }else {//标题+小字样式
            title_tv.setText(title);
            title_tv.setVisibility(View.VISIBLE);
            content_big_tv.setVisibility(View.GONE);
            content_small_tv.setVisibility(View.VISIBLE);
            content_small_tv.setText(content);
            ok_bt.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_bt) {
            // dismiss() runs before the listener, so the listener sees an already-closed dialog.
            // isSure is always false because there is only one button.
            dismiss();
            if (listener != null) {
                listener.onResult(this, false);
            }
        }

    }

    public interface HintCenterListener {
        public void onResult(Dialog dialog, boolean isSure);
    }

    @Override
    public void show() {
        // Unlike its sibling dialogs, no window animation is set here, so the theme's default
        // transition applies.
        super.show();
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Full width and wrap-content height; the transparent background set above lets the layout
        // draw its own frame.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialogWindow.setAttributes(lp);
    }

}
