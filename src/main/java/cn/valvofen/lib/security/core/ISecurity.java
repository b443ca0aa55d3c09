package cn.valvofen.lib.security.core;

import android.support.annotation.Keep;

import cn.valvofen.lib.security.model.EnumAESModel;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.InvoiceTitle;
import cn.valvofen.lib.security.model.PlatformSetting;
import cn.valvofen.lib.security.model.SecurityUser;
import cn.valvofen.lib.security.model.net.CAToken;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * 安全库核心业务接口定义
 */
@Keep
public interface ISecurity {

    /**
     * 获取业务平台配置{@link PlatformSetting}
     *
     * @return 配置
     */
    PlatformSetting getConfiguration();

    /**
     * 获取支持的证书算法
     *
     * @param platformType 平台类型
     * @return 支持的算法集合
     */
    List<EnumAlgorithm> getSupportAlgorithms(String platformType);

    /**
     * 创建申请证书订单
     *
     * @param token     CA 令牌
     * @param algorithm 证书算法
     * @param user      用户标识
     * @param productId 证书类型ID
     * @param period    发票抬头
     * @param handler   结果回调
     */
    void createApplyCertOrder(CAToken token, EnumAlgorithm algorithm, SecurityUser user, String productId, InvoiceTitle period,
                              final ISecurityResultHandler handler);

    /**
     * 推送证书订单类型
     *
     * @param algorithm 证书算法
     * @param user      用户标识
     * @param result    订单类型
     */
    void pushCertOrderType(EnumAlgorithm algorithm, SecurityUser user, String result);

    /**
     * 申请证书, 并生成密钥
     *
     * @param algorithms 证书算法集合
     * @param user       用户标识
     * @param pinType    PIN 类型
     * @param handler    申请证书结果回调
     * @see Cert
     */
    void applyCert(List<EnumAlgorithm> algorithms, SecurityUser user, int pinType, ISecurityResultHandler handler);

    /**
     * 创建修改证书订单
     *
     * @param oldCaInfo 原 CA 信息
     * @param token     CA 令牌
     * @param algorithm 证书算法
     * @param user      用户标识
     * @param productId 证书类型ID
     * @param period    发票抬头
     * @param handler   结果回调
     */
    void createModifyCertOrder(String oldCaInfo, CAToken token, EnumAlgorithm algorithm, SecurityUser user, String productId, InvoiceTitle period,
                               final ISecurityResultHandler handler);

    /**
     * 修改证书
     *
     * @param algorithms 证书算法集合
     * @param user       用户标识
     * @param pinType    PIN 类型
     * @param handler    修改证书结果回调
     */
    void modifyCert(List<EnumAlgorithm> algorithms, SecurityUser user, int pinType, final ISecurityResultHandler handler);

    /**
     * 创建更新证书有效期订单
     *
     * @param algorithm 证书算法
     * @param user      用户标识
     * @param oldCaInfo 原 CA 信息
     * @param period    时长
     * @param handler   结果回调
     */
    void createUpdateCertDateOrder(EnumAlgorithm algorithm, SecurityUser user, String oldCaInfo, String period,
                                   final ISecurityResultHandler handler);

    /**
     * 更新证书有效期
     *
     * @param algorithms 证书算法集合
     * @param user       用户标识
     * @param date       日期
     * @param handler    结果回调
     */
    void updateCertDate(List<EnumAlgorithm> algorithms, SecurityUser user, Date date, final ISecurityResultHandler handler);

    /**
     * 签名
     *
     * @param algorithm 证书算法
     * @param user      用户
     * @param orgData   原文数据
     * @param detached  是否分离数据模式
     * @param handler   回调
     */
    void signature(EnumAlgorithm algorithm, SecurityUser user, String orgData, boolean detached, ISecurityResultHandler handler);

    /**
     * 查询加密私钥密文
     *
     * @param algorithm 证书算法
     * @param user      用户
     * @param type      查询类型
     * @param pinType   PIN 类型
     * @param handler   回调
     */
    void queryEncPrivateKey(EnumAlgorithm algorithm, SecurityUser user, int type, int pinType,
                            ISecurityResultHandler handler);

    /**
     * 验证签名
     *
     * @param algorithm 证书算法
     * @param user      验证签名用户
     * @param orgData   原文数据
     * @param signData  签名数据
     * @param detached  是否分离数据
     * @param handler   回调
     */
    void verifySignature(EnumAlgorithm algorithm, SecurityUser user, String orgData, String signData,
                         boolean detached, ISecurityResultHandler handler);

    /**
     * 查询是否存在证书
     *
     * @param handler    证书检测回调
     * @param user       用户标识
     * @param algorithms 证书算法
     */
    void queryCert(EnumAlgorithm algorithms, final SecurityUser user, ISecurityResultHandler handler);

    /**
     * 加密
     *
     * @param algorithm 证书算法
     * @param user      用户标识
     * @param orgData   原始数据
     * @param handler   加密结果回调
     */
    void encData(EnumAlgorithm algorithm, SecurityUser user, String orgData, ISecurityResultHandler handler);

    /**
     * 解密数据
     *
     * @param algorithm 证书算法
     * @param user      用户标识
     * @param orgData   数据
     * @param handler   解密结果回调
     */
    void decryptData(EnumAlgorithm algorithm, SecurityUser user, int count, int total, String orgData, ISecurityResultHandler handler);

    /**
     * 私钥解密
     *
     * @param algorithm 证书算法
     * @param encData   加密数据
     * @param pin       PIN码
     * @param handler   解密结果回调
     */
    void privateKeyDecryptData(EnumAlgorithm algorithm, String encData, String pin, ISecurityResultHandler handler);

    /**
     * 使用 AES 加密数据
     *
     * @param model 处理类型
     * @param key   密钥
     * @param dat   数据
     */
    byte[] encDataWithAES(EnumAESModel model, String key, String dat);

    /**
     * 使用 AES 解密字符串数据
     *
     * @param model 处理类型
     * @param key   密钥
     * @param dat   数据
     */
    byte[] decryptDataWithAES(EnumAESModel model, String key, String dat);

    /**
     * 使用 AES 解密 byte 数据
     *
     * @param model 处理类型
     * @param key   密钥
     * @param dat   数据
     */
    byte[] decryptByteDataWithAES(EnumAESModel model, String key, byte[] dat);

    /**
     * 获取解密任务的线程池
     *
     * @return 线程池
     */
    Executor getDecryptExecutor();
}
