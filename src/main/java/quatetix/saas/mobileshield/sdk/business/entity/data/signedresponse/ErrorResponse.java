package quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * This response carries only a payload and no SignV signature field. ErrorData needs an enclosing
 * ErrorResponse.
 */
public class ErrorResponse implements Serializable {

    // payload 内容
    public class ErrorData extends AppRequest {
        // Primary Key
        public String primary;

        // Secondary Key
        public String secondary;
    }

    // payload 内容
    public ErrorData Data;

}
