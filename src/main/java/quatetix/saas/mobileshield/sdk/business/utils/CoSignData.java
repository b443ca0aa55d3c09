/*
 * Builds a fixed 100-byte block with bits as four little-endian bytes at 0 to 3. R, S2 and S3
 * follow, each right-aligned in a 32-byte slot that ends at 36, 68 and 100. All three arrays must
 * be set before toByteArray.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

/**
 * 服务端协同签名分量 (R, S2, S3)，按 bits(4, 小端) || R || S2 || S3 排列
 */
public class CoSignData {
    private int bits;
    private byte[] r;
    private byte[] s2;
    private byte[] s3;

    public void setBits(int bits) {
        this.bits = bits;
    }

    public void setR(byte[] r) {
        this.r = r;
    }

    public void setS2(byte[] s2) {
        this.s2 = s2;
    }

    public void setS3(byte[] s3) {
        this.s3 = s3;
    }

    public byte[] toByteArray() {
        byte[] data = new byte[100];
        System.arraycopy(SdkStorageUtils.intToLittleEndianBytes(this.bits), 0, data, 0, 4);
        // A 31-byte r starts at 5, leaving byte 4 zero. Any array longer than 32 bytes gives a
        // negative start, and arraycopy throws.
        System.arraycopy(this.r, 0, data, 36 - this.r.length, this.r.length);
        System.arraycopy(this.s2, 0, data, 68 - this.s2.length, this.s2.length);
        System.arraycopy(this.s3, 0, data, 100 - this.s3.length, this.s3.length);
        return data;
    }
}
