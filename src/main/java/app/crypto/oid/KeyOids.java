package app.crypto.oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.Strings;

import java.util.HashMap;
import java.util.Map;

public class KeyOids {

    /**
     * Same pattern as DigestOids: aliases map forward to one ASN1ObjectIdentifier, and the reverse map holds a
     * single name.
     */
    public static Map oidByName = new HashMap();
    public static Map nameByOid = new HashMap();

    static{

        ASN1ObjectIdentifier rsa = PKCSObjectIdentifiers.rsaEncryption;
        oidByName.put("RSA", rsa);
        oidByName.put("RSAENCRYPTION", rsa);
        ASN1ObjectIdentifier dsa = X9ObjectIdentifiers.id_dsa;
        oidByName.put("DSA", dsa);

        ASN1ObjectIdentifier sm2key = SmOids.sm2keyType;
        oidByName.put("SM2", sm2key);

        ASN1ObjectIdentifier sm2curve = SmOids.sm2Curve;
        oidByName.put("SM2_1", sm2curve);

        ASN1ObjectIdentifier sm2encryption = SmOids.sm2Encryption;
        oidByName.put("SM2_2", sm2encryption);

        ASN1ObjectIdentifier sm2Exchange = SmOids.sm2Exchange;
        oidByName.put("SM2_3", sm2Exchange);

        ASN1ObjectIdentifier sm3WithSm2Sign = SmOids.sm3WithSm2Sign;
        oidByName.put("SM3WITHSM2SIGN", sm3WithSm2Sign);



        nameByOid.put(rsa, "RSA");
        nameByOid.put(dsa, "DSA");



        // All four SM2 identifiers report "SM2", so which one was meant is lost.
        nameByOid.put(sm2key, "SM2");
        nameByOid.put(sm2curve, "SM2");
        nameByOid.put(sm2encryption, "SM2");
        nameByOid.put(sm2Exchange, "SM2");
        // This name is used as-is by SignatureOids.getSignatureOid, giving for example
        // "SM3WITHSM3WITHSM2SIGN".
        nameByOid.put(sm3WithSm2Sign, "SM3WITHSM2SIGN");
    }

    /**
     * Despite the parameter name, this looks up key algorithm names. Unknown names go to the ASN1ObjectIdentifier
     * constructor rather than failing.
     */
    public static ASN1ObjectIdentifier getOid(String digestAlg) {
        String upperAlg = Strings.toUpperCase(digestAlg);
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
}
