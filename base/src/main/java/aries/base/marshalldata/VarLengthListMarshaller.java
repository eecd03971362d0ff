/*
 * Marshals an array as an immutable list, applying the given element marshaller to each element.
 */
package aries.base.marshalldata;

import aries.util.ImmutableByteArray;
import aries.util.ImmutableListMarshaller;
import aries.util.ImmutableListUsingArray;
import aries.util.Marshaller;

public class VarLengthListMarshaller {
    private VarLengthListMarshaller() {
    }

    public static <T> ImmutableByteArray marshall(Marshaller<T> marshaller, T[] v) {
        return ImmutableListMarshaller.wrap(marshaller).marshall(ImmutableListUsingArray.wrap(v));
    }
}
