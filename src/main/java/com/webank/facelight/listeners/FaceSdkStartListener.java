package com.webank.facelight.listeners;

import com.webank.facelight.result.FaceError;

/**
 * initSdk 的结果: 登录与配置都完成后 onLoginSuccess, 否则 onLoginFailed.
 */
public interface FaceSdkStartListener {
    void onLoginSuccess();

    void onLoginFailed(FaceError error);
}
