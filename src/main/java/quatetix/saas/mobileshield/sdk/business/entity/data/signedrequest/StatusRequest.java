package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * StatusSign and StatusData are non-static, so each instance keeps its StatusRequest. Build them
 * via req.new StatusData().
 */
public class StatusRequest implements Serializable {
    //payload 签名
    public class StatusSign {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class StatusData extends AppRequest {
        // Primary Key
        public String primary;

        // Secondary Key
        public String secondary;
    }

    // payload 内容
    public StatusData Data;

    public StatusSign SignV;
}
