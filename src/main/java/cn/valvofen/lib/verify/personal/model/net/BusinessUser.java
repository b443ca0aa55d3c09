/*
 * Name and ID card number bound to a business serial number. It has a no-argument constructor for
 * JSON and @Keep to preserve its field names.
 */
package cn.valvofen.lib.verify.personal.model.net;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

/**
 * 业务流水号对应的用户: 姓名和身份证号
 */
@Keep
public class BusinessUser {
    private String name;
    private String idCardNum;

    public BusinessUser() {
    }

    public BusinessUser(String name, String idCardNum) {
        this.name = name;
        this.idCardNum = idCardNum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdCardNum() {
        return idCardNum;
    }

    public void setIdCardNum(String idCardNum) {
        this.idCardNum = idCardNum;
    }

    /**
     * Valid only when both the name and the ID card number are non-empty.
     */
    public boolean isValid() {
        return StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(idCardNum);
    }
}
