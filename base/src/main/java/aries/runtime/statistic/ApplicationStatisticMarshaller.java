/*
 * Marshals per-minute application statistics for sending. SINGLE_MARSHALLER writes one record as a
 * variable-length list of shrunk fields. INSTANCE, which AgentStatisticKeeper.APPLICATION uses,
 * applies it across a whole list through ListMarshaller.
 */
package aries.runtime.statistic;

import aries.base.util.RawDataMarshaller;
import aries.util.Marshaller;
import aries.util.ShrankBooleanMarshaller;
import aries.util.ShrankInt32Marshaller;
import aries.util.ShrankInt64Marshaller;

import java.util.List;

public class ApplicationStatisticMarshaller {
    private ApplicationStatisticMarshaller() {}

    /**
     * Field order here is the record layout: the hash and async flag, then the twelve data fields,
     * then collectTime. Adding, dropping or reordering entries changes what a reader decodes at
     * each position.
     */
    public static final Marshaller<MinuteApplicationStatistic> SINGLE_MARSHALLER = s ->
        RawDataMarshaller.marshallVarLengthList(
            ShrankInt32Marshaller.marshall(s.applicationNameHash),
            ShrankBooleanMarshaller.marshall(s.async),

            ShrankInt64Marshaller.marshall(s.dataPart.callCount),
            ShrankInt64Marshaller.marshall(s.dataPart.responseTimeSum),
            ShrankInt64Marshaller.marshall(s.dataPart.cpuTimeSum),
            ShrankInt64Marshaller.marshall(s.dataPart.failureCount),
            ShrankInt64Marshaller.marshall(s.dataPart.sqlCount),
            ShrankInt64Marshaller.marshall(s.dataPart.sqlTimeSum),
            ShrankInt64Marshaller.marshall(s.dataPart.externalCallCount),
            ShrankInt64Marshaller.marshall(s.dataPart.externalCallTimeSum),
            ShrankInt64Marshaller.marshall(s.dataPart.fetchCount),
            ShrankInt64Marshaller.marshall(s.dataPart.fetchTimeSum),
            ShrankInt64Marshaller.marshall(s.dataPart.maxResponseTime),
            ShrankInt64Marshaller.marshall(s.dataPart.responseTimeSquareSumOrN1),
            ShrankInt64Marshaller.marshall(s.collectTime)
        );

    /**
     * Handling of the list itself lives in ListMarshaller.wrap; this field only fixes which
     * marshaller each element gets.
     */
    public static final Marshaller<List<MinuteApplicationStatistic>> INSTANCE = ListMarshaller.wrap(
            SINGLE_MARSHALLER
    );
}
