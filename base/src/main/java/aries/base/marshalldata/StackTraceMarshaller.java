/*
 * Encodes a StackTraceMarshallData into bytes. Each field is marshalled in declaration order, and
 * the parts are wrapped as one variable-length list. The hash array is encoded as a nested list.
 */
package aries.base.marshalldata;

import aries.base.util.RawDataMarshaller;
import aries.util.ImmutableByteArray;
import aries.util.Marshaller;
import aries.util.ShrankInt32Marshaller;

import java.util.ArrayList;
import java.util.List;

public class StackTraceMarshaller {

    private StackTraceMarshaller() {
    }

    /**
     * The order of additions fixes the byte layout, so a reader must decode the fields in this
     * same order.
     */
    public static final Marshaller<StackTraceMarshallData> INSTANCE = v -> {
        List<ImmutableByteArray> xs = new ArrayList<>();
        xs.add(RawDataMarshaller.marshallInt64(v.transactionId));
        xs.add(RawDataMarshaller.marshallShrankInt32(v.applicationNameKeyOrZero));
        xs.add(VarLengthListMarshaller.marshall(ShrankInt32Marshaller.INSTANCE, v.stackTraceHashs));
        xs.add(RawDataMarshaller.marshallShrankInt32(v.threadNameHashOrZero));
        xs.add(RawDataMarshaller.marshallByte(v.collectionUnitOrZero));
        xs.add(RawDataMarshaller.marshallShrankInt64(v.collectTime));

        return RawDataMarshaller.marshallVarLengthList(xs.toArray(new ImmutableByteArray[0]));
    };

    public static ImmutableByteArray marshall(StackTraceMarshallData v) {
        return INSTANCE.marshall(v);
    }
}
