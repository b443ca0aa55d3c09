package quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * This response carries only a payload and no SignV signature field. RequestData needs an enclosing
 * ErrorResponse.
 */
public class ErrorResponse implements Serializable {

    // payload 内容
    public class RequestData extends AppRequest {
        // Primary Key
        public String inputA;

        // Secondary Key
        public String inputB;
    }

    // payload 内容
    public RequestData Data;

}
