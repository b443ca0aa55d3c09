package quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * There is no SignV here. ErrorData adds tertiary over the response's ErrorData and needs an
 * ErrorRequest to create.
 */
public class ErrorRequest implements Serializable {

    // payload 内容
    public class ErrorData extends AppRequest {
        // Primary Key
        public String primary;

        // Secondary Key
        public String secondary;

        // Tertiary Key
        public String tertiary;
    }

    // payload 内容
    public ErrorData Data;
}
