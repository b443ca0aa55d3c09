/*
 * Flag with a label and a note; a new instance starts disabled.
 */
package quatetix.saas.mobileshield.sdk.business.entity.model;

public class FlagInfo {
    // 描述
    public String label;
    // 备注
    public String note;
    // 启用
    public boolean enabled = false;
}
