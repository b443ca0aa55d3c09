package cn.valvofen.lib.security.sanwei;

import cn.valvofen.lib.security.core.CertEventListener;
import cn.valvofen.lib.security.core.ISecurityResultHandler;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.InvoiceTitle;
import cn.valvofen.lib.security.model.SecurityUser;
import cn.valvofen.lib.security.model.net.CAToken;

import java.util.Date;
import java.util.List;

/**
 * Operations that take a listener or result handler report their outcome through it; no method
 * returns a result except getAlgorithms.
 */
public interface SecurityService {
    /**
     * 获取支持的算法
     */
    List<EnumAlgorithm> getAlgorithms();


    /**
     * 申请证书
     *
     * @param algorithm 证书类型
     * @param user      用户
     * @param listener  回调
     */
    void applyCert(EnumAlgorithm algorithm, SecurityUser user, int certValidityPeriod, CertEventListener listener);

    /**
     * 续期证书
     *
     * @param algorithm
     * @param user
     * @param certValidityPeriod
     * @param certEventListener
     */
    void renewCert(EnumAlgorithm algorithm, SecurityUser user, int certValidityPeriod, CertEventListener certEventListener);

    /**
     * 延期证书有效期
     *
     * @param algorithm
     * @param delayCertType
     * @param user
     * @param endDate
     * @param listener
     */
    void delayCert(EnumAlgorithm algorithm, String delayCertType, SecurityUser user, Date endDate, CertEventListener listener);

    /**
     * 对杂凑值签名
     *
     * @param algorithm
     * @param user
     * @param data
     */
    void signHash(EnumAlgorithm algorithm, SecurityUser user, String data);

    /**
     * 对数据签名
     *
     * @param algorithm
     * @param user
     * @param data
     * @param clientType  签名类型
     * @param resultListener
     */
    void signData(EnumAlgorithm algorithm, SecurityUser user, String data, String clientType, ISecurityResultHandler resultListener);

    /**
     * SanweiCertService2 dereferences endDate in delayCert unconditionally but accepts a null
     * listener there.
     */
    void signInvoice(CAToken caToken, EnumAlgorithm algorithm, SecurityUser user, String data, InvoiceTitle invoiceTitle, ISecurityResultHandler resultListener);

    /**
     * This takes the same arguments as signInvoice, with an extra invoiceId first.
     */
    void signInvoiceWithId(String invoiceId,CAToken caToken, EnumAlgorithm algorithm, SecurityUser user, String data, InvoiceTitle invoiceTitle, ISecurityResultHandler resultListener);

    /**
     * 解码数字信封字符串并解析，得到私钥
     * @param algorithm        证书类型
     * @param user             用户
     * @param hashAlgId        运算方式ID
     * @param encryptAlgId     运算方式ID
     * @param envelopeJsonString 数字信封字符串
     * @param listener         回调
     */
    void parsePrivateKey(EnumAlgorithm algorithm, SecurityUser user, final int hashAlgId, int encryptAlgId, String envelopeJsonString, final CertEventListener listener);
}
