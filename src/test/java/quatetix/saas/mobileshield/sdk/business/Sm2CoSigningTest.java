/*
 * Runs each SM2 job of CryptoSegment against the CA server and checks the results with
 * BouncyCastle outside the SDK. Every test registers the user's key first; most then ask the model
 * for a certificate through the CertInfo overload of sendRequest. The overloads differ only in
 * their arguments, so each test step says which job it calls. The checks cover signatures, PKCS#7,
 * CSRs, encryption to the certificate, PIN changes and wrong-PIN refusals.
 */
package quatetix.saas.mobileshield.sdk.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.business.data.CertInfo;
import quatetix.saas.mobileshield.sdk.business.define.CryptoSegment;

/** The SM2 jobs through CryptoSegment as the app calls them, against the CA stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Sm2CoSigningTest extends ShieldTestSupport {
    /**
     * SM2 curve parameters, used to decode certificate public keys into points.
     */
    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    /**
     * A provider instance handed straight to the verifier builders; it is not registered globally.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /** Job 4: a certificate for the joint key, subject from the CertInfo. */
    private byte[] issueCertificate(CryptoSegment model) throws Exception {
        // Only the subject is set in the CertInfo; the notice is the certificate as Base64 DER.
        CertInfo info = new CertInfo();
        info.setSubject(DN);
        Answer answer = new Answer();
        model.sendRequest(256, USER, PIN, info, answer);
        return Base64.getDecoder().decode(answer.ok());
    }

    /**
     * Takes the raw subject-public-key bits, decodes them as a point on the SM2 curve and pairs it
     * with G and N as domain parameters for SM2Signer and SM2Engine.
     */
    private static ECPublicKeyParameters publicKey(byte[] certificate) throws Exception {
        byte[] point = new X509CertificateHolder(certificate).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        return new ECPublicKeyParameters(CURVE.getCurve().decodePoint(point),
                new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN()));
    }

    /**
     * Turns a raw 64-byte signature into the DER SEQUENCE of two INTEGERs that
     * SM2Signer.verifySignature reads. Bytes 0 to 31 are r and bytes 32 to 63 are s; signum 1
     * keeps a value whose top bit is set positive.
     */
    private static byte[] der(byte[] rs) throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, 32))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64))));
        return new DERSequence(v).getEncoded();
    }

    /**
     * The registered key must match the CA account's key, what the model stores (sendRequest4) and
     * what the three-argument sendRequest returns.
     */
    @Test
    public void registeredKeyIsStoredAndMatchesTheServers() throws Exception {
        CryptoSegment model = sm2();
        String publicKey = registerSm2(model);
        assertEquals(Base64.getEncoder().encodeToString(ca.account(USER, "SM2").publicKey), publicKey);

        Answer stored = new Answer();
        model.sendRequest4(256, USER, stored);
        assertEquals(publicKey, stored.ok());
        Answer matches = new Answer();
        model.sendRequest(256, USER, matches);
        assertEquals(publicKey, matches.ok());
    }

    @Test
    public void coSignatureVerifiesWithTheIssuedCertificate() throws Exception {
        CryptoSegment model = sm2();
        String publicKey = registerSm2(model);
        Answer saved = new Answer();
        model.sendRequest5(256, USER, Base64.getEncoder().encodeToString(issueCertificate(model)), saved);
        saved.ok();
        Answer stored = new Answer();
        model.sendRequest3(256, USER, stored);
        byte[] certificate = Base64.getDecoder().decode(stored.ok());
        X509CertificateHolder holder = new X509CertificateHolder(certificate);
        assertEquals(new X500Name(DN), holder.getSubject());
        // The value encryptDefault returns for the certificate, bytes 1 to 64, must equal the
        // 64-byte registered key; its first byte is skipped.
        assertArrayEquals(Base64.getDecoder().decode(publicKey), Arrays.copyOfRange(CryptoSegment.encryptDefault(certificate), 1, 65));

        byte[] message = "bid 2024-001: 1,000,000".getBytes(StandardCharsets.UTF_8);
        // mac hashes the message using the key taken from the certificate; the co-signing job then
        // signs this digest with the PIN.
        byte[] digest = model.mac(CryptoSegment.encryptDefault(certificate), message);
        Answer signed = new Answer();
        model.sendRequest(256, USER, PIN, digest, signed);
        String signature = signed.ok();

        // SM2Signer computes its own hash from the raw message, so the check passes only if mac
        // produced that same value and the co-signature is right for it.
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, publicKey(certificate));
        verifier.update(message, 0, message.length);
        assertTrue(verifier.verifySignature(der(Base64.getDecoder().decode(signature))));

        // Verified twice, by the model itself (sendRequest) and by the server (sendRequest2), with
        // the same digest and signature.
        Answer local = new Answer();
        model.sendRequest(256, USER, digest, signature, local);
        local.ok();
        Answer remote = new Answer();
        model.sendRequest2(256, USER, digest, signature, remote);
        remote.ok();
        // Flipping the lowest bit of the first digest byte must make local verification fail.
        digest[0] ^= 1;
        Answer wrong = new Answer();
        model.sendRequest(256, USER, digest, signature, wrong);
        wrong.failed();
    }

    @Test
    public void pkcs7AndCsrParseAndVerify() throws Exception {
        CryptoSegment model = sm2();
        registerSm2(model);
        byte[] certificate = issueCertificate(model);
        byte[] content = "tender document".getBytes(StandardCharsets.UTF_8);

        Answer signed = new Answer();
        // PKCS#7 job: content, certificate and "SM3" as the digest name; the result is a detached
        // CMS signature.
        model.sendRequest(256, USER, PIN, content, Base64.getEncoder().encodeToString(certificate), "SM3", signed);
        byte[] pkcs7 = Base64.getDecoder().decode(signed.ok());
        // The content is supplied separately because the CMS structure is detached.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), pkcs7);
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(new X509CertificateHolder(certificate))));
        // The model's own verifier must accept the original content and reject content with one
        // extra character.
        assertTrue(model.verifySignature(content, pkcs7));
        assertFalse(model.verifySignature("tender document!".getBytes(StandardCharsets.UTF_8), pkcs7));

        // CSR job: same DN and "SM3"; the CSR must carry the DN, verify against its own key and
        // hold the same key info as the issued certificate.
        Answer request = new Answer();
        model.sendRequest(256, USER, PIN, DN, "SM3", request);
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(request.ok()));
        assertEquals(new X500Name(DN), csr.getSubject());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(csr.getSubjectPublicKeyInfo())));
        assertArrayEquals(new X509CertificateHolder(certificate).getSubjectPublicKeyInfo().getEncoded(), csr.getSubjectPublicKeyInfo().getEncoded());
    }

    @Test
    public void dataEncryptedToTheCertificateDecryptsBack() throws Exception {
        CryptoSegment model = sm2();
        registerSm2(model);
        byte[] certificate = issueCertificate(model);
        byte[] plain = "bid key 0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        // C1C3C2 is the order the model's decryption is tested with here.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(publicKey(certificate), new SecureRandom()));
        byte[] out = engine.processBlock(plain, 0, plain.length);
        // Drops the first byte of BouncyCastle's output, the format prefix of the C1 point, before
        // handing the ciphertext to the model.
        byte[] cipher = Arrays.copyOfRange(out, 1, out.length);

        Answer decrypted = new Answer();
        // Co-decryption by PIN through two jobs, sendRequest2 and the stepwise sendRequest5; both
        // must return the plaintext as Base64.
        model.sendRequest2(256, USER, PIN, cipher, decrypted);
        assertArrayEquals(plain, Base64.getDecoder().decode(decrypted.ok()));
        Answer stepwise = new Answer();
        model.sendRequest5(256, USER, PIN, cipher, stepwise);
        assertArrayEquals(plain, Base64.getDecoder().decode(stepwise.ok()));
        Answer local = new Answer();
        // The model's own encryption (no PIN) must produce ciphertext that the co-decryption opens
        // again.
        model.sendRequest(256, USER, plain, local);
        Answer roundTrip = new Answer();
        model.sendRequest2(256, USER, PIN, Base64.getDecoder().decode(local.ok()), roundTrip);
        assertArrayEquals(plain, Base64.getDecoder().decode(roundTrip.ok()));
    }

    @Test
    public void wrongPinIsRefusedAndPinChangeReKeysTheShare() throws Exception {
        CryptoSegment model = sm2();
        registerSm2(model);
        Answer wrong = new Answer();
        model.sendRequest3(256, USER, "000000", wrong);
        // A wrong PIN fails with an error text containing 0x0A000003.
        assertTrue(wrong.failed().contains("0x0A000003"));

        Answer change = new Answer();
        // sendRequest6 changes the PIN from the old to the new value; after that the old PIN fails
        // and the new one works for both the check and signing.
        model.sendRequest6(256, USER, PIN, "654321", change);
        change.ok();
        Answer oldPin = new Answer();
        model.sendRequest3(256, USER, PIN, oldPin);
        oldPin.failed();
        Answer newPin = new Answer();
        model.sendRequest3(256, USER, "654321", newPin);
        newPin.ok();
        Answer signed = new Answer();
        model.sendRequest(256, USER, "654321", new byte[32], signed);
        signed.ok();
    }
}
