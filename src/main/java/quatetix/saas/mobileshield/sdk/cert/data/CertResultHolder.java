/*
 * Pairs a CertQueryResponse with one key/value entry. Both start null.
 */
package quatetix.saas.mobileshield.sdk.cert.data;

public class CertResultHolder {
    public CertQueryResponse certificate;

    public CertResultDetail certInfo;

    public static class CertResultDetail {
        public String key;
        public String value;
    }
}
