/*
 * HTTP callback for uploads that only logs each stage (start, success, failure with its error
 * info, status and message, and finish) at debug level under tag "ReportWBAEvents", changing no
 * state.
 */
package com.webank.analytics.core;

import com.webank.mbank.http.HttpCall;

import java.io.IOException;

final class ReportCallback implements HttpCall.HttpCallback {
    final AnalyticsReporter reporter;

    ReportCallback(AnalyticsReporter reporter) {
        this.reporter = reporter;
    }


    @Override
    public final void onStart(HttpCall httpCall) {
        Logger.debug("ReportWBAEvents", "onStart");
    }

    @Override
    public final void onSuccess(HttpCall httpCall, Object t) {
        Logger.debug("ReportWBAEvents", "onSuccess");
    }

    @Override
    public final void onFailed(HttpCall httpCall, HttpCall.HttpErrorInfo errorInfo, int status, String e, IOException exception) {
        // Shows only when Logger's level is DEBUG or lower, as in debug mode.
        Logger.debug("ReportWBAEvents", "WBCF onFailed:" + errorInfo + "," + status + "," + e);
    }

    @Override
    public final void onFinish() {
        Logger.debug("ReportWBAEvents", "onFinish");
    }


}
