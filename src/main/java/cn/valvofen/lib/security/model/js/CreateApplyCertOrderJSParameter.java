/*
 * Page request to create an order for a new or changed certificate, carrying the buyer's invoice
 * title.
 */
package cn.valvofen.lib.security.model.js;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.security.model.InvoiceTitle;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

// 创建申请(变更)证书订单请求
@Keep
@Getter
@Setter
@ToString
public class CreateApplyCertOrderJSParameter {
    // 当前角色是否单位
    private boolean unit;
    private String caId;
    // 订单id
    private String orderId;
    // 发票抬头
    private InvoiceTitle invoiceTitle;
    // 变更时原证书的安全器设备序列号
    private String envsn;

    /**
     * envsn is not checked, since it applies only to changes. The invoice title must be present,
     * but its own fields are not validated.
     */
    public boolean isValid() {
        return StringUtils.isNotEmpty(caId) && StringUtils.isNotEmpty(orderId) && invoiceTitle != null;
    }
}
