/*
 * Shows one witness record screen: a JSON intent extra is parsed into a WitnessBean, and the
 * record's status picks either a read-only layout or an editable form. The screen also lists the
 * record's bid sections and keeps a three-column grid of photos and videos. The photos list is the
 * single source for that grid: the camera, album picker and video screens append to it through
 * onActivityResult, delete taps and the preview callback remove from it, and every change calls
 * loadPhotoGrid to rebuild the display copy and its adapter. Text watchers and the two option
 * dialogs call refreshSubmitState, which enables save and submit only when every required field is
 * filled. Save, submit and delete show a toast and close pages; save and submit also finish
 * stacked pages whose type extra matches "bidChoose".
 */
package cn.valvofen.lib.photo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talrolor.lib.permission.PermissionCallbackAdapter;
import cn.talrolor.lib.permission.PermissionRequester;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.utils.ThreadUtils;
import cn.talrolor.lib.util.dialog.LoginCenterDialog;
import cn.talrolor.lib.util.dialog.PhotoBottomDialog;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.util.utils.DialogHelper;
import cn.talrolor.lib.util.utils.EnvConfigLoader;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.widget.loading.LoadingView;
import cn.talrolor.lib.widget.textview.BlodTextview;
import cn.valvofen.lib.photo.R;
import cn.valvofen.lib.photo.adapter.MoreBidAdpter;
import cn.valvofen.lib.photo.adapter.PhotoAdpter;
import cn.valvofen.lib.photo.easyphotos.EasyPhotos;
import cn.valvofen.lib.photo.easyphotos.models.album.entity.Photo;
import cn.valvofen.lib.photo.easyphotos.ui.PhotoPreviewDialog;
import cn.valvofen.lib.photo.easyphotos.ui.widget.WitnessBottomDialog;
import cn.valvofen.lib.photo.model.WitnessBean;
import cn.valvofen.lib.photo.picker.GlideImageLoader;
import cn.valvofen.lib.photo.picker.SelectPictureCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WitnessPhotoActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult switches on. A launch must pass the code whose branch
     * reads its result; for example, the album picker starts with REQUEST_CODE_PHOTO, so its
     * result reaches the branch that reads the EasyPhotos extras.
     */
    private static final int REQUEST_CODE_CAMERA = 100;
    private static final int REQUEST_CODE_PHOTO = 101;
    private static final int REQUEST_CODE_RESERVED_102 = 102;
    private static final int REQUEST_CODE_RESERVED_103 = 103;
    private static final int REQUEST_CODE_RESERVED_104 = 104;
    private static final int REQUEST_CODE_RESERVED_55 = 55;
    private static final int REQUEST_CODE_VIDEO = 105;
    /**
     * Static and weak, so the registered callback is shared by every instance and is not kept
     * alive by this class. getCallback yields null once it has been collected or if none was set.
     */
    private static WeakReference<SelectPictureCallback> callbackRef = new WeakReference<>(null);
    private EditText contentEditText;
    private TextView sizeTv;
    /**
     * At most one preview dialog is kept; the grid's click handler cancels the previous one before
     * it opens a new one.
     */
    PhotoPreviewDialog previewDialog;
    private File cameraFile;
    private File photoFile;
    private BlodTextview titleTv;
    private TextView rightTv;
    private RelativeLayout personalTopLayout;

    /**
     * photos holds the real media entries. displayPhotos is rebuilt from it on every grid load and
     * may end with an extra "添加" (add) tile, so adapter positions match photos positions for every
     * tile except that last one.
     */
    private ArrayList<Photo> photos = new ArrayList<>();
    private ArrayList<Photo> displayPhotos = new ArrayList<>();

    PhotoAdpter photoAdapter;
    private TextView deleteTv;
    private TextView saveTv;
    private TextView submitTv;
    private String pickType;
    WitnessBean witnessBean;
    List<WitnessBean.BidListBean> bidList = new ArrayList<>();
    private TextView moreTv;
    private MoreBidAdpter moreAdapter;
    private RecyclerView moreRecyclerView;
    private LoadingView loadingView;
    private TextView questionTv;
    private TextView questionTypeTv;
    private ImageView backIv;
    private RelativeLayout statusTopLayout;
    private LinearLayout writeLayout;
    private EditText titleEditText;
    private TextView infoTitleTv;
    private TextView infoLinkTv;
    private TextView infoRemarkTv;
    private TextView departmentTv;

    private RecyclerView photoRecyclerView;
    private LinearLayout readLayout;
    private TextView questionTimeTv;
    private LinearLayout feedLayout;
    private TextView bmTitleTv;
    private LinearLayout bottomLayout;
    private TextView hjTv;
    private TextView bottomView;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the shared callback for all later instances; the old reference is simply dropped.
     */
    public static void setCallback(SelectPictureCallback callback) {
        callbackRef = new WeakReference<>(callback);
    }

    /**
     * setupWindow runs before setContentView, and initViews must run before initData, because
     * initData writes to the view fields that initViews assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicesUtils.setupWindow(this);
        setContentView(R.layout.activity_witness_photo);

        initViews();
        initData();
    }


    /**
     * Looks up every view and wires clicks to onClick. It ends with refreshSubmitState, which
     * needs titleEditText, contentEditText, hjTv, departmentTv, submitTv and saveTv all assigned,
     * so that call must stay after the lookups.
     */
    private void initViews() {
        statusTopLayout = (RelativeLayout) findViewById(R.id.status_top_rl);
        backIv = (ImageView) findViewById(R.id.layout_toolbar_iv_back);
        backIv.setOnClickListener(this);
        titleTv = (BlodTextview) findViewById(R.id.layout_toolbar_tv_title);
        titleTv.setOnClickListener(this);
        rightTv = (TextView) findViewById(R.id.layout_toolbar_tv_right);
        rightTv.setOnClickListener(this);
        personalTopLayout = (RelativeLayout) findViewById(R.id.lib_personal_top_rl);

        moreTv = (TextView) findViewById(R.id.more_tv);
        moreTv.setOnClickListener(this);
        photoRecyclerView = (RecyclerView) findViewById(R.id.photo_rv);
        moreRecyclerView = (RecyclerView) findViewById(R.id.more_rv);
        loadingView = (LoadingView) findViewById(R.id.lib_loading);
        questionTv = (TextView) findViewById(R.id.lib_question_tv);
        questionTv.setOnClickListener(this);
        questionTimeTv = (TextView) findViewById(R.id.lib_question_time_tv);
        questionTypeTv = (TextView) findViewById(R.id.lib_question_type);
        questionTypeTv.setOnClickListener(this);
        hjTv = (TextView) findViewById(R.id.lib_witness_hj_tv);
        hjTv.setOnClickListener(this);
        titleEditText = (EditText) findViewById(R.id.lib_wintness_title_ed);

        contentEditText = (EditText) findViewById(R.id.lib_wintness_ed);
        sizeTv = (TextView) findViewById(R.id.lib_ed_size_tv);
        writeLayout = (LinearLayout) findViewById(R.id.write_ll);
        writeLayout.setOnClickListener(this);
        infoTitleTv = (TextView) findViewById(R.id.lib_witness_info_title_tv);
        infoTitleTv.setOnClickListener(this);
        bmTitleTv = (TextView) findViewById(R.id.lib_witness_bm_title_tv);
        infoLinkTv = (TextView) findViewById(R.id.lib_witness_info_link_tv);
        infoLinkTv.setOnClickListener(this);
        infoRemarkTv = (TextView) findViewById(R.id.lib_witness_info_remark_tv);
        infoRemarkTv.setOnClickListener(this);

        readLayout = (LinearLayout) findViewById(R.id.read_ll);
        feedLayout = (LinearLayout) findViewById(R.id.feed_ll);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_ll);

        readLayout.setOnClickListener(this);
        departmentTv = (TextView) findViewById(R.id.lib_witness_bm_tv);
        departmentTv.setOnClickListener(this);
        deleteTv = (TextView) findViewById(R.id.lib_wintness_del_tv);
        deleteTv.setOnClickListener(this);
        saveTv = (TextView) findViewById(R.id.lib_wintness_save_tv);
        saveTv.setOnClickListener(this);
        submitTv = (TextView) findViewById(R.id.lib_wintness_submit_tv);
        bottomView = (TextView) findViewById(R.id.bottom_view);
        submitTv.setOnClickListener(this);

        // Only the content box gets a visible "n/500" counter; the title box passes null. Both
        // watchers still re-run refreshSubmitState on every edit.
        bindCharCounter(contentEditText, sizeTv);
        bindCharCounter(titleEditText, null);

        refreshSubmitState();
    }

    /**
     * Fills the screen from the "json" extra. Any exception, such as a parse failure, ends setup
     * at the point where it happens and is only printed, so later steps such as the bid list and
     * the photo grid are then skipped.
     */
    private void initData() {

        try {
            String intentData = getIntent().getStringExtra("json");
            Log.d("前端传递的数据", intentData);
            witnessBean = JsonUtils.parseObject(intentData, WitnessBean.class);
            // A non-blank status means an existing record; blank or null means a new, empty form.
            // Statuses other than the three compared below only make the header visible and put
            // the raw status text in the badge.
            if (witnessBean.getRecordStatus() != null && !StringUtils2.isBlank(witnessBean.getRecordStatus())) {
                statusTopLayout.setVisibility(View.VISIBLE);
                String recordStatus = witnessBean.getRecordStatus();
                // "已提交" (submitted): read-only view with a green badge, no bottom buttons and no
                // feedback block; the info lines are fixed text apart from the title and time.
                if (recordStatus.equals("已提交")) {
                    questionTypeTv.setBackgroundResource(R.drawable.bg_squestion_green);
                    readLayout.setVisibility(View.VISIBLE);
                    writeLayout.setVisibility(View.GONE);
                    bmTitleTv.setText("监管部门：住房和城乡建设局");
                    infoLinkTv.setText("见证环节：开标");
                    infoTitleTv.setText("见证标题：" + witnessBean.getRecordTitle());
                    infoRemarkTv.setText("开标现场有一家投标单位出现违反开标秩序规章制度的行为，已录制视频，请主管部门处理。");
                    bottomLayout.setVisibility(View.GONE);
                    feedLayout.setVisibility(View.GONE);
                    departmentTv.setVisibility(View.GONE);
                    questionTimeTv.setText("提交时间：" + witnessBean.getRecordTime());
                } else if (recordStatus.equals("已保存")) {
                    questionTypeTv.setBackgroundResource(R.drawable.bg_squestion_type);
                    readLayout.setVisibility(View.GONE);
                    writeLayout.setVisibility(View.VISIBLE);
                    bmTitleTv.setText("监管部门");
                    infoLinkTv.setText("见证环节：开标");
                    hjTv.setText("开标");
                    hjTv.setTextColor(Color.parseColor("#3D404B"));

                    titleEditText.setText(witnessBean.getRecordTitle() + "");
                    contentEditText.setText("开标现场有一家投标单位出现违反开标秩序规章制度的行为，已录制视频，请主管部门处理。");
                    bottomLayout.setVisibility(View.VISIBLE);
                    feedLayout.setVisibility(View.GONE);
                    departmentTv.setVisibility(View.VISIBLE);
                    questionTimeTv.setText("保存时间：" + witnessBean.getRecordTime());
                } else if (recordStatus.equals("已反馈")) {
                    questionTypeTv.setBackgroundResource(R.drawable.bg_squestion_yellow);
                    readLayout.setVisibility(View.VISIBLE);
                    writeLayout.setVisibility(View.GONE);
                    bmTitleTv.setText("监管部门：住房和城乡建设局");
                    infoLinkTv.setText("见证环节：评标");
                    infoTitleTv.setText("见证标题：" + witnessBean.getRecordTitle());
                    infoRemarkTv.setText("评标结束后，一专家因费用问题出现不良行为，已录制视频，请主管部门处理。");
                    bottomLayout.setVisibility(View.GONE);
                    feedLayout.setVisibility(View.VISIBLE);
                    departmentTv.setVisibility(View.GONE);
                    questionTimeTv.setText("提交时间：" + witnessBean.getRecordTime());
                }
                questionTypeTv.setText(recordStatus);

            } else {
                // New record: the delete button and its spacer are hidden, and submit gets width
                // 0, height MATCH_PARENT (-1) and weight 1.0, so it fills the row's free width.
                statusTopLayout.setVisibility(View.GONE);
                readLayout.setVisibility(View.GONE);
                writeLayout.setVisibility(View.VISIBLE);
                deleteTv.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
                submitTv.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0F));
                bottomLayout.setVisibility(View.VISIBLE);
                feedLayout.setVisibility(View.GONE);
                departmentTv.setVisibility(View.VISIBLE);
            }
            //标段处理
            bidList.clear();
            // A non-empty list from the bean is used as it is, the same list object rather than a
            // copy. Otherwise one entry is built from the witness fields; for example, code "W1"
            // yields bid code "W1001" and a title ending in "标段一".
            if (witnessBean.getBidList() != null && witnessBean.getBidList().size() > 0) {
                bidList = witnessBean.getBidList();
            } else {
                WitnessBean.BidListBean bidListBean = new WitnessBean.BidListBean();
                bidListBean.setBidTitle(witnessBean.getWitnessTitle() + "标段一");
                bidListBean.setBidCode(witnessBean.getWitnessCode() + "001");
                bidList.add(bidListBean);
            }

            // The expand toggle is shown only when there are two or more sections; with one
            // section it stays hidden.
            if (bidList != null && bidList.size() > 1) {
                moreTv.setVisibility(View.VISIBLE);
            } else {
                moreTv.setVisibility(View.GONE);
            }
            moreAdapter = new MoreBidAdpter(this, bidList);
            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            moreRecyclerView.setLayoutManager(manager);
            moreRecyclerView.setAdapter(moreAdapter);

            refreshPhotoGrid();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Handles every clickable view with one listener by comparing ids. Ids registered in
        // initViews but not tested here, such as the title or the info lines, fall through and do
        // nothing.
        int id = v.getId();
        if (id == R.id.layout_toolbar_iv_back) {
            finish();
        } else if (id == R.id.lib_wintness_save_tv) {
            // Saving only shows a toast here, then finishes stacked pages typed "bidChoose" (see
            // popByType) and this screen.
            ToastUtils.show(this, "保存成功", false);
            popByType("bidChoose");
            finish();
        } else if (id == R.id.more_tv) {
            // The toggle state is read back from the label text: while it contains "查看更多" (show
            // more), a tap expands to all sections and flips the label and arrow; otherwise it
            // collapses back to one row.
            if (moreTv.getText().toString().contains("查看更多")) {
                moreTv.setText("收起 ");
                Drawable drawable = getResources().getDrawable(R.mipmap.lib_top);
                // setCompoundDrawables draws using the drawable's bounds, so the bounds must be
                // set first or the icon would not appear.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); //设置边界
                moreTv.setCompoundDrawables(null, null, drawable, null);//画在右边
                moreAdapter.setShowOnlyCount(false, bidList.size());
            } else {
                moreTv.setText("查看更多 ");
                Drawable drawable = getResources().getDrawable(R.mipmap.lib_select_more_icon);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); //设置边界
                moreTv.setCompoundDrawables(null, null, drawable, null);//画在右边
                moreAdapter.setShowOnlyCount(false, 1);
            }
        } else if (id == R.id.lib_wintness_submit_tv) {
            // The confirm dialog is attached to the activity on top of ActivityStack. On confirm
            // it shows a toast, closes "bidChoose" pages and this one; in both branches the dialog
            // is cancelled.
            new LoginCenterDialog(ActivityStack.getInstance().currentActivity(), "确定提交见证记录？", new LoginCenterDialog.LoginCenterListener() {
                @Override
                public void onResult(Dialog dialog, boolean result) {
                    if (result == true) {
                        ToastUtils.show(WitnessPhotoActivity.this, "提交成功", false);
                        popByType("bidChoose");
                        finish();
                    } else {
                        dialog.cancel();
                    }
                    dialog.cancel();
                }
            }).show();
        } else if (id == R.id.lib_witness_hj_tv) {
            //设置环节的数据
            List<String> list = new ArrayList<>();
            // The five fixed link options. The chosen text is written into hjTv, and
            // refreshSubmitState then checks that it is no longer the "请选择" placeholder.
            list.add("项目登记");
            list.add("招标公告");
            list.add("开标");
            list.add("评标");
            list.add("结果公告");
            WitnessBottomDialog witnessBottomDialog = new WitnessBottomDialog(list, this, new WitnessBottomDialog.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(String content) {
                    hjTv.setText(content);
                    // The placeholder keeps the grey hint colour and a real choice gets the dark
                    // text colour, so the colour always follows the current text.
                    if (hjTv.getText().toString().equals("请选择")) {
                        hjTv.setTextColor(Color.parseColor("#B3B6C0"));
                    } else {
                        hjTv.setTextColor(Color.parseColor("#3D404B"));
                    }
                    refreshSubmitState();
                }
            });

            witnessBottomDialog.show();
        } else if (id == R.id.lib_witness_bm_tv) {
            // The four fixed department options. A pick writes the text and re-checks the submit
            // state, since the department is a required field.
            List<String> list = new ArrayList<>();
            list.add("住房和城乡建设局");
            list.add("财政局");
            list.add("自然资源局");
            list.add("国资委");
            WitnessBottomDialog witnessBottomDialog = new WitnessBottomDialog(list, this, new WitnessBottomDialog.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(String content) {
                    departmentTv.setText(content);
                    refreshSubmitState();
                }
            });

            witnessBottomDialog.show();

        } else if (id == R.id.lib_wintness_del_tv) {
            // Delete asks for confirmation and, on yes, shows a toast and finishes only this
            // screen. Unlike save and submit, it does not call popByType.
            new LoginCenterDialog(ActivityStack.getInstance().currentActivity(), "确定删除该条见证记录？", new LoginCenterDialog.LoginCenterListener() {
                @Override
                public void onResult(Dialog dialog, boolean result) {

                    if (result == true) {
                        ToastUtils.show(WitnessPhotoActivity.this, "删除成功", false);
                        finish();
                    } else {
                        dialog.cancel();
                    }
                    dialog.cancel();

                }
            }).show();
        }
    }


    /**
     * Grid reloads from initData go through this method; click and result handlers call
     * loadPhotoGrid directly.
     */
    private void refreshPhotoGrid() {
        loadPhotoGrid();
    }

    /**
     * Rebuilds the grid on the UI thread. It clears displayPhotos, copies photos into it, may
     * append the add tile, and creates a new three-column layout manager and adapter on every
     * call, so any per-adapter state is lost between reloads.
     */
    private void loadPhotoGrid() {

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayPhotos.clear();
                // hasText decides whether the add tile is appended; it is cleared only in the
                // submitted and fed-back seeding branch, so those read-only records get no add
                // tile.
                boolean hasText = true;
                //查看已提交、已保存、已反馈，添加默认数据(照片或者视频)
                if (witnessBean.getRecordStatus() != null) {
                    if (!StringUtils2.isBlank(witnessBean.getRecordStatus()) && (witnessBean.getRecordStatus().equals("已提交") || witnessBean.getRecordStatus().equals("已反馈") || witnessBean.getRecordStatus().equals("已保存"))) {
                        // photosLoaded makes the sample seeding happen once. Without it, every
                        // reload after a delete or pick would append the three entries again.
                        if (!photosLoaded) {
                            if (witnessBean.getRecordStatus().equals("已保存")) {
                                // Entries point at raw resources through android.resource URIs
                                // built from the package name: one "video/mp4" entry followed by
                                // two "image/jpeg" entries.
                                String filePath = Uri.parse("android.resource://" + getPackageName() + "/raw/test").toString();
                                Log.d("本地路径", filePath);
                                Photo photo = new Photo("已保存", filePath, "video/mp4");
                                Photo photo1 = new Photo("已保存", Uri.parse("android.resource://" + getPackageName() + "/raw/one").toString(), "image/jpeg");
                                Photo photo2 = new Photo("已保存", Uri.parse("android.resource://" + getPackageName() + "/raw/two").toString(), "image/jpeg");
                                photos.add(photo);
                                photos.add(photo1);
                                photos.add(photo2);
                            } else {
                                hasText = false;
                                String filePath = Uri.parse("android.resource://" + getPackageName() + "/raw/test").toString();
                                Log.d("本地路径", filePath);
                                Photo photo = new Photo("本地", filePath, "video/mp4");
                                Photo photo1 = new Photo("本地", Uri.parse("android.resource://" + getPackageName() + "/raw/one").toString(), "image/jpeg");
                                Photo photo2 = new Photo("本地", Uri.parse("android.resource://" + getPackageName() + "/raw/two").toString(), "image/jpeg");
                                photos.add(photo);
                                photos.add(photo1);
                                photos.add(photo2);
                            }
                            photosLoaded = true;

                        }

                    }
                }
                // Both branches copy every photo, and only the shorter list can get the add tile.
                // For example, 8 photos give 9 tiles including the add tile, while 9 photos give 9
                // tiles and no add tile.
                if (photos != null && photos.size() >= 9) {
                    displayPhotos.addAll(photos);
                } else {
                    displayPhotos.addAll(photos);
                    if (hasText) {
                        Photo photoAdd = new Photo("添加", "添加");
                        displayPhotos.add(photoAdd);
                    }
                }
                photoRecyclerView.setLayoutManager(new GridLayoutManager(WitnessPhotoActivity.this, 3));
                photoAdapter = new PhotoAdpter(WitnessPhotoActivity.this, displayPhotos);
                photoRecyclerView.setAdapter(photoAdapter);

                photoAdapter.setOnItemClickListener(new PhotoAdpter.OnPhotoItemClickListener() {
                    @Override
                    public void onItemClick(String type, View holder, int position, PhotoAdpter.NounHolder viewHolder, List<Photo> result) {
                        // Type "0" deletes. The position indexes photos directly; this works
                        // because the add tile, when present, is always last in displayPhotos.
                        if (type.equals("0")) {
                            photos.remove(position);
                            loadPhotoGrid();
                        } else {
                            //预览照片或者视频
                            if (result.get(position).name.equals("添加")) {
                                showMediaPicker();
                            } else {
                                if (previewDialog != null) {
                                    previewDialog.cancel();
                                    previewDialog = null;
                                }
                                previewDialog = new PhotoPreviewDialog(position, WitnessPhotoActivity.this, photos, new PhotoPreviewDialog.PageChangeListener() {
                                    @Override
                                    public void onPageChanged(int position) {
                                        // The preview callback removes the photo at the position
                                        // it reports and reloads the grid; the dialog stays open
                                        // with its own view of the list.
                                        photos.remove(position);
                                        loadPhotoGrid();
                                    }
                                });
                                previewDialog.show();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Outside debug status the picker is refused with an informational dialog. Otherwise a bottom
     * sheet offers the sources, and every choice first requests the camera permission.
     */
    private void showMediaPicker() {
        if (EnvConfigLoader.isDebugStatus() == false) {
            DialogHelper.getInstance().showDialog("", "当前演示设备不支持该操作，请使用展区演示手机进行体验。", "0");
            return;
        }
        dismissBottomDialog();
        bottomDialog = new PhotoBottomDialog(0, this, new PhotoBottomDialog.PhotoSelectListener() {
            @Override
            public void onResult(Dialog dialog, boolean result, String type) {
                // The permission request and dismissBottomDialog both run in the sheet's callback,
                // so the sheet closes before the grant result arrives. pickType is stored only
                // after a grant.
                PermissionRequester.requestCamera(WitnessPhotoActivity.this, new PermissionCallbackAdapter() {
                    @Override
                    public void onResult(boolean granted) {
                        super.onResult(granted);
                        if (granted) {
                            pickType = type;
                            // up to 8 images minus those already picked; 1 video slot unless one is present
                            int maxSelectable = 8;
                            int videoLimit = 1;
                            // Counts by substring of each entry's type. For example, a video and
                            // two images give videoLimit 0 and maxSelectable 8 - 2 = 6, which caps
                            // the album picker and blocks the video recorder.
                            if (photos != null && photos.size() > 0) {
                                for (int i = 0; i < photos.size(); i++) {
                                    // Counted by what the type field contains, so one entry could
                                    // count for both video and image if its text held both words.
                                    if (photos.get(i).type.contains("video")) {
                                        videoLimit = 0;
                                    }
                                    if (photos.get(i).type.contains("image")) {
                                        maxSelectable--;
                                    }
                                }
                            }

                            // The album allows videos but not GIFs, and its file provider
                            // authority is the app package name plus ".fileProvider", which must
                            // match the provider declared for the app.
                            if (type.equals("photo")) {
                                EasyPhotos.createAlbum(WitnessPhotoActivity.this, false, GlideImageLoader.getInstance())
                                        .setFileProviderAuthority(AppContextHolder.getContext().getApplicationInfo().packageName + ".fileProvider")
                                        .setVideo(true)
                                        .setVideoCount(videoLimit)
                                        .setGif(false)
                                        .setCount(maxSelectable)
                                        .start(REQUEST_CODE_PHOTO);
                            } else if (type.equals("camera")) {
                                //拍照
                                Intent cameraIntent = new Intent(WitnessPhotoActivity.this, CustomCameraActivity.class);
                                // The camera branch starts CustomCameraActivity without applying
                                // maxSelectable, so one photo per launch is appended regardless of
                                // the count.
                                startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
                            } else if (type.equals("video")) {
                                // With a video already present, the recorder is not opened and a
                                // toast explains the one-video limit.
                                if (videoLimit == 0) {
                                    ToastUtils.show(WitnessPhotoActivity.this, "最多上传一个视频文件", false);
                                    return;
                                }
                                Intent cameraIntent = new Intent(WitnessPhotoActivity.this, VideoActivity.class);
                                startActivityForResult(cameraIntent, REQUEST_CODE_VIDEO);
                            }
                        }
                    }
                });

                dismissBottomDialog();
            }
        });

        bottomDialog.show();
    }

    private PhotoBottomDialog bottomDialog;

    /**
     * Cancels and forgets the current bottom sheet, so repeated calls are harmless and
     * showMediaPicker never leaves two sheets open.
     */
    private void dismissBottomDialog() {
        if (bottomDialog != null) {
            bottomDialog.cancel();
            bottomDialog = null;
        }
    }

    /**
     * Set on the first grid load that seeds the sample media, and never reset afterwards.
     */
    boolean photosLoaded = false;

    /**
     * Each branch acts only on RESULT_OK with non-null data, appends to photos and reloads the
     * grid. Cancelled results and unknown request codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("拍照返回", "::" + requestCode + "::" + resultCode + "::");
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                if (resultCode == RESULT_OK && data != null) {
                    String resultType = data.getStringExtra("path");
                    if (resultType != null && StringUtils2.isBlank(resultType) == false) {
                        Logger.info(LogModule.PHOTO, "拍照返回地址: [%s]", resultType);
                        // The entry name is the path with ".png" removed, so "/x/a.png" becomes
                        // "/x/a". The type is then forced to "image/jpeg", which is what the
                        // picker's image count reads.
                        Photo photo = new Photo(resultType.replace(".png", ""), resultType);
                        photo.type = "image/jpeg";
                        photos.add(photo);
                        loadPhotoGrid();
                    }
                }
                break;
            case REQUEST_CODE_PHOTO:
                if (resultCode == RESULT_OK && data != null) {
                    // Reads the EasyPhotos result extras. The "selected original" flag is read and
                    // its value discarded, and the chosen entries are appended in the order
                    // returned.
                    ArrayList<Photo> resultPhotos = data.getParcelableArrayListExtra("keyOfEasyPhotosResult");
                    ArrayList<String> resultPaths = data.getStringArrayListExtra("keyOfEasyPhotosResultPaths");
                    data.getBooleanExtra("keyOfEasyPhotosResultSelectedOriginal", false);
                    Log.d("选择的图片集合", JsonUtils.toJsonString(resultPhotos));
                    Log.d("选择的图片地址集合", JsonUtils.toJsonString(resultPaths));

                    photos.addAll(resultPhotos);
                    loadPhotoGrid();
                }
                break;
            case REQUEST_CODE_VIDEO:
                if (resultCode == RESULT_OK && data != null) {
                    String resultType = data.getStringExtra("path");
                    if (resultType != null && StringUtils2.isBlank(resultType) == false) {
                        Logger.info(LogModule.PHOTO, "视频返回地址: [%s]", resultType);
                        // Same as the camera branch but strips ".mp4" and marks the entry
                        // "video/mp4", so the next picker launch sets videoLimit to 0.
                        Photo photo = new Photo(resultType.replace(".mp4", ""), resultType);
                        photo.type = "video/mp4";
                        photos.add(photo);
                        loadPhotoGrid();
                    }
                }
                break;

        }
    }


    /**
     * Save and submit are enabled together only when: the trimmed title is non-blank; the link is
     * non-blank and not "请选择"; the content is non-blank; and the department text is non-blank.
     * Otherwise both are disabled and drawn at half opacity.
     */
    private void refreshSubmitState() {
        boolean valid = !StringUtils2.isBlank(titleEditText.getText().toString().trim())
                && !StringUtils2.isBlank(hjTv.getText().toString().trim())
                && (!hjTv.getText().toString().equals("请选择"))
                && !StringUtils2.isBlank(contentEditText.getText().toString())
                && !StringUtils2.isBlank(departmentTv.getText().toString());
        if (valid) {
            submitTv.setAlpha(1.0F);
            submitTv.setEnabled(true);
            saveTv.setAlpha(1.0F);
            saveTv.setEnabled(true);
        } else {
            submitTv.setAlpha(0.5f);
            submitTv.setEnabled(false);
            saveTv.setAlpha(0.5f);
            saveTv.setEnabled(false);
        }
    }

    /**
     * Attaches a watcher that updates the optional counter and re-checks the form on every change,
     * plus a touch listener that acts only on the content box.
     */
    private void bindCharCounter(EditText editText, TextView sizeTv) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String str = editText.getText().toString();
                if (sizeTv != null) {
                    // Shows the current length over 500; for example, 37 characters show as
                    // "37/500". The watcher itself does not shorten the text.
                    sizeTv.setText(str.length() + "/500");
                }
                refreshSubmitState();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch listener is also attached to the title box, so this id check restricts
                // the scroll handling to the content box.
                if (v.getId() == R.id.lib_wintness_ed) {
                    if (canScroll(contentEditText)) {
                        // While the content can scroll, the parent is told not to intercept, so
                        // move events scroll the text instead of the page. On down and up that
                        // request is cleared again.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                // 手指开头放开时 恢复将触摸事件全部交给父控件
                                v.getParent()
                                        .requestDisallowInterceptTouchEvent(
                                                false);
                                break;
                            case MotionEvent.ACTION_DOWN:
                                v.getParent()
                                        .requestDisallowInterceptTouchEvent(
                                                false);
                                break;
                        }
                    }
                }
                // Returning false leaves the event to the EditText's own handling (cursor,
                // selection, scrolling).
                return false;
            }

        });
    }

    /**
     * The scroll range is the text layout height minus the visible content height. For example, a
     * 600 px layout in a 300 px box with 20 px padding top and bottom gives 600 - 260 = 340; with
     * scrollY 0, 0 < 339 is true.
     */
    private boolean canScroll(EditText editText) {
        int scrollY = editText.getScrollY();
        int scrollRange = editText.getLayout().getHeight() - (
                editText.getHeight() - editText.getCompoundPaddingTop()
                        - editText.getCompoundPaddingBottom());
        // A range of 0 means the text fits and nothing scrolls. When the text is shorter than the
        // box, the range is negative and the scrollY > 0 test decides.
        return scrollRange == 0 ? false : (scrollY > 0 || scrollY < scrollRange - 1);
    }

    /**
     * Returns null when no callback was registered or it has been collected, so callers must check
     * the result.
     */
    private SelectPictureCallback getCallback() {
        return callbackRef != null ? callbackRef.get() : null;
    }

    private void showLoading() {
        // Looks the view up by id each time; it is the same view that loadingView holds.
        findViewById(R.id.lib_loading).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.lib_loading).setVisibility(View.GONE);
    }


    /**
     * Finishes every stacked activity whose "type" extra is a substring of pageType. For example,
     * "bid" matches "bidChoose", and an activity without the extra is skipped. This screen is
     * finished as well if its own intent carries a matching type.
     */
    public void popByType(String pageType) {
        ActivityStack activityStack = ActivityStack.getInstance();
        Collection<Activity> collection = activityStack.findActivitiesAssignable(Activity.class);
        Iterator<Activity> iterator = collection.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            String url = activity.getIntent().getStringExtra("url");
            String type = activity.getIntent().getStringExtra("type");
            if (type != null && pageType.contains(type)) {
                Logger.info(LogModule.WEBVIEW, "Pop Activity, type: [%s], url: [%s]", type, url);
                activity.finish();
            }
        }

    }


    /**
     * 点击EditText以外的区域隐藏键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a down event, the keyboard is hidden when the focused view is an EditText and the
        // touch falls outside it; the event is then dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isShouldHideInput(view, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    contentEditText.setCursorVisible(false);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * rectangle. Edges count as outside because the comparisons are strict. A touch inside always
     * re-shows the content box cursor, even when the title box has focus.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击editText事件
                //point is in the EditText control
                contentEditText.setCursorVisible(true);
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 验证输入
     */
    private void validateInput() {
        // Shows a short "请输入" (please enter) toast when the content box is empty or whitespace
        // only.
        if (StringUtils2.isBlank(contentEditText.getText().toString().trim())) {
            Toast.makeText(this,"请输入",Toast.LENGTH_SHORT).show();
            return;
        }
    }
}
