/*
 * Page request to create an order that extends an existing certificate. Unlike the apply order,
 * the device serial envsn is required, and there is no invoice title.
 */
package cn.valvofen.lib.security.model.js;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

// 创建延期证书订单请求
@Keep
@Getter
@Setter
@ToString
public class CreateUpdateCertDateOrderJSParameter {
    private String caId;
    // 订单id
    private String orderId;
    // 安全器设备序列号
    private String envsn;

    public boolean isValid() {
        return StringUtils.isNotEmpty(caId) && StringUtils.isNotEmpty(orderId) && StringUtils.isNotEmpty(envsn);
    }
}
