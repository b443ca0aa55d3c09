package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * ResultSign and ResultData are inner classes. Each needs an enclosing ResultRequest, created as
 * req.new ResultData().
 */
public class ResultRequest implements Serializable {
    //payload 签名
    public class ResultSign {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class ResultData extends AppRequest {
        // Primary Key
        public String primary;

        // Secondary Key
        public String secondary;
    }

    // payload 内容
    public ResultData Data;

    // 签名信息
    public ResultSign SignV;
}
