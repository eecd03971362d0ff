package aries.util;

/**
 * CRC-32 checksum of a byte array, as an int.
 */
public class CRC32 {

    private CRC32() {
    }

    public static int calc(byte[] bytes) {
        if (bytes == null) {
            return 0;
        }
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(bytes, 0, bytes.length);
        return (int) crc.getValue();
    }
}
