/*
 * One message entry with id, text, date and read status; Lombok supplies the accessors.
 */
package com.gardevik.appproduct.model.bean;

import lombok.Data;

/**
 * 消息; 标记已读时整项回传
 */
@Data
public class MessageHomeBean {
    private String id;
    private String meaagseInfo;
    private String createDate;
    /**
     * 1 已读
     */
    private int status;
}
