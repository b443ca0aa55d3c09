package quatetix.saas.mobileshield.sdk.business.utils;

import a.c.a.ae;
import a.c.a.ao;
import a.c.a.av;
import a.c.a.bh;
import a.c.a.g_2;
import a.c.a.j_2;
import a.c.a.q;

import androidx.annotation.Size;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;

public class SignatureKey {

    private BigInteger rValue;
    private BigInteger sValue;

    private SignatureKey(BigInteger mR, BigInteger mS) throws Exception {
        if (mR == null || mS == null) {
            throw new Exception("format error");
        }
        this.rValue = mR;
        this.sValue = mS;
    }


    /** 通过Der编码创建 */
    public static SignatureKey decodeDer(@Size(min = 70, max = 72) byte[] rawValue) throws Exception {

        if (rawValue == null || rawValue.length > 72 || rawValue.length < 70) {
            throw new Exception("format error");
        }
        j_2 asn1InputStream = new j_2(rawValue);
        av readObject = null;
        try {
            readObject = asn1InputStream.c();
        } catch (IOException aE) {
            aE.printStackTrace();
        }
        ae sequence = (ae) readObject;

        if (sequence != null) {
            Enumeration<?> elements = sequence.a();

            BigInteger mR = null;
            BigInteger mS = null;

            Object elementR = elements.nextElement();
            if (elementR instanceof ao) {
                BigInteger value = ((ao) elementR).a();
                mR = value;
            } else {
                throw new Exception("mR error");
            }

            Object elementS = elements.nextElement();
            if (elementS instanceof ao) {
                BigInteger value = ((ao) elementS).a();
                mS = value;
            } else {
                throw new Exception("mS error");
            }
            return new SignatureKey(mR, mS);
        }
        return null;
    }

    /** 通过固定编码创建 */
    public static SignatureKey decodeRaw(@Size(64) byte[] rawValue) throws Exception {
        if (rawValue == null || rawValue.length != 64) {
            throw new Exception("format error");
        }

        byte[] bytesR = new byte[32];
        byte[] bytesS = new byte[32];

        System.arraycopy(rawValue, 0, bytesR, 0, 32);
        System.arraycopy(rawValue, 32, bytesS, 0, 32);

        BigInteger mR = a.d.a.c.e_2.b(bytesR);
        BigInteger mS = a.d.a.c.e_2.b(bytesS);

        return new SignatureKey(mR, mS);
    }


    /** 通过Der编码形式输出 */
    public byte[] encodeDer() {
        ao r = new ao(this.rValue);
        ao s = new ao(this.sValue);

        q rAndSVector = new g_2();
        rAndSVector.a(r);
        rAndSVector.a(s);

        bh sequence = new bh(rAndSVector);
        return sequence.e();
    }


    /** 通过固定编码形式输出 */
    public byte[] encodeRaw() {
        byte[] bytesR = a.d.a.c.e_2.a(this.rValue);
        byte[] bytesS = a.d.a.c.e_2.a(this.sValue);
        byte[] result = new byte[64];
        System.arraycopy(bytesR, 0, result, 0, 32);
        System.arraycopy(bytesS, 0, result, 32, 32);
        return result;
    }


}
