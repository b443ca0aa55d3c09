/*
 * Exposes verification entry points to JavaScript in a WebView and acts as the VerifyHost for the
 * pages it launches. Each bridge method logs its argument, then, inside execute, checks
 * canPerformClickAction before acting. The face methods also parse a JSON argument and show a
 * "参数错误" toast when a required field is missing or any exception occurs. Each launch first
 * registers this object as the static callback of the target activity, then starts it from the
 * bottom activity of the stack or, if there is none, from the application context. Results come
 * back through the two VerifyHost callbacks and reach the page through PersonalVerifyJSMethod
 * unless the WebView has been detached.
 */
package cn.valvofen.lib.verify.personal.jsinterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.valvofen.lib.verify.personal.api.VerifyHost;
import cn.valvofen.lib.verify.personal.jsmethod.PersonalVerifyJSMethod;
import cn.valvofen.lib.verify.personal.model.VerifyType;
import cn.valvofen.lib.verify.personal.upload.FaceSureActivity;
import cn.valvofen.lib.verify.personal.upload.UploadFaceIDActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * JSInterface For H5
 */
@Keep
public class PersonalVerifyJSInterface extends SimpleJSInterface implements VerifyHost {

    /**
     * Called from page script. The parameter is only logged before the face ID upload page opens.
     */
    @JavascriptInterface
    public void startPersonalVerify(final String parameter) {
        Logger.info(LogModule.VERIFY_PERSONAL, "parameter: [%s]", parameter);
        execute(new Runnable() {
            @Override
            public void run() {

                // A refused action returns without any callback to the page.
                if (!canPerformClickAction("PersonalVerifyJSInterface.startPersonalVerify")) {
                    return;
                }

                gotoInputIdCardActivity();
            }
        });
    }

    // 人脸识别认证
    private void gotoInputIdCardActivity() {
        // Starts from the bottom of the activity stack, and uses the application context when the
        // stack has no activity.
        Context context = ActivityStack.getInstance().bottomActivity();
        if (context == null) {
            context = AppContextHolder.getContext();
        }
        Intent intent = new Intent(context, UploadFaceIDActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, as with the application context fallback.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Registered before startActivity so the launched page can report back to this object.
        // This entry sets "type" to "0", while the two face entries use "2" and "1".
        UploadFaceIDActivity.setCallback(this);
        intent.putExtra("type", "0");
        context.startActivity(intent);
    }

    @Override
    public void onPersonalVerifyComplete(boolean fromFaceVerify, boolean success, String errorMessage) {
        PersonalVerifyJSMethod verifyJSMethod = findPersonalVerifyJSMethod();
        if (verifyJSMethod != null) {
            verifyJSMethod.notifyPersonalVerify(fromFaceVerify, success, errorMessage);
        }
    }

    @JavascriptInterface
    public void caVerifyFace(final String parameter) {
        Logger.info(LogModule.VERIFY_PERSONAL, "ca重新领取认证caVerifyFace:%s", parameter);
        execute(new Runnable() {
            @Override
            public void run() {

                if (!canPerformClickAction("PersonalVerifyJSInterface.caVerifyFace")) {
                    return;
                }

                try {
                    // The parameter must be a JSON object with realName, idCard and an optional
                    // caId. A parse failure lands in the catch and shows the same toast, while a
                    // null parse result does nothing at all.
                    JSONObject object = JSON.parseObject(parameter);
                    if (object != null) {
                        String realName = object.getString("realName");
                        String idCard = object.getString("idCard");
                        String caId=object.getString("caId");
                        // A missing key gives null from getString, which the isEmpty checks
                        // reject. caId is passed on unchecked and may be null.
                        if (StringUtils2.isEmpty(realName) ||
                                StringUtils2.isEmpty(idCard) ||
                                realName == null ||
                                idCard == null) {
                            ToastUtils.showToast(ActivityStack.getInstance().bottomActivity(), "参数错误", false);
                            return;
                        }
                        goCaFaceActivity(realName, idCard,caId);
                    }
                } catch (Exception e) {
                    ToastUtils.showToast(ActivityStack.getInstance().bottomActivity(), "参数错误", false);
                }
            }
        });
    }

    private void goCaFaceActivity(String realName, String idCard,String caId) {
		Context context = ActivityStack.getInstance().bottomActivity();
		if (context == null) {
			context = AppContextHolder.getContext();
		}
		Intent intent = new Intent(context, FaceSureActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
        // Registers this object on FaceSureActivity, then passes the name, the number and caId
        // with type "2".
        FaceSureActivity.setCallback(this);
		intent.putExtra("user_name",realName);
		intent.putExtra("user_card",idCard);
        intent.putExtra("caId",caId);
        intent.putExtra("type", "2");
		context.startActivity(intent);
    }


    /**
     * Despite its name, the argument is JSON text carrying realName, cardNum, companyName and
     * licenseNumber.
     */
    @JavascriptInterface
    public void startFaceVerify(final String realName) {
        Logger.info(LogModule.VERIFY_PERSONAL, "startFaceVerify:%s", realName);
        execute(new Runnable() {
            @Override
            public void run() {

                if (!canPerformClickAction("PersonalVerifyJSInterface.startFaceVerify")) {
                    return;
                }

                try {
                    JSONObject object = JSON.parseObject(realName);
                    if (object != null) {
                        String realName = object.getString("realName");
                        String cardNum = object.getString("cardNum");
                        String cName = object.getString("companyName");
                        String lNumber = object.getString("licenseNumber");
                        // Only the name and card number are required; company name and license
                        // number go to the next page even when they are absent.
                        if (StringUtils2.isEmpty(realName) ||
                                StringUtils2.isEmpty(cardNum) ||
                                realName == null ||
                                cardNum == null) {
                            ToastUtils.showToast(ActivityStack.getInstance().bottomActivity(), "参数错误", false);
                            return;
                        }
                        goFaceActivity(realName, cardNum, cName, lNumber);
                    }
                } catch (Exception e) {
                    ToastUtils.showToast(ActivityStack.getInstance().bottomActivity(), "参数错误", false);
                }
            }
        });
    }

    private void goFaceActivity(String realName, String cardNum, String cName, String lNumber) {
		Context context = ActivityStack.getInstance().bottomActivity();
		if (context == null) {
			context = AppContextHolder.getContext();
		}
		Intent intent = new Intent(context, FaceSureActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
        // Same launch steps as goCaFaceActivity, but with company and license extras and type "1".
        FaceSureActivity.setCallback(this);
		intent.putExtra("user_name",realName);
		intent.putExtra("user_card",cardNum);
		intent.putExtra("cName",cName);
		intent.putExtra("lNumber",lNumber);
        intent.putExtra("type", "1");
		context.startActivity(intent);
    }

    @Override
    public void onFaceVerifyComplete(VerifyType verifyType, boolean success, String errorMessage) {
        // Uses the same lookup as onPersonalVerifyComplete, so a detached WebView or a missing
        // plugin drops the result after a warning log.
        PersonalVerifyJSMethod verifyJSMethod = findPersonalVerifyJSMethod();
        if (verifyJSMethod != null) {
            verifyJSMethod.notifyFaceVerify(verifyType, success, errorMessage);
        }
    }

    @Override
    public FragmentActivity getActivity() {
        // Null when no WebViewHost controller is available.
        WebViewHost controller = getController();
        if (controller != null) {
            return controller.getActivity();
        }
        return null;
    }

    @Override
    public boolean isVerifyCanceled() {
        // A detached WebView counts as a canceled verification, which also stops results from
        // being delivered to script.
        return isWebViewDetached();
    }

    private PersonalVerifyJSMethod findPersonalVerifyJSMethod() {
        if (isVerifyCanceled()) {
            Logger.warn(LogModule.VERIFY_PERSONAL, "WebView detached");
            return null;
        }

        // May still be null when no PersonalVerifyJSMethod plugin is found; both callers then skip
        // the notification.
        PersonalVerifyJSMethod jsMethod = findJSMethod(PersonalVerifyJSMethod.class);
        if (jsMethod == null) {
            Logger.warn(LogModule.VERIFY_PERSONAL, "Can not find [PersonalVerifyJSMethod]");
        }
        return jsMethod;
    }

}
