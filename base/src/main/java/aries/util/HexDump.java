package aries.util;

/**
 * Byte forms of numbers.
 */
public class HexDump {

    private HexDump() {
    }

    /**
     * @return the 4 bytes of the int, most significant first
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
