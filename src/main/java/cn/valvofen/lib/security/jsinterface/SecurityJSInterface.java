/*
 * Lets web pages in a WebView drive certificate and cryptography operations through a JavaScript
 * bridge. Most @JavascriptInterface methods log the call and pass a Runnable to execute. That
 * Runnable parses the JSON argument into a parameter object, validates it, builds a SecurityUser
 * and calls the CaCertManager singleton, passing this object as the ISecurityResultHandler.
 * Results return through the on...Complete callbacks. Many of them forward to the page's
 * CertCallbackBridge via findSecurityJSMethod; the rest only log, show a toast or do nothing. PIN
 * creation runs in a separate activity and comes back as an EventBus CreatePinEvent, so the bus
 * registration must span onControllerCreate to onControllerDestroy.
 */
package cn.valvofen.lib.security.jsinterface;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.talrolor.lib.webview.core.activity.AbstractWebViewActivity;
import cn.valvofen.lib.security.CaCertManager;
import cn.valvofen.lib.security.core.ISecurityResultHandler;
import cn.valvofen.lib.security.bridge.CertCallbackBridge;
import cn.valvofen.lib.security.model.Cert;
import cn.valvofen.lib.security.model.CertOrderResult;
import cn.valvofen.lib.security.model.CreatePinEvent;
import cn.valvofen.lib.security.model.DecryptResult;
import cn.valvofen.lib.security.model.EnumAESModel;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.EnumExistStatus;
import cn.valvofen.lib.security.model.SecurityUser;
import cn.valvofen.lib.security.model.js.ApplyCertJSParameter;
import cn.valvofen.lib.security.model.js.BatchDecryptDatasJSParameter;
import cn.valvofen.lib.security.model.js.CreateApplyCertOrderJSParameter;
import cn.valvofen.lib.security.model.js.CreateUpdateCertDateOrderJSParameter;
import cn.valvofen.lib.security.model.js.DecDataJSParameter;
import cn.valvofen.lib.security.model.js.DecryptDigitalEnvelopeAndDataJSParameter;
import cn.valvofen.lib.security.model.js.EncDataJSParameter;
import cn.valvofen.lib.security.model.js.GetCertStatusResult;
import cn.valvofen.lib.security.model.js.QueryCertStatusJSParameter;
import cn.valvofen.lib.security.model.js.SignatureJSParameter;
import cn.valvofen.lib.security.model.js.UpdateCertDateJSParameter;
import cn.valvofen.lib.security.model.js.VerifySignatureJSParameter;
import cn.valvofen.lib.security.pin.CreatePinActivity;
import cn.valvofen.lib.security.pin.InputPinDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@Keep
public class SecurityJSInterface extends SimpleJSInterface implements ISecurityResultHandler {

  @Override
  public void onControllerCreate(WebViewHost host, Uri url, long eventId) {
    super.onControllerCreate(host, url, eventId);

    // Registration lets onReceiveCreatePinEvent receive events. EventBus keeps a reference to each
    // subscriber until it is unregistered, so this must stay paired with the unregister in
    // onControllerDestroy.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onControllerDestroy() {
    super.onControllerDestroy();

    // Without this call the bus would keep delivering events to a controller whose page is gone.
    EventBus.getDefault().unregister(this);
  }

  /**
   * 展示创建密码页
   */
  @JavascriptInterface
  public void showCreatePinPage() {
    Logger.info(LogModule.SECURITY, "showCreatePinPage");
    // Methods marked @JavascriptInterface are invoked on a WebView-owned background thread, so the
    // work is handed to execute instead of touching the activity directly from the bridge call.
    execute(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent(getActivity(), CreatePinActivity.class);
        // The controller's event id travels with the intent, so the CreatePinEvent produced later
        // can be compared with getEventId() in onReceiveCreatePinEvent.
        intent.putExtra("eventId", getEventId());
        getActivity().startActivity(intent);
      }
    });
  }

  @Subscribe
  public void onReceiveCreatePinEvent(CreatePinEvent event) {
    // 只处理当前页面发起的创建密码事件
    if (event.getEventId() != getEventId()) {
      return;
    }
    Logger.info(LogModule.SECURITY, "Receive CreatePinEvent, event: [%s]", event);
    // The bridge is null when the page defines no CertCallbackBridge or the WebView is detached;
    // in both cases the created PIN is dropped silently.
    CertCallbackBridge method = findSecurityJSMethod();
    if (method != null) {
      method.pinCreateCompleteCallback(event.getErrorCode(), event.getErrorMsg(), event.getPin());
    }
  }

  /**
   * 显示输入PIN窗口
   */
  @JavascriptInterface
  public void showInputPinDialog() {
    Logger.info(LogModule.SECURITY, "showInputPin");
    execute(new Runnable() {
      @Override
      public void run() {
        try {
          // The cast throws ClassCastException if the host is not an AbstractWebViewActivity. The
          // catch below then falls through to the default-title path.
          AbstractWebViewActivity activity = (AbstractWebViewActivity) getActivity();
          if (activity != null) {
            String url = activity.getCurrentUrl();
            String title;
            // Title choice: a null or empty URL, or one without "bidding", gives 扫码服务. A URL whose
            // path contains "bidding" gives 开标大厅. The test is case-sensitive, so "Bidding" does
            // not match.
            if (StringUtils2.isEmpty(url) || !url.contains("bidding")) {
              title = "扫码服务";
            } else {
              title = "开标大厅";
            }
            InputPinDialogFragment dialogFragment = InputPinDialogFragment.newInstance(SecurityJSInterface.this, title);
            // The activity is checked again right before showing, because it may have started
            // finishing while the dialog was being built.
            if (getActivity() == null || getActivity().isFinishing()) {
              return;
            }
            dialogFragment.showSafely(getActivity().getSupportFragmentManager(), InputPinDialogFragment.class.getSimpleName());
            // Returning here keeps the fallback below from showing a second dialog.
            return;
          }
        } catch (Exception e) {
          Logger.info(LogModule.SECURITY, "报错showInputPin");
        }
        // Reached when getActivity() returned null or anything in the try block threw. The dialog
        // is then shown with the default title.
        InputPinDialogFragment dialogFragment = InputPinDialogFragment.newInstance(SecurityJSInterface.this, "扫码服务");
        if (getActivity() == null || getActivity().isFinishing()) {
          return;
        }
        dialogFragment.showSafely(getActivity().getSupportFragmentManager(), InputPinDialogFragment.class.getSimpleName());

      }
    });
  }

  /**
   * 显示输入PIN窗口
   */
  @JavascriptInterface
  public void showInputPinDialog(final String title) {
    Logger.info(LogModule.SECURITY, "showInputPin" + title);
    execute(new Runnable() {
      @Override
      public void run() {
        // The title from JavaScript is passed through unchecked, so a null or empty title reaches
        // the dialog as is.
        InputPinDialogFragment dialogFragment = InputPinDialogFragment.newInstance(SecurityJSInterface.this, title);
        if (getActivity() == null || getActivity().isFinishing()) {
          return;
        }
        dialogFragment.showSafely(getActivity().getSupportFragmentManager(), InputPinDialogFragment.class.getSimpleName());
      }
    });
  }
  /**
   * 输入PIN完成
   */
  @Override
  public void onPinInputComplete(String errorCode, String errorMsg, String pin) {
    // The PIN dialog holds this instance from newInstance and reports the entered PIN here. The
    // PIN is then passed straight to the page's callback.
    CertCallbackBridge method = findSecurityJSMethod();
    if (method != null) {
      method.pinInputCompleteCallback(errorCode, errorMsg, pin);
    }
  }

  @JavascriptInterface
  public void applyCert(final String json) {
    Logger.info(LogModule.SECURITY, "applyCert, json: [%s]", json);
    execute(new Runnable() {
      @Override
      public void run() {
        // When canPerformClickAction rejects this key, the page still gets a failure callback
        // carrying 重复点击 rather than no answer at all.
        if (!canPerformClickAction("SecurityJSInterface.applyCert")) {
          onApplyCertComplete(false, "申请证书失败: [重复点击]", new ArrayList<Cert>());
          return;
        }
        ApplyCertJSParameter parameter = JsonUtils.parseObject(json, ApplyCertJSParameter.class);
        // A JSON string that does not parse and one that parses but fails isValid both lead to the
        // same invalid-parameter failure.
        if ((parameter == null) || (!parameter.isValid())) {
          onApplyCertComplete(false, "申请证书失败: [参数不合法]", new ArrayList<Cert>());
          return;
        }
        CaCertManager.getInstance().applyCert(parameter.getCaId(), parameter.getOrderId(), SecurityJSInterface.this);
      }
    });
  }

  @Override
  public void onApplyCertComplete(boolean success, String errorMsg, List<Cert> certs) {
    CertCallbackBridge method = findSecurityJSMethod();
    if (method != null) {
      method.applyCertCallback(success, errorMsg);
    }
  }

  @JavascriptInterface
  public void updateCertDate(final String json) {
    Logger.info(LogModule.SECURITY, "updateCertDate, json: [%s]", json);
    execute(new Runnable() {
      @Override
      public void run() {
        if (!canPerformClickAction("SecurityJSInterface.updateCertDate")) {
          // Failure paths here pass null for certs, unlike applyCert's empty list.
          // onUpdateCertDateComplete never reads certs, so either is harmless.
          onUpdateCertDateComplete(false, "更新证书日期失败: [重复点击]", null);
          return;
        }
        UpdateCertDateJSParameter parameter = JsonUtils.parseObject(json, UpdateCertDateJSParameter.class);
        if (parameter == null || !parameter.isValid()) {
          onUpdateCertDateComplete(false, "更新证书日期失败: [参数不合法]", null);
          return;
        }
        CaCertManager.getInstance().updateCertDate(parameter.getCaId(), parameter.getOrderId(), parameter.getEnvsn(), parameter.getEnvSnCode(), SecurityJSInterface.this);
      }
    });
  }

  @Override
  public void onUpdateCertDateComplete(boolean success, String errorMsg, List<Cert> certs) {
    CertCallbackBridge method = findSecurityJSMethod();
    if (method != null) {
      method.updateCertDateCallback(success, errorMsg);
    }
  }

  @Override
  public void onUpdatePinComplete(boolean success, String errorMsg) {

  }

  /**
   * 获取证书状态
   */
  @JavascriptInterface
  public void queryCertStatus(final String json) {
    Logger.info(LogModule.SECURITY, "getCertStatus, json: [%s]", json);
    execute(new Runnable() {
      @Override
      public void run() {
        // Unlike the certificate and order actions, queries are not throttled by
        // canPerformClickAction, so repeated calls each reach the manager.
        QueryCertStatusJSParameter parameter = JsonUtils.parseObject(json, QueryCertStatusJSParameter.class);
        if ((parameter == null) || (!parameter.isValid())) {
          // Invalid input is reported as an empty result list rather than an error message, so the
          // page cannot tell bad parameters from no matches.
          onQueryCertStatusComplete(new ArrayList<GetCertStatusResult>());
          return;
        }

        List<SecurityUser> securityUsers = new ArrayList<SecurityUser>();
        for (QueryCertStatusJSParameter.Data data : parameter.getDatas()) {
          // Each data entry becomes one SecurityUser, built with a null constructor argument. The
          // list keeps the input order, and every user shares the request-level certType.
          SecurityUser user = new SecurityUser(null);
          user.setCertType(parameter.getCertType());
          user.setCaUserId(data.getCaUserId());
          user.setPublicKey(data.getPublicKey());
          user.setStatus(data.getStatus());
          user.setToTime(data.getToTime());
          user.setNowDate(data.getNowDate());
          securityUsers.add(user);
        }
        CaCertManager.getInstance().queryCertStatus(securityUsers, SecurityJSInterface.this);
      }
    });
  }

  /**
   * 获取证书状态完成
   */
  @Override
  public void onQueryCertStatusComplete(List<GetCertStatusResult> results) {
    CertCallbackBridge method = findSecurityJSMethod();
    if (method != null) {
      method.queryCertStatusCallback(results);
    }
  }

  /**
   * 签名
   */
  @JavascriptInterface
  public void signature(final String json) {
    Logger.info(LogModule.SECURITY, "signature");
    execute(new Runnable() {
      @Override
      public void run() {
        SignatureJSParameter parameter = JsonUtils.parseObject(json, SignatureJSParameter.class);
        if (parameter == null || !parameter.isValid()) {
          onSignatureComplete(false, "签名失败 [参数不合法]", null);
          return;
        }
        // Only the value 1 selects RSA_2048. Any other value, such as 0 or 2, falls through to
        // SM2.
        EnumAlgorithm algorithm = parameter.getAlgorithm() == 1 ? EnumAlgorithm.RSA_2048 : EnumAlgorithm.SM2;
        SecurityUser user = new SecurityUser(null);
        user.setCaUserId(parameter.getCaUserId());
        // The PIN from the page is needed here because signing uses the private key; verification
        // below sets no PIN.
        user.setPin(parameter.getPin());
        // isPretreatmentPlaintext is passed through as a flag for the manager; the plaintext
        // itself is not altered on this side.
        CaCertManager.getInstance().signature(algorithm, user, parameter.getPlaintext(), parameter.isPretreatmentPlaintext(), SecurityJSInterface.this);
      }
    });
  }

  @Override
  public void onSignatureComplete(boolean success, String errorMsg, String signature) {
    CertCallbackBridge method = findSecurityJSMethod();
    if (method != null) {
      method.signatureCallback(success, errorMsg, signature);
    }
  }

  /**
   * 验证签名
   */
  @JavascriptInterface
  public void verifySignature(final String json) {
    Logger.info(LogModule.SECURITY, "signature, json: [%s]", json);
    execute(new Runnable() {
      @Override
      public void run() {
        VerifySignatureJSParameter parameter = JsonUtils.parseObject(json, VerifySignatureJSParameter.class);
        if (parameter == null || !parameter.isValid()) {
          onVerifySignatureComplete(false, "验签失败 [参数不合法]");
          return;
        }
        // Uses the same mapping as signature: 1 means RSA_2048 and every other value means SM2.
        EnumAlgorithm algorithm = parameter.getAlgorithm() == 1 ? EnumAlgorithm.RSA_2048 : EnumAlgorithm.SM2;
        SecurityUser user = new SecurityUser(null);
        user.setCaUserId(parameter.getCaUserId());
        CaCertManager.getInstance().verifySignature(algorithm, user, parameter.getPlaintext(), parameter.getSignature(),
                parameter.isPretreatmentPlaintext(), SecurityJSInterface.this);
      }
    });
  }

  @Override
  public void onVerifySignatureComplete(boolean success, String errorMsg) {
    // The verification result is only logged; the page receives no callback for verifySignature.
    Logger.info(LogModule.SECURITY, "Verify signature completed, success: [%s], errorMsg: [%s]", success, errorMsg);
  }

  @Override
  public void onQueryEncPrivateKey(boolean success, String errorMsg, String privateKey) {

  }

  /**
   * 加密
   */
  @JavascriptInterface
  public void encData(final String json) {
    Logger.info(LogModule.SECURITY, "decData");
    execute(new Runnable() {
      @Override
      public void run() {

        // Unlike the other entry points, this one does not call isValid before the fields are
        // read.
        EncDataJSParameter parameter = JsonUtils.parseObject(json, EncDataJSParameter.class);
        SecurityUser user = new SecurityUser(null);
        user.setPin(parameter.getPin());
        user.setCaUserId(parameter.getCaUserId());
        // The algorithm is fixed to SM2 here, whatever the page sends.
        CaCertManager.getInstance().encData(EnumAlgorithm.SM2, user, parameter.getText(), SecurityJSInterface.this);
      }
    });
  }

  @Override
  public void onEncDataComplete(boolean success, String errorMsg, String ciphertext) {
    Logger.info(LogModule.SECURITY, "onEncDataComplete, success: [%s], errorMsg: [%s], ciphertext: [%s]", success, errorMsg, ciphertext);
    // The result goes to the user rather than the page. On success the ciphertext is copied to the
    // clipboard with a toast; on failure errorMsg is shown as a toast.
    if (success) {
      ToastUtils.show(AppContextHolder.getContext(), "加密成功，已经拷贝到粘贴板");
      DevicesUtils.copyToClipboard(AppContextHolder.getContext(), ciphertext);
    } else {
      ToastUtils.show(AppContextHolder.getContext(), errorMsg);
    }
  }

  /**
   * 解密数据
   */
  @JavascriptInterface
  public void privateKeyDecryptData(final String json) {
    Logger.info(LogModule.SECURITY, "decryptData");
    execute(new Runnable() {
      @Override
      public void run() {

        DecDataJSParameter parameter = JsonUtils.parseObject(json, DecDataJSParameter.class);
        if (parameter == null || !parameter.isValid()) {
          onDecryptDataComplete(false, "解密失败 [参数不合法]", null);
          return;
        }
        // Decryption builds SecurityUser with the caId, whereas signing and verification pass null
        // to the constructor.
        SecurityUser user = new SecurityUser(parameter.getCaId());
        user.setCaUserId(parameter.getCaUserId());
        user.setPin(parameter.getPin());
        // The certificate algorithm comes from the page here, instead of the fixed SM2 used by
        // encData and the order methods.
        CaCertManager.getInstance().decryptData(parameter.getCaId(), parameter.getCertAlgorithm(), user, parameter.getCiphertext(), SecurityJSInterface.this);
      }
    });
  }

  @Override
  public void onDecryptDataComplete(boolean success, String errorMsg, String plaintext) {
    CertCallbackBridge method = findSecurityJSMethod();
    if (method != null) {
      method.privateKeyDecryptDataCallback(success, errorMsg, plaintext);
    }
  }

  @Override
  public void onDecryptDataWithAESComplete(boolean success, String errorMsg, byte[] plaintext) {

  }

  @Override
  public void onDecryptFileWithAESComplete(boolean success, String errorMsg, File file) {

  }

  @JavascriptInterface
  public void batchDecryptDatas(final String json) {
    Logger.info(LogModule.SECURITY, "batchDecryptDatas");
    execute(new Runnable() {
      @Override
      public void run() {
        BatchDecryptDatasJSParameter parameter = JsonUtils.parseObject(json, BatchDecryptDatasJSParameter.class);
        if ((parameter == null) || (!parameter.isValid())) {
          // Invalid input is only logged, so the page gets no response of any kind for a rejected
          // batch request.
          Logger.warn(LogModule.SECURITY, "参数不合法");
          return;
        }
        SecurityUser user = new SecurityUser(parameter.getCaId());
        user.setCaUserId(parameter.getCaUserId());
        user.setPin(parameter.getPin());
        CaCertManager.getInstance().batchDecryptData(parameter.getCaId(), parameter.getCertAlgorithm(), user, parameter.getCiphertexts(), SecurityJSInterface.this);
      }
    });
  }

  @Override
  public void onBatchDecryptDatasComplete(boolean success, String errorMsg, List<DecryptResult> decryptResults) {
    // Only the success flag, message and result count are logged; the decrypted results are not
    // passed on to the page.
    Logger.info(LogModule.SECURITY, "batchDecryptDatas, success: [%s], errorMsg: [%s], resultCount: [%s]", success, errorMsg, decryptResults.size());
  }

  /**
   * 解密数字信封及数据
   */
  @JavascriptInterface
  public void decryptDigitalEnvelopeAndData(final String json) {
    Logger.info(LogModule.SECURITY, "decryptDigitalEnvelopeAndData");
    execute(new Runnable() {
      @Override
      public void run() {
        DecryptDigitalEnvelopeAndDataJSParameter parameter = JsonUtils.parseObject(json, DecryptDigitalEnvelopeAndDataJSParameter.class);
        if ((parameter == null) || (!parameter.isValid())) {
          // Failure passes empty strings rather than null for the key and plaintext, so the page
          // receives string values on this path.
          onDecryptDigitalEnvelopeAndDataComplete(false, "解密失败 [参数不合法]", "", "");
          return;
        }

        // aesModel stays null for any symmetric algorithm other than AES_CBC and AES_ECB, and that
        // null is passed on to the manager unchanged.
        EnumAESModel aesModel = null;
        switch (parameter.getSymmetricEncryptAlgorithm()) {
          case AES_CBC:
            aesModel = EnumAESModel.CBC;
            break;
          case AES_ECB:
            aesModel = EnumAESModel.ECB;
            break;
          default:
            break;
        }

        SecurityUser user = new SecurityUser(parameter.getCaId());
        user.setCaUserId(parameter.getCaUserId());
        user.setPin(parameter.getPin());
        CaCertManager.getInstance().decryptDigitalEnvelopeAndData(parameter.getCaId(), parameter.getCertAlgorithm(), user,
                aesModel, parameter.getDigitalEnvelope(), parameter.getCiphertext(), SecurityJSInterface.this);
      }
    });
  }

  @Override
  public void onDecryptDigitalEnvelopeAndDataComplete(boolean success, String errorMsg,
                                                      String symmetricKey, String plaintext) {
    CertCallbackBridge method = findSecurityJSMethod();
    if (method != null) {
      method.decryptDigitalEnvelopeAndDataCallback(success, errorMsg, symmetricKey, plaintext);
    }
  }

  /**
   * 创建申请新证书订单
   */
  @JavascriptInterface
  public void createApplyCertOrder(final String json) {
    Logger.info(LogModule.SECURITY, "创建ca订单json: [%s]", json);
    execute(new Runnable() {
      @Override
      public void run() {
        if (!canPerformClickAction("SecurityJSInterface.createApplyCertOrder")) {
          // The order-creation methods share string codes: "3" marks a throttled repeat click and
          // "2" marks invalid parameters. Both pass a null CertOrderResult.
          onCreateApplyCertOrderComplete("3", "创建申请证书订单失败 [重复点击]", null);
          return;
        }
        CreateApplyCertOrderJSParameter parameter = JsonUtils.parseObject(json,
                CreateApplyCertOrderJSParameter.class);
        if ((parameter == null) || (!parameter.isValid())) {
          onCreateApplyCertOrderComplete("2", "创建申请证书订单失败 [参数不合法]", null);
          return;
        }

        // Apply orders always use SM2. isUnit and invoiceTitle come from the page.
        CaCertManager.getInstance().createApplyCertOrder(parameter.isUnit(), parameter.getCaId(), EnumAlgorithm.SM2, parameter.getOrderId(),
                parameter.getInvoiceTitle(), SecurityJSInterface.this);
      }
    });
  }

  @Override
  public void onCreateApplyCertOrderComplete(String errCode, String errMsg, CertOrderResult certOrderInfo) {
    // Only the code and message reach the page; certOrderInfo is not forwarded.
    CertCallbackBridge method = findSecurityJSMethod();
    if (method != null) {
      method.createApplyCertOrderCallback(errCode, errMsg);
    }
  }

  /**
   * 创建变更证书订单
   */
  @JavascriptInterface
  public void modifyCert(final String json) {
    Logger.info(LogModule.SECURITY, "创建变更证书订单json: [%s]", json);
    execute(new Runnable() {
      @Override
      public void run() {
        if (!canPerformClickAction("SecurityJSInterface.modifyCert")) {
          onCreateModifyCertOrderComplete("3", "创建变更证书订单失败 [重复点击]", null);
          return;
        }
        // A modify order reuses the apply-order parameter class but also requires a non-empty
        // envsn, so isValid alone is not enough here.
        CreateApplyCertOrderJSParameter parameter = JsonUtils.parseObject(json,
                CreateApplyCertOrderJSParameter.class);
        if (parameter == null || !parameter.isValid() || StringUtils2.isEmpty(parameter.getEnvsn())) {
          onCreateModifyCertOrderComplete("2", "创建变更证书订单失败 [参数不合法]", null);
          return;
        }

        CaCertManager.getInstance().createModifyCertOrder(parameter.isUnit(), parameter.getCaId(), parameter.getEnvsn(),
                EnumAlgorithm.SM2, parameter.getOrderId(), parameter.getInvoiceTitle(),
                SecurityJSInterface.this);
      }
    });
  }

  @Override
  public void onCreateModifyCertOrderComplete(String errCode, String errMsg, CertOrderResult certOrderInfo) {
    CertCallbackBridge method = findSecurityJSMethod();
    if (method != null) {
      method.createModifyCertOrderCallback(errCode, errMsg);
    }
  }

  /**
   * This callback reports the modification result itself, separate from
   * onCreateModifyCertOrderComplete, which reports only creation of the order started by
   * modifyCert.
   */
  @Override
  public void onModifyCertComplete(boolean success, String errorMsg, List<Cert> certs) {
    CertCallbackBridge method = findSecurityJSMethod();
    if (method != null) {
      method.modifyCertCallback(success, errorMsg);
    }
  }

  /**
   * 创建延期证书订单
   */
  @JavascriptInterface
  public void createUpdateCertDateOrder(final String json) {
    Logger.info(LogModule.SECURITY, "json: [%s]", json);
    execute(new Runnable() {
      @Override
      public void run() {
        if (!canPerformClickAction("SecurityJSInterface.createUpdateCertDateOrder")) {
          onCreateUpdateCertDateOrderComplete("3", "创建延期证书订单失败 [重复点击]", null);
          return;
        }
        CreateUpdateCertDateOrderJSParameter parameter = JsonUtils.parseObject(json,
                CreateUpdateCertDateOrderJSParameter.class);
        if ((parameter == null) || (!parameter.isValid())) {
          onCreateUpdateCertDateOrderComplete("2", "创建延期证书订单失败 [参数不合法]", null);
          return;
        }

        // Unlike the apply and modify orders, extension orders take no isUnit flag or invoice
        // title, only caId, SM2, orderId and envsn.
        CaCertManager.getInstance().createUpdateCertDateOrder(parameter.getCaId(), EnumAlgorithm.SM2, parameter.getOrderId(),
                parameter.getEnvsn(), SecurityJSInterface.this);
      }
    });
  }

  @Override
  public void onCreateUpdateCertDateOrderComplete(String errCode,
                                                  String errMsg, CertOrderResult certOrderInfo) {
    CertCallbackBridge method = findSecurityJSMethod();
    if (method != null) {
      method.createUpdateCertDateOrderCallback(errCode, errMsg);
    }
  }

  @Override
  public void onQueryCertComplete(EnumExistStatus status, String message, Cert cert) {

  }

  @Override
  public void onQueryCertsComplete(EnumExistStatus status, String message, List<Cert> certs) {

  }

  /**
   * 查找页面的JS回调对象，WebView已分离时返回null
   */
  private CertCallbackBridge findSecurityJSMethod() {
    // The lookup runs before the detachment check, so the missing-bridge warning can be logged
    // even when the WebView is already detached.
    CertCallbackBridge bridge = findJSMethod(CertCallbackBridge.class);
    if (bridge == null) {
      Logger.warn(LogModule.VERIFY_PERSONAL, "Can not find [SecurityJSMethod]");
    }
    // Once the WebView is detached, any bridge found is discarded and null is returned. Every
    // forwarding callback then becomes a no-op instead of calling into a page that is gone.
    if (isWebViewDetached()) {
      Logger.warn(LogModule.VERIFY_COMPANY, "WebView detached");
      return null;
    }
    return bridge;
  }

  @Override
  public boolean isCanceled() {
    // Cancellation follows the same condition that makes findSecurityJSMethod return null, so it
    // is reported once the WebView is detached from its page.
    return this.isWebViewDetached();
  }
}
