/*
 * Decodes an encoded certificate string, parses it as X.509 with the platform CertificateFactory
 * and returns its public key re-encoded as a string. A separate helper reduces key bytes to 64.
 */
package cn.valvofen.lib.security.util;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import cn.talrolor.lib.util.codec.CodecUtils;
import cn.talrolor.lib.util.text.StringUtils;

public class CertKeyUtils {

    /**
     * Returns a 64-byte array unchanged. Any other length copies the 64 bytes after the first
     * byte, so a 65-byte input loses its leading byte, while an input of 63 bytes or fewer makes
     * arraycopy throw.
     */
    private static byte[] normalizeKeyBytes(byte[] keyBytes) {
        byte[] normalizedKeyBytes;
        if (keyBytes.length == 64) {
            return keyBytes;
        } else {
            normalizedKeyBytes = new byte[64];
            System.arraycopy(keyBytes, 1, normalizedKeyBytes, 0, 64);
        }
        return normalizedKeyBytes;
    }

    public static String extractPublicKey(String certificate) {
        if (StringUtils.isEmpty(certificate)) {
            return null;
        }

        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // 解码证书内容
            byte[] certificateBytes = CodecUtils.decode(certificate);
            // 生成证书对象
            X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificateBytes));
            // 获取公钥对象
            PublicKey publicKey = x509Certificate.getPublicKey();
            // 编码公钥为字符串
            return CodecUtils.encode(publicKey.getEncoded());
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

}
