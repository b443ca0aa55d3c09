/*
 * Package-private base that gives responses the common errCode, msg and result string fields.
 */
package quatetix.saas.mobileshield.sdk.postinfo.model;

import java.io.Serializable;

class ResponseBase implements Serializable {

	public String errCode;

	public String msg;

	public String result;
}
