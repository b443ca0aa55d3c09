/*
 * Carries one signature payload as a system code, a unique identifier and signing info, plus a
 * version field marked with the library's Exclude annotation. isValid is the check that
 * SignInfoResponse.isSignDataValid calls for the PUHUA sign type.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.annotation.Exclude;
import cn.talrolor.lib.util.text.StringUtils;

@Keep
public class PuhuaSignatureInfo {
    private String sysCode;
    private String uniqueIdentifier;
    private String signInfo;
    @Exclude
    private String version;

    /**
     * Returns true only when sysCode, uniqueIdentifier and signInfo are all non-empty by
     * StringUtils.isEmpty; version is never checked, so an object with a null version can still be
     * valid.
     */
    public boolean isValid() {
        if (StringUtils.isEmpty(sysCode)) {
            return false;
        }
        if (StringUtils.isEmpty(uniqueIdentifier)) {
            return false;
        }

        if (StringUtils.isEmpty(signInfo)) {
            return false;
        }

        return true;
    }

    public String getSysCode() {
        return sysCode;
    }

    public void setSysCode(String sysCode) {
        this.sysCode = sysCode;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getSignInfo() {
        return signInfo;
    }

    public void setSignInfo(String signInfo) {
        this.signInfo = signInfo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "PuhuaSignatureInfo{" +
                "sysCode='" + sysCode + '\'' +
                ", uniqueIdentifier='" + uniqueIdentifier + '\'' +
                ", signInfo='" + signInfo + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
