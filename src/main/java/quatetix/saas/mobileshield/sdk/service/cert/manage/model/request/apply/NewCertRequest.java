/*
 * Order data as ten private strings with setters but no getters, so nothing in this class reads
 * them back. Each setter stores its argument as given, null included, and any field never set
 * stays null. DamageReplaceRequest, LostReplaceRequest and UpdateCertRequest extend this class
 * without adding fields, so all four orders share this shape.
 */
package quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

/**
 * 新办证书订单
 */
public class NewCertRequest extends BaseRequest {
    private String userId;
    private String tradeid;
    private String paperType;
    private String paperId;
    private String unitName;
    private String commonName;
    private String company;
    private String taxserialno;
    private String email;
    private String certType;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTradeid(String tradeid) {
        this.tradeid = tradeid;
    }

    public void setPaperType(String paperType) {
        this.paperType = paperType;
    }

    public void setPaperId(String paperId) {
        this.paperId = paperId;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setTaxserialno(String taxserialno) {
        this.taxserialno = taxserialno;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }
}
