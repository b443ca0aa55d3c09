/*
 * Response whose nested CertInfo carries the encCert, signCert and encPrivate strings that
 * CertServiceImpl.getCert parses the server reply into.
 */
package quatetix.saas.mobileshield.sdk.postinfo.model;

import java.io.Serializable;

public class CertResponse implements Serializable {

	public CertInfo info;

	public class CertInfo {

		public String encCert;

		public String signCert;

		public String encPrivate;
	}
}
