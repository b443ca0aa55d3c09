/*
 * Response holding the list of SignRecord entries that getSignInfo parses for the signinfo
 * command.
 */
package quatetix.saas.mobileshield.sdk.postinfo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SignListResponse implements Serializable {

	public ArrayList<SignRecord> signs;
}
