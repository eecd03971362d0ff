/*
 * Exposes RemoteCallStatisticValueMerger.merge as a BinaryOperator so it can be passed wherever
 * one is expected.
 */
package aries.runtime.statistic;

import java.util.function.BinaryOperator;

public class RemoteCallStatisticMerger {
    private RemoteCallStatisticMerger() {
    }

    public static final BinaryOperator<RemoteCallStatisticValue> INSTANCE = RemoteCallStatisticValueMerger::merge;
}
