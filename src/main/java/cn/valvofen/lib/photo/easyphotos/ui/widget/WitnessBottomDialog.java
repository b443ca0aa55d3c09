/*
 * Shows a list of string options as a full-width sheet along the bottom of the screen. The
 * constructor stores the options, the activity used as the list's context and the listener.
 * onCreate builds the RecyclerView with a TitleAdpter and wires the option and cancel taps. show
 * then places and sizes the window once the dialog is on screen.
 */
package cn.valvofen.lib.photo.easyphotos.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.valvofen.lib.photo.R;
import cn.valvofen.lib.photo.adapter.TitleAdpter;

import java.util.List;

/**
 * 底部选项列表: a tap on an option hands its text to the listener and closes the sheet; cancel
 * and an outside tap close it without a callback.
 */
public class WitnessBottomDialog extends Dialog {
    private final List<String> options;
    private final Activity activity;
    private final OnOptionSelectedListener listener;

    public WitnessBottomDialog(List<String> options, Activity activity, OnOptionSelectedListener listener) {
        // Theme_Light_Dialog supplies the base style; the bottom gravity, animation and full width
        // are applied later in show.
        super(activity, R.style.Theme_Light_Dialog);
        this.options = options;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_witness_bottom);
        setCanceledOnTouchOutside(true);
        RecyclerView list = findViewById(R.id.witness_option_rv);
        list.setLayoutManager(new LinearLayoutManager(activity));
        TitleAdpter adapter = new TitleAdpter(activity, options);
        adapter.setOnItemClickListener(new TitleAdpter.OnTitleItemClickListener() {
            @Override
            public void onItemClick(View view, int position, TitleAdpter.BidHolder holerView, List<String> data) {
                // The listener receives the text from the adapter's list at the tapped position,
                // and is called before the sheet is dismissed.
                listener.onOptionSelected(data.get(position));
                dismiss();
            }
        });
        list.setAdapter(adapter);
        findViewById(R.id.witness_option_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        // Window attributes are set after super.show(). The first show also runs onCreate, so the
        // content already exists when the window is adjusted.
        super.show();
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogStyle);
        // Clearing the decor view's padding lets the MATCH_PARENT width reach both screen edges,
        // with no inset from the theme's background.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * 选中回调
     */
    public interface OnOptionSelectedListener {
        void onOptionSelected(String content);
    }
}
