/*
 * Connects the PersonalVerifier interface to a third-party verification SDK. Setting a
 * configuration initializes that SDK with the configuration's member and terminal ids. Each start
 * method then logs the transaction number, passes the activity and data to the SDK, and logs each
 * SDK result before relaying it to the IdVerifyCallback given to that call. setConfiguration has
 * to run before either start method for this class to initialize the SDK.
 */
package cn.valvofen.lib.verify.personal.impl;

import android.app.Activity;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.valvofen.lib.verify.personal.api.IdVerifyCallback;
import cn.valvofen.lib.verify.personal.api.PersonalVerifier;
import cn.valvofen.lib.verify.personal.model.Configuration;

import xinyan.XinYanSdk;

public class PersonalVerifierImpl implements PersonalVerifier {

    /**
     * Returned by getConfiguration and read by initSdk; null until setConfiguration runs.
     */
    private Configuration configuration;

    private IdVerifyCallback callback;

    @Override
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        // Expects a non-null configuration. A member id that contains the literal "xxx" skips SDK
        // setup and only logs a warning, so later start calls reach an SDK this class has not
        // initialized.
        if (!configuration.getMemberId().contains("xxx")) {
            initSdk();
            initLicense();
        } else {
            Logger.warn(LogModule.VERIFY_PERSONAL, "Please config memberId、terminalId、license for XinYan");
        }
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public void startIdVerify(Activity activity, String transactionNo, IdVerifyCallback callback) {
        this.callback = callback;
        Logger.info(LogModule.VERIFY_PERSONAL, "Start idVerify, transId: [%s]", transactionNo);
        XinYanSdk.startIdVerify(activity, transactionNo, new XinYanSdk.IdCallback() {
            @Override
            public void onResult(boolean needInput, boolean success, String message) {
                Logger.info(LogModule.VERIFY_PERSONAL, "IdVerify result, transId: [%s], success: [%s], message: [%s]",
                        transactionNo, success, message);
                // The SDK's needInput flag is passed on through the boolean overload of
                // onIdVerifyResult.
                callback.onIdVerifyResult(needInput, success, message);
            }
        });
    }

    @Override
    public void startFaceVerify(Activity activity, String transactionNo, String name, String idCardNum,
            IdVerifyCallback callback) {
        Logger.info(LogModule.VERIFY_PERSONAL, "Start face verify, transId: [%s], idName: [%s]", transactionNo,
                name);
        XinYanSdk.startFaceVerify(activity, transactionNo, name, idCardNum, new XinYanSdk.FaceCallback() {
            @Override
            public void onResult(boolean success, String token, String message) {
                Logger.info(LogModule.VERIFY_PERSONAL, "FaceVerify result, transId: [%s], success: [%s], message: [%s]",
                        transactionNo, success, message);
                // The face result's token is the String first argument, so this call reaches the
                // String overload of onIdVerifyResult.
                callback.onIdVerifyResult(token, success, message);
            }
        });
    }

    private void initSdk() {
        XinYanSdk.init(configuration.getMemberId(), configuration.getTerminalId());
    }

    private void initLicense() {
    }

}
