package cn.valvofen.lib.security.util;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.codec.CodecUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.security.model.Cert;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.SecurityUser;

import quatetix.saas.mobileshield.sdk.business.define.BusinessModelRSAimpl;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.define.CryptoSegment;

/**
 * 算法工厂
 */
public class BusinessModelFactory {

    /**
     * 创建业务模型
     *
     * @param algorithm {@link EnumAlgorithm} 算法策略
     * @param appId     应用ID
     * @param secret    应用密钥
     * @return 业务模型，不支持的算法返回 null
     */
    public static CryptoSegment createBusinessModel(EnumAlgorithm algorithm, String appId, String secret) {
        CryptoSegment businessModel = null;
        // A null algorithm throws NullPointerException at this switch. An enum constant with no
        // case leaves the result null.
        switch (algorithm) {
            case SM2:
                // 使用 SM2 国密算法策略
                businessModel = new BusinessModelSM2impl(AppContextHolder.getContext(), appId, secret);
                break;
            case RSA_1024:
                // 使用 RSA 1024 算法策略
                businessModel = new BusinessModelRSAimpl(AppContextHolder.getContext(), appId, secret);
                break;
            // RSA_1024 and RSA_2048 build the same model here. The key length only differs through
            // createKeyParams, which sets config.keySize from algorithm.getLength().
            case RSA_2048:
                // 使用 RSA 2048 算法策略
                businessModel = new BusinessModelRSAimpl(AppContextHolder.getContext(), appId, secret);
                break;
        }
        return businessModel;
    }

    /**
     * 构建证书对象
     *
     * @param model    算法
     * @param certInfo 证书信息
     * @return 证书对象
     */
    public static Cert buildCert(EnumAlgorithm model, quatetix.saas.mobileshield.sdk.cert.data.CertDetailInfo certInfo) {
        // certInfo must be non-null. A public key is derived only when its certificate string is
        // non-empty; otherwise that key field stays unset.
        Cert cert = new Cert();
        // 算法
        cert.setAlgorithm(model);
        // 签名证书
        cert.setSignCert(certInfo.getSignCert());
        // 加密证书
        cert.setEncCert(certInfo.getEncCert());
        // 加密私钥
        cert.setEncPrivate(certInfo.getEncPrivate());
        // 签名证书公钥
        if (StringUtils.isNotEmpty(cert.getSignCert())) {
            cert.setSignPublicKey(getPublicKeyString(model, cert.getSignCert()));
        }
        // 加密证书公钥
        if (StringUtils.isNotEmpty(cert.getEncCert())) {
            cert.setEncPublicKey(getPublicKeyString(model, cert.getEncCert()));
        }
        return cert;
    }

    /**
     * 构建密钥参数
     *
     * @param algorithm {@link EnumAlgorithm} 算法策略
     * @param user      {@link SecurityUser} 用户身份
     * @param appid     应用id
     * @param secret    应用密钥
     */
    public static quatetix.saas.mobileshield.sdk.model.ChannelConfig createKeyParams(EnumAlgorithm algorithm, SecurityUser user, String appid, String secret) {
        // algorithm and user must be non-null. Values are copied without any checks, so a null or
        // empty PIN or user ID goes to the SDK as it is.
        quatetix.saas.mobileshield.sdk.model.ChannelConfig config = new quatetix.saas.mobileshield.sdk.model.ChannelConfig();
        // CA 用户ID
        config.host = user.getCaUserId();
        // PIN
        config.deviceId = user.getPin();
        // 密钥长度
        config.keySize = algorithm.getLength();
        // 密钥类型
        config.userId = algorithm.getKeyType();
        // appid
        config.appId = appid;
        // 应用密钥
        config.secret = secret;
        return config;
    }

    /**
     * 获取公钥
     *
     * @param algorithm 算法
     * @param cert      证书
     * @return 公钥字符串，失败返回 null
     */
    public static String getPublicKeyString(EnumAlgorithm algorithm, String cert) {
        try {
            // SM2 certificates are parsed by the SDK from the decoded bytes. Every other algorithm
            // goes through X.509 parsing in CertKeyUtils.
            if (algorithm == EnumAlgorithm.SM2) {
                // SM2 证书通过 SDK 解析公钥
                byte[] sm2PublicKey = CryptoSegment.encryptDefault(CodecUtils.decode(cert));
                return CodecUtils.encode(sm2PublicKey);
            } else {
                // RSA 证书通过 X.509 解析公钥
                return CertKeyUtils.extractPublicKey(cert);
            }
        } catch (Exception ex) {
            // Any failure gives null, so callers cannot tell a bad certificate from a missing one.
            ex.printStackTrace();
            return null;
        }
    }

}
