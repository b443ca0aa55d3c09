/*
 * Wraps one BusinessData under the field name Data.
 */
package quatetix.saas.mobileshield.sdk.system.business;

import java.io.Serializable;

/**
 * BusinesscodeSXCA 请求报文
 */
public class BusinessWrapper implements Serializable {
    public BusinessData Data;
}
