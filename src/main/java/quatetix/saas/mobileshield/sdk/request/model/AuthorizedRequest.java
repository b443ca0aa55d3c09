package quatetix.saas.mobileshield.sdk.request.model;

import java.io.Serializable;

/**
 * RequestManager2 POST 请求体
 */
public class AuthorizedRequest implements Serializable {
}
