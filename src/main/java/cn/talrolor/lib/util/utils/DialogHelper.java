/*
 * Builds and shows a one-button alert dialog on the activity returned by ActivityStack, then
 * resizes and centres its window. The type argument picks one of two inflated layouts. In both
 * layouts the ok_bt view is the one wired to dismiss the dialog. A single shared instance is
 * handed out through getInstance.
 */
package cn.talrolor.lib.util.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talrolor.lib.util.R;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.system.DevicesUtils;

public class DialogHelper {
    /**
     * Created eagerly; the class has no instance fields, so sharing it carries nothing from one
     * call to the next.
     */
    private static final DialogHelper INSTANCE = new DialogHelper();

    private DialogHelper() {

    }

    public static DialogHelper getInstance() {
        return INSTANCE;
    }

    /**
     * type must be non-null because equals is called on it. "0" selects yiti_dialog with a fixed
     * computed height. Any other value selects show_dialog, fills in the title and content, and
     * leaves the height to wrap content.
     */
    public void showDialog(String title,String content,String type) {
        Activity activity = ActivityStack.getInstance().currentActivity();
        LayoutInflater inflater;
        AlertDialog.Builder builder;
        int screenWidth = DevicesUtils.getScreenWidth(AppContextHolder.getContext());//屏幕的宽度
        int screenHeight = DevicesUtils.getScreenHeight(AppContextHolder.getContext());//屏幕的高度
        TextView ok;
        if (type.equals("0")){
            inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.yiti_dialog, null);
            builder = new AlertDialog.Builder(activity);
            builder.setView(view);
            ok = (TextView)view.findViewById(R.id.ok_bt);
        }else {
            inflater = activity.getLayoutInflater();
            LinearLayout view= (LinearLayout)inflater.inflate(R. layout.show_dialog, null);
            builder = new AlertDialog.Builder(activity);
            builder.setView(view);
            ok = (TextView) view.findViewById(R.id.ok_bt);
            TextView cancel = (TextView)view.findViewById(R.id.ok_cancle);
            TextView fengge = (TextView)view.findViewById(R.id.view);
            TextView content_tv = (TextView)view.findViewById(R.id.login_out_content);
            TextView tv_title = (TextView)view.findViewById(R.id.lib_dialog_top_title);
            if (type.equals("0")){
                fengge.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                tv_title.setVisibility(View.GONE);
                ok.setText("我知道了");
                content_tv.setText(content);
            }else {
                fengge.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                tv_title.setVisibility(View.VISIBLE);
                ok.setText("我知道了");
                content_tv.setText(content);
                tv_title.setText(title);
            }
        }

        // The window is adjusted after show(), once the dialog exists. A ColorDrawable of 0 is
        // fully transparent, and zero decor padding lets the custom layout reach the window edges.
        final AlertDialog dialog = builder.show();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.getDecorView().setPadding(0, 0, 0, 0);
        // Integer division truncates before multiplying: a 1080 px wide, 1920 px tall screen gives
        // width 120 * 7 = 840 and height 274 * 3 + 80 = 902.
        int width = (screenWidth / 9) * 7;
        int height = (screenHeight / 7 * 3) + 80;
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        if (type.equals("0")){
            params.height = height;
        }else {
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        window.setAttributes(params);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
