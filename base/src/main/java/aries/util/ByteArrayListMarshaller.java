package aries.util;

/**
 * A list of byte arrays of any length: [int32 count] then, for each item, [int32 length][bytes] (big-endian).
 */
public class ByteArrayListMarshaller {
    private ByteArrayListMarshaller() {
    }

    public static ImmutableByteArray marshall(ImmutableByteArray... list) {
        ImmutableByteArray[] parts = new ImmutableByteArray[1 + list.length * 2];
        parts[0] = Int32Marshaller.marshall(list.length);
        for (int i = 0; i < list.length; i++) {
            parts[1 + i * 2] = Int32Marshaller.marshall(list[i].length());
            parts[2 + i * 2] = list[i];
        }
        return MergedImmutableByteArray.create(parts);
    }
}
