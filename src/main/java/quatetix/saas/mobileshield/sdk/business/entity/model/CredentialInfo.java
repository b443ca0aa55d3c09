/*
 * Mutable holder of four string credential fields, passed to ResultCallback handlers.
 */
package quatetix.saas.mobileshield.sdk.business.entity.model;

public class CredentialInfo {
    /** 用户名 **/
    public String name;
    /** 用户密码 **/
    public String secret;
    /** 凭证 **/
    public String token;
    /** 有效期限 **/
    public String expiry;
}
