/*
 * Identity fields that CertServiceImpl fills on each request: appId, companyId, secretKey and
 * udid.
 */
package quatetix.saas.mobileshield.sdk.postinfo.model.request;

import java.io.Serializable;

public class AppInfo implements Serializable {

	public String appId;

	public String companyId;

	public String secretKey;

	public String udid;
}
