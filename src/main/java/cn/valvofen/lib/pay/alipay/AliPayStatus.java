/*
 * Maps the result codes returned by the Alipay SDK to named statuses, each with a Chinese
 * description. A static lookup table, built once when the class loads, lets fromValue turn a raw
 * code string into a constant.
 */
package cn.valvofen.lib.pay.alipay;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝支付状态码
 */
public enum AliPayStatus {

    /**
     * 订单支付成功
     */
    SUCCESS("9000", "订单支付成功"),
    /**
     * 正在处理中，支付结果未知
     */
    PROCESSING("8000", "正在处理中，支付结果未知"),
    /**
     * 订单支付失败
     */
    FAIL("4000", "订单支付失败"),
    /**
     * 重复请求
     */
    REPLEAT_REQUEST("5000", "重复请求"),
    /**
     * 用户中途取消
     */
    CANCEL("6001", "用户中途取消"),
    /**
     * 网络连接出错
     */
    NETWORK_ERROR("6002", "网络连接出错"),
    /**
     * 支付结果未知
     */
    UNKNOWN("6004", "支付结果未知");

    private String value;
    private String desc;

    private static final Map<String, AliPayStatus> ENUM_MAP;

    static {
        ENUM_MAP = new HashMap<>();
        // Each code must be unique: registerEnum throws on a repeated code, which makes class
        // initialisation fail.
        registerEnum(AliPayStatus.values());
    }

    private AliPayStatus(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public static AliPayStatus fromValue(String value) {
        AliPayStatus status = ENUM_MAP.get(value);
        // Any code not in the table, including null, maps to UNKNOWN, e.g. "1234" gives UNKNOWN
        // just as "6004" does.
        return status == null ? UNKNOWN : status;
    }

    protected static void registerEnum(AliPayStatus[] values) {
        if (values == null) {
            return;
        }
        for (AliPayStatus value : values) {
            String key = value.getValue();
            AliPayStatus oldValue = ENUM_MAP.put(key, value);
            if (oldValue != null) {
                throw new RuntimeException("重复的value:" + oldValue.name());
            }
        }
    }
}
