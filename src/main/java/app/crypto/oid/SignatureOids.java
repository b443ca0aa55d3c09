package app.crypto.oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.util.Strings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SignatureOids {

    public static Map oidByName = new HashMap();
    public static Map nameByOid = new HashMap();

    static{

        ASN1ObjectIdentifier md2WithRSA = PKCSObjectIdentifiers.md2WithRSAEncryption ;
        oidByName.put("MD2WITHRSAENCRYPTION", md2WithRSA);
        oidByName.put("MD2WITHRSA", md2WithRSA);

        ASN1ObjectIdentifier md5WithRSA = PKCSObjectIdentifiers.md5WithRSAEncryption ;
        oidByName.put("MD5WITHRSAENCRYPTION", md5WithRSA);
        oidByName.put("MD5WITHRSA", md5WithRSA);

        ASN1ObjectIdentifier sha1WithRSA = PKCSObjectIdentifiers.sha1WithRSAEncryption ;
        oidByName.put("SHA1WITHRSAENCRYPTION", sha1WithRSA);
        oidByName.put("SHA1WITHRSA", sha1WithRSA);

        ASN1ObjectIdentifier sha224WithRSA = PKCSObjectIdentifiers.sha224WithRSAEncryption ;
        oidByName.put("SHA224WITHRSAENCRYPTION", sha224WithRSA);
        oidByName.put("SHA224WITHRSA", sha224WithRSA);

        ASN1ObjectIdentifier sha256WithRSA = PKCSObjectIdentifiers.sha256WithRSAEncryption ;
        oidByName.put("SHA256WITHRSAENCRYPTION", sha256WithRSA);
        oidByName.put("SHA256WITHRSA", sha256WithRSA);

        ASN1ObjectIdentifier sha384WithRSA = PKCSObjectIdentifiers.sha384WithRSAEncryption ;
        oidByName.put("SHA384WITHRSAENCRYPTION", sha384WithRSA);
        oidByName.put("SHA384WITHRSA", sha384WithRSA);

        ASN1ObjectIdentifier sha512WithRSA = PKCSObjectIdentifiers.sha512WithRSAEncryption ;
        oidByName.put("SHA512WITHRSAENCRYPTION", sha512WithRSA);
        oidByName.put("SHA512WITHRSA", sha512WithRSA);

        ASN1ObjectIdentifier ripemd160WithRSA = TeleTrusTObjectIdentifiers.rsaSignatureWithripemd160 ;
        oidByName.put("RIPEMD160WITHRSAENCRYPTION", ripemd160WithRSA);
        oidByName.put("RIPEMD160WITHRSA", ripemd160WithRSA);

        ASN1ObjectIdentifier ripemd128WithRSA = TeleTrusTObjectIdentifiers.rsaSignatureWithripemd128 ;
        oidByName.put("RIPEMD128WITHRSAENCRYPTION", ripemd128WithRSA);
        oidByName.put("RIPEMD128WITHRSA", ripemd128WithRSA);

        ASN1ObjectIdentifier ripemd256WithRSA = TeleTrusTObjectIdentifiers.rsaSignatureWithripemd256 ;
        oidByName.put("RIPEMD256WITHRSAENCRYPTION", ripemd256WithRSA);
        oidByName.put("RIPEMD256WITHRSA", ripemd256WithRSA);

        ASN1ObjectIdentifier sha1WithDSA = X9ObjectIdentifiers.id_dsa_with_sha1;
        oidByName.put("SHA1WITHDSA", sha1WithDSA);
        oidByName.put("DSAWITHSHA1", sha1WithDSA);

        ASN1ObjectIdentifier sha224WithDSA = NISTObjectIdentifiers.dsa_with_sha224;
        oidByName.put("SHA224WITHDSA", sha224WithDSA);

        ASN1ObjectIdentifier sha256WithDSA = NISTObjectIdentifiers.dsa_with_sha256;
        oidByName.put("SHA256WITHDSA", sha256WithDSA);

        ASN1ObjectIdentifier sha1WithECDSA = X9ObjectIdentifiers.ecdsa_with_SHA1;
        oidByName.put("SHA1WITHECDSA", sha1WithECDSA);
        oidByName.put("ECDSAWITHSHA1", sha1WithECDSA);

        ASN1ObjectIdentifier sha224WithECDSA = X9ObjectIdentifiers.ecdsa_with_SHA224;
        oidByName.put("SHA224WITHECDSA", sha224WithECDSA);

        ASN1ObjectIdentifier sha256WithECDSA = X9ObjectIdentifiers.ecdsa_with_SHA256;
        oidByName.put("SHA256WITHECDSA", sha256WithECDSA);

        ASN1ObjectIdentifier sha384WithECDSA = X9ObjectIdentifiers.ecdsa_with_SHA384;
        oidByName.put("SHA384WITHECDSA", sha384WithECDSA);

        ASN1ObjectIdentifier sha512WithECDSA = X9ObjectIdentifiers.ecdsa_with_SHA512;
        oidByName.put("SHA512WITHECDSA", sha512WithECDSA);


        ASN1ObjectIdentifier gost3411WithGOST3410 = CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_94;
        oidByName.put("GOST3411WITHGOST3410", gost3411WithGOST3410);
        oidByName.put("GOST3411WITHGOST3410-94", gost3411WithGOST3410);

        // This is the same ASN1ObjectIdentifier that KeyOids registers as "SM3WITHSM2SIGN".
        ASN1ObjectIdentifier sm3WithSM2 = SmOids.sm3WithSm2Sign;
        oidByName.put("SM3WITHSM2", sm3WithSM2);
        oidByName.put("SM3WITHSM2ENCRYPTION", sm3WithSM2);


        // The reverse map keeps only the short "...WITH..." form. The aliases DSAWITHSHA1,
        // ECDSAWITHSHA1, GOST3411WITHGOST3410-94 and SM3WITHSM2ENCRYPTION resolve forward only.
        nameByOid.put(md2WithRSA, "MD2WITHRSA");
        nameByOid.put(md5WithRSA, "MD5WITHRSA");
        nameByOid.put(sha1WithRSA, "SHA1WITHRSA");

        nameByOid.put(sha224WithRSA, "SHA224WITHRSA");
        nameByOid.put(sha256WithRSA, "SHA256WITHRSA");
        nameByOid.put(sha384WithRSA, "SHA384WITHRSA");
        nameByOid.put(sha512WithRSA, "SHA512WITHRSA");
        nameByOid.put(ripemd160WithRSA, "RIPEMD160WITHRSA");
        nameByOid.put(ripemd128WithRSA, "RIPEMD128WITHRSA");
        nameByOid.put(ripemd256WithRSA, "RIPEMD256WITHRSA");


        nameByOid.put(sha1WithDSA, "SHA1WITHDSA");


        nameByOid.put(sha224WithDSA, "SHA224WITHDSA");
        nameByOid.put(sha256WithDSA, "SHA256WITHDSA");

        nameByOid.put(sha1WithECDSA, "SHA1WITHECDSA");

        nameByOid.put(sha224WithECDSA, "SHA224WITHECDSA");
        nameByOid.put(sha256WithECDSA, "SHA256WITHECDSA");
        nameByOid.put(sha384WithECDSA, "SHA384WITHECDSA");
        nameByOid.put(sha512WithECDSA, "SHA512WITHECDSA");

        nameByOid.put(gost3411WithGOST3410, "GOST3411WITHGOST3410");

        nameByOid.put(sm3WithSM2, "SM3WITHSM2");

    }

    /**
     * The name is built from the two reverse maps. For example, the SHA-256 digest ("SHA256") with
     * the RSA key ("RSA") gives "SHA256WITHRSA", which maps to sha256WithRSA. A pair with no table
     * entry, such as "SHA384WITHDSA", is passed to the ASN1ObjectIdentifier constructor by getOid.
     */
    public static ASN1ObjectIdentifier getSignatureOid(ASN1ObjectIdentifier digestOid, ASN1ObjectIdentifier keyOid) {
         String name = DigestOids.getName(digestOid) + "WITH" + KeyOids.getName(keyOid);
         return getOid(name);
    }

    public static ASN1ObjectIdentifier getOid(String sigAlgName) {
        String upperAlg = Strings.toUpperCase(sigAlgName);
        if(oidByName.containsKey(upperAlg)){
            return (ASN1ObjectIdentifier)oidByName.get(upperAlg);
        }else{
            return new ASN1ObjectIdentifier(upperAlg);
        }
    }

    public static String getName(ASN1ObjectIdentifier oid){
        if(nameByOid.containsKey(oid)){
            return (String)nameByOid.get(oid);
        }else{
            return oid.getId();
        }
    }

    /**
     * Returns the text between "WITH" and the next "AND" after it, in upper case. For example,
     * "SHA256withECDSA" gives "EC" and "SHA1WITHRSAANDMGF1" gives "RSA". Returns null when "WITH"
     * is absent or starts the string.
     */
    public static String extractKeyName(String sigAlgName)
    {
        // Locale.ENGLISH keeps the case mapping independent of the default locale, such as the
        // Turkish dotless i.
        String  name = sigAlgName.toUpperCase(Locale.ENGLISH);

        int     withPos  = name.indexOf("WITH");
        String  keyAlgorithm = null;

        if (withPos > 0)
        {
            int     endPos = withPos + "WITH".length();
            int     andPos = name.indexOf("AND", endPos);

            if (andPos > 0)
            {
                keyAlgorithm = name.substring(endPos, andPos);
            }
            else
            {
                keyAlgorithm = name.substring(endPos);
            }

            // An ECDSA key is reported under the key algorithm name "EC".
            if (keyAlgorithm.equalsIgnoreCase("ECDSA"))
            {
                keyAlgorithm = "EC";
            }
        }

        return keyAlgorithm;
    }



}
