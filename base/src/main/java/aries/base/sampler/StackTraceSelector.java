/*
 * Supplies the batch of thread stacks to sample on each cycle.
 */
package aries.base.sampler;

import java.util.List;

public interface StackTraceSelector {

    List<StackTraceAndTransactionRelation> getThreadInfos();
}
