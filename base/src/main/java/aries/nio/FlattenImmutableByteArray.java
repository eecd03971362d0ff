package aries.nio;

import aries.util.BytesFromImmutableByteArray;
import aries.util.ImmutableByteArray;
import aries.util.ImmutableByteArrayFromBytes;

/**
 * Copies an ImmutableByteArray (possibly a chain of merged and sub arrays) into one flat byte[].
 */
public class FlattenImmutableByteArray {

    private FlattenImmutableByteArray() {
    }

    public static ImmutableByteArray create(ImmutableByteArray original) {
        return ImmutableByteArrayFromBytes.wrap(BytesFromImmutableByteArray.create(original));
    }
}
