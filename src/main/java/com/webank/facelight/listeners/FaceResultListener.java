/*
 * Single callback through which the caller gets the final FaceVerifyResult of a run.
 */
package com.webank.facelight.listeners;

import com.webank.facelight.result.FaceVerifyResult;

/**
 * 刷脸结束(成功、失败或取消)时调用一次.
 */
public interface FaceResultListener {
    void onFinish(FaceVerifyResult result);
}
