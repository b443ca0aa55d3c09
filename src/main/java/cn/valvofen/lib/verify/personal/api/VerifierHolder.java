/*
 * Holds one PersonalVerifierImpl, created when the class loads, which every getVerifier call
 * returns and all callers share.
 */
package cn.valvofen.lib.verify.personal.api;

import cn.valvofen.lib.verify.personal.impl.PersonalVerifierImpl;

public class VerifierHolder {

    private static final PersonalVerifier verifier = new PersonalVerifierImpl();

    public static PersonalVerifier getVerifier() {
        return verifier;
    }

}
