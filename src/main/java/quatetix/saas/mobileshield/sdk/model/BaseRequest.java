/*
 * Empty Serializable type that every CommandListener method takes as its request.
 */
package quatetix.saas.mobileshield.sdk.model;

import java.io.Serializable;

public class BaseRequest implements Serializable {
}
