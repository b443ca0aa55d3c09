package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.data.CertInfo;
import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * RequestData carries a CertInfo in inputA. Both nested types are inner, so
 * create them through a ChainRequest instance.
 */
public class ChainRequest implements Serializable {

    //payload 签名
    public class SignInfo {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class RequestData extends AppRequest {
        //证书内容
        public CertInfo inputA;

        //其他
        public String inputB;
    }

    // payload 内容
    public RequestData Data;

    // 签名信息
    public SignInfo SignV;
}
