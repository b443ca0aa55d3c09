/*
 * Serializable pairing of a signature block with a CertRequestData payload.
 */
package quatetix.saas.mobileshield.sdk.model;

import java.io.Serializable;

public class SignedResponse implements Serializable {

    public Signature SignV;
    public CertRequestData Data;

    /**
     * Non-static inner class, so each instance needs an enclosing SignedResponse.
     */
    public class Signature {
        public String nonce;
        public String signature;
        public String keyId;
    }

}
