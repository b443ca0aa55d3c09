package app.crypto.oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.util.Strings;

import java.util.HashMap;
import java.util.Map;

public class DigestOids {

    /**
     * The maps are public and mutable. Several names share one ASN1ObjectIdentifier, so only nameByOid gives one
     * name back per ASN1ObjectIdentifier.
     */
    public static Map oidByName = new HashMap();
    public static Map nameByOid = new HashMap();

    static{

        ASN1ObjectIdentifier md5 = PKCSObjectIdentifiers.md5;
        oidByName.put("MD5", md5);

        ASN1ObjectIdentifier sha1 = org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1;
        oidByName.put("SHA", sha1);
        oidByName.put("SHA1", sha1);
        oidByName.put("SHA-1", sha1);

        ASN1ObjectIdentifier sha224 = NISTObjectIdentifiers.id_sha224;
        oidByName.put("SHA224", sha224);
        oidByName.put("SHA-224", sha224);

        ASN1ObjectIdentifier sha256 = NISTObjectIdentifiers.id_sha256;
        oidByName.put("SHA256", sha256);
        oidByName.put("SHA-256", sha256);

        ASN1ObjectIdentifier sha384 = NISTObjectIdentifiers.id_sha384;
        oidByName.put("SHA384", sha384);
        oidByName.put("SHA-384", sha384);

        ASN1ObjectIdentifier sha512 = NISTObjectIdentifiers.id_sha512;
        oidByName.put("SHA512", sha512);
        oidByName.put("SHA-512", sha512);

        ASN1ObjectIdentifier sm3Digest = SmOids.sm3Digest;
        oidByName.put("SM3", sm3Digest);

        ASN1ObjectIdentifier sm3Variant1 = SmOids.sm3Variant1;
        oidByName.put("SM3_1", sm3Variant1);

        ASN1ObjectIdentifier sm3Variant2 = SmOids.sm3Variant2;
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
     * Names missing from the table are not rejected. The string from c_2.b is passed to the ASN1ObjectIdentifier
     * constructor instead.
     */
    public static ASN1ObjectIdentifier getOid(String digestAlg) {
        String upperAlg = Strings.toUpperCase(digestAlg);
        if(oidByName.containsKey(upperAlg)){
            return (ASN1ObjectIdentifier)oidByName.get(upperAlg);
        }else{
            return new ASN1ObjectIdentifier(upperAlg);
        }
    }

    /**
     * An ASN1ObjectIdentifier with no entry falls back to oid.getId().
     */
    public static String getName(ASN1ObjectIdentifier oid){
        if(nameByOid.containsKey(oid)){
            return (String)nameByOid.get(oid);
        }else{
            return oid.getId();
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
