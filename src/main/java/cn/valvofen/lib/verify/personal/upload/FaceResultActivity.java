/*
 * Shows the face verification outcome taken from the launching intent's extras. The success flag
 * picks both the icon and the text; on failure the passed message is shown. The back arrow, the
 * result button and system back all share one exit path through onClick.
 */
package cn.valvofen.lib.verify.personal.upload;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.valvofen.lib.verify.personal.R;

/**
 * 人脸认证结果页, 完成后关闭认证流程的全部页面
 */
public class FaceResultActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicesUtils.initWindow(this);
        setContentView(R.layout.lib_verify_personal_activity_face_result);

        // A missing flag counts as failure. A failure without a message leaves the text view
        // empty.
        boolean success = getIntent().getBooleanExtra("success", false);
        ((TextView) findViewById(R.id.layout_toolbar_tv_title)).setText("认证结果");
        ((ImageView) findViewById(R.id.lib_verify_personal_activity_face_result_iv)).setImageResource(
                success ? R.drawable.lib_verify_personal_result_success : R.drawable.lib_verify_personal_result_fail);
        ((TextView) findViewById(R.id.lib_verify_personal_activity_face_result_tv)).setText(
                success ? "认证成功" : getIntent().getStringExtra("message"));
        findViewById(R.id.layout_toolbar_iv_back).setOnClickListener(this);
        findViewById(R.id.lib_verify_personal_activity_face_result_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // 关闭白名单中的认证页面(实名认证、确认、结果)
        ActivityStack.getInstance().finishWhiteListed();
        // Also finishes this page directly after the white-listed pages are closed.
        finish();
    }

    @Override
    public void onBackPressed() {
        // System back follows the same path as the buttons instead of only popping this page; the
        // null view is never read.
        onClick(null);
    }
}
