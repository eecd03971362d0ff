/*
 * Marshals each selected stack trace, together with its transaction id, application hash and
 * thread name, into a STACK_TRACE_V2 record. Each record is queued on RawDataSender at
 * ESSENTIAL_LOW priority, one record per entry in the given list.
 */
package aries.runtime.recorder.sampler;

import aries.base.AgentSendPriority;
import aries.base.RawDataSender;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.marshalldata.StackTraceMarshallData;
import aries.base.sampler.StackTraceAndTransactionRelation;
import aries.base.sampler.StackTraceProcessor;
import aries.base.tracer.AgentText;
import aries.runtime.recorder.active.RawDataFromAgentObjectOfRuntimeModule;
import aries.util.HashUtil;

import java.lang.management.ThreadInfo;
import java.util.List;

public class RuntimeStackTraceSender {
    public static final StackTraceProcessor INSTANCE = (List<StackTraceAndTransactionRelation> target) -> {
        for (StackTraceAndTransactionRelation relation : target) {
            ThreadInfo threadInfo = relation.threadInfo;

            String threadName = threadInfo.getThreadName();

            // The timestamp is read per record at send time, so entries from one list can carry
            // slightly different times.
            long collectionTime = System.currentTimeMillis();
            // The stack and the thread name both pass through AgentText, and the record stores
            // what those calls return; the thread name is registered under its hash.
            StackTraceMarshallData data = new StackTraceMarshallData(
                relation.transactionId,
                relation.applicationNameHash,
                AgentText.addStackTrace(relation.stackTraceElements),
                AgentText.addThreadName(HashUtil.hash(threadName), threadName),
                (byte) 0x03,
                collectionTime
            );

            RawDataSender.enqueueSendingAndGetResult(
                AgentSendPriority.ESSENTIAL_LOW,
                20,
                RawDataFromAgentObjectOfRuntimeModule.STACK_TRACE_V2.marshall(data)
            );

            // The debug flag is read per record; the log shows whether a transaction is attached,
            // judged by a non-zero id.
            if (ConfigCache.getBoolean("debug_auto_stack_trace")) {
                Logger.info(
                    "thread: " + threadName + ", transaction: " + (data.transactionId != 0) + ", state: " + threadInfo.getThreadState(),
                    relation.stackTraceElements
                );
            }
        }
    };

    private RuntimeStackTraceSender() {
    }
}
