/*
 * Serializes per-minute error counts: one record encodes as a variable-length list of five shrunk
 * fields, and ListMarshaller reuses that encoder for a whole list of records.
 */
package aries.runtime.statistic;

import aries.base.util.RawDataMarshaller;
import aries.util.Marshaller;
import aries.util.ShrankBooleanMarshaller;
import aries.util.ShrankInt16Marshaller;
import aries.util.ShrankInt32Marshaller;
import aries.util.ShrankInt64Marshaller;

import java.util.List;

public class ErrorStatisticMarshaller {
    private ErrorStatisticMarshaller() {
    }

    /**
     * The argument order fixes each record's layout (application hash, error type, async, count,
     * collect time); a reader has to follow the same order.
     */
    public static final Marshaller<MinuteErrorStatistic> SINGLE_MARSHALLER = s -> RawDataMarshaller.marshallVarLengthList(
      ShrankInt32Marshaller.marshall(s.key.applicationNameHash),
      ShrankInt16Marshaller.marshall(s.key.errorType),
      ShrankBooleanMarshaller.marshall(s.key.async),
      ShrankInt32Marshaller.marshall(s.count),
      ShrankInt64Marshaller.marshall(s.collectTime)
    );

    public static final Marshaller<List<MinuteErrorStatistic>> INSTANCE = ListMarshaller.wrap(SINGLE_MARSHALLER);
}
