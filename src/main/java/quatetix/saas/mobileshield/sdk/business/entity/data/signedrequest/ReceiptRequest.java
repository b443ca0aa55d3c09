package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * ReceiptSign and ReceiptData are non-static inner classes. Each needs an enclosing
 * ReceiptRequest, created as req.new ReceiptData().
 */
public class ReceiptRequest implements Serializable {
    //payload 签名
    public class ReceiptSign {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class ReceiptData extends AppRequest {
        // Primary Key
        public String primary;

        // Secondary Key
        public String secondary;
    }

    // payload 内容
    public ReceiptData Data;

    // 签名信息
    public ReceiptSign SignV;
}
