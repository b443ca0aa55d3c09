/*
 * Page request to apply for a certificate under a CA ticket and an order; isValid requires both
 * caId and orderId to be non-empty.
 */
package cn.valvofen.lib.security.model.js;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

// 申请证书请求
@Keep
@Getter
@Setter
@ToString
public class ApplyCertJSParameter {
    private String caId;
    // 订单id
    private String orderId;

    public boolean isValid() {
        return StringUtils.isNotEmpty(caId) && StringUtils.isNotEmpty(orderId);
    }
}
