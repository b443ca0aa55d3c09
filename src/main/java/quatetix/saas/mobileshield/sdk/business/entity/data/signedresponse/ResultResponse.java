package quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * SignInfo and RequestData are inner classes tied to a ResultResponse instance. Create them as
 * resp.new RequestData(), not standalone.
 */
public class ResultResponse implements Serializable {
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
