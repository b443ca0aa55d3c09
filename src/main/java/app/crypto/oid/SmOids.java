package app.crypto.oid;

import a.c.a.ax;

public interface SmOids {

    ax sm2keyType = new ax("1.2.156.10197.1.301");

    /**
     * The three SM2 sub-identifiers extend the sm2keyType arc with .1, .2 and .3.
     */
    ax sm2Curve = new ax("1.2.156.10197.1.301.1");
    ax sm2Encryption  = new ax("1.2.156.10197.1.301.2");
    ax sm2Exchange  = new ax("1.2.156.10197.1.301.3");

    ax sm3WithSm2Sign = new ax("1.2.156.10197.1.501");

    /**
     * The helper runs several statements but only its return value is kept, so this field is the
     * 1.2.156.10197.1.401 identifier.
     */
    ax sm3Digest = createSm3Digest();

    // Builds further SM identifiers without keeping them, then returns the SM3 digest identifier.
    static ax createSm3Digest() {
        new ax("1.2.156.10197.1.502");
        new ax("1.2.156.10197.1.503");
        new ax("1.2.156.10197.1.504");
        new ax("1.2.156.10197.1.505");
        new ax("1.2.156.10197.1.506");
        new ax("1.2.156.10197.1.102");
        new ax("1.2.156.10197.1.104");
        new ax("1.2.156.10197.1.101");
        new ax("1.2.156.10197.1.105");
        new ax("1.2.156.10197.1.106");
        new ax("1.2.156.10197.1.103");
        return new ax("1.2.156.10197.1.401");
    }

    /**
     * Both variants sit one level below the 1.2.156.10197.1.401 identifier held in sm3Digest.
     */
    ax sm3Variant1 = new ax("1.2.156.10197.1.401.1");
    ax sm3Variant2 = new ax("1.2.156.10197.1.401.2");

    ax gmCipher2 = createGmCipher2();

    // Builds the neighbouring identifiers without keeping them; only 1.2.156.10197.6.1.4.2.2 is returned.
    static ax createGmCipher2() {
        new ax("1.2.156.10197.6.1.4.2");
        new ax("1.2.156.10197.6.1.4.2.1");
        ax gmCipher2 = new ax("1.2.156.10197.6.1.4.2.2");
        new ax("1.2.156.10197.6.1.4.2.3");
        new ax("1.2.156.10197.6.1.4.2.4");
        new ax("1.2.156.10197.6.1.4.2.5");
        new ax("1.2.156.10197.6.1.4.2.6");
        new ax("1.2.840.10045.2.1");
        return gmCipher2;
    }

}
