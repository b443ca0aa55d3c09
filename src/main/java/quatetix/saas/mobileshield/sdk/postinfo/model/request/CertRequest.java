/*
 * Request envelope: command names the server operation and data carries its parameters, where
 * CertServiceImpl stores an inner CertRequestParams that extends AppInfo's identity fields with
 * user, key-type and certificate fields.
 */
package quatetix.saas.mobileshield.sdk.postinfo.model.request;

import java.io.Serializable;

public class CertRequest implements Serializable {

	public String command;

	public AppInfo data;

	public class CertRequestParams extends AppInfo {

		public String type;

		public String loginid;

		public String passwd;

		public String comname;

		public String phone;

		public String email;

		public String encCert;

		public String signCert;

		public String encPrivate;

		public int algLength;

		public String oldPwd;

		public String operType;
	}
}
