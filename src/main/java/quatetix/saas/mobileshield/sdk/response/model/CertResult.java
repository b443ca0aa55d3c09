/*
 * Result type given to CertRequester as CertResult.class; a non-null response means success.
 */
package quatetix.saas.mobileshield.sdk.response.model;

public class CertResult {
    public static class ResultStatus {
        public String code;
        public String message;
    }

    public ResultStatus cert;
    public CertResponse response;
}
