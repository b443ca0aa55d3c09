package quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * SignInfo and RequestData are inner classes, so they can only be created through a
 * ReceiptResponse instance, e.g. resp.new RequestData().
 */
public class ReceiptResponse implements Serializable {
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
