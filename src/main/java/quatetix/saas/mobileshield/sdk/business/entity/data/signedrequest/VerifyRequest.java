package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

public class VerifyRequest implements Serializable {
    //payload 签名
    public class SignInfo {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class RequestData extends AppRequest {
        // Primary Key 1
        public String inputA;

        // Secondary Key 2
        public String inputB;

        /**
         * inputC exists only in the request. VerifyResponse's RequestData carries inputA and
         * inputB alone. RequestData is inner to VerifyRequest.
         */
        public String inputC;
    }

    // payload 内容
    public RequestData Data;

    public SignInfo SignV;
}
