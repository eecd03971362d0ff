/*
 * Encodes a string as its UTF-8 bytes wrapped in an ImmutableByteArray; a null string throws
 * NullPointerException.
 */
package aries.util;

import java.nio.charset.StandardCharsets;

public class StringMarshaller {
    private StringMarshaller() {
    }

    public final static Marshaller<String> INSTANCE = v -> ImmutableByteArrayFromBytes.wrap(v.getBytes(StandardCharsets.UTF_8));
}
