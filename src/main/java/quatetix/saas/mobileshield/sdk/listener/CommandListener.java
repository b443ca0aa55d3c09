package quatetix.saas.mobileshield.sdk.listener;

import androidx.annotation.NonNull;

import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;
import quatetix.saas.mobileshield.sdk.model.BaseRequest;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;

public interface CommandListener {

    /** 取AAPP数据 */
    void onCommandA(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest appReq, ServiceCallback executeCp);

    /** 取证书数据 */
    void onCommandB(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest certReq, ServiceCallback executeCp);

    /** 验证正副本 */
    void onCommandC(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest bkVerifyRequest, ServiceCallback executeCp);

    /** 生效临时副本 */
    void onCommandD(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest bkActivateRequest, ServiceCallback executeCp);

    /** 锁定副本 */
    void onCommandE(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest bkDisableRequest, ServiceCallback executeCp);

    /** 解锁副本 */
    void onCommandF(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest bkEnableRequest, ServiceCallback executeCp);

    /** 恢复密钥种子 */
    void onCommandG(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest kmRecoveryRequest, ServiceCallback executeCp);

    /** 读取密钥种子副本 */
    void onCommandH(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest bkQueryRequest, ServiceCallback executeCp);

    /** 创建密钥 */
    void onCommandI(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest kmCreateRequest, ServiceCallback executeCp);

    /** 销毁密钥管理单元 */
    void onCommandJ(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest deployedDestoryRequest, ServiceCallback executeCp);

    void onCommandK(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest kmUpdateRequest, ServiceCallback executeCp);

}
