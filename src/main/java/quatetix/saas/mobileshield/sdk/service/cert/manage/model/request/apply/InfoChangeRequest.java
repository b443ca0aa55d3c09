/*
 * Unlike the new-certificate order, these fields are public and set directly. They include
 * oldenvsn alongside user, trade, paper, name and type data.
 */
package quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

/**
 * 变更证书订单
 */
public class InfoChangeRequest extends BaseRequest {
    public String userId;
    public String tradeid;
    public String oldenvsn;
    public String paperId;
    public String commonName;
    public String unitName;
    public String certType;
}
