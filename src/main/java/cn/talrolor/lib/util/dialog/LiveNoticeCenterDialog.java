/*
 * A live-broadcast notice dialog that picks its layout and size from the activity's current
 * orientation. onCreate chooses the landscape or portrait layout, makes the dialog impossible to
 * cancel, and calls initView. initView sizes the landscape container, plays a short wobble
 * animation on the icon, and binds the title and OK button. show() gives the window a fraction of
 * the screen in landscape and full width in portrait. Results go to a LiveNoticeListener together
 * with the bidMenu string passed to the constructor.
 */
package cn.talrolor.lib.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talrolor.lib.util.R;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.system.DevicesUtils;

/**
 * @Des:直播通知
 */
@Keep
public class LiveNoticeCenterDialog extends Dialog implements View.OnClickListener {
    /**
     * Declared as Activity rather than Context because the current orientation is read from its
     * resources.
     */
    private Activity mContext;
    private Button ok_bt;
    private Button cancel_bt;
    private String title;

    private TextView go_login_title;
    private LinearLayout lib_live_heng_ll;
    /**
     * Stored unchanged and handed back with every result, so the caller can tell which notice was
     * answered.
     */
    String bidMenu;

    private LiveNoticeListener listener;

    public LiveNoticeCenterDialog(Activity context, String title, String bidMenu, LiveNoticeListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.listener = listener;
        this.title = title;
        this.bidMenu = bidMenu;
    }

    /**
     * Repeats onCreate's layout selection and setup, so calling it re-inflates the content for the
     * current orientation and binds the views again.
     */
    public void setPrams(){
        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){//横屏
            setContentView(R.layout.lib_live_heng_dialog);
        }else {
            setContentView(R.layout.lib_live_dialog);
        }
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){//横屏
            setContentView(R.layout.lib_live_heng_dialog);
        }else {
            setContentView(R.layout.lib_live_dialog);
        }
        setCanceledOnTouchOutside(false);
        // Neither the back key nor an outside touch can close this dialog; only code acting on a
        // result can.
        setCancelable(false);
        initView();
    }

    private void initView() {
        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){//横屏
            lib_live_heng_ll = (LinearLayout) findViewById(R.id.lib_live_heng_ll);
            // The cast assumes the container's parent is a FrameLayout. The 290dp width is
            // converted to pixels and written into the existing params object.
            FrameLayout.LayoutParams linearParams =(FrameLayout.LayoutParams) lib_live_heng_ll.getLayoutParams();
            if (linearParams!=null){
                int screenWidth = DevicesUtils.dp2px(AppContextHolder.getContext(), 290f);//像素宽高
                linearParams.width= screenWidth;
            }
        }

        ImageView lib_live_icon = (ImageView) findViewById(R.id.lib_live_icon);
        // The icon rotates about its center between 0 and 15 degrees. CycleInterpolator(1) maps
        // progress through one sine period, so over 300ms the angle runs 0, +15, 0, -15, 0 and
        // ends where it started.
        RotateAnimation animation =new RotateAnimation(0, 15, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new CycleInterpolator(1));
        animation.setDuration(300);

        lib_live_icon.setAnimation(animation);
        animation.start();



        go_login_title = (TextView) findViewById(R.id.go_login_title);
        findViewById(R.id.ok_bt).setOnClickListener(this);
        go_login_title.setText(title);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel reports false and OK reports true, and both pass bidMenu back unchanged.
        if (id == R.id.cancel_bt) {
            if (listener != null) {
                listener.onResult(this, false,bidMenu);
            }
        } else if (id == R.id.ok_bt) {
            if (listener != null) {
                listener.onResult(this, true,bidMenu);
            }
        }

    }

    public interface LiveNoticeListener {
        public void onResult(Dialog dialog, boolean isSure, String bidMenu);
    }

    @Override
    public void show() {
        // Window changes follow super.show() because the window is ready only then.
        super.show();
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.dialogStyle);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // Screen size in pixels, fetched through the application context.
        int screenwidth = DevicesUtils.getScreenWidth(AppContextHolder.getContext());//像素宽高
        int screenHeight = DevicesUtils.getScreenHeight(AppContextHolder.getContext());//像素宽高

        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){//横屏
            // Integer division happens before multiplying. For example, a 1920x1080 landscape
            // screen gives 1920/5=384, times 3 is 1152 wide, and 1080/3=360, times 2 is 720 high.
            lp.width = screenwidth/5*3;
            lp.height =  screenHeight/3*2;
        }else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        dialogWindow.setAttributes(lp);
    }

}
