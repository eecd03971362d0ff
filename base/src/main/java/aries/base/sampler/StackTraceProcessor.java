/*
 * Receives each batch of sampled thread stacks that a selector produced.
 */
package aries.base.sampler;

import java.util.List;

public interface StackTraceProcessor {

    void process(List<StackTraceAndTransactionRelation> threadStackTraceElements);
}
