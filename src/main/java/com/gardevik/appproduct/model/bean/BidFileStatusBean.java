/*
 * Single-object response with two flags: whether the bid file is uploaded and whether it is
 * decrypted.
 */
package com.gardevik.appproduct.model.bean;

import lombok.Data;

/**
 * 投标文件状态 /bidopening/getFileStatus
 */
@Data
public class BidFileStatusBean {
    private DataBean data;

    @Data
    public static class DataBean {
        private boolean fileUploadStatus;
        private boolean decryptionStatus;
    }
}
