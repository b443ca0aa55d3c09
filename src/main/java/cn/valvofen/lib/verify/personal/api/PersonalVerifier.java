package cn.valvofen.lib.verify.personal.api;

import android.app.Activity;

import cn.valvofen.lib.verify.personal.model.Configuration;

/**
 * 个人身份认证接口
 */
public interface PersonalVerifier {

    /**
     * 设置配置信息
     * 
     * @param configuration 配置信息
     */
    void setConfiguration(Configuration configuration);

    /** 获取配置信息. */
    Configuration getConfiguration();

    /**
     * 启动身份认证
     * 
     * @param activity 宿主Activity
     * @param transactionNo 订单流水号
     * @param callback 认证回调
     */
    void startIdVerify(Activity activity, String transactionNo, IdVerifyCallback callback);

    /**
     * 启动人脸身份认证
     * 
     * @param activity 宿主Activity
     * @param transactionNo 订单流水号
     * @param name 身份证登记姓名
     * @param idCardNum 身份证号
     * @param callback 认证回调
     */
    void startFaceVerify(Activity activity, String transactionNo, String name, String idCardNum,
            IdVerifyCallback callback);

}
