// Stand-in for the Aliyun OSS Android SDK (not served): the answer to a stored object.
package com.alibaba.sdk.android.oss.model;

public class PutObjectResult {
}
