package quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.data.CertInfo;
import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

public class ChainResponse implements Serializable {
    //payload 签名
    public class SignInfo {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class RequestData extends AppRequest {
        /**
         * inputA carries a CertInfo rather than a string. RequestData is inner, so it needs a
         * ChainResponse.
         */
        public CertInfo inputA;
        public String inputB;
    }

    // payload 内容
    public RequestData Data;

    // 签名信息
    public SignInfo SignV;
}
