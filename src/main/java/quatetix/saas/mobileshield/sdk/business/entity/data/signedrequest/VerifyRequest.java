package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

public class VerifyRequest implements Serializable {
    //payload 签名
    public class VerifySign {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class VerifyData extends AppRequest {
        // Primary Key 1
        public String primary;

        // Secondary Key 2
        public String secondary;

        /**
         * tertiary exists only in the request. VerifyResponse's VerifyData carries primary and
         * secondary alone. VerifyData is inner to VerifyRequest.
         */
        public String tertiary;
    }

    // payload 内容
    public VerifyData Data;

    public VerifySign SignV;
}
