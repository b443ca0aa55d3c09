package vendor.gm.core.engine;

/** Stands in for the vendor SM4 context: mode 1 encrypts, 0 decrypts; padding adds/strips PKCS#7 padding. */
public class Sm4Params {
    public int mode = 1;
    public boolean padding = true;
    byte[] key;
}
