// Stand-in for the Aliyun OSS Android SDK (not served): the outcome of an asynchronous request.
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

public interface OSSCompletedCallback<T1, T2> {

    void onSuccess(T1 request, T2 result);

    /**
     * One of the two exceptions is set: a failure here, or the server's refusal.
     */
    void onFailure(T1 request, ClientException clientException, ServiceException serviceException);
}
