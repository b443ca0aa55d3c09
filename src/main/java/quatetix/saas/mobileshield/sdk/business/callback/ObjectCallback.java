/*
 * Receives either an untyped Object or an EnvelopeBody record from SignedEnvelope.
 */
package quatetix.saas.mobileshield.sdk.business.callback;

import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope.EnvelopeBody;

public interface ObjectCallback {
    void onObject(Object object);

    void onRecord(EnvelopeBody map);
}
