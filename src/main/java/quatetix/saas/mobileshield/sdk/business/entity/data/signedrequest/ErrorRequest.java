package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * There is no SignV here. RequestData adds inputC over the response's RequestData and needs an
 * ErrorRequest to create.
 */
public class ErrorRequest implements Serializable {

    // payload 内容
    public class RequestData extends AppRequest {
        // Primary Key
        public String inputA;

        // Secondary Key
        public String inputB;

        // Tertiary Key
        public String inputC;
    }

    // payload 内容
    public RequestData Data;
}
