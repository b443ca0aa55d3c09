package app.crypto.oid;

import java.math.BigInteger;

public class ByteUtils {
    public ByteUtils() {
    }

    public static byte hexDigitValue(char digit) {
        // The table is upper case only, so a lowercase digit gives -1. hexToBytes uppercases its
        // input first.
        return (byte)"0123456789ABCDEF".indexOf(digit);
    }

    /**
     * Reads bytes[0..3] with bytes[0] lowest and needs at least four bytes. For example,
     * {0x01,0,0,0} gives 1.
     */
    public static int fromLittleEndianInt(byte[] bytes) {
        return (bytes[0] & 255) << 0 | (bytes[1] & 255) << 8 | (bytes[2] & 255) << 16 | (bytes[3] & 255) << 24;
    }

    public static byte[] toLittleEndianBytes(int value) {
        return new byte[]{(byte)(value >> 0 & 255), (byte)(value >> 8 & 255), (byte)(value >> 16 & 255), (byte)(value >> 24 & 255)};
    }

    public static byte[] longToLittleEndianBytes(long value) {
        byte[] bytes = new byte[8];

        for(int i = 0; i < 8; ++i) {
            // Byte i holds bits 8i to 8i+7, lowest byte first.
            bytes[i] = (byte)((int)(value >> i * 8 & 255L));
        }

        return bytes;
    }

    public static byte[] hexToBytes(String hex) {
        // Null or empty input returns null rather than an empty array.
        if (hex != null && !hex.equals("")) {
            hex = hex.toUpperCase();
            // With an odd length the last character is ignored. For example, "ABC" gives one byte,
            // 0xAB.
            int length = hex.length() / 2;
            char[] chars = hex.toCharArray();
            byte[] bytes = new byte[length];

            for (int i = 0; i < length; ++i) {
                int pos = i * 2;
                int high = hexDigitValue(chars[pos]) << 4;
                bytes[i] = (byte) (high | hexDigitValue(chars[pos + 1]));
            }

            return bytes;
        } else {
            return null;
        }
    }

    // Returns the unsigned value as exactly 32 bytes, dropping a sign byte or left-padding with zeros.
    public static byte[] toFixed32Bytes(BigInteger v) {
        byte[] rz;
        if (v == null) {
            return null;
        } else if (v.toByteArray().length == 33) {
            rz = new byte[32];
            System.arraycopy(v.toByteArray(), 1, rz, 0, 32);
            return rz;
        } else if (v.toByteArray().length == 32) {
            return v.toByteArray();
        } else {
            rz = new byte[32];
            for (int i = 0; i < 32 - v.toByteArray().length; i++) {
                rz[i] = 0;
            }

            System.arraycopy(v.toByteArray(), 0, rz, 32 - v.toByteArray().length, v.toByteArray().length);
            return rz;
        }
    }

    public static BigInteger toPositiveBigInteger(byte[] bs){
        // A zero byte is prepended so the value is read unsigned. For example, {0xFF} gives 255,
        // not -1. An empty array throws.
        if(bs[0] < 0){
            byte[] ap = new byte[bs.length +1];
            ap[0] = 0x00;
            System.arraycopy(bs, 0, ap, 1, bs.length);
            BigInteger bi = new BigInteger(ap);
            return bi;
        }
        BigInteger bi =   new BigInteger(bs);
        return bi;
    }

    /**
     * Odd length throws IllegalArgumentException. parseInt accepts either case and throws
     * NumberFormatException on a non-hex character.
     */
    public static byte[] parseHexBytes(String hex)
    {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException();
        }
        char[] chars = hex.toCharArray();
        byte[] bytes = new byte[hex.length() / 2];
        int len = hex.length();
        int j = 0;
        // i advances twice per pass, once here and once inside the parse, so each byte consumes
        // two characters.
        for   (int i = 0; i < len; i++)
        {
            bytes[j] = new Integer(Integer.parseInt(chars[i++] + "" + chars[i], 16) & 0xff).byteValue();
            j++;
        }
        return bytes;
    }

    /**
     * The output is upper case with two characters per byte. An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes)
    {
        if (bytes == null) {
            throw new IllegalArgumentException(
                    "Argument b ( byte array ) is null! ");
        }
        String hs = "";

        for   (int n = 0; n < bytes.length; n++)
        {
            String stmp = Integer.toHexString(bytes[n] & 0xFF);
            hs = hs + (stmp.length() == 1 ? "0" + stmp : stmp);

        }
        return hs.toUpperCase();
    }
}
