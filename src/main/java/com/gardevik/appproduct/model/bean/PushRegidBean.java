/*
 * Upload body for the push registration id. Lombok's all-args constructor takes the fields in
 * declared order: regId, phoneType, userId, phoneBrand, systemUp.
 */
package com.gardevik.appproduct.model.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 推送注册id上传 /mi-push/saveMiRegId
 */
@Data
@AllArgsConstructor
public class PushRegidBean {
    private String regId;
    /**
     * 0 安卓
     */
    private String phoneType;
    private String userId;
    private String phoneBrand;
    private String systemUp;
}
