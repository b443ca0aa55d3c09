/*
 * Response with only the inherited errCode, msg and result fields, used where no payload is read.
 */
package quatetix.saas.mobileshield.sdk.postinfo.model;

public class EmptyResponse extends ResponseBase {

}
