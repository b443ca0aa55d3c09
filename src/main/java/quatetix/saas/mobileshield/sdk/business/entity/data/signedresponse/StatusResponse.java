package quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * StatusSign and StatusData are inner classes. Build them from an existing StatusResponse, as in
 * resp.new StatusData(), not standalone.
 */
public class StatusResponse implements Serializable {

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
