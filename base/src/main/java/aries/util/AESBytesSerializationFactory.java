package aries.util;

public class AESBytesSerializationFactory {
    private AESBytesSerializationFactory() {
    }

    /**
     * @param key 16 characters (AES-128)
     */
    public static AESBytesSerialization create(String key) {
        return new AESBytesSerialization(key);
    }
}
