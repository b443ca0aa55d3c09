/*
 * Presents the version-update prompt as a plain Fragment and drives the download from it.
 * newInstance stores the VersionBean in the arguments under "versionInfo" but keeps the
 * ResultCallback only in a field, so only instances built by newInstance have a callback. After
 * the view is inflated, onActivityCreated binds the views, hooks both buttons to onClick, and
 * reads the bean back to set visibility, labels and title. The left button marks the version
 * ignored through UpdateManager and reports false. The right button hands the bean to
 * UpdateManager.downloadVersion with a DownloadListener2, which shows progress on the bar and on
 * the right button's label and installs the APK once the download completes.
 */
package cn.talrolor.lib.version.updatedialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.ApkInstaller;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.version.R;
import cn.talrolor.lib.version.model.VersionBean;
import cn.talrolor.lib.version.update.UpdateManager;
import cn.talrolor.lib.widget.callback.ResultCallback;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 更新版本提示内容页面
 */

public class UpdateVersionFragment extends Fragment implements View.OnClickListener {

    //视图
    protected TextView titleView;
    private TextView versionView;
    private TextView contentView;
    protected ImageView iconImage;
    /**
     * These views stay null until bindViews runs in onActivityCreated. DownloadListener2 reads
     * progressBar, leftButton and rightButton directly, and its callbacks check only that
     * progressBar is non-null.
     */
    protected TextView leftButton;
    protected TextView rightButton;
    protected ProgressBar progressBar;

    //变量
    private VersionBean versionBean;

    //宿主Activity
    private FragmentActivity activity;

    //版本回调
    private ResultCallback callback;

    /**
     * 获得对话框内容实例
     * @param versionBean 版本信息
     * @return 返回实例
     */
    public static UpdateVersionFragment newInstance(@NonNull VersionBean versionBean, ResultCallback callback) {
        //实例化fragment
        UpdateVersionFragment fragment = new UpdateVersionFragment();

        //创建参数
        Bundle args = new Bundle();

        //参数添加版本信息
        args.putParcelable("versionInfo", versionBean);

        //设置到fragment
        fragment.setArguments(args);

        //回调
        fragment.callback = callback;

        //返回实例
        return fragment;
    }

    @Override
    public void onDestroy() {
        //销毁时
        super.onDestroy();
    }

    /**
     * 添加时初始化
     *
     * @param activity 当前Activity
     */
    @Override
    public void onAttach(Activity activity) {
        //添加时初始化
        super.onAttach(activity);

        //获取、转化FragmentActivity
        this.activity = (FragmentActivity) activity;
    }

    /**
     * 创建视图
     *
     * @param inflater           创建布局管理器
     * @param container          父布局
     * @param savedInstanceState 保存参数
     * @return 创建的视图
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //创建视图
        return inflater.inflate(R.layout.lib_version_update, container, false);
    }

    /**
     * 创建响应视图
     *
     * @param savedInstanceState 保存参数
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // getView() returns the view from onCreateView, so it is non-null here. Binding must come
        // first because bindListeners and loadVersionInfo dereference the fields that bindViews
        // sets.
        super.onActivityCreated(savedInstanceState);

        //获得视图
        View view = getView();

        //绑定控件
        bindViews(view);

        //绑定事件
        bindListeners();

        //显示版本数据
        loadVersionInfo();

    }

    /**
     * 绑定控件
     *
     * @param view
     */
    private void bindViews(View view) {
        // Every id must exist in lib_version_update, the same layout the dialog variant inflates.
        // A missing id leaves its field null, and bindListeners or showContent would then throw
        // NullPointerException.
        versionView = (TextView) view.findViewById(R.id.lib_version_view);
        iconImage = (ImageView) view.findViewById(R.id.lib_version_icon_img);
        titleView = (TextView) view.findViewById(R.id.lib_version_title_iv);
        contentView = (TextView) view.findViewById(R.id.content_textview);
        leftButton = (TextView) view.findViewById(R.id.lib_version_banner_left_btn);
        rightButton = (TextView) view.findViewById(R.id.lib_version_banner_right_btn);
        progressBar = (ProgressBar) view.findViewById(R.id.lib_version_banner_action_pb);
    }

    /**
     * 绑定事件
     */
    private void bindListeners() {
        //左右按钮事件
        leftButton.setOnClickListener(this);
        // Both buttons share this fragment as their listener; onClick tells them apart by view id
        // and ignores any other id.
        rightButton.setOnClickListener(this);
    }

    /**
     * 视图点击时,OnClickListener接口
     *
     * @param view 点击的视图
     */
    @Override
    public void onClick(View view) {
        //获得视图Id
        int viewId = view.getId();
        //具体分析id
        if (viewId == R.id.lib_version_banner_left_btn) {
            //左按钮

            //如果需要忽略版本
            if (versionBean != null) {
                //忽略版本
                UpdateManager.getInstance().ignoreVersion(versionBean.getVersionName());

            }

            //处理回调
            if (callback != null) {
                //直接返回false
                callback.onResult(false);
            }
        } else if (viewId == R.id.lib_version_banner_right_btn) {
            //右按钮

            //版本信息非空,同时有版本地址
            if (versionBean != null && !TextUtils.isEmpty(versionBean.getVersionUrl())) {
                //下载文件
                UpdateManager.getInstance().downloadVersion(versionBean, new DownloadListener2(activity, this));

            }
        }
    }


    /**
     * 显示版本数据
     */
    private void loadVersionInfo() {
        //获取传递的数据
        Bundle bundle = getArguments();

        //bundle不为空
        if (bundle != null) {
            //获得版本参数
            Parcelable versionInfo = bundle.getParcelable("versionInfo");

            //具体化为VersionBean类型
            if (versionInfo != null && versionInfo instanceof VersionBean) {
                // versionBean stays null when the arguments are missing or hold another type. In
                // that case showContent and updateButtons never run, the right button does
                // nothing, and the left button still reports false to the callback.
                versionBean = (VersionBean) versionInfo;

                //显示内容
                showContent();

                //更新按钮状态
                updateButtons();
            }
        }

    }

    /**
     * 显示内容
     */
    private void showContent() {
        //显示内容
        Log.d("文本内容",versionBean.getVersionContent());


        //html文本
        String htmlText =
                "<p>\n" +
                        "\t1,请输入<span style=\"color:#006600;\">要编</span><span style=\"color:#E56600;\">辑的内</span>容\n" +
                        "</p>\n" +
                        "<p>\n" +
                        "\t<span style=\"background-color:#FF9900;\">2,请容</span>\n" +
                        "</p>\n" +
                        "<p>\n" +
                        "\t<span><strong>3,请输入</strong></span>\n" +
                        "</p>";

        // The text view is filled from the fixed HTML above, while getVersionContent is only
        // written to the log. Html.fromHtml treats the embedded newlines and tabs as ordinary HTML
        // whitespace.
        contentView.setText(Html.fromHtml(htmlText));


        //版本内容,同时强制更新,只显示进度条
        if (versionBean.isForceUpdate()) {
            //进度条显示
            progressBar.setVisibility(View.VISIBLE);

            //更新按钮显示
            rightButton.setVisibility(View.VISIBLE);
            // A forced update hides the left button, which is the only path in this class that
            // ignores the version and reports false, so only the update action remains. The
            // progress bar is shown at once, before any download starts.
            leftButton.setVisibility(View.GONE);

            //版本显示
            versionView.setVisibility(View.GONE);

            //重新设置边距
            setButtonMargins(0);

        }
        else {
            //版本信息显示
            versionView.setVisibility(View.VISIBLE);

            //相关按钮显示
            rightButton.setVisibility(View.VISIBLE);
            // For an optional update the progress bar stays hidden until DownloadListener2's
            // constructor shows it when the right button is pressed.
            leftButton.setVisibility(View.VISIBLE);

            //隐藏进度条
            progressBar.setVisibility(View.GONE);

            //重新设置边距
            setButtonMargins(0);
        }
    }

    /**
     * 设置按钮边距
     *
     * @param margin
     */
    private void setButtonMargins(int margin) {
        //右按钮
        if (rightButton != null) {
            // Both callers pass 0, so the button and the bar lose any horizontal margins set in
            // the layout. The cast assumes the parent's layout params support margins; plain
            // ViewGroup.LayoutParams would throw ClassCastException.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rightButton.getLayoutParams();
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
        }

        //进度条
        if (progressBar != null) {
            // Same margin change as for the right button.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) progressBar.getLayoutParams();
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
        }
    }

    /**
     * 更新按钮状态
     */
    private void updateButtons() {
        //版本类型为0
        if (versionBean.getType() == 0) {
            // Type 0 gets the first pair of button labels and shows the version title as it is;
            // every other type value takes the else branch.
            leftButton.setText("暂不升级");
            rightButton.setText("马上升级");

            //设置内容
            titleView.setText(versionBean.getVersionTitle());
        }
        else {
            leftButton.setText("取消");
            rightButton.setText("更新");

            //设置版本号
            String versionCode = versionBean.getVersionName();
            // The title joins "V", the version name and the title with no separator: version name
            // 2.1 and title "Update" give "V2.1Update".
            titleView.setText("V" + versionCode + versionBean.getVersionTitle());
        }
    }

    /**
     * 下载文件监听
     */
    private static class DownloadListener2 extends FileDownloadListener {

        //弱引用
        private WeakReference<UpdateVersionFragment> fragmentRef;

        //APP上下文
        private Context appContext;

        //获得下载监听
        public DownloadListener2(@NonNull Context appContext, @NonNull UpdateVersionFragment fragment) {
            //设置上下文
            this.appContext = appContext.getApplicationContext();

            //设置弱引用
            fragmentRef = new WeakReference<UpdateVersionFragment>(fragment);

            //更新UI,显示进度条
            fragment.progressBar.setVisibility(View.VISIBLE);
            // The listener is constructed on the right-button click, so the views are already
            // bound. It keeps only the application context and a weak reference to the fragment,
            // so the listener itself neither holds the Activity nor keeps a destroyed fragment
            // alive. Every later callback re-fetches the fragment and skips UI work once it has
            // been collected.
            fragment.leftButton.setVisibility(View.GONE);
            // The UI switches to the downloading state here, before any download callback arrives,
            // and started repeats the change. progress then sets the bar to soFarBytes /
            // totalBytes × 100, truncated: 3,000,000 of 12,000,000 bytes gives 25.0 and a bar at
            // 25, while a totalBytes of 0 or less gives 0.
            fragment.rightButton.setText(R.string.lib_version_download_progress);
        }

        //任务任务完成时
        @Override
        protected void completed(final BaseDownloadTask task) {
            //获得当前fragment
            UpdateVersionFragment fragment = fragmentRef.get();

            //更新UI
            if (fragment != null && fragment.progressBar != null) {
                //设置进度
                fragment.progressBar.setProgress(100);

                //设置按钮文字
                fragment.rightButton.setText(R.string.lib_version_download_install);

            }

            //延迟安装APK
            AppContextHolder.getHandler().postDelayed(new Runnable() {
                // Runs 500 ms after completed on AppContextHolder's handler, using only the
                // application context and the task's target path, so installation is attempted
                // even if the fragment is gone. If the target file is missing, a warning is logged
                // instead of installing.
                @Override
                public void run() {
                    //版本文件
                    File f = new File(task.getTargetFilePath());
                    //当前文件存在
                    if (f.exists()) {
                        //记录日志
                        Logger.info(LogModule.VERSION, "下载已完成，安装APK");

                        //调用intent安装
                        ApkInstaller.install(appContext, f);

                    }
                    else {
                        //不存在,记录错误日志
                        Logger.warn(LogModule.VERSION, "下载文件不存在");
                    }
                }
            }, 500);
        }

        //等待下载时
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        //开始下载时
        @Override
        protected void started(BaseDownloadTask task) {
            //父类方法
            super.started(task);

            //记录下载日志
            Logger.info(LogModule.VERSION, "开始下载文件");

            //获取fragment
            UpdateVersionFragment fragment = fragmentRef.get();

            //fragment非空
            if (fragment != null && fragment.progressBar != null) {
                //隐藏左按钮
                fragment.leftButton.setVisibility(View.GONE);

                //右按钮显示进度
                fragment.rightButton.setText(R.string.lib_version_download_progress);

            }
        }

        //暂停下载时
        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            //记录暂停下载日志
            Logger.warn(LogModule.VERSION, "暂停下载文件");

            //获取fragment
            UpdateVersionFragment fragment = fragmentRef.get();

            //fragment不为空,同时进度条不为空
            if (fragment != null && fragment.progressBar != null) {
                //设置右按钮文字
                fragment.rightButton.setText(R.string.lib_version_download_paused);

            }
        }

        //进度更新时
        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            //获取fragment
            UpdateVersionFragment fragment = fragmentRef.get();

            //fragment非空,同时进度条非空
            if (fragment != null && fragment.progressBar != null) {
                //计算百分比
                float percent = totalBytes > 0 ? (soFarBytes * 1.0f / totalBytes) * 100 : 0;

                //记录进度日志
                Logger.debug(LogModule.VERSION, "Download apk, total: [%s], current: [%s], percent: [%s]",
                        totalBytes, soFarBytes, percent);

                //更新进度条
                fragment.progressBar.setProgress((int) percent);
            }
        }

        //错误下载时
        @Override
        protected void error(BaseDownloadTask task, Throwable throwable) {
            //记录错误日志
            Logger.warn(LogModule.VERSION, "下载文件出错: " + throwable);

            //获取fragment
            UpdateVersionFragment fragment = fragmentRef.get();

            //fragment非空,同时进度条非空
            if (fragment != null && fragment.progressBar != null) {
                //设置下载按钮文字
                fragment.rightButton.setText(R.string.lib_version_download_error);

            }
        }

        //下载时发生问题
        @Override
        protected void warn(BaseDownloadTask task) {
            //警告日志
            Logger.warn(LogModule.VERSION, "下载文件警告");
        }
    }
}
