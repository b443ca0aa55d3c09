package vendor.gm.core.engine;

import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * Stands in for the vendor SM2 library's SM2 context (no served twin): the curve sm2p256v1, the
 * user value Z (GM/T 0003) and the SM2 verification on a given digest e. Bouncy Castle does the maths.
 */
public class Sm2Context {

    private static final Sm2Context INSTANCE = new Sm2Context();

    private final X9ECParameters params = GMNamedCurves.getByName("sm2p256v1");
    public final ECCurve curve = params.getCurve();
    public final ECPoint g = params.getG();
    public final BigInteger n = params.getN();

    public static Sm2Context getInstance() {
        return INSTANCE;
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) */
    public byte[] computeZ(byte[] id, ECPoint q) {
        SM3Digest sm3 = new SM3Digest();
        int bits = id.length * 8;
        sm3.update((byte) (bits >> 8));
        sm3.update((byte) bits);
        sm3.update(id, 0, id.length);
        ECPoint p = q.normalize();
        for (BigInteger v : new BigInteger[]{curve.getA().toBigInteger(), curve.getB().toBigInteger(),
                g.getAffineXCoord().toBigInteger(), g.getAffineYCoord().toBigInteger(),
                p.getAffineXCoord().toBigInteger(), p.getAffineYCoord().toBigInteger()}) {
            byte[] b = BigIntegers.asUnsignedByteArray(32, v);
            sm3.update(b, 0, b.length);
        }
        byte[] z = new byte[32];
        sm3.doFinal(z, 0);
        return z;
    }

    /** Sets result.R = (e + x1) mod n with (x1, y1) = sG + (r + s)Q; the signature holds when R equals r. */
    public void sm2Verify(byte[] md, ECPoint userKey, BigInteger r, BigInteger s, Sm2Result result) {
        result.R = null;
        BigInteger t = r.add(s).mod(n);
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return;
        }
        ECPoint x = g.multiply(s).add(userKey.multiply(t)).normalize();
        result.R = new BigInteger(1, md).add(x.getAffineXCoord().toBigInteger()).mod(n);
    }
}
