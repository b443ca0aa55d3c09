/*
 * Two-button confirmation dialog. Its texts are set through chainable setters, and clicks on both
 * buttons go to one ConfirmListener.
 */
package com.webank.facelight.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.webank.facelight.R;

/**
 * 确认框: 标题、内容, 确定与取消两个按钮.
 */
public class ConfirmDialog extends Dialog {

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    private ConfirmListener listener;

    public ConfirmDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wbcf_dialog_confirm);
        // Back presses and outside taps do not close the dialog, and neither button dismisses it
        // by itself, so the listener must dismiss it.
        setCancelable(false);
        findViewById(R.id.wbcf_dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before a listener is set are ignored.
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        findViewById(R.id.wbcf_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Each setter returns this so calls can be chained. The views come from the layout set in the
     * constructor.
     */
    public ConfirmDialog setTitleText(String text) {
        ((TextView) findViewById(R.id.wbcf_dialog_title)).setText(text);
        return this;
    }

    public ConfirmDialog setContentText(String text) {
        ((TextView) findViewById(R.id.wbcf_dialog_content)).setText(text);
        return this;
    }

    public ConfirmDialog setPositiveText(String text) {
        ((TextView) findViewById(R.id.wbcf_dialog_sure)).setText(text);
        return this;
    }

    public ConfirmDialog setNegativeText(String text) {
        ((TextView) findViewById(R.id.wbcf_dialog_cancel)).setText(text);
        return this;
    }

    /**
     * Replaces any earlier listener; passing null silences both buttons.
     */
    public void setOnConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }
}
