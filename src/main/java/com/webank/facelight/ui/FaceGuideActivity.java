/*
 * Fills the authorization text from the SDK's corp name and protocol version. If the user agrees,
 * it moves on to FaceVerifyActivity. If the user goes back, it ends the run with a cancel result.
 */
package com.webank.facelight.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.webank.facelight.R;
import com.webank.facelight.core.FaceVerifySdk;
import com.webank.facelight.result.FaceError;
import com.webank.facelight.result.FaceVerifyResult;

/**
 * 授权页: 显示协议方与协议版本, 同意后进入刷脸页, 返回则以用户取消(41000)结束.
 */
public class FaceGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wbcf_activity_guide);
        FaceVerifySdk sdk = FaceVerifySdk.getInstance();
        ((TextView) findViewById(R.id.wbcf_guide_protocol)).setText(
                getString(R.string.wbcf_guide_protocol, sdk.getProtocolCorpName(), sdk.getAuthProtocolVersion()));
        findViewById(R.id.wbcf_guide_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FaceGuideActivity.this, FaceVerifyActivity.class));
                // Finishing here takes the guide page off the back stack, so backing out of the
                // verify page does not return to it.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        FaceVerifySdk sdk = FaceVerifySdk.getInstance();
        // The run is marked finished before the listener is called, so TimeoutTimer's
        // isVerifyFinished check already sees the run as over.
        sdk.setVerifyFinished(true);
        // With no listener set, the page just closes and no result is delivered.
        if (sdk.getResultListener() != null) {
            FaceError error = new FaceError();
            error.setDomain("WBFaceErrorDomainNativeProcess");
            error.setCode("41000");
            error.setDesc("用户取消");
            error.setReason("授权页返回：用户取消");
            FaceVerifyResult result = new FaceVerifyResult();
            result.setOrderNo(sdk.getOrderNo());
            result.setError(error);
            sdk.getResultListener().onFinish(result);
        }
        finish();
    }
}
