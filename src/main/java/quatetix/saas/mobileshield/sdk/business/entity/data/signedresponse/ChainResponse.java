package quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.data.CertInfo;
import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

public class ChainResponse implements Serializable {
    //payload 签名
    public class ChainSign {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class ChainData extends AppRequest {
        /**
         * cert and extra take the place of the primary/secondary pair that the other
         * AppRequest-based payloads carry. ChainData is inner, so it needs a ChainResponse.
         */
        public CertInfo cert;
        public String extra;
    }

    // payload 内容
    public ChainData Data;

    // 签名信息
    public ChainSign SignV;
}
