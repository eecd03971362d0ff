/*
 * Carries one sampled thread: its transaction id, a hash of the application name, the management
 * thread info and the stack frames, all public final fields set once by the constructor, with the
 * array stored as passed.
 */
package aries.base.sampler;

import java.lang.management.ThreadInfo;

public class StackTraceAndTransactionRelation {

    public final long transactionId;
    public final int applicationNameHash;
    public final ThreadInfo threadInfo;
    public final StackTraceElement[] stackTraceElements;

    public StackTraceAndTransactionRelation(long transactionId, int applicationNameHash, ThreadInfo threadInfo, StackTraceElement[] stackTraceElements) {
        this.transactionId = transactionId;
        this.applicationNameHash = applicationNameHash;
        this.threadInfo = threadInfo;
        this.stackTraceElements = stackTraceElements;
    }
}
