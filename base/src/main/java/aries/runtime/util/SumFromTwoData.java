package aries.runtime.util;

import java.util.function.ToLongFunction;

/**
 * 두 통계 값의 응답 시간 제곱합을 더한다.
 * 호출이 한 번뿐인 값은 제곱하지 않은 응답 시간을 담고 있으므로 더하기 전에 제곱한다.
 * 어느 쪽이든 -1 (알 수 없음) 이거나 long 범위를 넘으면 -1 이다.
 */
public class SumFromTwoData {

    private SumFromTwoData() {
    }

    public static <T> long calcOrN1V2(T a, T b, ToLongFunction<T> callCount, ToLongFunction<T> squareSumOrN1) {
        try {
            final long left = squareSumOrN1(callCount.applyAsLong(a), squareSumOrN1.applyAsLong(a));
            final long right = squareSumOrN1(callCount.applyAsLong(b), squareSumOrN1.applyAsLong(b));
            if (left == -1 || right == -1) {
                return -1;
            }
            return Math.addExact(left, right);
        } catch (ArithmeticException overflow) {
            return -1;
        }
    }

    private static long squareSumOrN1(long callCount, long value) {
        if (value == -1) {
            return -1;
        }
        return callCount == 1 ? Math.multiplyExact(value, value) : value;
    }
}
