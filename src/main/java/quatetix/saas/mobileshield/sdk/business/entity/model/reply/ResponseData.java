/*
 * Holds only public fields, filled from a reply: the top-level command, msg and result, an
 * optional nested ResponseInfo with the server-side parts, and the SessionInfo list for batch
 * decryption. Any field the reply omits keeps its default of null.
 */
package quatetix.saas.mobileshield.sdk.business.entity.model.reply;

import java.io.Serializable;
import java.util.List;

import quatetix.saas.mobileshield.sdk.business.data.SessionInfo;

/**
 * SM2 应答内容
 */
public class ResponseData implements Serializable {
    public String command;
    public String msg;
    public String result;

    public static class ResponseInfo implements Serializable {
        // 公钥或预签名
        public String signature;
        // 凭证
        public String token;
        // 协同解密的服务端部分
        public String cipherText;
        // 协同签名的服务端部分
        public String signR;
        public String signS2;
        public String signS3;
        // 分步解密的服务端部分
        public String stepKey;
        public String value;
        public String result;
    }

    public ResponseInfo responseInfo;

    // 批量解密结果
    public List<SessionInfo> bxCipherDecObjs;
}
