/*
 * A full-screen, bottom-anchored dialog pages horizontally through a list of photos, showing one
 * photo per screen. onCreate inflates the layout and builds a horizontal RecyclerView with a
 * PagerSnapHelper that opens at the requested index. A scroll listener then reads the snapped page
 * to keep lastPosition, the "n/total" toolbar title and the right toolbar action's visibility in
 * step. The adapter is given the toolbar views, the list, the listener and the dialog itself.
 * show() changes the window only after super.show() has run.
 */
package cn.valvofen.lib.photo.easyphotos.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valvofen.lib.photo.R;
import cn.valvofen.lib.photo.easyphotos.models.album.entity.Photo;
import cn.valvofen.lib.photo.easyphotos.ui.adapter.PreviewAdapter;

import java.util.ArrayList;

@Keep
public class PhotoPreviewDialog extends Dialog implements View.OnClickListener {

    private RecyclerView preview_rv;
    private PreviewAdapter adapter;
    private Context mContext;
    private TextView btn_photo, btn_camera, btn_cancel, tvTitle;
    private ImageView layout_toolbar_iv_back;
    private TextView layout_toolbar_tv_title, layout_toolbar_tv_right;
    private RelativeLayout lib_personal_top_rl;

    private String title;
    private boolean isShowCancel = false, isCanBack = false;
    private PageChangeListener listener;
    private int lastPosition;

    /**
     * Here position is an index into dataList. lastPosition starts at the same value, so scroll
     * events that settle back on the opening page leave the title untouched.
     */
    public PhotoPreviewDialog(int position, Context context, ArrayList<Photo> dataList, PageChangeListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.selectedPhotoList = dataList;
        this.mContext = context;
        this.listener = listener;
        this.position = position;
        this.lastPosition=position;
    }

    /**
     * With this constructor the list starts empty and position stays 0, so the initial title reads
     * "1/0".
     */
    public PhotoPreviewDialog(Context context, String title, boolean isShowCancel, boolean isCanBack, PageChangeListener listener) {
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.listener = listener;
        this.title = title;
        this.isCanBack = isCanBack;
        this.isShowCancel = isShowCancel;
        this.selectedPhotoList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_photo_preview);
        // A tap outside the content cancels the dialog, in addition to the back icon.
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        layout_toolbar_tv_title = findViewById(R.id.layout_toolbar_tv_title);
        layout_toolbar_tv_right = findViewById(R.id.layout_toolbar_tv_right);
        layout_toolbar_iv_back = findViewById(R.id.layout_toolbar_iv_back);

        layout_toolbar_iv_back.setOnClickListener(this);
        layout_toolbar_tv_right.setOnClickListener(this);

        preview_rv = findViewById(R.id.preview_rv);
        linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        adapter = new PreviewAdapter(layout_toolbar_tv_title, layout_toolbar_tv_right, mContext, selectedPhotoList, preview_rv, listener,this);
        preview_rv.setLayoutManager(linearLayoutManager);
        preview_rv.setAdapter(adapter);
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(preview_rv);
        // The list jumps to the start page without animation. This needs the layout manager and
        // adapter attached first, which the lines above do.
        linearLayoutManager.scrollToPosition(position);

        preview_rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The snapped view can be null, for example when no item has been laid out yet or
                // the list is empty.
                View snap = snapHelper.findSnapView(linearLayoutManager);
                if (snap==null){
                    return;
                }
                int position = linearLayoutManager.getPosition(snap);
                // One swipe raises several state changes (dragging, settling, idle), and this
                // check skips the ones whose snapped page has not changed. For example, a swipe
                // from index 2 to 3 in a five-photo list sets lastPosition to 3 and the title to
                // "4/5".
                if (lastPosition==position){
                    return;
                }
                lastPosition=position;
                Log.d("当前张数",""+lastPosition);
                layout_toolbar_tv_title.setText((lastPosition+1) + "/" + selectedPhotoList.size());
                // The right toolbar action is hidden for photos whose name equals "本地" and shown
                // for any other name.
                if (selectedPhotoList.get(position).name.equals("本地")){
                    layout_toolbar_tv_right.setVisibility(View.GONE);
                }else {
                    layout_toolbar_tv_right.setVisibility(View.VISIBLE);
                }
            }
        });
        // This initial title comes from the constructor's start index; with position 0 and three
        // photos it reads "1/3".
        layout_toolbar_tv_title.setText((lastPosition+1) + "/" + selectedPhotoList.size());
    }


    LinearLayoutManager linearLayoutManager;
    SnapHelper snapHelper;
    ArrayList<Photo> selectedPhotoList;
    int position;
    public interface PageChangeListener {
        void onPageChanged(int position);
    }

    /**
     * Returns the last snapped page index, or the start index if no swipe has changed the page.
     */
    public int getLastPosition() {
        return lastPosition;
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is handled here, and it dismisses the dialog.
        if (v.getId() == R.id.layout_toolbar_iv_back) {
            dismiss();
        }
    }


    @Override
    public void show() {
        super.show();
        // The window is available once super.show() has created it, so these settings come after
        // that call.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogStyle);
        // Clearing the decor view's padding, together with MATCH_PARENT on both axes, lets the
        // content fill the screen edge to edge. A dim amount of 0.32 darkens whatever lies behind
        // the dialog.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setDimAmount(0.32f);
        window.setAttributes(attributes);
    }

}
