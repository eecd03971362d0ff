/*
 * Encodes an error event as bytes and queues it as raw data. marshallError shrinks the transaction
 * id and the application key, encodes type and message key as an error detail, and packs the three
 * into a variable-length list in that order. The public enqueueSending queues the result at
 * LOSABLE_LOW priority with code 14. When collect_statistic_on_agent is off, it also passes a
 * PiError for the same type and key to StatisticProcessor.
 */
package aries.base;

import aries.base.config.Config;
import aries.base.statistic.StatisticProcessor;
import aries.lang.profile.ErrorAndTransactionRelation;
import aries.lang.profile.PiError;
import aries.util.ByteArrayListMarshaller;
import aries.util.CommonRawDataMarshaller;
import aries.util.ImmutableByteArray;
import aries.util.ShrankInt32Marshaller;
import aries.util.ShrankInt64Marshaller;

public class ErrorSender {

    private ErrorSender() {}

    private static void enqueueSending(ImmutableByteArray bytes) {
        // Losable priority means the record may be dropped under pressure; 14 is the raw-data code
        // passed through unchanged.
        RawDataSender.enqueueSending(AgentSendPriority.LOSABLE_LOW, 14, bytes);
    }

    public static void enqueueSending(short type, int messageTextKeyOrZero, long transactionIdOrZero,
            int applicationNameKeyOrZero) {
        enqueueSending(marshallError(type, messageTextKeyOrZero, transactionIdOrZero, applicationNameKeyOrZero));
        if (!Config.collect_statistic_on_agent) {
            // The first two PiError arguments are fixed at -1; only type and message key come from
            // the caller.
            StatisticProcessor.addError(new ErrorAndTransactionRelation(new PiError(-1, -1, type, messageTextKeyOrZero),
                    applicationNameKeyOrZero));
        }
    }

    public static ImmutableByteArray marshallError(short type, int messageTextKeyOrZero, long transactionIdOrZero,
            int applicationNameKeyOrZero) {
        ImmutableByteArray transactionIdBytes = marshallShrankInt64(transactionIdOrZero);
        ImmutableByteArray applicationNameBytes = marshallShrankInt32(applicationNameKeyOrZero);
        ImmutableByteArray errorDetailBytes = marshallErrorDetail(type, messageTextKeyOrZero);
        // The list order is transaction id, application key, error detail; whoever decodes it must
        // use the same order.
        return marshallVarLengthList(transactionIdBytes, applicationNameBytes, errorDetailBytes);
    }

    private static ImmutableByteArray marshallShrankInt32(int v) {
        return ShrankInt32Marshaller.marshall(v);
    }

    private static ImmutableByteArray marshallShrankInt64(long v) {
        return ShrankInt64Marshaller.marshall(v);
    }

    private static ImmutableByteArray marshallVarLengthList(ImmutableByteArray... list) {
        return ByteArrayListMarshaller.marshall(list);
    }

    private static ImmutableByteArray marshallErrorDetail(short type, int messageTextKeyOrZero) {
        return CommonRawDataMarshaller.marshallErrorDetail(type, messageTextKeyOrZero);
    }
}
