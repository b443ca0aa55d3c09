package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * This class is not Serializable, and it uses lowercase data and sign fields, unlike the
 * Data/SignV naming of the other requests.
 */
public class PlainRecordRequest {
    //payload 签名
    public class PlainSign {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class PlainData extends AppRequest {
        // Primary Key
        public String primary;

        // Secondary Key
        public String secondary;
    }

    // payload 内容
    public PlainData data;

    // 签名信息
    public PlainSign sign;
}
