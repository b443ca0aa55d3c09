/*
 * Mutable invoice title that pages send inside CreateApplyCertOrderJSParameter.
 */
package cn.valvofen.lib.security.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 发票抬头
 */
@Getter
@Setter
@ToString
public class InvoiceTitle {
    private String companyName;
    /**
     * 税号
     */
    private String invoiceNum;
    private String email;
}
