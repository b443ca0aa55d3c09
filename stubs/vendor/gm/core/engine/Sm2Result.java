package vendor.gm.core.engine;

import java.math.BigInteger;

/** Stands in for the vendor SM2 library's signature result: r, s and the R the verification computes. */
public class Sm2Result {
    public BigInteger r;
    public BigInteger s;
    public BigInteger R;
}
