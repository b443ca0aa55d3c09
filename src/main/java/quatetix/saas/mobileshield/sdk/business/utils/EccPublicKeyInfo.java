/*
 * Builds a 68-byte public key record from setter-supplied fields: a 4-byte little-endian version
 * followed by 32-byte X and Y coordinates.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

public class EccPublicKeyInfo {
    private int version;
    private byte[] x;
    private byte[] y;

    EccPublicKeyInfo() {
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setX(byte[] x) {
        this.x = x;
    }

    public void setY(byte[] y) {
        this.y = y;
    }

    /**
     * X and Y must be set and hold at least 32 bytes each, or arraycopy throws.
     */
    public byte[] toBytes() {
        byte[] pubBytes = new byte[68];
        System.arraycopy(SdkStorageUtils.intToLittleEndianBytes(this.version), 0, pubBytes, 0, 4);
        System.arraycopy(this.x, 0, pubBytes, 4, 32);
        System.arraycopy(this.y, 0, pubBytes, 36, 32);
        return pubBytes;
    }
}
