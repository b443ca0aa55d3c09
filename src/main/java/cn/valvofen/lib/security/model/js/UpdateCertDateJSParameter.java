/*
 * Carries a request to update certificate details: CA ID, order ID, security-device serial and
 * read-out code. isValid always requires caId and orderId. It requires the two device fields only
 * when caId is the string "10002".
 */
package cn.valvofen.lib.security.model.js;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

// 更新证书信息请求
@Keep
public class UpdateCertDateJSParameter {
    private String caId;
    // 订单id
    private String orderId;
    // 安全器设备序列号
    private String envsn;
    // 安全器读出码
    private String envSnCode;

    /**
     * Example: caId "10002", orderId "A1", envsn set and envSnCode empty gives false. The same
     * fields with caId "10001" give true, because the device fields are then ignored. The
     * comparison is an exact string match, so "10002 " with a trailing space skips the device
     * check.
     */
    public boolean isValid(){
        if (StringUtils.isEmpty(caId)){
            return false;
        }

        if (StringUtils.isEmpty(orderId)){
            return false;
        }

        // caId 为 10002 时还需校验安全器信息
        if ("10002".equals(caId)){
            if (StringUtils.isEmpty(envsn)){
                return false;
            }
            if (StringUtils.isEmpty(envSnCode)){
                return false;
            }
        }

        return true;
    }

    public String getCaId() {
        return caId;
    }

    public void setCaId(String caId) {
        this.caId = caId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getEnvsn() {
        return envsn;
    }

    public void setEnvsn(String envsn) {
        this.envsn = envsn;
    }

    public String getEnvSnCode() {
        return envSnCode;
    }

    public void setEnvSnCode(String envSnCode) {
        this.envSnCode = envSnCode;
    }

    @Override
    public String toString() {
        return new StringBuffer("UpdateCertDateJSParameter{")
                .append("caId='").append(caId).append('\'')
                .append(", orderId='").append(orderId).append('\'')
                .append(", envsn='").append(envsn).append('\'')
                .append(", envSnCode='").append(envSnCode).append('\'')
                .append('}')
                .toString();
    }
}
