/*
 * Sends each selected thread's stack trace to the server as a marshalled record, registering the
 * trace and the thread name as agent text first. It is a stateless processor reached through
 * INSTANCE, and the private constructor prevents other instances.
 */
package aries.control.recorder.sampler;

import aries.base.AgentSendPriority;
import aries.base.RawDataSender;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.marshalldata.StackTraceMarshallData;
import aries.base.marshalldata.StackTraceMarshaller;
import aries.base.sampler.StackTraceAndTransactionRelation;
import aries.base.sampler.StackTraceProcessor;
import aries.base.tracer.AgentText;
import aries.util.HashUtil;

import java.lang.management.ThreadInfo;

public class ControlStackTraceSender {
    private ControlStackTraceSender() {
    }

    public static final StackTraceProcessor INSTANCE = target -> {
        for (StackTraceAndTransactionRelation relation : target) {
            ThreadInfo threadInfo = relation.threadInfo;
            String threadName = threadInfo.getThreadName();
            // The timestamp is taken per thread, so each record carries the time it was built
            // rather than one time for the whole batch.
            long collectionTime = System.currentTimeMillis();

            StackTraceMarshallData data = new StackTraceMarshallData(
                    0L,
                    0,
                    AgentText.addStackTrace(relation.stackTraceElements),
                    AgentText.addThreadName(HashUtil.hash(threadName), threadName),
                    (byte) 3,
                    collectionTime
            );

            // Queued at essential-low priority, and the loop moves on to the next thread whatever
            // the enqueue call returns.
            RawDataSender.enqueueSendingAndGetResult(
                    AgentSendPriority.ESSENTIAL_LOW,
                    20,
                    StackTraceMarshaller.marshall(data)
            );

            if (ConfigCache.getBoolean("debug_auto_stack_trace")) {
                Logger.info("thread: " + threadName + ", isAlive: " + threadInfo.getThreadState(), relation.stackTraceElements);
            }
        }
    };
}
