/*
 * Extends the common reply with one certificate's details, all as strings: issuer, validity
 * bounds, algorithms, public key, serial number and user.
 */
package quatetix.saas.mobileshield.sdk.postinfo.model;

/**
 * 证书信息应答
 */
public class CertInfoResponse extends ResponseBase {

	public CertInfo cert;

	public class CertInfo {
		public String country;
		public String from;
		public String hashAlg;
		public String issuer;
		public String pubKey;
		public String serialNum;
		public String signAlg;
		public String to;
		public String version;
		public String user;
	}
}
