/*
 * Response that adds a single secretKey1 string to the inherited errCode, msg and result fields.
 */
package quatetix.saas.mobileshield.sdk.postinfo.model;

public class SecretKeyResponse extends ResponseBase {

	public String secretKey1;
}
