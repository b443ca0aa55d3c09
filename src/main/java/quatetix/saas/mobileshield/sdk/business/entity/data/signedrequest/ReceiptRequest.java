package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * SignInfo and RequestData are non-static inner classes. Each needs an enclosing
 * ReceiptRequest, created as req.new RequestData().
 */
public class ReceiptRequest implements Serializable {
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
