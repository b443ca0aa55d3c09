/*
 * Serializable envelope that pairs a ResponseBody payload with a SignatureInfo signature.
 */
package quatetix.saas.mobileshield.sdk.business.entity.model.response;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.model.SignatureInfo;

public class ResponseEnvelope implements Serializable {
    public ResponseBody Data;
    public SignatureInfo SignV;
}
