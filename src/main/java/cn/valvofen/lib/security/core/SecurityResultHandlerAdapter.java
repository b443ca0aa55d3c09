/*
 * Provides an ISecurityResultHandler with empty callbacks, so code passing a handler into
 * ISecurity operations can override just the completions it cares about. isCanceled returns false
 * and every other method ignores its arguments, so any result not overridden is discarded.
 */
package cn.valvofen.lib.security.core;

import cn.valvofen.lib.security.model.Cert;
import cn.valvofen.lib.security.model.CertOrderResult;
import cn.valvofen.lib.security.model.DecryptResult;
import cn.valvofen.lib.security.model.EnumExistStatus;
import cn.valvofen.lib.security.model.js.GetCertStatusResult;

import java.io.File;
import java.util.List;

/** {@link ISecurityResultHandler} 回调接口适配器 */
public class SecurityResultHandlerAdapter implements ISecurityResultHandler {

    /**
     * Returns false unconditionally. The interface documents true as canceled, so a subclass that
     * needs to stop an operation overrides this.
     */
    @Override
    public boolean isCanceled() {
        return false;
    }

    /**
     * Names here do not match the interface: the second parameter, provinceId, sits in the
     * interface's message slot. Overrides bind by position and type, so follow
     * ISecurityResultHandler's order.
     */
    @Override
    public void onQueryCertComplete(EnumExistStatus existentialStatus, String provinceId, Cert filterMap) {}

    @Override
    public void onQueryCertsComplete(EnumExistStatus existentialStatus, String provinceId, List<Cert> filterMap) {}

    @Override
    public void onApplyCertComplete(boolean existentialStatus, String notifyMessage, List<Cert> filterMap) { }

    @Override
    public void onModifyCertComplete(boolean existentialStatus, String notifyMessage, List<Cert> filterMap) { }

    @Override
    public void onCreateModifyCertOrderComplete(String code, String message, CertOrderResult result) {}

    @Override
    public void onCreateApplyCertOrderComplete(String code, String message, CertOrderResult result) {}

    @Override
    public void onCreateUpdateCertDateOrderComplete(String code, String message, CertOrderResult result) {}

    @Override
    public void onUpdateCertDateComplete(boolean existentialStatus, String notifyMessage, List<Cert> filterMap) {}

    @Override
    public void onPinInputComplete(String code, String message, String pin) {}

    @Override
    public void onSignatureComplete(boolean existentialStatus, String notifyMessage, String filterMap) {}

    /**
     * In the interface the second argument, named pinBase64Value here, is the message, and the
     * third, named sInputData here, is the encrypted private key text.
     */
    @Override
    public void onQueryEncPrivateKey(boolean code2, String pinBase64Value, String sInputData) {}

    @Override
    public void onUpdatePinComplete(boolean existentialStatus, String pinBase64Value) {}

    @Override
    public void onVerifySignatureComplete(boolean code2, String saveKeys) {}

    @Override
    public void onEncDataComplete(boolean errCode, String handler, String sInputData) {}

    @Override
    public void onDecryptDataComplete(boolean errCode, String handler, String sInputData) {}

    @Override
    public void onBatchDecryptDatasComplete(boolean errCode, String body, List<DecryptResult> data) {}

    @Override
    public void onDecryptDigitalEnvelopeAndDataComplete(boolean errCode, String certInfo, String envelope, String data) {}

    @Override
    public void onDecryptDataWithAESComplete(boolean errCode, String certInfo, byte[] data) {}

    @Override
    public void onDecryptFileWithAESComplete(boolean errCode, String certInfo, File data) {}

    /**
     * This is the only callback with no success flag or message; a subclass receives just the
     * status list.
     */
    @Override
    public void onQueryCertStatusComplete(List<GetCertStatusResult> results) {}

}
