package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * SignInfo and RequestData are inner classes bound to a NoticeRequest. Create them as req.new
 * RequestData().
 */
public class NoticeRequest implements Serializable {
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

    public SignInfo SignV;
}
