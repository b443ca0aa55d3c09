package vendor.gm.crypto.pkcs7;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.digests.SM3Digest;

import app.crypto.oid.DigestOids;
import app.crypto.oid.SmOids;
import quatetix.saas.mobileshield.sdk.business.define.CryptoUtils;
import vendor.gm.core.cert.Sm2PublicKey;
import vendor.gm.core.engine.Sm2Context;
import vendor.gm.core.engine.Sm2Result;

/**
 * Stands in for the vendor's PKCS#7 SignedData with external signing (no served twin): update()
 * takes the content, sign() gives what the key holder signs (e = SM3(Z || M') for an SM2 certificate,
 * the DigestInfo for RSA, M' being the signed attributes or the content), unwrap() takes the
 * signature and gives the detached PKCS#7; built from a PKCS#7, verify() checks it against the
 * content. Bouncy Castle's ASN.1 classes do the encoding.
 */
public class SmSignedData {

    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private Certificate signer;
    private String digestAlg;
    private ASN1Set attributes;
    private byte[] pkcs7;

    public SmSignedData(PrivateKey key, X509Certificate[] chain, String digestAlg, Date signingTime) throws IOException {
        this(key, chain, null, digestAlg, signingTime, true);
    }

    public SmSignedData(PrivateKey key, X509Certificate[] chain, X509CRL[] crls, String digestAlg, Date signingTime,
                        boolean authenticatedAttributes) throws IOException {
        try {
            this.signer = Certificate.getInstance(chain[0].getEncoded());
        } catch (Exception e) {
            throw new IOException("no signer certificate", e);
        }
        this.digestAlg = digestAlg;
        if (authenticatedAttributes) {
            this.attributes = new DERSet(new ASN1Encodable[]{
                    attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, PKCSObjectIdentifiers.data),
                    attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERUTCTime(signingTime))});
        }
    }

    public SmSignedData(byte[] pkcs7) {
        this.pkcs7 = pkcs7;
    }

    public void update(byte[] data) {
        content.write(data, 0, data.length);
    }

    public byte[] sign() throws IOException {
        byte[] toSign = signedBytes(withDigest(attributes));
        if (isSm2(signer)) {
            return CryptoUtils.computeSm2DigestDefaultId(sm2Point(signer), toSign);
        }
        return CryptoUtils.encodeDigestInfo(digest(digestAlg, toSign), digestAlg);
    }

    public byte[] unwrap(byte[] signature) throws IOException {
        AlgorithmIdentifier digestId = new AlgorithmIdentifier(DigestOids.getOid(digestAlg), DERNull.INSTANCE);
        AlgorithmIdentifier signId = isSm2(signer) ? new AlgorithmIdentifier(SmOids.sm3WithSm2Sign)
                : new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
        SignerInfo info = new SignerInfo(new ASN1Integer(1),
                new IssuerAndSerialNumber(signer.getIssuer(), signer.getSerialNumber().getValue()),
                digestId, withDigest(attributes), signId, new DEROctetString(signature), null);
        SignedData signedData = new SignedData(new ASN1Integer(1), new DERSet(digestId),
                new ContentInfo(PKCSObjectIdentifiers.data, null), new DERSet(signer), null, new DERSet(info));
        return new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
    }

    public boolean verify() throws Exception {
        SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(pkcs7).getContent());
        SignerInfo info = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
        Certificate cert = Certificate.getInstance(signedData.getCertificates().getObjectAt(0));
        String alg = DigestOids.getName(info.getDigestAlgorithm().getAlgorithm());
        ASN1Encodable inner = signedData.getContentInfo().getContent();
        if (inner != null) {
            content.reset();
            update(ASN1OctetString.getInstance(inner).getOctets());
        }
        ASN1Set attrs = info.getAuthenticatedAttributes();
        if (attrs != null && !Arrays.equals(digest(alg, content.toByteArray()), messageDigest(attrs))) {
            return false;
        }
        byte[] signed = signedBytes(attrs);
        byte[] signature = info.getEncryptedDigest().getOctets();
        if (isSm2(cert)) {
            ASN1Sequence rs = ASN1Sequence.getInstance(signature);
            Sm2Result result = new Sm2Result();
            result.r = ASN1Integer.getInstance(rs.getObjectAt(0)).getValue();
            result.s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
            Sm2Context ctx = Sm2Context.getInstance();
            ctx.sm2Verify(CryptoUtils.computeSm2DigestDefaultId(sm2Point(cert), signed),
                    Sm2PublicKey.fromRaw(sm2Point(cert)).getPoint(), result.r, result.s, result);
            return result.r.equals(result.R);
        }
        Signature rsa = Signature.getInstance(alg + "withRSA");
        rsa.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(cert.getSubjectPublicKeyInfo().getEncoded())));
        rsa.update(signed);
        return rsa.verify(signature);
    }

    private byte[] signedBytes(ASN1Set attrs) throws IOException {
        return attrs == null ? content.toByteArray() : attrs.getEncoded(ASN1Encoding.DER);
    }

    /** The signed attributes with the messageDigest of the content added. */
    private ASN1Set withDigest(ASN1Set attrs) throws IOException {
        if (attrs == null) {
            return null;
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ASN1Encodable a : attrs) {
            v.add(a);
        }
        v.add(attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
                new DEROctetString(digest(digestAlg, content.toByteArray()))));
        return new DERSet(v);
    }

    private static byte[] messageDigest(ASN1Set attrs) {
        for (ASN1Encodable a : attrs) {
            ASN1Sequence attr = ASN1Sequence.getInstance(a);
            if (PKCSObjectIdentifiers.pkcs_9_at_messageDigest.equals(attr.getObjectAt(0))) {
                return ASN1OctetString.getInstance(ASN1Set.getInstance(attr.getObjectAt(1)).getObjectAt(0)).getOctets();
            }
        }
        return null;
    }

    private static DERSequence attribute(ASN1ObjectIdentifier type, ASN1Encodable value) {
        return new DERSequence(new ASN1Encodable[]{type, new DERSet(value)});
    }

    private static boolean isSm2(Certificate cert) {
        return X9ObjectIdentifiers.id_ecPublicKey.equals(cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm());
    }

    private static byte[] sm2Point(Certificate cert) {
        SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
        return Arrays.copyOfRange(spki.getPublicKeyData().getBytes(), 1, 65);
    }

    static byte[] digest(String alg, byte[] data) throws IOException {
        if ("SM3".equalsIgnoreCase(alg)) {
            return CryptoUtils.sm3Hash(data);
        }
        try {
            return MessageDigest.getInstance(DigestOids.normalizeName(alg.toUpperCase())).digest(data);
        } catch (Exception e) {
            throw new IOException("digest " + alg + " not supported", e);
        }
    }
}
