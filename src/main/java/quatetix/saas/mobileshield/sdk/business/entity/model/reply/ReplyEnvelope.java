/*
 * Serializable envelope pairing a ResponseData payload with a SignatureInfo signature.
 * ResponseData is not imported, so it comes from this same package.
 */
package quatetix.saas.mobileshield.sdk.business.entity.model.reply;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.model.SignatureInfo;

public class ReplyEnvelope implements Serializable {
    public ResponseData Data;
    public SignatureInfo SignV;
}
