package vendor.gm.core.cert;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECPoint;

import vendor.gm.core.engine.Sm2Context;

/**
 * Stands in for the vendor's SM2 public key (no served twin): read from X.509 SubjectPublicKeyInfo,
 * from the 65-byte uncompressed point or the 64-byte x || y, and written back in those forms.
 */
public class Sm2PublicKey implements PublicKey {

    private final ECPoint point;

    private Sm2PublicKey(ECPoint point) {
        this.point = point.normalize();
    }

    public static Sm2PublicKey fromX509Encoded(byte[] encoded) throws IOException {
        try {
            return fromUncompressed(SubjectPublicKeyInfo.getInstance(encoded).getPublicKeyData().getBytes());
        } catch (RuntimeException e) {
            throw new IOException("not an SM2 public key", e);
        }
    }

    public static Sm2PublicKey fromUncompressed(byte[] point) {
        return new Sm2PublicKey(Sm2Context.getInstance().curve.decodePoint(point));
    }

    public static Sm2PublicKey fromRaw(byte[] xy) {
        byte[] point = new byte[65];
        point[0] = 4;
        System.arraycopy(xy, 0, point, 1, 64);
        return fromUncompressed(point);
    }

    public ECPoint getPoint() {
        return point;
    }

    /** 04 || x || y */
    public byte[] getPointBytes() {
        return point.getEncoded(false);
    }

    /** x || y */
    public byte[] getRawBytes() {
        byte[] xy = new byte[64];
        System.arraycopy(getPointBytes(), 1, xy, 0, 64);
        return xy;
    }

    @Override
    public String getAlgorithm() {
        return "EC";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        try {
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1), getPointBytes()).getEncoded();
        } catch (IOException e) {
            return null;
        }
    }
}
