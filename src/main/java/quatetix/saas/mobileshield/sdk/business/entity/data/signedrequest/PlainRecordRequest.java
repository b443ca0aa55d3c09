package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * This class is not Serializable, unlike its siblings.
 */
public class PlainRecordRequest {
    //payload 签名
    public class SignInfo {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class RequestData extends AppRequest {
        // Primary Key
        public String inputA;

        // Secondary Key
        public String inputB;
    }

    // payload 内容
    public RequestData Data;

    // 签名信息
    public SignInfo SignV;
}
