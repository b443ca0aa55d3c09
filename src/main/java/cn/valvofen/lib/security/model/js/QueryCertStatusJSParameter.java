/*
 * Page request to check certificate status for several users at once. Each entry carries a public
 * key to compare against the certificate chosen by certType.
 */
package cn.valvofen.lib.security.model.js;

import android.support.annotation.Keep;

import java.util.List;

import cn.valvofen.lib.security.model.EnumCertType;
import lombok.Getter;
import lombok.Setter;

// 查询证书状态请求: 比对哪张证书的公钥, 以及各用户的公钥、状态和有效期
@Keep
@Getter
@Setter
public class QueryCertStatusJSParameter {
    private EnumCertType certType;
    private List<Data> datas;

    /**
     * Only checks that datas is non-empty; certType and the fields of each entry may still be
     * null.
     */
    public boolean isValid() {
        return datas != null && !datas.isEmpty();
    }

    @Keep
    @Getter
    @Setter
    public static class Data {
        private String caUserId;
        private String publicKey;
        // 5: 用户已离开证书所属单位
        private int status;
        // yyyy-MM-dd HH:mm:ss
        private String toTime;
        private String nowDate;
    }
}
