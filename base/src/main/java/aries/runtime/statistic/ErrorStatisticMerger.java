/*
 * Adds two error counts for the same key; a null count fails on unboxing, and large sums wrap.
 */
package aries.runtime.statistic;

import java.util.function.BinaryOperator;

public class ErrorStatisticMerger {
    private ErrorStatisticMerger() {
    }

    public static final BinaryOperator<Integer> INSTANCE = Integer::sum;
}
