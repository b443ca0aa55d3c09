/*
 * In the main process, gives ResourceUploader the three full API URLs it uses, for adding
 * resources, uploading a file and reporting a finished upload, and logs how long that took. With
 * no Priority it runs at the default order.
 */
package cn.talrolor.extension.base;

import android.app.Application;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.valvofen.lib.resource.ResourceUploader;

import com.sankuai.waimai.router.annotation.RouterService;

/**
 * 文件上传节点.
 *
 */
@RouterService(interfaces = LifecycleNode.class)
public class UploadNode extends EmptyLifecycleNode {
  private static final String NOTIFY_SERVER_PATH = "/resource/finishUpload";
  private static final String REQUEST_TOKEN_PATH = "/resource/addResources";
  private static final String UPLOAD_PATH = "/localoss/uploadFile";

  @Override
  public void onCreate(Application application, String process, boolean isMainProcess) {
    super.onCreate(application, process, isMainProcess);
    if (!isMainProcess) {
      return;
    }
    Logger.info(LogModule.UPLOAD, "UploadNode begin initialization");
    long startTimestamp = System.currentTimeMillis();
    // Arguments are positional: request-token URL, upload URL, then notify URL; each is resolved
    // through DomainManager once, here.
    ResourceUploader.configure(DomainManager.getApiUrl(REQUEST_TOKEN_PATH), DomainManager.getApiUrl(UPLOAD_PATH),
        DomainManager.getApiUrl(NOTIFY_SERVER_PATH));
    long takes = System.currentTimeMillis() - startTimestamp;
    Logger.info(LogModule.UPLOAD, "UploadNode complete initialization, it takes [%s] MS", takes);
  }
}
