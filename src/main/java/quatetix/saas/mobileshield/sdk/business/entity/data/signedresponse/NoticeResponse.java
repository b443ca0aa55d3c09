package quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * NoticeSign and NoticeData are non-static, so each instance is tied to an enclosing
 * NoticeResponse. Create them as resp.new NoticeData().
 */
public class NoticeResponse implements Serializable {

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
