/*
 * Defines what a verification host supplies: the activity to run in, whether verification was
 * canceled, and two completion callbacks, one for personal verification and one for face
 * verification.
 */
package cn.valvofen.lib.verify.personal.api;

import android.support.v4.app.FragmentActivity;

import cn.valvofen.lib.verify.personal.model.VerifyType;

public interface VerifyHost {

    /** 获取宿主Activity. */
    FragmentActivity getActivity();

    /** 认证是否已取消. */
    boolean isVerifyCanceled();

    /**
     * 身份认证完成回调.
     *
     * @param success true-成功，false-失败
     * @param errorMessage 错误信息
     */
    void onPersonalVerifyComplete(boolean fromFaceVerify, boolean success, String errorMessage);


    void onFaceVerifyComplete(VerifyType verifyType, boolean success, String errorMessage);

}
