/*
 * Runs an Alipay payment for an AliPayParameter and reports the outcome through a PayCallback. pay
 * only logs and starts an AliPayTask. The task gets the Activity from the callback and calls the
 * Alipay SDK's PayTask.payV2 with the order string. It then turns the returned map into an
 * AliPayResult and hands that back to the callback. isAsync reports true because the result
 * arrives through the callback rather than from pay.
 */
package cn.valvofen.lib.pay.alipay;

import android.app.Activity;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.task.BaseAsyncTask;
import cn.valvofen.lib.pay.api.PayCallback;
import cn.valvofen.lib.pay.api.PayProcessor;
import cn.valvofen.lib.pay.model.PayParameter;

import com.alipay.sdk.app.PayTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝支付
 */

public class AliPayPayer implements PayProcessor {

    @Override
    public void pay(PayParameter payParameter, PayCallback callback) {
        Logger.info(LogModule.PAY, "AliPay start pay, parameter: [%s]", payParameter);
        new AliPayTask(payParameter, callback).execute();
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    private static class AliPayTask extends BaseAsyncTask<Void, Void, Map<String, String>> {
        private PayParameter payParameter;
        /**
         * Held weakly, so the task does not keep the caller's callback (and its Activity) alive;
         * if it has been collected, no payment is made and no result is delivered.
         */
        private WeakReference<PayCallback> callbackRef;

        public AliPayTask(PayParameter payParameter, PayCallback callback) {
            this.payParameter = payParameter;
            this.callbackRef = new WeakReference<>(callback);

        }

        private PayCallback getCallback() {
            return callbackRef != null ? callbackRef.get() : null;
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            PayCallback callback = getCallback();
            if (callback == null) {
                Logger.warn(LogModule.PAY, "AliPay pay failed, callback is null, parameter: [%s]", payParameter);
                // An empty map instead of null lets onPostExecute read keys without a null check;
                // an empty map ends up as status UNKNOWN.
                return new HashMap<>();
            }
            Activity activity = callback.getActivity();
            if (activity == null) {
                Logger.warn(LogModule.PAY, "AliPay pay failed, activity is null, parameter: [%s]", payParameter);
                return new HashMap<>();
            }
            PayTask alipay = new PayTask(activity);
            // payV2 blocks until the Alipay flow ends, so it runs in the task rather than in pay;
            // the cast requires the parameter to be an AliPayParameter, otherwise a
            // ClassCastException is thrown.
            Map<String, String> result = alipay.payV2(((AliPayParameter) payParameter).getOrderInfo(), true);
            return result == null ? new HashMap<String, String>() : result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            // The keys resultStatus, memo and result come from the SDK's map; any of them is null
            // when the map is empty.
            String status = result.get("resultStatus");
            String memo = result.get("memo");
            String aliResult = result.get("result");
            AliPayResult payResult = new AliPayResult(payParameter.getOrderId(), payParameter.getGoodsType());
            // Maps the status code to AliPayStatus, e.g. "9000" gives SUCCESS, while a missing or
            // unlisted code gives UNKNOWN.
            payResult.setStatus(AliPayStatus.fromValue(status));
            payResult.setMemo(memo);
            payResult.setResult(aliResult);
            if (payResult.isSuccess()) {
                Logger.info(LogModule.PAY,
                        "AliPay pay success, parameter: [%s], payResult: [%s]", payParameter, payResult);
            } else {
                Logger.warn(LogModule.PAY,
                        "AliPay pay failed, parameter: [%s], payResult: [%s]",
                        payParameter, payResult);
            }
            PayCallback callback = getCallback();
            if (callback != null) {
                callback.onPayResult(payParameter, payResult, aliResult);
            }
        }
    }
}
