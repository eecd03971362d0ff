package aries.util;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class AESBytesFromBytes {
    private AESBytesFromBytes() {
    }

    /**
     * The encrypted bytes, or the bytes themselves when encryption is off (no serializer).
     */
    public static byte[] wrapIfPossible(AESBytesSerialization serializerOrNull, byte[] bytes)
            throws BadPaddingException, IllegalBlockSizeException {
        return serializerOrNull == null ? bytes : serializerOrNull.serialize(bytes);
    }
}
