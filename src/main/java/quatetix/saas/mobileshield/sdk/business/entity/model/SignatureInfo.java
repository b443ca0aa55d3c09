/*
 * Serializable pair of a signature string and its algorithm name.
 */
package quatetix.saas.mobileshield.sdk.business.entity.model;

import java.io.Serializable;

public class SignatureInfo implements Serializable {
    public String signAlgorithm;
    public String signature;
}
