package app.crypto.oid;

import a.c.a.ax;
import a.c.a.e.f;
import a.c.e.c_2;

import java.util.HashMap;
import java.util.Map;

public class DigestOids {

    /**
     * The maps are public and mutable. Several names share one ax, so only nameByOid gives one
     * name back per ax.
     */
    public static Map oidByName = new HashMap();
    public static Map nameByOid = new HashMap();

    static{

        ax md5 = f.m;
        oidByName.put("MD5", md5);

        ax sha1 = a.c.a.d.b_2.a;
        oidByName.put("SHA", sha1);
        oidByName.put("SHA1", sha1);
        oidByName.put("SHA-1", sha1);

        ax sha224 = a.c.a.c.b_2.d;
        oidByName.put("SHA224", sha224);
        oidByName.put("SHA-224", sha224);

        ax sha256 = a.c.a.c.b_2.a;
        oidByName.put("SHA256", sha256);
        oidByName.put("SHA-256", sha256);

        ax sha384 = a.c.a.c.b_2.b;
        oidByName.put("SHA384", sha384);
        oidByName.put("SHA-384", sha384);

        ax sha512 = a.c.a.c.b_2.c;
        oidByName.put("SHA512", sha512);
        oidByName.put("SHA-512", sha512);

        ax sm3Digest = SmOids.sm3Digest;
        oidByName.put("SM3", sm3Digest);

        ax sm3Variant1 = SmOids.sm3Variant1;
        oidByName.put("SM3_1", sm3Variant1);

        ax sm3Variant2 = SmOids.sm3Variant2;
        oidByName.put("SM3_2", sm3Variant2);




        nameByOid.put(md5, "MD5");
        nameByOid.put(sha1, "SHA1");
        nameByOid.put(sha224, "SHA224");
        nameByOid.put(sha256, "SHA256");
        nameByOid.put(sha384, "SHA384");
        nameByOid.put(sha512, "SHA512");

        // All three SM3 identifiers report "SM3", so getName cannot tell them apart.
        nameByOid.put(sm3Digest, "SM3");
        nameByOid.put(sm3Variant1, "SM3");
        nameByOid.put(sm3Variant2, "SM3");

    }

    /**
     * Names missing from the table are not rejected. The string from c_2.b is passed to the ax
     * constructor instead.
     */
    public static ax getOid(String digestAlg) {
        String upperAlg = c_2.b(digestAlg);
        if(oidByName.containsKey(upperAlg)){
            return (ax)oidByName.get(upperAlg);
        }else{
            return new ax(upperAlg);
        }
    }

    /**
     * An ax with no entry falls back to oid.a().
     */
    public static String getName(ax oid){
        if(nameByOid.containsKey(oid)){
            return (String)nameByOid.get(oid);
        }else{
            return oid.a();
        }
    }

    /**
     * Only these five exact, case-sensitive spellings change. "sha256", "SHA1" and "SHA-256" come
     * back as given, and null throws NullPointerException.
     */
    public static String normalizeName(String digestAlgName) {
        if (digestAlgName.equals("SHA")) {
            return "SHA-1";
        } else if (digestAlgName.equals("SHA224")) {
            return "SHA-224";
        } else if (digestAlgName.equals("SHA256")) {
            return "SHA-256";
        } else if (digestAlgName.equals("SHA384")) {
            return "SHA-384";
        } else if (digestAlgName.equals("SHA512")) {
            return "SHA-512";
        }

        return digestAlgName;
    }
}
