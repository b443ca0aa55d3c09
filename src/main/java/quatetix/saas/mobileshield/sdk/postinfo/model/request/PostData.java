/*
 * Registration payload: the inherited app info plus the login id.
 */
package quatetix.saas.mobileshield.sdk.postinfo.model.request;

/**
 * 用户注册数据
 */
public class PostData extends AppInfo {
	public String loginid;

	public String getLoginid() {
		return loginid;
	}
}
