/*
 * Builds a fresh strategy per call: CA gives a CaSigner that uses the attached flag, PUHUA a
 * PuhuaSigner, and any other type null.
 */
package cn.valvofen.biz.transaction.sign;

import cn.valvofen.biz.transaction.model.EnumSignType;

/**
 * 签名策略工厂
 *
 * @see CaSigner
 * @see PuhuaSigner
 */
public class SignerFactory {

    public static SignStrategy createSigner(EnumSignType signType, boolean signAttached, SignContext signContext) {
        switch (signType) {
            case CA:
                return new CaSigner(signContext, signAttached);
            case PUHUA:
                return new PuhuaSigner(signContext);
            default:
                return null;
        }
    }

}
