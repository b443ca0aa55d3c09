package app.crypto.oid;

import a.c.a.ax;
import a.c.a.e.f;
import a.c.a.j.j;
import a.c.e.c_2;

import java.util.HashMap;
import java.util.Map;

public class KeyOids {

    /**
     * Same pattern as DigestOids: aliases map forward to one ax, and the reverse map holds a
     * single name.
     */
    public static Map oidByName = new HashMap();
    public static Map nameByOid = new HashMap();

    static{

        ax rsa = f.a_5;
        oidByName.put("RSA", rsa);
        oidByName.put("RSAENCRYPTION", rsa);
        ax dsa = j.J;
        oidByName.put("DSA", dsa);

        ax sm2key = SmOids.sm2keyType;
        oidByName.put("SM2", sm2key);

        ax sm2curve = SmOids.sm2Curve;
        oidByName.put("SM2_1", sm2curve);

        ax sm2encryption = SmOids.sm2Encryption;
        oidByName.put("SM2_2", sm2encryption);

        ax sm2Exchange = SmOids.sm2Exchange;
        oidByName.put("SM2_3", sm2Exchange);

        ax sm3WithSm2Sign = SmOids.sm3WithSm2Sign;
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
     * Despite the parameter name, this looks up key algorithm names. Unknown names go to the ax
     * constructor rather than failing.
     */
    public static ax getOid(String digestAlg) {
        String upperAlg = c_2.b(digestAlg);
        if(oidByName.containsKey(upperAlg)){
            return (ax)oidByName.get(upperAlg);
        }else{
            return new ax(upperAlg);
        }
    }

    public static String getName(ax oid){
        if(nameByOid.containsKey(oid)){
            return (String)nameByOid.get(oid);
        }else{
            return oid.a();
        }
    }
}
