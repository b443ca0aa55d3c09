/*
 * Holds an elliptic-curve point as two coordinate arrays and converts it to and from a 64-byte
 * record of X followed by Y.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

public class EccPoint {
    private byte[] x;
    private byte[] y;

    EccPoint() {
    }

    /**
     * Only the first 64 bytes are read, each half into a new array, and shorter input throws.
     */
    EccPoint(byte[] bytes) throws Exception {
        if (bytes.length < 64) {
            throw new Exception("EccPoint data length too small");
        } else {
            byte[] xBytes = new byte[32];
            byte[] yBytes = new byte[32];
            System.arraycopy(bytes, 0, xBytes, 0, 32);
            System.arraycopy(bytes, 32, yBytes, 0, 32);
            this.setX(xBytes);
            this.setY(yBytes);
        }
    }

    public void setX(byte[] x) {
        this.x = x;
    }

    public void setY(byte[] y) {
        this.y = y;
    }

    public byte[] getX() {
        return this.x;
    }

    public byte[] getY() {
        return this.y;
    }

    /**
     * Both coordinates must be at least 32 bytes long, else arraycopy throws; longer arrays are
     * cut to their first 32 bytes.
     */
    public byte[] toBytes() {
        byte[] pointBytes = new byte[64];
        System.arraycopy(this.x, 0, pointBytes, 0, 32);
        System.arraycopy(this.y, 0, pointBytes, 32, 32);
        return pointBytes;
    }
}
