/*
 * Response wrapping a KeyInfo with keyId, keyValue, keyStatus and keyType strings, parsed by
 * getKeyInfo for the getInfo command.
 */
package quatetix.saas.mobileshield.sdk.postinfo.model;

import java.io.Serializable;

public class KeyInfoResponse implements Serializable {
	public KeyInfo info;

	public class KeyInfo{
		public String keyId;

		public String keyValue;

		public String keyStatus;

		public String keyType;
	}
}
