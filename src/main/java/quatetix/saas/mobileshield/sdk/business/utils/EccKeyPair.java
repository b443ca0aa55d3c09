/*
 * Holds an elliptic-curve key pair as raw byte arrays and converts it to and from a fixed 100-byte
 * record. The record is a 4-byte little-endian version, then the 32-byte private key, the 32-byte
 * X coordinate and the 32-byte Y coordinate. getPublicKey wraps the stored coordinates in an
 * EccPoint, and both byte conversions use the little-endian helpers in SdkStorageUtils.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

public class EccKeyPair {
    private int version;
    private byte[] privateKey;
    private byte[] pointX;
    private byte[] pointY;

    EccKeyPair() {
    }

    /**
     * Bytes past offset 100 are ignored. Shorter input throws before any field is set, and each
     * field gets its own fresh array for its slice.
     */
    EccKeyPair(byte[] bytes) throws Exception {
        if (bytes.length < 100) {
            throw new Exception("EccKeyPair data length too small");
        } else {
            byte[] versionBytes = new byte[4];
            byte[] privateKey = new byte[32];
            byte[] pointX = new byte[32];
            byte[] pointY = new byte[32];
            System.arraycopy(bytes, 0, versionBytes, 0, 4);
            System.arraycopy(bytes, 4, privateKey, 0, 32);
            System.arraycopy(bytes, 36, pointX, 0, 32);
            System.arraycopy(bytes, 68, pointY, 0, 32);
            this.setVersion(SdkStorageUtils.fromLittleEndianBytes(versionBytes));
            this.setPrivateKey(privateKey);
            this.setPointX(pointX);
            this.setPointY(pointY);
        }
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public byte[] getPrivateKey() {
        return this.privateKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * The point gets the same X and Y array references this pair holds, so changes to either array
     * show in both.
     */
    public EccPoint getPublicKey() {
        EccPoint publicKey = new EccPoint();
        publicKey.setX(this.pointX);
        publicKey.setY(this.pointY);
        return publicKey;
    }

    /**
     * Each of the three arrays must hold at least 32 bytes or arraycopy throws; longer arrays
     * contribute only their first 32 bytes.
     */
    public byte[] toBytes() {
        byte[] data = new byte[100];
        System.arraycopy(SdkStorageUtils.intToLittleEndianBytes(this.version), 0, data, 0, 4);
        System.arraycopy(this.privateKey, 0, data, 4, 32);
        System.arraycopy(this.pointX, 0, data, 36, 32);
        System.arraycopy(this.pointY, 0, data, 68, 32);
        return data;
    }

    public void setPointX(byte[] x) {
        this.pointX = x;
    }

    public void setPointY(byte[] y) {
        this.pointY = y;
    }
}
