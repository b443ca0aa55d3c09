/*
 * Wraps the apply result that CertRequestHandler inspects, plus one key/value entry. Both start
 * null.
 */
package quatetix.saas.mobileshield.sdk.cert.response;

public class CertResult {
    public CertApplyResult applyResult;

    public CertResultEntry cert;

    public static class CertResultEntry{
        public String key;
        public String value;
    }
}
