/*
 * Implements every CertEventListener method with an empty body, so a caller can subclass it and
 * override only the notifications it needs. Any notification that is not overridden is silently
 * dropped.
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

/** 回调事件适配器 */
public class CertEventAdapter implements CertEventListener {

    /**
     * Parameter names here differ from those in CertEventListener, for example certLevel where the
     * interface has algorithm. Java matches overrides by position and type only, so a subclass
     * must follow the interface's parameter order, not these names.
     */
    @Override
    public void notifyCertWithAlgorithm(EnumAlgorithm certLevel, String actionAuto, boolean actionCert, String action, Cert requestId) {}

    @Override
    public void notifyCertByAlgorithm(EnumAlgorithm certLevel, boolean action, String actionAuto, Cert requestId) {}

    @Override
    public void notifyExistStatus(EnumExistStatus action, String certInfo) {}

    @Override
    public void notifyExistStatusWithInfo(EnumExistStatus action, String cert, InnerCertInfo platform) {}

    @Override
    public void notifyUserCAList(CAToken action, List<UserCA> cert, String certLevel) {}

    @Override
    public void notifyCACompany(String actionAuto, CACompany platform, String action) {}

    /**
     * The Result, Outcome, Completion, Progress and Error methods share the same
     * success-and-message shape. Overriding one leaves the others empty, so a subclass must
     * override each one it expects to be called.
     */
    @Override
    public void notifyResult(boolean success, String message) {}

    @Override
    public void notifyResultWithValue(boolean success, String message, String value) {}

    @Override
    public void notifyResultWithBytes(boolean success, String message, byte[] bData) {}

    @Override
    public void notifyCertResult(boolean certLevel, boolean code2, String action, Cert policyId) {}

    @Override
    public void notifyOutcome(boolean success, String message) {}

    @Override
    public void notifyOutcomeWithValue(boolean success, String message, String value) {}

    @Override
    public void notifyOutcomeWithBytes(boolean success, String message, byte[] bData) {}

    @Override
    public void notifyOutcomeCert(boolean certLevel, boolean code2, String requestId, Cert notifyKey) {}

    @Override
    public void notifyCompletion(boolean success, String message) {}

    @Override
    public void notifyProgress(boolean success, String message) {}

    @Override
    public void notifyError(boolean success, String message) {}
}
