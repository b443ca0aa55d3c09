package a.d.a.a;

import java.io.IOException;
import java.security.PublicKey;
import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import app.crypto.oid.DigestOids;
import app.crypto.oid.SignatureOids;
import app.crypto.oid.SmOids;
import quatetix.saas.mobileshield.sdk.business.define.CryptoUtils;
import vendor.gm.core.cert.Sm2PublicKey;

/**
 * Stands in for the vendor's PKCS#10 request builder with external signing, under the name the SDK
 * uses (no served twin): a(subject, digest name, public key) lays out the CertificationRequestInfo,
 * a() gives what the key holder signs (e = SM3(Z || info) for SM2, the DigestInfo for RSA), b()
 * takes the signature and d() gives the DER request. Bouncy Castle's ASN.1 classes do the encoding.
 */
public class b_2 {

    private final CertificationRequestInfo info;
    private final PublicKey publicKey;
    private final String digestAlg;
    private byte[] signature;

    private b_2(X500Name subject, String digestAlg, PublicKey publicKey) {
        this.info = new CertificationRequestInfo(subject, SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()), new DERSet());
        this.publicKey = publicKey;
        this.digestAlg = digestAlg;
    }

    public static b_2 a(String subject, String digestAlg, PublicKey publicKey) throws IOException {
        return a(new X500Name(subject), digestAlg, publicKey);
    }

    public static b_2 a(X500Name subject, String digestAlg, PublicKey publicKey) throws IOException {
        if (publicKey == null) {
            throw new IOException("no public key");
        }
        return new b_2(subject, digestAlg, publicKey);
    }

    public byte[] a() throws IOException {
        byte[] tbs = info.getEncoded(ASN1Encoding.DER);
        if (publicKey instanceof Sm2PublicKey) {
            return CryptoUtils.computeSm2DigestDefaultId(((Sm2PublicKey) publicKey).getRawBytes(), tbs);
        }
        try {
            byte[] hash = MessageDigest.getInstance(DigestOids.normalizeName(digestAlg.toUpperCase())).digest(tbs);
            return CryptoUtils.encodeDigestInfo(hash, digestAlg);
        } catch (Exception e) {
            throw new IOException("digest " + digestAlg + " not supported", e);
        }
    }

    public void b(byte[] signature) {
        this.signature = signature;
    }

    public byte[] d() throws IOException {
        AlgorithmIdentifier algorithm = publicKey instanceof Sm2PublicKey
                ? new AlgorithmIdentifier(SmOids.sm3WithSm2Sign)
                : new AlgorithmIdentifier(SignatureOids.getOid(digestAlg + "WITHRSA"), DERNull.INSTANCE);
        return new CertificationRequest(info, algorithm, new DERBitString(signature)).getEncoded(ASN1Encoding.DER);
    }
}
