/*
 * Routes JavaScript calls from a WebView page into signing, decryption and project-query flows,
 * and passes each parsed request to the inherited execute method. Results go back to the page
 * through the TransactionJsBridge that findTransactionJSMethod locates, or are dropped when it is
 * absent or the WebView is detached. Signing and decryption each have two steps: a content call
 * caches the server data and uuid under the QR code, and a later signature or decryptData call
 * that carries non-empty content reuses that cache. actionType records which flow started last, so
 * closeChannel knows whether to cancel the SignFlow or close the DecryptManager.
 */
package cn.valvofen.biz.transaction.jsinterface;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.valvofen.biz.transaction.decrypt.DecryptCallback;
import cn.valvofen.biz.transaction.decrypt.DecryptManager;
import cn.valvofen.biz.transaction.query.ProjectQueryHandler;
import cn.valvofen.biz.transaction.query.ProjectQueryListener;
import cn.valvofen.biz.transaction.sign.SignCallback;
import cn.valvofen.biz.transaction.sign.SignFlow;
import cn.valvofen.biz.transaction.model.AppGetSignatureInfoJSParameter;
import cn.valvofen.biz.transaction.model.DecryptDataJSParameter;
import cn.valvofen.biz.transaction.model.EncryptInfo;
import cn.valvofen.biz.transaction.model.EnumTransactionActionType;
import cn.valvofen.biz.transaction.model.GetDecryptContentJSParameter;
import cn.valvofen.biz.transaction.model.GetSignatureContentJSParameter;
import cn.valvofen.biz.transaction.model.ProjectData;
import cn.valvofen.biz.transaction.model.ProjectResult;
import cn.valvofen.biz.transaction.model.QueryProjectWithHashJSParameter;
import cn.valvofen.biz.transaction.model.SignInfoResponse;
import cn.valvofen.biz.transaction.model.SignatureJSParameter;
import cn.valvofen.biz.transaction.webview.TransactionJsBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public class TransactionJSInterface extends SimpleJSInterface
    implements DecryptCallback, ProjectQueryListener, SignCallback {
  /**
   * Set to SIGNATURE or DECRYPT only when a valid request starts that flow; it is not reset when
   * the flow ends, so closeChannel acts on whichever flow started last.
   */
  private EnumTransactionActionType actionType = EnumTransactionActionType.UNKNOWN;

  /**
   * Replaced by every valid signing request, so closeChannel and onControllerStart only reach the
   * most recent SignFlow.
   */
  private SignFlow signatureManager;
  private DecryptManager decryptManager;
  private ProjectQueryHandler projectManager;
  /**
   * Written only by a successful content step and read by signature; entries are never removed, so
   * a later content call for the same QR code overwrites the earlier one.
   */
  private Map<String, SignInfoResponse> qrCode2SignInfoResponse = new HashMap<>();
  /**
   * Shared by signing and decryption: both content callbacks store their uuid here under the QR
   * code, so a decrypt content result replaces a signing uuid stored for the same QR code, and the
   * reverse.
   */
  private Map<String, String> qrCode2uuid = new HashMap<>();
  /**
   * Holds the encrypted file list from a successful content step; decryptData needs a non-empty
   * entry here to take its content path.
   */
  private Map<String, List<EncryptInfo>> qrCode2EncryptInfos = new HashMap<>();

  @JavascriptInterface
  public void closeChannel() {
    Logger.info(LogModule.SECURITY, "Close channel, actionType: [%s]", actionType);
    execute(
        new Runnable() {
          @Override
          public void run() {
            // The switch runs inside the runnable, so it reads actionType when the task runs
            // rather than when the page called; for UNKNOWN, or when the matching manager is null,
            // nothing is closed.
            switch (actionType) {
              case SIGNATURE:
                if (signatureManager != null) {
                  signatureManager.cancel();
                }
                break;
              case DECRYPT:
                if (decryptManager != null) {
                  decryptManager.closeChannel();
                }
                break;
              case UNKNOWN:
              default:
                break;
            }
          }
        });
  }

  @JavascriptInterface
  public void getSignatureContent(String json) {
    Logger.info(LogModule.TRANSACTION, "json: [%s]", json);

    execute(
        new Runnable() {
          @Override
          public void run() {
            // A null result from parseObject and a result that fails isValid both go to the
            // failure branch below.
            GetSignatureContentJSParameter parameter =
                JsonUtils.parseObject(json, GetSignatureContentJSParameter.class);
            if (parameter != null && parameter.isValid()) {
              actionType = EnumTransactionActionType.SIGNATURE;
              signatureManager =
                  new SignFlow(
                      parameter.getCompanyId(),
                      parameter.getQrCode(),
                      parameter.isNeedUploadCert(),
                      parameter.getCaUserId(),
                      TransactionJSInterface.this);
              // This object is the SignFlow's callback, so the content outcome is expected back
              // through onGetSignatureContentCompleted.
              signatureManager.startContentOnly();
            }
            // 参数非法
            else {
              Logger.warn(LogModule.TRANSACTION, "签名失败 [参数不合法]");
              // The QR code falls back to "" so the page always gets a non-null QR code, even when
              // the JSON did not parse at all.
              String qrCode =
                  parameter != null
                      ? parameter.getQrCode()
                      : null;
              if (qrCode == null) {
                qrCode = "";
              }
              onGetSignatureContentCompleted(
                  false,
                  "签名失败 [参数不合法]",
                  qrCode,
                  null,
                  null);
            }
          }
        });
  }

  @Override
  public void onGetSignatureContentCompleted(
      boolean success, String message, String qrCode, String uuid, SignInfoResponse response) {
    TransactionJsBridge jsInterface = findTransactionJSMethod();

    // With no bridge, or a detached WebView, the result is dropped and nothing is cached either.
    if (jsInterface == null) {
      return;
    }

    // On failure the page receives an empty digest rather than null.
    String fileDigest = "";

    // The response and uuid are cached only together, and only on success; the uuid may still be
    // empty, which signature checks with hasText before resuming.
    if (success && response != null) {
      qrCode2SignInfoResponse.put(qrCode, response);
      qrCode2uuid.put(qrCode, uuid);
      fileDigest = response.getFileDigest();
    }

    jsInterface.callSignatureContentResult(success, message, qrCode, fileDigest);
  }

  @JavascriptInterface
  public void signature(String json) {
    // The payload carries the PIN, so only its length is logged
    Logger.info(LogModule.TRANSACTION, "json length: [%s]", json != null ? json.length() : 0);

    execute(
        new Runnable() {
          @Override
          public void run() {
            SignatureJSParameter parameter = JsonUtils.parseObject(json, SignatureJSParameter.class);

            // A new SignFlow is built even when the cached path below then fails with a not-found
            // error.
            if (parameter != null && parameter.isValid()) {
              actionType = EnumTransactionActionType.SIGNATURE;
              signatureManager =
                  new SignFlow(
                      parameter.getCompanyId(),
                      parameter.getQrCode(),
                      parameter.isNeedUploadCert(),
                      parameter.getCaUserId(),
                      TransactionJSInterface.this);

              // Non-empty signature content selects the resume path, which reuses the cached
              // response and uuid from getSignatureContent; empty content runs the full flow
              // chosen by the sign type.
              if (StringUtils.hasText(parameter.getSignatureContent())) {
                SignInfoResponse signInfoResponse =
                    qrCode2SignInfoResponse.get(parameter.getQrCode());
                String uuid = qrCode2uuid.get(parameter.getQrCode());
                // For example, if getSignatureContent failed for QR code "A", nothing was cached
                // under "A", so this check fails and the page gets a not-found failure.
                if (signInfoResponse != null && StringUtils.hasText(uuid)) {
                  signatureManager.resumeWithResponse(
                      uuid,
                      parameter.getPin(),
                      parameter.isPretreatmentPlaintext(),
                      signInfoResponse);
                } else {
                  Logger.warn(LogModule.TRANSACTION, "签名失败 [未找到签名信息]");
                  onSignatureCompleted(false, "签名失败 [未找到签名信息]");
                }
              } else {
                signatureManager.startWithSignType(
                    parameter.getSignType(), parameter.getPin(), parameter.isPretreatmentPlaintext());
              }
            }
            // 参数非法
            else {
              Logger.warn(LogModule.TRANSACTION, "签名失败 [参数不合法]");
              onSignatureCompleted(false, "签名失败 [参数不合法]");
            }
          }
        });
  }

  @Override
  public void onControllerStart(WebViewHost mWebViewHost) {
    // Each controller start calls finishSign on the last SignFlow created, if any, and does this
    // after the base class has handled the host.
    super.onControllerStart(mWebViewHost);
    if (signatureManager != null) {
      signatureManager.finishSign();
    }
  }

  @Override
  public void onSignatureCompleted(boolean success, String message) {
    TransactionJsBridge transactionJsInterface = findTransactionJSMethod();

    if (transactionJsInterface == null) {
      return;
    }

    // The toast appears only on success and only when the bridge was found, so a detached WebView
    // gets neither the toast nor the result.
    if (success) {
      ToastUtils.show(AppContextHolder.getContext(), "操作完成");
    }

    transactionJsInterface.callSignatureResult(success, message);
  }

  @JavascriptInterface
  public void getDecryptContent(String json) {
    Logger.info(LogModule.TRANSACTION, "json: [%s]", json);

    execute(
        new Runnable() {
          @Override
          public void run() {
            GetDecryptContentJSParameter parameter =
                JsonUtils.parseObject(json, GetDecryptContentJSParameter.class);

            // The uuid for the content request comes from the page here; decryptData may instead
            // take it from the cache.
            if (parameter != null && parameter.isValid()) {
              actionType = EnumTransactionActionType.DECRYPT;
              decryptManager =
                  new DecryptManager(
                      parameter.getQrCode(), parameter.getCompanyId(), TransactionJSInterface.this);
              decryptManager.getDecryptContent(parameter.getUuid());
            }
            // 参数非法
            else {
              String qrCode =
                  parameter != null
                      ? parameter.getQrCode()
                      : null;
              if (qrCode == null) {
                qrCode = "";
              }
              // Failure is reported with an empty file list and empty content; the uuid stays null
              // when the JSON did not parse.
              onGetDecryptContentCompleted(
                  false,
                  "获取解密内容失败 [参数不合法]",
                  qrCode,
                  parameter != null ? parameter.getUuid() : null,
                  new ArrayList<EncryptInfo>(),
                  "");
            }
          }
        });
  }

  @Override
  public void onGetDecryptContentCompleted(
      boolean success,
      String message,
      String qrCode,
      String uuid,
      List<EncryptInfo> encryptFiles,
      String content) {
    TransactionJsBridge jsInterface = findTransactionJSMethod();

    if (jsInterface == null) {
      return;
    }

    // A success with an empty or null file list caches nothing, so an earlier entry for the same
    // QR code stays in place.
    if (success && encryptFiles != null && encryptFiles.size() > 0) {
      qrCode2uuid.put(qrCode, uuid);
      qrCode2EncryptInfos.put(qrCode, encryptFiles);
    }

    // Only the outcome, message and content reach the page; the QR code, uuid and file list stay
    // on the native side.
    jsInterface.callDecryptContentResult(success, message, content);
  }

  @JavascriptInterface
  public void decryptData(String json) {
    // The payload carries the PIN, so only its length is logged
    Logger.info(LogModule.TRANSACTION, "json length: [%s]", json != null ? json.length() : 0);

    execute(
        new Runnable() {
          @Override
          public void run() {
            DecryptDataJSParameter parameter =
                JsonUtils.parseObject(json, DecryptDataJSParameter.class);

            if (parameter != null && parameter.isValid()) {
              actionType = EnumTransactionActionType.DECRYPT;
              decryptManager =
                  new DecryptManager(
                      parameter.getQrCode(), parameter.getCompanyId(), TransactionJSInterface.this);

              // Non-empty decrypt content selects the cached path, which needs both a non-empty
              // file list and a uuid from getDecryptContent; otherwise decryption runs with the
              // uuid and PIN from the page.
              if (StringUtils.hasText(parameter.getDecryptContent())) {
                List<EncryptInfo> encryptInfos = qrCode2EncryptInfos.get(parameter.getQrCode());
                String uuid = qrCode2uuid.get(parameter.getQrCode());
                if (encryptInfos != null && encryptInfos.size() > 0 && StringUtils.hasText(uuid)) {
                  decryptManager.decryptData(uuid, parameter.getPin(), encryptInfos);
                } else {
                  Logger.warn(LogModule.TRANSACTION, "解密失败 [未找到解密信息]");
                  // Failures report progress 0 of 0 total, so the page sees no progress at all.
                  onDecryptDataCompleted(false, "解密失败 [未找到解密信息]", 0, 0);
                }
              } else {
                decryptManager.decryptData(parameter.getUuid(), parameter.getPin());
              }
            }
            // 参数非法
            else {
              Logger.warn(LogModule.TRANSACTION, "解密失败 [参数不合法]");
              onDecryptDataCompleted(false, "解密失败 [参数不合法]", 0, 0);
            }
          }
        });
  }

  @Override
  public void onDecryptDataCompleted(
      boolean success, String message, int progress, int totalProgress) {
    TransactionJsBridge jsInterface = findTransactionJSMethod();

    if (jsInterface == null) {
      return;
    }

    jsInterface.callDecryptDataResult(success, message, progress, totalProgress);
  }

  @JavascriptInterface
  public void queryProjectByHash(String json) {
    // Unlike the other entry points, this one logs nothing about its input.
    execute(
        new Runnable() {
          @Override
          public void run() {
            QueryProjectWithHashJSParameter parameter =
                JsonUtils.parseObject(json, QueryProjectWithHashJSParameter.class);

            if (parameter != null && parameter.isValid()) {
              // Each query gets a new handler with this object as its listener; the reference is
              // kept in a field but not read again in this class.
              projectManager = new ProjectQueryHandler(TransactionJSInterface.this);
              projectManager.startQuery(parameter.getHash(), parameter.getPin());
            }
            // 参数非法
            else {
              // Invalid input is still answered with a list, one failed result with null data, so
              // the page handles every outcome the same way.
              List<ProjectResult> results = new ArrayList<>();
              results.add(new ProjectResult(null, false, "查询项目信息失败 [参数不合法]"));
              onQueryProjectByHashCompleted(results);
            }
          }
        });
  }

  @Override
  public void onQueryProjectByHashCompleted(List<ProjectResult> projectResults) {

    TransactionJsBridge jsInterface = findTransactionJSMethod();

    if (jsInterface == null) {
      return;
    }

    // The list is forwarded as it is, with no check for null or empty.
    jsInterface.callQueryProjectByHashResult(projectResults);
  }

  @Override
  public boolean isCanceled() {
    // Uses the same detached check that findTransactionJSMethod uses before delivering any result.
    return isWebViewDetached();
  }

  /**
   * Returns null in two cases, each logged differently: the bridge is not registered, or it exists
   * but the WebView is detached.
   */
  private TransactionJsBridge findTransactionJSMethod() {
    TransactionJsBridge transactionJsInterface = findJSMethod(TransactionJsBridge.class);

    if (transactionJsInterface != null) {
      if (isWebViewDetached()) {
        Logger.warn(LogModule.TRANSACTION, "WebView detached");
        return null;
      }
    } else {
      Logger.warn(LogModule.TRANSACTION, "Can not find [TransactionJSMethod]");
    }

    return transactionJsInterface;
  }

  @JavascriptInterface
  public void testEncData() {
    // Builds a ProjectData with fixed values and current-time timestamps, prints its JSON and
    // passes it to encryptProjectData; this runs on the calling thread rather than through
    // execute.
    ProjectData projectData = new ProjectData();
    projectData.setFileHash("123456789");
    projectData.setUserSignatureTimestamp(System.currentTimeMillis());
    projectData.setUserName("张三");
    projectData.setUserSignatureValue("signData");
    projectData.setUserSignatureCert("signCert");
    projectData.setChainTimestamp(System.currentTimeMillis());
    projectData.setProjectName("测试项目名");
    projectData.setTradingCenterName("name");
    projectData.setRecordTimestamp(System.currentTimeMillis());
    projectData.setFileStatus(0);
    System.out.println("data:" + JsonUtils.toJsonString(projectData));
    // The handler has no listener here, so this call only sends the data through encryption.
    new ProjectQueryHandler(null).encryptProjectData("10001_472d4ce4b98fde16d8ebdfd5ab", "YWJjYWJjYWJjYWJjYWJjYQ==", projectData);
  }

  @JavascriptInterface
  public void testAppGetSignatureInfo(String json) {
    Logger.info(LogModule.TRANSACTION, "json: [%s]", json);

    execute(
        new Runnable() {
          @Override
          public void run() {
            AppGetSignatureInfoJSParameter parameter =
                JsonUtils.parseObject(json, AppGetSignatureInfoJSParameter.class);

            if (parameter != null && parameter.isValid()) {
              // The raw JSON string from the page becomes the POST body; the parsed parameter is
              // only used for isValid.
              new HttpRequest.HttpRequestBuilder()
                  .url(DomainManager.getApiUrl("/trade/appGetSignatureInfo"))
                  .method(HttpMethod.HttpPost)
                  .body(RequestBody.create(ContentType.JSON, json))
                  .tag("appGetSignatureInfoApi")
                  .needAuth(true)
                  .callback(new HttpCallback(){
                      @Override
                      public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        // The call counts as successful only when the HTTP response succeeded and
                        // its code is 0; either way the body is only logged and nothing is sent
                        // back to the page.
                        if (response.isSuccessful() && response.getCode() == 0) {
                          Logger.info(LogModule.TRANSACTION, "success, json: [%s]",response.getBody());
                        } else {
                          Logger.warn(LogModule.TRANSACTION, "fail, json: [%s]",response.getBody());
                        }
                      }
                  })
                  .build().enqueue();
            }
            // 参数非法
            else {
              Logger.warn(LogModule.TRANSACTION, "参数非法");
            }
          }
        });
  }
}
