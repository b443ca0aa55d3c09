/*
 * Confirmation page that starts face verification for the name and ID card number from its intent.
 * It acts as the VerifyHost that PersonalVerifyPresenter reports to. On completion it forwards the
 * result to the host registered through setCallback, opens FaceResultActivity and closes itself.
 * The finished flag set in finish makes later results ignored and is also reported through
 * isVerifyCanceled.
 */
package cn.valvofen.lib.verify.personal.upload;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.talrolor.lib.util.system.DevicesUtils;
import cn.valvofen.lib.verify.personal.PersonalVerifyPresenter;
import cn.valvofen.lib.verify.personal.R;
import cn.valvofen.lib.verify.personal.api.VerifyHost;
import cn.valvofen.lib.verify.personal.model.VerifyType;

import java.lang.ref.WeakReference;

/**
 * 人脸认证确认: 显示要认证的姓名和身份证号, 确认后开始人脸认证, 结果交给宿主并显示结果页.
 * type "0"/"6"(实名认证页填写的身份信息)按用户输入认证, "1"/"2"(H5传入)按用户在系统中的身份认证.
 */
public class FaceSureActivity extends FragmentActivity implements View.OnClickListener, VerifyHost {

    /**
     * Static and weak, so this class does not keep a registered host alive. If the host has been
     * collected, results are not forwarded, but the result page still opens.
     */
    private static WeakReference<VerifyHost> callback = new WeakReference<>(null);

    private PersonalVerifyPresenter verifier;
    private VerifyType verifyType;
    private String name;
    private String idCardNum;
    private boolean finished;

    public static void setCallback(VerifyHost callback) {
        FaceSureActivity.callback = new WeakReference<>(callback);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicesUtils.initWindow(this);
        setContentView(R.layout.lib_verify_personal_activity_face_sure);

        name = getIntent().getStringExtra("user_name");
        idCardNum = getIntent().getStringExtra("user_card");
        String type = getIntent().getStringExtra("type");
        // For example, type "6" gives INPUT_FACE, while "1", "2" or a missing type gives FACE.
        verifyType = "0".equals(type) || "6".equals(type) ? VerifyType.INPUT_FACE : VerifyType.FACE;

        ((TextView) findViewById(R.id.layout_toolbar_tv_title)).setText("人脸识别");
        ((TextView) findViewById(R.id.lib_verify_personal_activity_face_sure_name_tv)).setText(name);
        ((TextView) findViewById(R.id.lib_verify_personal_activity_face_sure_card_tv)).setText(idCardNum);
        findViewById(R.id.layout_toolbar_iv_back).setOnClickListener(this);
        findViewById(R.id.lib_verify_personal_activity_face_sure_confirm_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_toolbar_iv_back) {
            finish();
        } else if (v.getId() == R.id.lib_verify_personal_activity_face_sure_confirm_btn) {
            setLoading(View.VISIBLE);
            // The presenter gets this activity as its VerifyHost, so its result returns through
            // onFaceVerifyComplete below.
            verifier = new PersonalVerifyPresenter(verifyType, this);
            verifier.startFaceVerify(name, idCardNum);
        }
    }

    @Override
    public void onFaceVerifyComplete(VerifyType verifyType, boolean success, String errorMessage) {
        // Drops a result that arrives after the page has finished, for example after the user left
        // with the back arrow during verification.
        if (finished) {
            return;
        }
        setLoading(View.GONE);
        VerifyHost host = callback.get();
        if (host != null) {
            // An input-based face result is passed on as a personal verification that came from
            // face verification; other types pass through as face results.
            if (verifyType == VerifyType.INPUT_FACE) {
                host.onPersonalVerifyComplete(true, success, errorMessage);
            } else {
                host.onFaceVerifyComplete(verifyType, success, errorMessage);
            }
        }
        // Opened whether or not a host received the result.
        Intent intent = new Intent(this, FaceResultActivity.class);
        intent.putExtra("success", success);
        intent.putExtra("message", errorMessage);
        startActivity(intent);
        finish();
    }

    /**
     * Left empty; results reach the outer host only through onFaceVerifyComplete.
     */
    @Override
    public void onPersonalVerifyComplete(boolean fromFaceVerify, boolean success, String errorMessage) {
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    @Override
    public boolean isVerifyCanceled() {
        // True once finish has run, the same flag that makes late results ignored.
        return finished;
    }

    @Override
    public void finish() {
        super.finish();
        // Every close goes through this override, so the flag covers both the back arrow and the
        // close after a result.
        finished = true;
    }

    private void setLoading(int visibility) {
        findViewById(R.id.lib_verify_personal_activity_input_idcard_pb_fl).setVisibility(visibility);
    }
}
