package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;
import java.util.List;

import quatetix.saas.mobileshield.sdk.business.data.SessionInfo;
import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * Unlike PayloadResponse, the request payload also carries inputC and a SessionInfo list.
 * PayloadData is inner, so create it as req.new PayloadData().
 */
public class PayloadRequest implements Serializable {
    //payload 签名
    public class PayloadSign {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class PayloadData extends AppRequest {
        // Primary Key
        public String inputA;

        // Secondary Key
        public String inputB;

        // Tertiary Key
        public String inputC;

        // Session 缓存
        public List<SessionInfo> items;
    }

    public PayloadData Data;
    public PayloadSign SignV;
}
