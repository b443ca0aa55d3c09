/*
 * Callback contract for the information service. Each method returns void and hands its outcome to
 * the listener passed last, so a caller gets nothing back when the call returns. Certificate and
 * key calls identify the key by login id, key length and algorithm type. Account calls take the
 * login id plus a password and contact fields.
 */
package quatetix.saas.mobileshield.sdk.postinfo.define;

import quatetix.saas.mobileshield.sdk.postinfo.listener.AppInfoListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.CertListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.DoneListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.SignListListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.WarningListener;
import quatetix.saas.mobileshield.sdk.postinfo.model.request.PostData;

/**
 * 信息服务接口
 */
public interface PostModel {

    /**
     * Besides the three values that identify the key, this takes an update type, the new
     * encryption and signing certificates, and the encrypted private key.
     */
    void updateCert(String loginid, int kLength, String algType, int udtType, String encCert, String signCert, String encPr, DoneListener listener);

    void getCert(String loginid, int kLength, String algType, CertListener listener);

    void getCertInfo(String loginid, int kLength, String algType, AppInfoListener listener);

    void deleteKey(String loginid, int kLength, String algType, DoneListener listener);

    void register(String loginid, String passwd, String comname, String phone, String email, DoneListener listener);

    void registerSecretKey(String loginid, String passwd, String comname, String phone, String email, WarningListener listener);

    void changePassword(String loginid, String oldPad, String newPad, WarningListener listener);

    void login(String loginid, String pwd, DoneListener listener);

    void getSecretKey(String loginid, String passwd, WarningListener listener);

    void verifyUser(String loginid, DoneListener listener);

    void getSignInfo(String loginid, SignListListener listener);

    void registerData(PostData data, DoneListener listener);
}
