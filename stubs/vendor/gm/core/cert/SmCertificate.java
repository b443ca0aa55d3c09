package vendor.gm.core.cert;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * Stands in for the vendor's SM2 X.509 certificate parser (no served twin): Bouncy Castle's
 * certificate object, whose public key comes back as an {@link Sm2PublicKey}.
 */
public class SmCertificate extends X509CertificateObject {

    private final Certificate certificate;

    private SmCertificate(Certificate certificate) throws CertificateParsingException {
        super(certificate);
        this.certificate = certificate;
    }

    public static SmCertificate parse(byte[] der) throws IOException {
        try {
            return new SmCertificate(Certificate.getInstance(der));
        } catch (CertificateParsingException | RuntimeException e) {
            throw new IOException("the format of cert is incorrect", e);
        }
    }

    @Override
    public PublicKey getPublicKey() {
        try {
            return Sm2PublicKey.fromX509Encoded(certificate.getSubjectPublicKeyInfo().getEncoded());
        } catch (IOException e) {
            return null;
        }
    }
}
