/*
 * Shows a version-update prompt built from a VersionBean and drives the download it starts.
 * onCreate inflates the layout, then initView picks which buttons and progress bar are visible
 * from the force-update flag, and setBasicData sets the labels from the bean's type. The right
 * button hands the bean to UpdateManager.downloadVersion together with an inner
 * FileDownloadListener. That listener's callbacks post every UI change to the dialog's Handler; on
 * completion it marks the version ignored and installs the APK. The left button marks the version
 * ignored and closes the dialog.
 */
package cn.talrolor.lib.version.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.ApkInstaller;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.version.R;
import cn.talrolor.lib.version.model.VersionBean;
import cn.talrolor.lib.version.update.UpdateManager;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

import java.io.File;
import java.lang.ref.WeakReference;

@Keep
public class UpdateVersionDialog extends Dialog implements View.OnClickListener {
    /**
     * The Activity that owns the dialog; it is also passed to the download listener as both its
     * context and its weakly held activity.
     */
    private Activity mContext;
    private VersionBean versionInfo;
    private TextView libVersionTitleIv;
    private TextView content_textview;
    private TextView libVersionBannerRightBtn;
    private TextView libVersionBannerLeftBtn;
    private ProgressBar libVersionBannerActionPb;
    private TextView lib_version_view;
    private ImageView libVersionIconImg;
    private ChoiceListener listener;
    private TextView tv;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the dialog, so every
     * Runnable the listener posts runs on that thread rather than on the downloader's callback
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * The bean must be non-null, because initView and setBasicData read it without checks.
     */
    public UpdateVersionDialog(Activity context, VersionBean versionInfo) {
        super(context, R.style.Theme_Light_Dialog);
        this.mContext = context;
        this.versionInfo = versionInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_version_update);
        // The user cannot dismiss the prompt by tapping outside it; checkUpdate also sets this
        // again after show().
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        lib_version_view = (TextView) findViewById(R.id.lib_version_view);
        libVersionTitleIv = (TextView) findViewById(R.id.lib_version_title_iv);
        content_textview = (TextView) findViewById(R.id.content_textview);
        libVersionBannerLeftBtn = (TextView) findViewById(R.id.lib_version_banner_left_btn);
        libVersionBannerRightBtn = (TextView) findViewById(R.id.lib_version_banner_right_btn);
        libVersionBannerActionPb = (ProgressBar) findViewById(R.id.lib_version_banner_action_pb);

        libVersionBannerLeftBtn.setOnClickListener(this);
        libVersionBannerRightBtn.setOnClickListener(this);

        String htmlMessage = versionInfo.getVersionContent();
        // Raw newlines and tabs are removed before HTML parsing, so line breaks in the content
        // must come from HTML tags.
        htmlMessage = htmlMessage.replace("\n", "")
                .replace("\t", "");

        content_textview.setText(Html.fromHtml(htmlMessage));
        // A forced update hides the left (decline) button and the separator view and shows the
        // progress bar, leaving only the update action. An optional update shows both buttons and
        // hides the progress bar.
        if (versionInfo.isForceUpdate()) {
            libVersionBannerActionPb.setVisibility(View.VISIBLE);
            libVersionBannerRightBtn.setVisibility(View.VISIBLE);
            libVersionBannerLeftBtn.setVisibility(View.GONE);
            lib_version_view.setVisibility(View.GONE);
            setBottomBtnHorMargin(0);
        } else {
            lib_version_view.setVisibility(View.VISIBLE);
            libVersionBannerRightBtn.setVisibility(View.VISIBLE);
            libVersionBannerLeftBtn.setVisibility(View.VISIBLE);
            libVersionBannerActionPb.setVisibility(View.GONE);
            setBottomBtnHorMargin(0);
        }

        setBasicData();
    }

    /**
     * Sets the same horizontal margin on the right button and the progress bar. The null checks
     * matter only if this is called before initView has found the views.
     */
    private void setBottomBtnHorMargin(int margin) {
        if (libVersionBannerRightBtn != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) libVersionBannerRightBtn.getLayoutParams();
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
        }

        if (libVersionBannerActionPb != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) libVersionBannerActionPb.getLayoutParams();
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
        }
    }

    private void setBasicData() {
        String versionName = versionInfo.getVersionName();
        // Type is copied from checkUpdate's comeFrom. Type 0 gets the check-prompt wording, where
        // a forced update changes only the right button's label. Any other type gets plain
        // update/cancel labels.
        if (versionInfo.getType() == 0) {
            if (versionInfo.isForceUpdate()) {
                libVersionBannerRightBtn.setText("立即更新");
            } else {
                libVersionBannerRightBtn.setText("马上升级");
            }
            libVersionBannerLeftBtn.setText("暂不升级");
            String appName = mContext.getString(R.string.app_name);
            libVersionTitleIv.setText("发现v"+versionName+"新版本");
        } else {
            libVersionBannerLeftBtn.setText("取消");
            libVersionBannerRightBtn.setText("更新");
            libVersionTitleIv.setText("v" + versionName + "新版本发布");
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Declining stores the version as ignored before closing, so later comeFrom 0 checks skip
        // this version unless it is forced.
        if (id == R.id.lib_version_banner_left_btn) {
            if (versionInfo != null) {
                UpdateManager.getInstance().ignoreVersion(versionInfo.getVersionName());
            }
            dismiss();
        } else if (id == R.id.lib_version_banner_right_btn) {
            // Nothing happens when the bean has no download URL. Each click starts a new download
            // request with a new listener.
            if (versionInfo != null && !StringUtils.isEmpty(versionInfo.getVersionUrl())) {
                UpdateManager.getInstance().downloadVersion(versionInfo, new DownloadProgressListener(mContext, mContext));
            }
        }
    }

    @Override
    public void show() {
        super.show();
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.dialogStyle);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Gives 46dp of side padding to the decor view. Because the width below is MATCH_PARENT,
        // the dialog spans the screen minus that padding on each side.
        int padding = DevicesUtils.dip2px(mContext, 46);
        dialogWindow.getDecorView().setPadding(padding, 0, padding, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        dialogWindow.setAttributes(lp);
    }

    public interface ChoiceListener {
        public void onResult(Dialog dialog, boolean confirm);
    }

    /**
     * Relays download events to the dialog's views through the shared Handler. It holds the
     * Activity weakly, so a closed screen is skipped rather than updated, and it keeps the
     * application context for the install step.
     */
    private class DownloadProgressListener extends FileDownloadListener {
        private WeakReference<Activity> activityRef;
        private Context appContext;

        public DownloadProgressListener(@NonNull Context context, @NonNull Activity activity) {
            // The application context is kept so the install call at the end does not depend on
            // the Activity still being alive.
            this.appContext = context.getApplicationContext();
            this.activityRef = new WeakReference<>(activity);


            // Switches the UI into downloading mode shortly after the listener is built: it shows
            // the progress bar, hides the decline button and relabels the right button.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    libVersionBannerActionPb.setVisibility(View.VISIBLE);
                    libVersionBannerLeftBtn.setVisibility(View.GONE);
                    libVersionBannerRightBtn.setText(R.string.lib_version_download_progress);

                }
            }, 10);


        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void progress(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Activity activity = activityRef.get();
                        if (activity != null && libVersionBannerActionPb != null) {
                            // Converts bytes to a percentage, guarding against an unknown total.
                            // For example, 512 of 2048 bytes gives a ratio of 0.25, which becomes
                            // 25; a total of 0 gives 0.
                            float ratio = totalBytes > 0 ? soFarBytes * 1.0F / totalBytes : 0;
                            float percent = ratio * 100;
                            Logger.debug(LogModule.VERSION, "Download apk, total: [%s], current: [%s], percent: [%s]", totalBytes, soFarBytes, percent);

                            libVersionBannerActionPb.setProgress((int) percent);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0);

        }

        @Override
        protected void completed(final BaseDownloadTask task) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Activity activity = activityRef.get();
                        // Marking the version ignored happens even when the Activity is gone, so
                        // the finished version is not offered again on the next non-forced check.
                        UpdateManager.getInstance().ignoreVersion(versionInfo.getVersionName());
                        if (activity != null && libVersionBannerActionPb != null) {

                            libVersionBannerActionPb.setProgress(100);

                            // The finished bar is hidden and the button shows the install label
                            // before installation starts.
                            libVersionBannerActionPb.setVisibility(View.INVISIBLE);

                            libVersionBannerRightBtn.setText(R.string.lib_version_download_install);
                        }
                        // Installation waits 100 ms after the UI update and checks that the target
                        // file really exists. The dialog is dismissed only when
                        // getIsForceUpdating() returns 0; otherwise it stays up while the
                        // installer opens.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                File apkFile = new File(task.getTargetFilePath());
                                if (apkFile.exists()) {
                                    if (versionInfo.getIsForceUpdating() == 0) {
                                        dismiss();
                                    }
                                    Logger.info(LogModule.VERSION, "下载已完成，安装APK");
                                    ApkInstaller.install(appContext, apkFile);
                                } else {
                                    Logger.warn(LogModule.VERSION, "下载文件不存在");
                                }
                            }
                        }, 100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 0);
        }

        @Override
        protected void warn(final BaseDownloadTask task) {
            // A warn callback is only logged, and the UI is left as it is.
            Logger.warn(LogModule.VERSION, "下载文件警告");
        }

        @Override
        protected void started(final BaseDownloadTask task) {
            super.started(task);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.info(LogModule.VERSION, "开始下载文件");
                        Activity activity = activityRef.get();
                        // The button text changes only while the Activity is still reachable and
                        // the progress bar exists. The same guard is used in the paused and error
                        // callbacks.
                        if (activity != null && libVersionBannerActionPb != null) {
                            libVersionBannerRightBtn.setText(R.string.lib_version_download_progress);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 0);

        }

        @Override
        protected void paused(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.warn(LogModule.VERSION, "暂停下载文件");
                        Activity activity = activityRef.get();
                        if (activity != null && libVersionBannerActionPb != null) {
                            // A paused download updates only the right button's label; the
                            // progress bar keeps its last value.
                            libVersionBannerRightBtn.setText(R.string.lib_version_download_paused);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0);

        }

        @Override
        protected void error(final BaseDownloadTask task, Throwable throwable) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.warn(LogModule.VERSION, "下载文件出错");
                        Activity activity = activityRef.get();
                        if (activity != null && libVersionBannerActionPb != null) {
                            // An error relabels the right button but leaves the progress bar
                            // visible, and no retry is started here.
                            libVersionBannerRightBtn.setText(R.string.lib_version_download_error);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0);
        }
    }
}
