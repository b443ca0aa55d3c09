/*
 * Shows each dialog of the util library over a bare FragmentActivity and checks its visible texts
 * in tree order. It then clicks buttons by id and records the callback arguments in results. show
 * and click idle the main looper after acting, so posted dismissals and callbacks have run before
 * the asserts. Each test compares its whole results sequence at the end, which also shows that
 * clicks after a dismissal add nothing. One dialog is also drawn to a PNG file.
 */
package cn.talrolor.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talrolor.lib.util.compatible.SimpleDialogFragment;
import cn.talrolor.lib.util.dialog.BottomEditTextDialog;
import cn.talrolor.lib.util.dialog.CaCenterDialog;
import cn.talrolor.lib.util.dialog.HintCenterDialog;
import cn.talrolor.lib.util.dialog.LiveNoticeCenterDialog;
import cn.talrolor.lib.util.dialog.LoadingDialog;
import cn.talrolor.lib.util.dialog.LoginCenterDialog;
import cn.talrolor.lib.util.dialog.NewsEditTextCenterDialog;
import cn.talrolor.lib.util.dialog.PhotoBottomDialog;
import cn.talrolor.lib.util.dialog.ShareBottomDialog;
import cn.talrolor.lib.util.dialog.SharePdfBottomDialog;
import cn.talrolor.lib.util.dialog.UmengLoginBottomDialog;
import cn.talrolor.lib.util.dialog.VerifyPersonalCenterDialog;
import cn.talrolor.lib.util.utils.DialogHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each util dialog opened from its public call on a screen of the started app, with its texts and answers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {
    /**
     * A fresh activity for every test, built by openScreen.
     */
    private FragmentActivity activity;
    /**
     * JUnit creates a new instance per test, so this list starts empty each time.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private Dialog show(Dialog dialog) {
        dialog.show();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** The texts of the visible TextViews (buttons included), top to bottom. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view cuts off its whole subtree, so texts inside a hidden container are
        // skipped even if their own views are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Buttons are TextViews and are collected too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Pre-order walk in child index order, so a parent's text comes before its children's.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dialogHelperShowsOnTheCurrentScreen() {
        // No screen is passed in: the helper shows on the current screen, and
        // ShadowDialog.getLatestDialog picks up the dialog it showed.
        DialogHelper.getInstance().showDialog("提示", "证书已过期", "1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("提示", "证书已过期", "我知道了"), texts(dialog));
        click(dialog, R.id.ok_bt);
        assertFalse(dialog.isShowing());

        // type "0" is the demo-device notice of its own layout
        DialogHelper.getInstance().showDialog("", "当前演示设备不支持该操作，请使用展区演示手机进行体验。", "0");
        // The empty title leaves no entry because texts skips empty TextViews.
        assertEquals(Arrays.asList("当前演示设备不支持该操作，请使用展区演示手机进行体验。", "我知道了"),
                texts(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void confirmAndHintDialogs() throws Exception {
        Dialog login = show(new LoginCenterDialog(activity, "确定删除该条见证记录？", (d, sure) -> results.add("login " + sure)));
        assertEquals(Arrays.asList("确定删除该条见证记录？", "取消", "确定"), texts(login));
        // Relative path, so the image lands under the working directory's target/screens.
        save(login, new File("target/screens/dialog-LoginCenterDialog.png"));
        // ok is recorded as "login true" and closes the dialog; the cancel click that follows adds
        // nothing, as the final list shows.
        click(login, R.id.ok_bt);
        click(login, R.id.cancel_bt);
        assertFalse(login.isShowing());

        // This dialog's ok button reports false to its callback, giving "hint false" in the final
        // list.
        Dialog big = show(new HintCenterDialog(activity, "暂无权限", (d, sure) -> results.add("hint " + sure)));
        assertEquals(Arrays.asList("暂无权限", "确定"), texts(big));
        click(big, R.id.ok_bt);
        assertFalse(big.isShowing());
        // The variant with a title takes a null listener; only its two texts are checked.
        Dialog titled = show(new HintCenterDialog(activity, "温馨提示", "功能建设中", null));
        assertEquals(Arrays.asList("温馨提示", "功能建设中"), texts(titled));

        // The callback also receives the menu argument passed in, which comes back as "开标".
        Dialog live = show(new LiveNoticeCenterDialog(activity, "开标已开始", "开标", (d, sure, menu) -> results.add("live " + sure + " " + menu)));
        assertEquals(Arrays.asList("开标已开始", "确定"), texts(live));
        click(live, R.id.ok_bt);
        assertEquals(Arrays.asList("login true", "hint false", "live true 开标"), results);
    }

    @Test
    public void choiceDialogsReportTheChosenItem() {
        // With empty strings the dialog shows its own title; company reports true, personal false,
        // and the close icon only dismisses.
        Dialog ca = show(new CaCenterDialog(activity, "", "", (d, company) -> results.add("ca " + company)));
        assertEquals(Arrays.asList("请选择证书类型", "个人证书", "企业证书"), texts(ca));
        click(ca, R.id.lib_company_ca_ll);
        click(ca, R.id.lib_personal_ca_ll);
        click(ca, R.id.lib_close_iv);
        assertFalse(ca.isShowing());

        // The leading 0 shows the video option and 1 hides it, as the check after the click shows;
        // the callback gets the type "video".
        Dialog photo = show(new PhotoBottomDialog(0, activity, (d, ok, type) -> results.add(type)));
        assertEquals(Arrays.asList("拍照", "从相册选择", "录制视频", "取消"), texts(photo));
        click(photo, R.id.btn_video);
        assertEquals(Arrays.asList("拍照", "从相册选择", "取消"),
                texts(show(new PhotoBottomDialog(1, activity, null))));

        Dialog share = show(new ShareBottomDialog(activity, (d, ok, type) -> results.add(type + " " + ok)));
        assertEquals(Arrays.asList("微信好友", "朋友圈", "QQ", "复制链接", "取消"), texts(share));
        // The WeChat button reports "wx_shape" with true and the copy button reports "copy" with
        // false.
        click(share, R.id.lib_share_wx_shape);
        click(share, R.id.lib_share_copy);

        Dialog login = show(new UmengLoginBottomDialog(activity, (d, ok, type) -> results.add(type + " " + ok)));
        assertEquals(Arrays.asList("微信好友", "QQ", "支付宝", "取消"), texts(login));
        // In this dialog the id named for copying reports "ali", and cancel reports "cancle"; both
        // report false.
        click(login, R.id.lib_share_copy);
        click(login, R.id.lib_share_cancle);
        assertEquals(Arrays.asList("ca true", "ca false", "video", "wx_shape true", "copy false", "ali false",
                "cancle false"), results);
    }

    @Test
    public void theDialogsNothingOpensYet() {
        Dialog edit = show(new BottomEditTextDialog(activity, "", (d, sure) -> results.add("edit " + sure)));
        // startsWith, because the hint text continues past this prefix.
        assertTrue(texts(edit).get(0).startsWith("1,请输入要编辑的内容"));
        click(edit, R.id.ok_bt);
        // Built with a null listener, so only its two button texts are checked.
        assertEquals(Arrays.asList("取消", "确定"), texts(show(new LoadingDialog(activity, "", null))));

        Dialog news = show(new NewsEditTextCenterDialog(activity, "", (d, ok, text) -> results.add("news " + text)));
        // An ok with empty text shows the warning and records nothing; only after text is set does
        // ok report it.
        click(news, R.id.ok_bt);
        assertTrue(texts(news).contains("内容不能为空"));
        ((TextView) news.findViewById(R.id.lib_news_ed)).setText("今日开标");
        click(news, R.id.ok_bt);

        assertEquals(Arrays.asList("标书.pdf", "文件大小：1.2MB", "微信好友", "QQ", "取消"),
                texts(show(new SharePdfBottomDialog(activity, "标书.pdf", "1.2MB", true, true, null))));
        // With type "2" the reason line shows and ok reports "2"; with "1" the reason is hidden.
        Dialog verify = show(new VerifyPersonalCenterDialog(activity, "认证失败", "照片不清晰", "2", (d, n) -> results.add("verify " + n)));
        assertEquals(Arrays.asList("认证失败", "照片不清晰", "确定"), texts(verify));
        click(verify, R.id.lib_verify_dialog_ok);
        assertEquals(Arrays.asList("认证失败", "确定"),
                texts(show(new VerifyPersonalCenterDialog(activity, "认证失败", "照片不清晰", "1", null))));
        assertEquals(Arrays.asList("edit true", "news 今日开标", "verify 2"), results);
    }

    @Test
    public void simpleDialogFragmentShowsSafelyAndReportsItsDismissal() {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        fragment.setCallback(new SimpleDialogFragment.DismissCallback() {
            @Override
            public void onDismissed(SimpleDialogFragment dialog) {
                results.add("dismissed");
            }

            @Override
            public void onDismissResult(SimpleDialogFragment dialog, boolean canceled) {
                results.add("result " + canceled);
            }
        });
        // showSafely goes through the support fragment manager, and the idle lets the transaction
        // commit before the dialog is read.
        fragment.showSafely(activity.getSupportFragmentManager(), "simple");
        ShadowLooper.idleMainLooper();
        assertTrue(fragment.getDialog().isShowing());
        assertEquals(activity, fragment.getHostActivity());
        // The dismissal reports onDismissed first and then onDismissResult with true.
        fragment.getDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("dismissed", "result true"), results);
    }

    private static void save(Dialog dialog, File png) throws Exception {
        // Creates target/screens if it is missing, before the stream opens.
        png.getParentFile().mkdirs();
        View root = dialog.getWindow().getDecorView();
        // Exactly 1080 px wide with unbounded height, so the bitmap gets whatever height the
        // content needs; layout must follow measure before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(1080, root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // Opaque grey background, so the dialog's own edges stand out in the image.
        bitmap.eraseColor(0xFF808080);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
