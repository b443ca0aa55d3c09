/*
 * Serializable request envelope that pairs a CertData payload with a SignInfo signature block.
 * Both nested classes are non-static inner classes, so each is created through a CertSignedRequest
 * instance, as in req.new CertData().
 */
package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.data.OperationRequest;

public class CertSignedRequest implements Serializable {
    //payload 签名
    public class SignInfo {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class CertData extends OperationRequest {
        public String dn;
        public String p1;
        public String pin;
    }

    public CertData Data;
    public SignInfo SignV;
}
