/*
 * Serializable envelope that pairs an EnvelopeBody payload with a SignatureInfo signature.
 * EnvelopeBody is static, so it is created without an enclosing SignedEnvelope.
 */
package quatetix.saas.mobileshield.sdk.business.entity.model;

import java.io.Serializable;

public class SignedEnvelope implements Serializable {

    public static class EnvelopeBody {
        public String key;
        public String value;
        public String code;
        public String message;
    }

    public EnvelopeBody Data;
    public SignatureInfo SignV;
}
