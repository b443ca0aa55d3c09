/*
 * Serializable response envelope holding a CertData payload and a SignInfo signature. Unlike the
 * request form, CertData here carries dn and pin but no p1. Its nested classes are inner, so each
 * needs a CertSignedResponse to create.
 */
package quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.data.OperationRequest;

public class CertSignedResponse implements Serializable {
    //payload 签名
    public class SignInfo {
        public String value;
        public String algorithm;
        public String digest;
    }

    // payload 内容
    public class CertData extends OperationRequest {
        public String dn;
        public String pin;
    }

    public CertData Data;
    public SignInfo SignV;
}
