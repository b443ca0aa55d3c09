/*
 * Shows the version-update layout as a dialog sized from the screen. newInstance puts the
 * VersionBean into the arguments under "versionInfo". onCreateView inflates the layout, fills its
 * content view with fixed HTML and resizes the window. onActivityCreated reads the bean back and
 * makes the dialog non-cancelable for a forced update.
 */
package cn.talrolor.lib.version.updatedialog;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.talrolor.lib.util.compatible.SimpleDialogFragment;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.version.R;
import cn.talrolor.lib.version.model.VersionBean;

public class UpdateVersionDialogFragment extends SimpleDialogFragment{

    /**
     * Both sizes are computed whenever an instance is constructed, including one the system
     * recreates without newInstance, and onCreateView applies them to the window.
     */
    private int width = computeWidth();
    private int height = computeHeight();

    /**
     * 获得对话框实例
     * @param versionBean 版本信息
     * @return 返回对话框实例
     */
    public static UpdateVersionDialogFragment newInstance(VersionBean versionBean) {
        //实例化fragment
        UpdateVersionDialogFragment fragment = new UpdateVersionDialogFragment();

        //创建参数
        Bundle args = new Bundle();

        //参数添加版本信息
        args.putParcelable("versionInfo", versionBean);

        //设置到fragment
        fragment.setArguments(args);

        //设置对话框尺寸
        fragment.width = computeWidth();
        fragment.height = computeHeight();

        //返回实例
        return fragment;
    }

    /**
     * 计算对话框宽度
     * @return 对话框宽度
     */
    private static int computeWidth(){
        // Width is the screen width minus 45 dp on each side: if dip2px gives 135 px, a 1080 px
        // screen yields 1080 - 270 = 810 px.
        int padding = DevicesUtils.dip2px(AppContextHolder.getContext(), 45);
        return DevicesUtils.getScreenWidth(AppContextHolder.getContext()) - (2 * padding);
    }

    /**
     * 计算对话框高度
     * @return 对话框高度
     */
    private static int computeHeight(){
        // Height is five ninths of the screen height, with the integer division done first: 1920 /
        // 9 = 213, times 5 = 1065, one pixel less than multiplying first would give.
        int divider = 9;
        int multipleNumerator = 5;
        return (DevicesUtils.getScreenHeight(AppContextHolder.getContext()) / divider) * multipleNumerator;
    }

    @Override
    @Nullable
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        //设置布局
        View view = inflater.inflate(R.layout.lib_version_update, container, false);

        //设置内容
        setContentText(view);

        //获得窗体
        Window window = getDialog().getWindow();

        // Without a window the dialog keeps its default layout size.
        if (window != null) {
            //重新设置对话框尺寸
            window.setLayout(width, height);

        }

        //返回视图
        return view;
    }

    /**
     * 设置内容
     */
    private void setContentText(View view){
        //获取视图
        TextView contentTextView = (TextView) view.findViewById(R.id.content_textview);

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
        // Newlines and tabs are removed before parsing, so no whitespace is left at the start of a
        // paragraph.
        String text = htmlText.replace("\n", "").replace("\t", "");
        //设置文本内容
        contentTextView.setText(Html.fromHtml(text));
    }



    /**
     * 可见状态加载时
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getArguments() must be non-null here, and newInstance always sets it.
        // setCancelable(false) stops back presses and outside touches from dismissing a
        // forced-update dialog, and nothing in this class sets it back to true.
        super.onActivityCreated(savedInstanceState);

        //获得版本信息
        Parcelable versionInfo = getArguments().getParcelable("versionInfo");

        //具体化为VersionBean类型
        if (versionInfo != null && versionInfo instanceof VersionBean) {
            VersionBean versionBean = (VersionBean) versionInfo;

            //如果是强制更新
            if (versionBean.isForceUpdate()) {
                //设置对话框不可用关闭
                setCancelable(false);

            }
        }
    }
}
