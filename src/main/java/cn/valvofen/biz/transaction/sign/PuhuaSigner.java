/*
 * Starts a signature in a WeChat mini program by launching it with a path that carries the sign
 * parameters as JSON, then waits for the caller to call finishSign. A failed launch ends the flow
 * through the context. After a successful launch, finishSign asks the context for sign info again
 * with the stored uuid.
 */
package cn.valvofen.biz.transaction.sign;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.valvofen.biz.transaction.model.PuhuaSignParameter;
import cn.valvofen.biz.transaction.model.SignInfoResponse;
import cn.valvofen.lib.wechat.WeChatApiFactory;
import cn.valvofen.lib.wechat.model.WeChatSendResult;

/**
 * 普华签名策略实现，通过微信小程序完成签名
 */
public class PuhuaSigner implements SignStrategy {
    private final SignContext context;
    private String uuid;

    /**
     * Set only after a successful launch, so finishSign does nothing if no mini program was
     * opened.
     */
    private boolean signSent = false;

    private static final String appId = "YOUR_MINI_PROGRAM_ORIGINAL_ID";
    private static final String miniProgramPath = "pages/main-company/company/company";

    public PuhuaSigner(SignContext context) {
        this.context = context;
    }

    @Override
    public void startSign(String pin, String uuid, SignInfoResponse response) {
        this.uuid = uuid;
        Logger.info(LogModule.TRANSACTION, "Start calling third-party sdk signature, uuid: [%s]", uuid);

        PuhuaSignParameter signParameter = new PuhuaSignParameter();
        // Fields R, C, T and N come from PuhuaInfo and the file digest; U is sent empty.
        signParameter.setR(response.getPuhuaInfo().getUniqueIdentifier());
        signParameter.setU("");
        signParameter.setC(response.getFileDigest());
        signParameter.setT(response.getPuhuaInfo().getSignInfo());
        signParameter.setN(response.getPuhuaInfo().getSysCode());

        // 未返回版本号时默认为 "1"
        signParameter.setV(StringUtils.isNotEmpty(response.getPuhuaInfo().getVersion())
                ? response.getPuhuaInfo().getVersion() : "1");

        // The path is the page path, then ?parm=, then the parameter JSON.
        String path = StringUtils.concat(new String[]{miniProgramPath, "?parm=", JsonUtils.toJsonString(signParameter)});
        Logger.info(LogModule.TRANSACTION, "gotoMiniProgram, path: [%s]", path);
        WeChatSendResult sendResult = WeChatApiFactory.launchMiniProgram(AppContextHolder.getContext(), appId, path);
        // Any result other than SEND_SUCCESS ends the flow, with the result's description inside
        // the failure message.
        if (sendResult != WeChatSendResult.SEND_SUCCESS) {
            String msg = String.format("签名失败 [%s]", sendResult.getDesc());
            Logger.warn(LogModule.TRANSACTION, "Calling third-party sdk signature failed, uuid: [%s], errorMsg: [%s]",
                    uuid, sendResult.getDesc());
            context.onSignFinished(false, msg);
        } else {
            this.signSent = true;
        }
    }

    @Override
    public void finishSign() {
        // 仅在成功发起签名后处理
        if (this.signSent) {
            if (StringUtils.isNotEmpty(uuid)) {
                // 签名结束后重新获取签名信息
                context.requestSignInfo(uuid);
            } else {
                context.onSignFinished(false, "签名失败 [uuid为空]");
            }
        }
    }

}
