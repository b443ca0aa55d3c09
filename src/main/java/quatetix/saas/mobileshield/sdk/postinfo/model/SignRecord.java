package quatetix.saas.mobileshield.sdk.postinfo.model;

import java.io.Serializable;

public class SignRecord implements Serializable {

    /**
     * signstr : 签名内容
     * signtime : 签名时间
     * username : 用户名
     * result : 签名结果
     * clientType : 客户端类型
     */

    public String signstr;

    public String signtime;

    public String username;

    public String result;

    public String clientType;
}
