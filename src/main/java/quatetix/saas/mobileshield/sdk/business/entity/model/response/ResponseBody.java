/*
 * Serializable response payload with command, msg and result strings, plus a ResponseInfo block
 * holding status, code, reason, detail and trace strings. ResponseInfo is an inner class, so it
 * needs a ResponseBody instance to create.
 */
package quatetix.saas.mobileshield.sdk.business.entity.model.response;

import java.io.Serializable;

public class ResponseBody implements Serializable {
    public String command;
    public String msg;
    public String result;

    public class ResponseInfo {
        public String status;
        public String code;
        public String reason;
        public String detail;
        public String decryptDetail;
        public String trace;
    }

    public ResponseInfo responseInfo;
}
