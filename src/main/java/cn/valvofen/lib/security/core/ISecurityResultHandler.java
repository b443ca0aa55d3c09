package cn.valvofen.lib.security.core;

import android.support.annotation.Keep;

import cn.valvofen.lib.security.model.Cert;
import cn.valvofen.lib.security.model.CertOrderResult;
import cn.valvofen.lib.security.model.DecryptResult;
import cn.valvofen.lib.security.model.EnumExistStatus;
import cn.valvofen.lib.security.model.js.GetCertStatusResult;

import java.io.File;
import java.util.List;

/**
 * 安全结果回调接口，可继承{@link SecurityResultHandlerAdapter}
 */
@Keep
public interface ISecurityResultHandler {

    /**
     * 是否取消当前操作
     *
     * @return 取消为 true，正常为 false
     */
    boolean isCanceled();

    /**
     * 查询证书是否存在完成回调
     *
     * @param exist   是否存在证书
     * @param message 异常消息
     * @param cert    证书对象
     */
    void onQueryCertComplete(EnumExistStatus exist, String message, Cert cert);

    /**
     * 查询证书是否存在完成回调
     *
     * @param exist   是否存在证书
     * @param message 异常消息
     * @param certs   证书对象
     */
    void onQueryCertsComplete(EnumExistStatus exist, String message, List<Cert> certs);

    /**
     * 创建修改证书订单完成回调
     *
     * @param code    结果状态码
     * @param message 异常消息
     * @param result  订单结果
     */
    void onCreateModifyCertOrderComplete(String code, String message, CertOrderResult result);

    /**
     * 创建申请证书订单完成回调
     *
     * @param code    结果状态码
     * @param message 异常消息
     * @param result  订单结果
     */
    void onCreateApplyCertOrderComplete(String code, String message, CertOrderResult result);

    /**
     * 申请证书完成回调
     *
     * @param certs   证书对象
     * @param message 异常消息
     * @param success 是否成功
     */
    void onApplyCertComplete(boolean success, String message, List<Cert> certs);

    /**
     * 创建更新证书到期时间订单完成回调
     *
     * @param code    结果状态码
     * @param message 异常消息
     * @param result  订单结果
     */
    void onCreateUpdateCertDateOrderComplete(String code, String message, CertOrderResult result);

    /**
     * 修改证书完成回调
     *
     * @param certs   证书对象
     * @param message 异常消息
     * @param success 是否成功
     */
    void onModifyCertComplete(boolean success, String message, List<Cert> certs);

    /**
     * 更新证书到期时间完成回调
     *
     * @param certs   证书对象
     * @param message 异常消息
     * @param success 是否成功
     */
    void onUpdateCertDateComplete(boolean success, String message, List<Cert> certs);

    /**
     * PIN码输入完成
     *
     * @param code    返回码
     * @param message 异常消息
     * @param pin     pin码
     */
    void onPinInputComplete(String code, String message, String pin);

    /**
     * 签名完成回调
     *
     * @param success  是否签名成功
     * @param message  异常消息
     * @param signData 签名数据
     */
    void onSignatureComplete(boolean success, String message, String signData);

    /**
     * 查询加密私钥密文完成回调
     *
     * @param success 是否查询成功
     * @param message 异常消息
     * @param encData 加密私钥密文
     */
    void onQueryEncPrivateKey(boolean success, String message, String encData);

    /**
     * 更新密码结束回调
     *
     * @param success 是否更新密码成功
     * @param message 异常消息
     */
    void onUpdatePinComplete(boolean success, String message);

    /**
     * 验证签名完成
     *
     * @param success 是否验证成功
     * @param message 异常消息
     */
    void onVerifySignatureComplete(boolean success, String message);

    /**
     * 加密数据完成
     *
     * @param success 加密是否成功
     * @param message 异常消息
     * @param encData 加密数据
     */
    void onEncDataComplete(boolean success, String message, String encData);

    /**
     * 解密数据完成
     *
     * @param success 解密是否成功
     * @param message 异常消息
     * @param orgData 原始数据
     */
    void onDecryptDataComplete(boolean success, String message, String orgData);

    /**
     * 批量解密数据结束回调
     *
     * @param success  解密是否成功
     * @param message  异常消息
     * @param entities DecryptResult 对象集合
     */
    void onBatchDecryptDatasComplete(boolean success, String message, List<DecryptResult> entities);

    /**
     * 解密完成
     *
     * @param success 解密是否成功
     * @param message 异常消息
     * @param key     数字信封
     * @param orgData 原始数据
     */
    void onDecryptDigitalEnvelopeAndDataComplete(boolean success, String message, String key, String orgData);

    /**
     * AES 解密数据完成
     *
     * @param success 解密是否成功
     * @param message 异常消息
     * @param orgData 原始数据
     */
    void onDecryptDataWithAESComplete(boolean success, String message, byte[] orgData);

    /**
     * AES 解密文件完成
     *
     * @param success 解密是否成功
     * @param message 异常消息
     * @param orgData 解密后的文件
     */
    void onDecryptFileWithAESComplete(boolean success, String message, File orgData);

    /**
     * 查询证书状态完成
     *
     * @param infos GetCertStatusResult 证书状态集合
     */
    void onQueryCertStatusComplete(List<GetCertStatusResult> infos);

}
