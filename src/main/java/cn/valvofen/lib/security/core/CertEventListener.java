/*
 * Defines the callbacks used to report algorithm-specific certificates, existence status, a user's
 * CA list and CA company details, along with generic outcomes that carry no value, a string or a
 * byte array. A class implementing it directly must define every method; CertEventAdapter supplies
 * empty bodies for all of them.
 */
package cn.valvofen.lib.security.core;

import cn.valvofen.lib.security.model.CACompany;
import cn.valvofen.lib.security.model.Cert;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.EnumExistStatus;
import cn.valvofen.lib.security.model.InnerCertInfo;
import cn.valvofen.lib.security.model.net.CAToken;
import cn.valvofen.lib.security.model.net.UserCA;

import java.util.List;

/**
 * 安全回调接口<p/>
 * 如果不关心部分回调接口，可以通过{@link CertEventAdapter}实现
 */
public interface CertEventListener {

    void notifyCertWithAlgorithm(EnumAlgorithm algorithm, String account, boolean name, String notifyKey, Cert broadType);

    void notifyCertByAlgorithm(EnumAlgorithm algorithm, boolean broadValue, String broadType, Cert certificate);

    void notifyExistStatus(EnumExistStatus message, String notifyKey);

    void notifyExistStatusWithInfo(EnumExistStatus existStatus, String certId, InnerCertInfo platform);

    void notifyUserCAList(CAToken broadValue, List<UserCA> notifyKey, String payload);

    void notifyCACompany(String certificate, CACompany userCaId, String platform);

    /**
     * The Result, Outcome, Completion, Progress and Error methods have identical signatures. Only
     * the method the caller picks tells the listener which kind of event occurred.
     */
    void notifyResult(boolean success, String message);

    void notifyResultWithValue(boolean success, String message, String value);

    void notifyResultWithBytes(boolean success, String message, byte[] bData);

    /**
     * notifyCertResult and notifyOutcomeCert also share one signature and are told apart only by
     * name.
     */
    void notifyCertResult(boolean certLevel, boolean changed, String mark, Cert cert);

    void notifyOutcome(boolean success, String message);

    void notifyOutcomeWithValue(boolean success, String message, String value);

    void notifyOutcomeWithBytes(boolean success, String message, byte[] bData);

    void notifyOutcomeCert(boolean certLevel, boolean changed, String mark, Cert cert);

    void notifyCompletion(boolean success, String message);

    void notifyProgress(boolean success, String message);

    void notifyError(boolean success, String message);
}
