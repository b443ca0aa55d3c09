/*
 * Reply wrapper whose body is a CommandMessage with the certificate result attached.
 * getResponseCert returns null when the body holds none.
 */
package quatetix.saas.mobileshield.sdk.service.cert.manage.model.response;

import quatetix.saas.mobileshield.sdk.model.CommandMessage;

/**
 * CertOperate 应答，body 为空时按失败处理
 */
public class CertResult {
    public CertBody body;

    public static class CertBody extends CommandMessage {
        private CertData responseCert;

        public CertData getResponseCert() {
            return responseCert;
        }
    }
}
