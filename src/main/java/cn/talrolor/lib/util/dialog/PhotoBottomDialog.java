/*
 * Shows a bottom sheet offering camera, photo and, when built with type 0, video options, and
 * reports the pick as a string to a PhotoSelectListener. The constructors store the listener and
 * an optional type; onCreate inflates the layout, lets an outside touch dismiss it and routes the
 * four buttons to onClick. Each option reports true with "camera", "photo" or "video" and leaves
 * the dialog open for the listener to close, while cancel dismisses it directly. show pins the
 * full-width window to the bottom with a light dim.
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
import android.widget.TextView;

import cn.talrolor.lib.util.R;

@Keep
public class PhotoBottomDialog extends Dialog implements View.OnClickListener {

    private TextView btn_camera,btn_photo,btn_cancel;
    private Context mContext;
    private PhotoSelectListener listener;
    private TextView tvTitle;
    private boolean isShowCancel = false;
    private boolean isCanBack = false;
    private String title;
    /**
     * Defaults to 1, which leaves the video option's visibility as the layout defines it; only 0
     * forces it visible.
     */
    int type = 1;

    public PhotoBottomDialog(int type, Context context, PhotoSelectListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.type = type;
        this.mContext = context;
        this.listener = listener;

    }

    public PhotoBottomDialog(Context context, PhotoSelectListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.listener = listener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_popupwindow);
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        // The video listener below is attached for every type, so visibility alone decides whether
        // that option can be tapped.
        if(type == 0){
            ((TextView) findViewById(R.id.btn_video)).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_photo).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_video).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_camera) {
            if (listener != null) {
                listener.onResult(this, true, "camera");
            }

        } else if (id == R.id.btn_photo) {
            if (listener != null) {
                listener.onResult(this, true, "photo");
            }
        } else if (id == R.id.btn_video) {
            if (listener != null) {
                listener.onResult(this, true, "video");
            }
        } else if (id == R.id.btn_cancel) {
            // Cancel closes the dialog without calling the listener, so callers get no result for
            // it.
            dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
        Window dialogWindow = getWindow();
        // Settings follow super.show() so they apply to the window already on screen: anchored to
        // the bottom, full width, content height.
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.dialogStyle);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Dim ranges from 0 (none) to 1 (opaque black); 0.32 darkens the screen behind to about a
        // third.
        dialogWindow.setDimAmount(0.32f);
        dialogWindow.setAttributes(lp);
    }

    /**
     * isOK is true for every callback this dialog makes; an outside touch or cancel produces none.
     */
    public interface PhotoSelectListener {
        void onResult(Dialog dialog, boolean isOK, String message);
    }
}
