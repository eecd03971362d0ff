/*
 * Serializes per-minute remote-call statistics: each record becomes a variable-length list of ten
 * shrunk fields, and ListMarshaller lifts that encoder to a whole list.
 */
package aries.runtime.statistic;

import aries.base.util.RawDataMarshaller;
import aries.util.Marshaller;
import aries.util.ShrankBooleanMarshaller;
import aries.util.ShrankByteMarshaller;
import aries.util.ShrankInt32Marshaller;
import aries.util.ShrankInt64Marshaller;

import java.util.List;

public class RemoteCallStatisticMarshaller {
    private RemoteCallStatisticMarshaller() {
    }

    /**
     * The order fixes the record layout: four key fields, then the five value fields, then
     * collectTime; inserting or moving one changes what a reader finds at each position.
     */
    public static final Marshaller<MinuteRemoteCallStatistic> SINGLE_MARSHALLER = s -> RawDataMarshaller.marshallVarLengthList(
      ShrankInt32Marshaller.marshall(s.key.applicationNameHash),
      ShrankInt32Marshaller.marshall(s.key.remoteCallNameHash),
      ShrankByteMarshaller.marshall(s.key.remoteCallType),
      ShrankBooleanMarshaller.marshall(s.key.async),
      ShrankInt64Marshaller.marshall(s.statistic.callCount),
      ShrankInt64Marshaller.marshall(s.statistic.responseTimeSum),
      ShrankInt64Marshaller.marshall(s.statistic.failureCount),
      ShrankInt64Marshaller.marshall(s.statistic.maxResponseTimeOrN1),
      ShrankInt64Marshaller.marshall(s.statistic.responseTimeSquareSumOrN1),
      ShrankInt64Marshaller.marshall(s.collectTime)
    );

    public static final Marshaller<List<MinuteRemoteCallStatistic>> INSTANCE = ListMarshaller.wrap(SINGLE_MARSHALLER);
}
