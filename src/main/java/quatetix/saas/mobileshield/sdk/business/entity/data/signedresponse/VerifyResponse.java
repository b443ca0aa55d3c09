package quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * VerifySign and VerifyData are non-static inner classes, so each holds its VerifyResponse. Create
 * them with resp.new VerifyData().
 */
public class VerifyResponse implements Serializable {

    //payload 签名
    public class VerifySign {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class VerifyData extends AppRequest {
        // Primary Key
        public String primary;

        // Secondary Key
        public String secondary;
    }

    // payload 内容
    public VerifyData Data;

    public VerifySign SignV;

}
