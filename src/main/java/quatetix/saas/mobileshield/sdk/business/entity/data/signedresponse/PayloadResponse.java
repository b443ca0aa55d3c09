/*
 * Serializable response envelope with a PayloadData payload and a PayloadSign signature block.
 * PayloadData inherits every AppRequest field (command, user, device and key data) and adds inputA
 * and inputB. Both nested types are inner and are created as resp.new PayloadData().
 */
package quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

public class PayloadResponse implements Serializable {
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
    }

    // PayloadData
    public PayloadData Data;

    // PayloadSign
    public PayloadSign SignV;
}
