package app.crypto.oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface SmOids {

    ASN1ObjectIdentifier sm2keyType = new ASN1ObjectIdentifier("1.2.156.10197.1.301");

    /**
     * The three SM2 sub-identifiers extend the sm2keyType arc with .1, .2 and .3.
     */
    ASN1ObjectIdentifier sm2Curve = new ASN1ObjectIdentifier("1.2.156.10197.1.301.1");
    ASN1ObjectIdentifier sm2Encryption  = new ASN1ObjectIdentifier("1.2.156.10197.1.301.2");
    ASN1ObjectIdentifier sm2Exchange  = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");

    ASN1ObjectIdentifier sm3WithSm2Sign = new ASN1ObjectIdentifier("1.2.156.10197.1.501");

    /**
     * The helper runs several statements but only its return value is kept, so this field is the
     * 1.2.156.10197.1.401 identifier.
     */
    ASN1ObjectIdentifier sm3Digest = createSm3Digest();

    // Builds further SM identifiers without keeping them, then returns the SM3 digest identifier.
    static ASN1ObjectIdentifier createSm3Digest() {
        new ASN1ObjectIdentifier("1.2.156.10197.1.502");
        new ASN1ObjectIdentifier("1.2.156.10197.1.503");
        new ASN1ObjectIdentifier("1.2.156.10197.1.504");
        new ASN1ObjectIdentifier("1.2.156.10197.1.505");
        new ASN1ObjectIdentifier("1.2.156.10197.1.506");
        new ASN1ObjectIdentifier("1.2.156.10197.1.102");
        new ASN1ObjectIdentifier("1.2.156.10197.1.104");
        new ASN1ObjectIdentifier("1.2.156.10197.1.101");
        new ASN1ObjectIdentifier("1.2.156.10197.1.105");
        new ASN1ObjectIdentifier("1.2.156.10197.1.106");
        new ASN1ObjectIdentifier("1.2.156.10197.1.103");
        return new ASN1ObjectIdentifier("1.2.156.10197.1.401");
    }

    /**
     * Both variants sit one level below the 1.2.156.10197.1.401 identifier held in sm3Digest.
     */
    ASN1ObjectIdentifier sm3Variant1 = new ASN1ObjectIdentifier("1.2.156.10197.1.401.1");
    ASN1ObjectIdentifier sm3Variant2 = new ASN1ObjectIdentifier("1.2.156.10197.1.401.2");

    ASN1ObjectIdentifier gmCipher2 = createGmCipher2();

    // Builds the neighbouring identifiers without keeping them; only 1.2.156.10197.6.1.4.2.2 is returned.
    static ASN1ObjectIdentifier createGmCipher2() {
        new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2");
        new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
        ASN1ObjectIdentifier gmCipher2 = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
        new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
        new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.4");
        new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.5");
        new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.6");
        new ASN1ObjectIdentifier("1.2.840.10045.2.1");
        return gmCipher2;
    }

}
