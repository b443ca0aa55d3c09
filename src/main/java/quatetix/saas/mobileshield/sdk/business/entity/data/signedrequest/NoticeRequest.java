package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * NoticeSign and NoticeData are inner classes bound to a NoticeRequest. Create them as req.new
 * NoticeData().
 */
public class NoticeRequest implements Serializable {
    //payload 签名
    public class NoticeSign {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class NoticeData extends AppRequest {
        // Primary Key
        public String primary;

        // Secondary Key
        public String secondary;
    }

    // payload 内容
    public NoticeData Data;

    public NoticeSign SignV;
}
