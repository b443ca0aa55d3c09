package app.crypto.oid;

import a.c.a.ax;
import a.c.a.e.f;
import a.c.a.j.j;
import a.c.e.c_2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SignatureOids {

    public static Map oidByName = new HashMap();
    public static Map nameByOid = new HashMap();

    static{

        ax md2WithRSA = f.b ;
        oidByName.put("MD2WITHRSAENCRYPTION", md2WithRSA);
        oidByName.put("MD2WITHRSA", md2WithRSA);

        ax md5WithRSA = f.c ;
        oidByName.put("MD5WITHRSAENCRYPTION", md5WithRSA);
        oidByName.put("MD5WITHRSA", md5WithRSA);

        ax sha1WithRSA = f.d ;
        oidByName.put("SHA1WITHRSAENCRYPTION", sha1WithRSA);
        oidByName.put("SHA1WITHRSA", sha1WithRSA);

        ax sha224WithRSA = f.k ;
        oidByName.put("SHA224WITHRSAENCRYPTION", sha224WithRSA);
        oidByName.put("SHA224WITHRSA", sha224WithRSA);

        ax sha256WithRSA = f.h_3 ;
        oidByName.put("SHA256WITHRSAENCRYPTION", sha256WithRSA);
        oidByName.put("SHA256WITHRSA", sha256WithRSA);

        ax sha384WithRSA = f.i_3 ;
        oidByName.put("SHA384WITHRSAENCRYPTION", sha384WithRSA);
        oidByName.put("SHA384WITHRSA", sha384WithRSA);

        ax sha512WithRSA = f.j_3 ;
        oidByName.put("SHA512WITHRSAENCRYPTION", sha512WithRSA);
        oidByName.put("SHA512WITHRSA", sha512WithRSA);

        ax ripemd160WithRSA = a.c.a.g.b_2.d ;
        oidByName.put("RIPEMD160WITHRSAENCRYPTION", ripemd160WithRSA);
        oidByName.put("RIPEMD160WITHRSA", ripemd160WithRSA);

        ax ripemd128WithRSA = a.c.a.g.b_2.e ;
        oidByName.put("RIPEMD128WITHRSAENCRYPTION", ripemd128WithRSA);
        oidByName.put("RIPEMD128WITHRSA", ripemd128WithRSA);

        ax ripemd256WithRSA = a.c.a.g.b_2.f ;
        oidByName.put("RIPEMD256WITHRSAENCRYPTION", ripemd256WithRSA);
        oidByName.put("RIPEMD256WITHRSA", ripemd256WithRSA);

        ax sha1WithDSA = j.K;
        oidByName.put("SHA1WITHDSA", sha1WithDSA);
        oidByName.put("DSAWITHSHA1", sha1WithDSA);

        ax sha224WithDSA = a.c.a.c.b_2.f;
        oidByName.put("SHA224WITHDSA", sha224WithDSA);

        ax sha256WithDSA = a.c.a.c.b_2.g;
        oidByName.put("SHA256WITHDSA", sha256WithDSA);

        ax sha1WithECDSA = j.e;
        oidByName.put("SHA1WITHECDSA", sha1WithECDSA);
        oidByName.put("ECDSAWITHSHA1", sha1WithECDSA);

        ax sha224WithECDSA = j.h;
        oidByName.put("SHA224WITHECDSA", sha224WithECDSA);

        ax sha256WithECDSA = j.i;
        oidByName.put("SHA256WITHECDSA", sha256WithECDSA);

        ax sha384WithECDSA = j.j_3;
        oidByName.put("SHA384WITHECDSA", sha384WithECDSA);

        ax sha512WithECDSA = j.k;
        oidByName.put("SHA512WITHECDSA", sha512WithECDSA);


        ax gost3411WithGOST3410 = a.c.a.a.a_2.d;
        oidByName.put("GOST3411WITHGOST3410", gost3411WithGOST3410);
        oidByName.put("GOST3411WITHGOST3410-94", gost3411WithGOST3410);

        // This is the same ax that KeyOids registers as "SM3WITHSM2SIGN".
        ax sm3WithSM2 = SmOids.sm3WithSm2Sign;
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
     * entry, such as "SHA384WITHDSA", is passed to the ax constructor by getOid.
     */
    public static ax getSignatureOid(ax digestOid, ax keyOid) {
         String name = DigestOids.getName(digestOid) + "WITH" + KeyOids.getName(keyOid);
         return getOid(name);
    }

    public static ax getOid(String sigAlgName) {
        String upperAlg = c_2.b(sigAlgName);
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
