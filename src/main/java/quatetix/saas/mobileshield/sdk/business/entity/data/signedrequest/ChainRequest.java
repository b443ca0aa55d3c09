package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.data.CertInfo;
import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * ChainData sends cert and extra instead of primary/secondary. Both nested types are inner, so
 * create them through a ChainRequest instance.
 */
public class ChainRequest implements Serializable {

    //payload 签名
    public class ChainSign {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class ChainData extends AppRequest {
        //证书内容
        public CertInfo cert;

        //其他
        public String extra;
    }

    // payload 内容
    public ChainData Data;

    // 签名信息
    public ChainSign SignV;
}
