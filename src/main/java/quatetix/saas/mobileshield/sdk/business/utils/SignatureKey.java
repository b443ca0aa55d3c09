/*
 * Converts a pair of integers r and s between two encodings: a DER SEQUENCE of two INTEGERs and a
 * fixed 64-byte form made of two 32-byte halves. Instances come only from decodeDer or decodeRaw,
 * because the constructor is private and rejects a null r or s. Either encoder can then produce
 * the other form.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import androidx.annotation.Size;

import app.crypto.oid.ByteUtils;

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
    public static SignatureKey decodeDer(@Size(max = 72) byte[] rawValue) throws Exception {

        // The 72-byte limit equals a 2-byte SEQUENCE header plus two INTEGERs of at most 35 bytes
        // each: 2 header bytes, 32 value bytes and 1 leading zero.
        if (rawValue == null || rawValue.length > 72) {
            throw new Exception("format error");
        }
        ASN1InputStream asn1InputStream = new ASN1InputStream(rawValue);
        ASN1Primitive readObject = null;
        try {
            readObject = asn1InputStream.readObject();
        } catch (IOException aE) {
            throw new Exception("format error", aE);
        }
        // Empty input makes readObject return null, which ends in the null return below. A
        // top-level element that is not a SEQUENCE throws ClassCastException here.
        ASN1Sequence sequence = (ASN1Sequence) readObject;

        if (sequence != null) {
            Enumeration<?> elements = sequence.getObjects();

            BigInteger mR = null;
            BigInteger mS = null;

            // With fewer than two elements, nextElement throws NoSuchElementException; elements
            // after the second are ignored.
            Object elementR = elements.nextElement();
            if (elementR instanceof ASN1Integer) {
                BigInteger value = ((ASN1Integer) elementR).getValue();
                mR = value;
            } else {
                throw new Exception("mR error");
            }

            Object elementS = elements.nextElement();
            if (elementS instanceof ASN1Integer) {
                BigInteger value = ((ASN1Integer) elementS).getValue();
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

        // Bytes 0 to 31 become r and bytes 32 to 63 become s.
        byte[] bytesR = new byte[32];
        byte[] bytesS = new byte[32];

        System.arraycopy(rawValue, 0, bytesR, 0, 32);
        System.arraycopy(rawValue, 32, bytesS, 0, 32);

        BigInteger mR = ByteUtils.toPositiveBigInteger(bytesR);
        BigInteger mS = ByteUtils.toPositiveBigInteger(bytesS);

        return new SignatureKey(mR, mS);
    }


    /** 通过Der编码形式输出 */
    public byte[] encodeDer() {
        // The resulting DER length depends on the values, because INTEGER encoding drops leading
        // zeros and adds one when the top bit is set.
        ASN1Integer r = new ASN1Integer(this.rValue);
        ASN1Integer s = new ASN1Integer(this.sValue);

        ASN1EncodableVector rAndSVector = new ASN1EncodableVector();
        rAndSVector.add(r);
        rAndSVector.add(s);

        DERSequence sequence = new DERSequence(rAndSVector);
        try {
            return sequence.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            // Callers get null rather than an exception if DER encoding fails.
            return null;
        }
    }


    /** 通过固定编码形式输出 */
    public byte[] encodeRaw() {
        // Assumes toFixed32Bytes returns at least 32 bytes, since exactly 32 are copied from each,
        // r first and then s.
        byte[] bytesR = ByteUtils.toFixed32Bytes(this.rValue);
        byte[] bytesS = ByteUtils.toFixed32Bytes(this.sValue);
        byte[] result = new byte[64];
        System.arraycopy(bytesR, 0, result, 0, 32);
        System.arraycopy(bytesS, 0, result, 32, 32);
        return result;
    }


}
