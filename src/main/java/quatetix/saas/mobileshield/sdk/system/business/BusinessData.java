/*
 * Pairs a business-code request with its service type. Both fields are public, and serviceType
 * also has a setter.
 */
package quatetix.saas.mobileshield.sdk.system.business;

import java.io.Serializable;

public class BusinessData implements Serializable {
    public BusinessRequest request;
    public String serviceType;

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }
}
