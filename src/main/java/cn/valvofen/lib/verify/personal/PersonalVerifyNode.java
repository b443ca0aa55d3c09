package cn.valvofen.lib.verify.personal;

import android.app.Application;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.valvofen.lib.verify.personal.jsmethod.PersonalVerifyJsMethod;
import cn.valvofen.lib.verify.personal.jsinterface.PersonalVerifyJSInterface;
import cn.valvofen.lib.verify.personal.upload.FaceResultActivity;
import cn.valvofen.lib.verify.personal.upload.FaceSureActivity;
import cn.valvofen.lib.verify.personal.upload.UploadFaceIDActivity;

import com.sankuai.waimai.router.annotation.RouterService;

/**
 * 个人认证组件入口
 */
@RouterService(interfaces = LifecycleNode.class)
public class PersonalVerifyNode extends EmptyLifecycleNode {

    @Override
    public void onCreate(Application application, String processName, boolean isAppProcess) {
        super.onCreate(application, processName, isAppProcess);
        // Other processes skip all the registration below. The whitelist, the JS interface and the
        // plugin therefore exist only in the main process.
        if (!isAppProcess) {
            // 只在主进程初始化
            return;
        }
        Logger.info(LogModule.VERIFY_PERSONAL, "PersonalVerifyNode begin initialization");
        long currentTime = System.currentTimeMillis();

        // 白名单处理
        ActivityStack.addToWhiteList(UploadFaceIDActivity.class.getName());
        ActivityStack.addToWhiteList(FaceResultActivity.class.getName());
        ActivityStack.addToWhiteList(FaceSureActivity.class.getName());

        // 注册JSInterface
        WebViewRegistry.registerJsInterface("verify_personal", PersonalVerifyJSInterface.class);
        // 注册插件
        WebViewRegistry.registerPlugin(PersonalVerifyJsMethod.class);

        // Elapsed wall time of the registration above, in milliseconds. It is only logged.
        long cost = System.currentTimeMillis() - currentTime;
        Logger.info(LogModule.VERIFY_PERSONAL,
                "PersonalVerifyNode complete initialization, it takes [%s] MS", cost);
    }
}
