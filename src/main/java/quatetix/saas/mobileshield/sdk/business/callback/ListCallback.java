/*
 * Receives either a failure message or a list of SessionInfo results.
 */
package quatetix.saas.mobileshield.sdk.business.callback;

import java.util.List;

import quatetix.saas.mobileshield.sdk.business.data.SessionInfo;

public interface ListCallback {
    void onFailure(String msg);

    void onSuccess(List<SessionInfo> result);
}
