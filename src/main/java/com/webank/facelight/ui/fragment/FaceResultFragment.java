/*
 * Shows the result of a face verification from the fragment's arguments, then reports it when the
 * user leaves. setFragmentView reads the success flag, the message keys and the retry flag from
 * the arguments. onClick either starts another attempt on the live page, or builds a
 * FaceVerifyResult for the SDK's result listener and closes the activity. Both methods read the
 * arguments bundle without a null check, so it must be set.
 */
package com.webank.facelight.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.webank.facelight.R;
import com.webank.facelight.core.FaceVerifySdk;
import com.webank.facelight.result.FaceError;
import com.webank.facelight.result.FaceVerifyResult;
import com.webank.facelight.ui.FaceVerifyActivity;

/**
 * 结果页: 显示成功或失败; 可重试的失败可再刷一次, "完成"把结果交给结果回调并关闭.
 */
public class FaceResultFragment extends BaseFaceFragment {

    @Override
    public void setFragmentView() {
        inflateLayout(R.layout.wbcf_fragment_result);
        initBase();
        Bundle args = getArguments();
        boolean success = args.getBoolean("FACE_UPLOAD_VERIFY_SUCCESS");
        ((TextView) findView(R.id.wbcf_result_title)).setText(success ? R.string.wbcf_verify_success : R.string.wbcf_verify_failed);
        // faceLocalError picks the message source: true shows faceShowMsg, false shows faceMsg.
        String message = args.getBoolean("faceLocalError") ? args.getString("faceShowMsg") : args.getString("faceMsg");
        ((TextView) findView(R.id.wbcf_result_msg)).setText(success ? "" : message);
        View retry = findView(R.id.wbcf_result_retry);
        // Retry is shown only for a failure whose isRetry is exactly the string "1"; a missing key
        // or "0" hides it.
        retry.setVisibility(!success && "1".equals(args.getString("isRetry")) ? View.VISIBLE : View.GONE);
        retry.setOnClickListener(this);
        findView(R.id.wbcf_result_done).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Retry returns before the SDK is marked finished, so this attempt sends no result to the
        // listener.
        if (view.getId() == R.id.wbcf_result_retry) {
            Bundle again = new Bundle();
            again.putBoolean("isTryAgain", true);
            ((FaceVerifyActivity) getActivity()).switchFragment(FaceVerifyActivity.PageType.FaceLiveFragment, again);
            return;
        }
        Bundle args = getArguments();
        FaceVerifySdk sdk = FaceVerifySdk.getInstance();
        // The SDK is marked finished even when no listener is set.
        sdk.setVerifyFinished(true);
        if (sdk.getResultListener() != null) {
            FaceVerifyResult result = new FaceVerifyResult();
            result.setSuccess(args.getBoolean("FACE_UPLOAD_VERIFY_SUCCESS"));
            result.setOrderNo(sdk.getOrderNo());
            result.setSign(args.getString("sign"));
            result.setLiveRate(args.getString("liveRate"));
            result.setSimilarity(args.getString("similiraty"));
            result.setUserImageString(args.getString("userImageString"));
            if (!result.isSuccess()) {
                FaceError error = new FaceError();
                error.setCode(args.getString("faceCode"));
                // The description follows the same choice as the shown message, but the reason is
                // always faceMsg: with faceLocalError true, desc is faceShowMsg and reason is
                // faceMsg.
                error.setDesc(args.getBoolean("faceLocalError") ? args.getString("faceShowMsg") : args.getString("faceMsg"));
                error.setReason(args.getString("faceMsg"));
                result.setError(error);
            }
            sdk.getResultListener().onFinish(result);
        }
        // The activity closes whether or not a listener was registered.
        getActivity().finish();
    }
}
